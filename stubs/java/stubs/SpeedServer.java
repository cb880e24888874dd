/*
 * Replacement for the speed-test servers, which can't be had here, written from the app's
 * ServerTester, LatencyTask, DownloadTask and UploadTask: the line protocol on a TCP port and
 * HTTP on port 80, both on 127.0.0.1 only. Every stream it sends is bounded in bytes and time.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class SpeedServer {
    static final long STREAM_LIMIT_BYTES = 400L * 1024 * 1024;
    static final long STREAM_LIMIT_MS = 20000;
    static final int HTTP_DOWNLOAD_BYTES = 25 * 1024 * 1024;
    /** Each connection moves data at this rate (64 Mbit/s), as a line to a real server would. */
    static final long BYTES_PER_SECOND = 8L * 1000 * 1000;

    private final ServerSocket lineSocket;
    private ServerSocket httpSocket;

    public SpeedServer(int port) throws IOException {
        lineSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        accept(lineSocket, false);
        try {
            httpSocket = new ServerSocket(80, 50, InetAddress.getLoopbackAddress());
            accept(httpSocket, true);
        } catch (IOException e) {
            System.out.println("speed-test replacement: port 80 can't be bound (" + e.getMessage() + "), HTTP mode is off");
        }
    }

    public int port() {
        return lineSocket.getLocalPort();
    }

    public boolean servesHttp() {
        return httpSocket != null;
    }

    public void stop() throws IOException {
        lineSocket.close();
        if (httpSocket != null) httpSocket.close();
    }

    private void accept(final ServerSocket server, final boolean http) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket s = client) {
                            if (http) serveHttp(s);
                            else serveLines(s);
                        } catch (IOException e) {
                            // the client went away
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serveLines(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.equals("Z")) {
                out.write(("A" + port() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } else if (line.equals("MOBILEDOWN")) {
                stream(out, STREAM_LIMIT_BYTES);
                return;
            } else if (line.startsWith("MOBILEUP")) {
                pace(System.nanoTime(), line.length() + 1);
                out.write(("OK " + line.length() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    private void serveHttp(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String request = readLine(in);
        int contentLength = 0;
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            if (header.toLowerCase().startsWith("content-length:")) contentLength = Integer.parseInt(header.substring(15).trim());
        }
        OutputStream out = s.getOutputStream();
        if (request == null) return;
        if (request.contains("action=latency")) {
            out.write(("HTTP/1.1 200 OK\r\nPORT: " + port() + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (request.contains("action=download")) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + HTTP_DOWNLOAD_BYTES + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            stream(out, HTTP_DOWNLOAD_BYTES);
        } else if (request.contains("action=upload")) {
            long read = 0;
            byte[] buf = new byte[8192];
            int n;
            long start = System.nanoTime();
            while (read < contentLength && (n = in.read(buf, 0, (int) Math.min(buf.length, contentLength - read))) > 0) {
                read += n;
                pace(start, read);
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + String.valueOf(read).length() + "\r\nConnection: close\r\n\r\n" + read).getBytes(StandardCharsets.UTF_8));
        } else {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    /** Sends up to limit bytes, for at most STREAM_LIMIT_MS, until the client closes. */
    private static void stream(OutputStream out, long limit) throws IOException {
        byte[] chunk = new byte[64 * 1024];
        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) ('a' + i % 26);
        long sent = 0;
        long start = System.nanoTime();
        long end = System.currentTimeMillis() + STREAM_LIMIT_MS;
        try {
            while (sent < limit && System.currentTimeMillis() < end) {
                int n = (int) Math.min(chunk.length, limit - sent);
                out.write(chunk, 0, n);
                sent += n;
                pace(start, sent);
            }
            out.flush();
        } catch (SocketException e) {
            // the client stopped reading
        }
    }

    /** Waits until bytes moved since start no longer exceed the connection's rate. */
    private static void pace(long startNanos, long bytes) {
        long dueNanos = startNanos + bytes * 1000000000L / BYTES_PER_SECOND;
        long waitMs = (dueNanos - System.nanoTime()) / 1000000L;
        if (waitMs > 0) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.append((char) c);
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /** Argument: the TCP port of the line protocol. */
    public static void main(String[] args) throws IOException, InterruptedException {
        SpeedServer server = new SpeedServer(Integer.parseInt(args[0]));
        System.out.println("speed-test replacement on 127.0.0.1:" + server.port() + (server.servesHttp() ? " and HTTP on 127.0.0.1:80" : ""));
        Thread.currentThread().join();
    }
}
