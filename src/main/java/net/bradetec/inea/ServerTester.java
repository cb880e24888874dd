/*
 * Measures the latency of one SpeedTestServer on a worker thread and writes the outcome back into
 * that server object. With useSocket it opens one connection and exchanges sampleCount
 * request-reply pairs of a line protocol; otherwise it opens a fresh port-80 connection per sample
 * and times an HTTP GET. Replies may carry a port number, and the smallest and largest seen are
 * kept in the static minPort and maxPort, shared by every tester in the process. running is true
 * while run() works and is set false at its end.
 */
package net.bradetec.inea;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/** Object for handling the results of each server test, runs on a different thread */

public class ServerTester implements Runnable {

    /**
     * Static, so every instance reads and writes the same two values; 0 means no port seen yet.
     */
    static int minPort;
    static int maxPort;
    /**
     * Samples per run; each sample contributes its latency divided by this count.
     */
    public static int sampleCount = 3;
    boolean useSocket;
    SpeedTestServer server;
    Context context;
    boolean running;

    /**
     * Resets the shared minPort and maxPort to 0, which discards ports gathered by any tester
     * built earlier.
     */
    public ServerTester(boolean useSocket, SpeedTestServer server, Context context) {
        this.useSocket = useSocket;
        this.server = server;
        this.context = context;
        running = true;
        minPort = 0;
        maxPort = 0;
    }

    @Override
    public void run() {
        running = true;

        // Multiplies the 3000 ms connect and read timeouts; the stored default of 2 gives 6000 ms.
        float socketTimeoutMultiplier = Preferences.getSocketTimeout(BradeTecApp.getAppContext());

        if(BradeTecApp.debugLogging) Log.e("server test" + (useSocket ? " SOCKET" : " HTTP"), "server test: " + server);

        // The socket in use, closed in finally when an exception skips the close calls below.
        Socket socket = null;
        if (useSocket) {
            try {
                socket = new Socket();
                if(BradeTecApp.debugLogging) Log.e("server test SOCKET", "server test connecting to host: " + server);
                // Connect time is not part of the measured latency; timing starts only when each
                // request is written.
                socket.connect(new InetSocketAddress(server.getLocation().getHost(), server.getLocation().getPort()), (int) (3000 * socketTimeoutMultiplier));
                // A server that never replies ends in a timeout, which marks its socket unreachable.
                socket.setSoTimeout((int) (3000 * socketTimeoutMultiplier));
                if (socket.isConnected()) {
                    if(BradeTecApp.debugLogging) Log.e("server test SOCKET", "server test connected to host: " + server);
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    // All samples share this one connection; an IOException on any sample, such as
                    // a read timeout, jumps to the catch and skips the remaining samples.
                    for (int i = 0; i < sampleCount; i++) {
                        long st = System.currentTimeMillis();
                        out.write("Z" + "\n");
                        out.flush();
                        String response = in.readLine();
                        // A reply containing "A" counts as a sample. A null or other reply sets
                        // 999999.0 and setSocketReachable(false) for that sample, and later samples
                        // still run.
                        if (response != null && response.indexOf("A") != -1) {
                            long lat = System.currentTimeMillis() - st;
                            if(BradeTecApp.debugLogging) Log.e("server test SOCKET", "server test latency: " + lat + " [ms] host: " + server);
                            // With sampleCount 3, a 45 ms reply passes 15.0.
                            server.addSocketPing(((float) lat / (float) sampleCount));
                            server.setSocketReachable(true);
                            // Removes every A, so a reply A8080 leaves 8080; a bare A leaves an
                            // empty string and port stays 0.
                            String portText = response.replace("A", "");

                            int port = 0;
                            if (!TextUtils.isEmpty(portText) && SpeedTestApi.isNumeric(portText))
                                port = Integer.valueOf(portText);

                            // 0 in minPort or maxPort counts as unset, so the first value always
                            // replaces it.
                            if (port > maxPort || maxPort == 0)
                                maxPort = port;
                            // A port of 0 from a reply without digits passes this test whenever
                            // minPort is set, returning minPort to 0.
                            if (port < minPort || minPort == 0)
                                minPort = port;
                        }else {
                            if(BradeTecApp.debugLogging) Log.e("server test SOCKET", "server test ERROR host: " + server);
                            server.setSocketPing(999999.0);
                            server.setSocketReachable(false);
                        }
                    }
                    // Reached only when no sample threw; on an exception the finally block closes
                    // the socket instead.
                    out.close();
                    in.close();
                    if (socket != null && socket.isConnected()) {
                        socket.close();
                    }
                }else {
                    if(BradeTecApp.debugLogging) Log.e("server test SOCKET", "server test ERROR host: " + server);
                    server.setSocketPing(999999.0);
                    server.setSocketReachable(false);
                }
            } catch (IOException e) {
                if(BradeTecApp.debugLogging) Log.e("server test SOCKET", "server test ERROR host: " + server);
                server.setSocketPing(999999.0);
                server.setSocketReachable(false);
            } finally {
                BradeTecApp.closeSocket(socket);
            }
        } else {
            try {
                // Built once before the loop; every sample resends the same request text.
                URL u = new URL(server.buildUrl(SpeedTestServer.TYPE_LATENCY, -1));
                // u.getFile() gives the path with its query string; the request line, each header
                // and the closing blank line end in CRLF as HTTP/1.1 requires.
                String line = "GET " + u.getFile() + " HTTP/1.1\r\n";
                line += "Host: " + u.getHost() + "\r\n";
                line += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                line += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                line += "Accept-Language: en-us,en;q=0.5\r\n";
                line += "Accept-Encoding: gzip,deflate\r\n";
                line += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                line += "Keep-Alive: 300\r\n";
                line += "Connection: keep-alive\r\n";
                line += "Pragma: no-cache\r\n";
                line += "Cache-Control: no-cache\r\n";
                line += "\r\n";
                for (int i = 0; i < sampleCount; i++) {
                    // Each sample gets a new socket on port 80, whatever port the URL names; the
                    // previous sample's socket was closed at the end of its pass.
                    socket = new Socket();
                    if(BradeTecApp.debugLogging) Log.e("server test HTTP", "server test connecting to host: " + server);
                    socket.connect(new InetSocketAddress(u.getHost(), 80), (int) (3000 * socketTimeoutMultiplier));
                    socket.setSoTimeout((int) (3000 * socketTimeoutMultiplier));
                    if (socket.isConnected()) {
                        if(BradeTecApp.debugLogging) Log.e("server test HTTP", "server test connected to host: " + server);
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        long st = System.currentTimeMillis();
                        out.write(line);
                        out.flush();
                        // Latency is the time to the first response line, the status line, not to
                        // the end of the response.
                        String response = in.readLine();
                        if (response != null) {
                            long lat = System.currentTimeMillis() - st;
                            if(BradeTecApp.debugLogging) Log.e("server test HTTP", "server test latency: " + lat + " [ms] host: " + server);
                            server.addHttpPing(((float) lat / (float) sampleCount));
                            server.setHttpReachable(true);
                            int port = 0;
                            // Reads on until a line contains "PORT: " or the headers or the stream
                            // end, since a keep-alive server does not close. port stays 0 if none
                            // is found or the value is not numeric.
                            while ((response = in.readLine()) != null && !response.isEmpty()) {
                                if (response.contains("PORT: ")) {
                                    String portText = response.replace("PORT: ", "");
                                    if (SpeedTestApi.isNumeric(portText))
                                        port = Integer.valueOf(portText);
                                    break;
                                }
                            }
                            // A response with no PORT header leaves port 0; for example maxPort
                            // 8080 stays, while minPort 8080 drops to 0.
                            if (port > maxPort || maxPort == 0)
                                maxPort = port;
                            if (port < minPort || minPort == 0)
                                minPort = port;
                        }else {
                            if(BradeTecApp.debugLogging) Log.e("server test HTTP", "server test ERROR host: " + server);
                            // 999999.0 marks this server's HTTP service as unreachable.
                            server.setHttpPing(999999.0);
                            server.setHttpReachable(false);
                        }
                        out.close();
                        in.close();
                        if (socket != null && socket.isConnected()) {
                            socket.close();
                        }
                    }else {
                        if(BradeTecApp.debugLogging) Log.e("server test HTTP", "server test ERROR host: " + server);
                        server.setHttpPing(999999.0);
                        server.setHttpReachable(false);
                    }
                }
            } catch (IOException e) {
                if(BradeTecApp.debugLogging) Log.e("server test HTTP", "server test ERROR host: " + server);
                server.setHttpPing(999999.0);
                server.setHttpReachable(false);
            } finally {
                BradeTecApp.closeSocket(socket);
            }
        }
        // Both branches catch their IOExceptions above, so a failed test still reaches this line.
        running = false;
    }
}
