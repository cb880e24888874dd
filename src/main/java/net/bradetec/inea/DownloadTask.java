/*
 * Measures download throughput for a speed test. Each DownloadTask runs on its own thread and
 * connects to a SpeedTestServer, through a raw socket protocol when that is reachable and
 * otherwise through a hand-written HTTP request on port 80. Every task adds the bytes it receives
 * to one counter that all instances share. Timing, byte totals, speed, the traffic baseline and
 * the cancel flag are static, so all tasks feed one measurement. DownloadStats reads that shared
 * state to produce a speed and a gauge position, and resetCounters zeroes it between runs. A task
 * stops reading once shouldContinue turns false or cancelled is set.
 */
package net.bradetec.inea;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class DownloadTask implements Runnable {

    /**
     * Holds the server passed to the constructor, or a default-constructed SpeedTestServer when
     * that argument is null.
     */
    SpeedTestServer server = null;

    /**
     * Shared by all tasks: every constructor call clears it and DownloadStats.setCancelled sets
     * it. When set, every read loop stops and calculateSpeed reports 0.
     */
    static boolean cancelled = false;

    boolean running = true;

    /**
     * Wall-clock start of the current run in ms, set by each DownloadStats constructor. A value of
     * 0 means unset, and getElapsedTime then reports 1 ms.
     */
    static long startTime = 0;

    /**
     * Time at which the shared counter first saw data. Speed is measured from here rather than
     * from startTime, so the time spent connecting is left out.
     */
    static long firstByteTime = 0;

    static double speed = 0;

    /**
     * Device traffic counter captured at run start and subtracted in the useTotalTraffic speed
     * formulas.
     */
    static long baseBytes = 0;

    /**
     * Sum of the bytes read by all tasks. Updates are made under the DownloadTask class lock.
     */
    static long bytesReceived = 0;
    
    /**
     * Multiplier applied to every computed speed; nothing in this class changes it from 1.0.
     */
    private static double speedFactor = 1.0;

    int threadIndex = 0;

    /**
     * Chooses which TrafficStats counter getTrafficBytes reads. It is static, so the task
     * constructed last decides for all tasks.
     */
    static int networkType = 0;

    /**
     * When this is set and the traffic counter is nonzero, speed comes from device-wide traffic
     * deltas instead of from bytesReceived.
     */
    static boolean useTotalTraffic = false;
    
    Context context = null;
    
    public static int threadCount = 5;

    /** The stats of the current run, built at its start. */
    public static DownloadStats stats;

    /**
     * Run length cap in ms, checked by shouldContinue. adjustLimits may lower it to 5000, and
     * resetCounters leaves it as it is.
     */
    public static int durationLimit = 9000;

    public static int streamCount = 9;

    /**
     * Byte cap of 120 MiB (125,829,120 bytes), enforced only while Main.optimizeData is set.
     */
    public static long maxBytes = 1024 * 1024 * 120;


    /**
     * Clears the shared cancel flag and overwrites the static networkType and useTotalTraffic.
     * Constructing a task therefore also changes the behaviour of tasks that are already running.
     */
    public DownloadTask(SpeedTestServer server_par, int threadIndex_par, int networkType_par, Context context_par, boolean use_total_traffic_par) {


        cancelled = false;
        running = true;

        threadIndex = threadIndex_par;

        if (server_par != null) {

            server = server_par;
        }
        else {

            server = new SpeedTestServer();
        }

        networkType = networkType_par;
        useTotalTraffic = use_total_traffic_par;
        context = context_par;
    }
    

    /**
     * Example with the defaults: at 4000 ms elapsed and 130,000,000 bytes received, this returns
     * true when optimizeData is off. It returns false when optimizeData is on, because 130,000,000
     * exceeds 125,829,120.
     */
    public static boolean shouldContinue() {

        return DownloadStats.getElapsedTime() < durationLimit
                && (!Main.optimizeData || bytesReceived <= maxBytes);
    }



    /**
     * Shortens a fast run. With the defaults, passing 62,914,560 bytes (half of maxBytes) before
     * 3000 ms (a third of 9000) lowers the time cap to 5000 ms and the stream count to 5. The
     * lowered values stay in place until something assigns these fields again.
     */
    public static void adjustLimits() {

        if (DownloadStats.getElapsedTime() < durationLimit / 3 && bytesReceived > maxBytes / 2) {
            durationLimit = 5000;
            streamCount = 5;
        }
    }
    
    public static long getBytesReceived() {
        return bytesReceived;        
    }


    /**
     * Constructing one marks the run start. The static methods then derive speed from the shared
     * outer state, so every caller sees the same values.
     */
    public static class DownloadStats {

        public DownloadStats() {

            startTime = System.currentTimeMillis();

            baseBytes = getTrafficBytes();

            speed = 0;
        }
        
        /**
         * Returns 1 instead of 0 or a negative number when the start is unset or the clock has
         * moved backwards, so the result is always positive.
         */
        public static long getElapsedTime() {
            
            long result = System.currentTimeMillis() - startTime;

            return result > 0 && startTime > 0 ? result : 1;
        }

        public static double getSpeed() {

            return speed;
        }

        public static void setCancelled(boolean cancelled_par) {

            cancelled = cancelled_par;
        }

        /**
         * Returns kilobits per second: bits divided by seconds, divided by 1000. Example:
         * 1,250,000 bytes over 2000 ms gives 10,000,000 bits / 2 s / 1000 = 5000. The result is
         * also stored in speed so that getSpeed can return it.
         */
        public static double calculateSpeed() {

            if (!cancelled) {

            if (useTotalTraffic && getTrafficBytes() > 0) {

                // Uses the same formula over the device counter's change since baseBytes. Other
                // traffic on the counted interfaces is therefore included.
                long totalBytes = getTrafficBytes() - baseBytes;

                long totalTime = System.currentTimeMillis() - firstByteTime;

                if (totalTime > 0 && totalBytes > 0) {
                    
                    speed = totalBytes * 8.0 / (totalTime / 1000.0) / 1000.0 * speedFactor;

                    return speed;
                }
                else {

                    speed = 0;

                    return speed;
                }
            }
            else {

                long totalTime = System.currentTimeMillis() - firstByteTime;

                // While 200 ms or less have passed since the first byte, speed stays 0, so a
                // single early chunk over a tiny interval produces no reading.
                if (totalTime > 200 && bytesReceived > 0) {

                    speed = bytesReceived * 8.0 * speedFactor / (totalTime / 1000.0) / 1000.0;

                    return speed;
                }
                else {

                    speed = 0;

                    return speed;
                }
            }
            }else{
                speed = 0;
                return speed;
            }
        }

        /**
         * Maps the same speed that calculateSpeed computes onto a 0 to 240 gauge position, without
         * storing it or checking cancelled. The scale is piecewise linear: eight segments between
         * the nine breakpoints, each worth 30 units.
         */
        public static double getGaugePosition() {

            double speedLocal = 0;

            if (useTotalTraffic && getTrafficBytes() > 0) {

                long totalBytes = getTrafficBytes() - baseBytes;

                long totalTime = System.currentTimeMillis() - firstByteTime;

                if (totalTime > 0 && totalBytes > 0) {
                    
                    speedLocal = totalBytes * 8.0 / (totalTime / 1000.0) / 1000.0 * speedFactor;
                }
            }
            else {

                long totalTime = System.currentTimeMillis() - firstByteTime;

                if (totalTime > 200 && bytesReceived > 0) {
                    
                    speedLocal = bytesReceived * 8.0 * speedFactor / (totalTime / 1000.0) / 1000.0;
                }
            }

            double[] scale = new double[] {
                    0,
                    2000,
                    5000,
                    10000,
                    25000,
                    50000,
                    100000,
                    250000,
                    500000
            };

            // what is the scale slot
            int scaleSlot = 0;
            // scaleSlot counts the breakpoints below the speed. Example: 7000 exceeds 0, 2000 and
            // 5000, giving slot 3. That segment runs from 5000 to 10000, and 2000 into it is 0.4,
            // so the position is (2 + 0.4) * 30 = 72.
            for (int i = 0; i < scale.length; i++) {
                if(speedLocal > scale[i]) scaleSlot++;
            }

            // special case when speed is 0
            if(scaleSlot == 0) return 0;
            // special case when the speed it way over the last scale item
            if(scaleSlot == scale.length) return 240; // 8 * 30

            // get the magnitude of the slot in terms of scale
            double slotSize = scale[scaleSlot] - scale[scaleSlot - 1];
            // what is the speed in the scale slot
            double speedInSlot = speedLocal - scale[scaleSlot - 1];

            // what is the percentage inside the slot
            double slotPerc = speedInSlot / slotSize;

            //8 distances and each distance is 30
            double position = ((scaleSlot - 1) + slotPerc) * 30.0;

            if (position < 0.0) {
                position = 0;
            }

            double maxPosition = 240;
            if(position > maxPosition) position = maxPosition;

            return position;
        }




    }

    /**
     * Network types other than 2 and 3 get total minus mobile, which is the non-mobile share. The
     * result is 0 when both counters are TrafficStats.UNSUPPORTED or when the chosen value is not
     * positive.
     */
    public static long getTrafficBytes() {

        long trafficBytes = 0;

        long receivedBytesMobile = TrafficStats.getMobileRxBytes();

        long receivedBytesTotal = TrafficStats.getTotalRxBytes();

        if (!(receivedBytesMobile == TrafficStats.UNSUPPORTED && receivedBytesTotal == TrafficStats.UNSUPPORTED)) {

            // network types 2 and 3 count mobile traffic only
            if (networkType == 2 || networkType == 3) {

                if (receivedBytesMobile > 0) {

                    trafficBytes = receivedBytesMobile;
                }
            }
            else if (receivedBytesTotal - receivedBytesMobile > 0) {

                trafficBytes = receivedBytesTotal - receivedBytesMobile;
            }
        }


        return trafficBytes;
    }

    /**
     * Zeroes the shared run state; durationLimit, streamCount and cancelled are left unchanged.
     */
    public static void resetCounters() {

        startTime = 0;

        firstByteTime = 0;

        baseBytes = 0;

        bytesReceived = 0;

        speed = 0;
    }



    /**
     * Tries the socket protocol first and uses HTTP only when the socket route is not reachable.
     * An IOException from either path ends this task's download and is only logged.
     */
    public void download() {

        // The socket in use, closed in finally when an exception skips the close calls below.
        Socket socket = null;
        try {

            if (server.isSocketReachable()) {
                if (BradeTecApp.debugLogging)
                Log.e("socket download", "socket download host: " + server);

                // Resets the shared start time, traffic baseline and speed. Each task does this,
                // so the last task to reach this line sets the run start for all of them.
                stats = new DownloadStats();

                socket = new Socket();

                if (BradeTecApp.debugLogging)
                Log.e("socket download", "socket download connecting...");

                // Uses a 15 s connect timeout; a failure throws and ends up in the catch block.
                socket.connect(new InetSocketAddress(server.getLocation().getHost(), server.getLocation().getPort()), 15000);

                if (socket.isConnected()) {
                    if (BradeTecApp.debugLogging)
                    Log.e("socket download", "socket download connected");

                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

                    if (BradeTecApp.debugLogging)
                    Log.e("socket download", "socket download streams created");

                    // This single command line is all the client sends; after it the task only
                    // reads.
                    bw.write("MOBILEDOWN" + '\n');
                    bw.flush();
                    if (BradeTecApp.debugLogging)
                    Log.e("socket download", "socket download after first write");

                    DataInputStream in = new DataInputStream(socket.getInputStream());

                    int bufferSize = 1024 * 8;
                    byte[] buf = new byte[bufferSize];
                    int n = 0;

                    // Stops at end of stream, on cancel, or when the time or byte cap is reached.
                    // A chunk that was read just as shouldContinue turned false is not counted.
                    while ((n = in.read(buf)) > 0 && !cancelled && shouldContinue()) {
                        // Checks the shared total, so only the first chunk from any task in the
                        // run sets firstByteTime.
                        if (bytesReceived == 0) {

                            firstByteTime = System.currentTimeMillis();
                        }

                        // Several tasks add to this counter at once; the lock keeps the
                        // read-modify-write from losing counts.
                        synchronized (DownloadTask.class) {
                            bytesReceived += n;
                        }
                    }
                    if (BradeTecApp.debugLogging)
                    Log.e("socket download", "socket download finished reading");
                        bw.close();
                        in.close();

                    if (socket != null && socket.isConnected()) {
                        socket.close();
                    }

                    if (BradeTecApp.debugLogging)
                    Log.e("socket download", "socket download ended");
                }
            }

            else if (server.isHttpReachable()) {
                // Each thread index gets its own URL from buildUrl.
                URL aURL = new URL(server.buildUrl(SpeedTestServer.TYPE_DOWNLOAD, threadIndex));
                    if (BradeTecApp.debugLogging)
                Log.e("http download", "http download host: " + server);

                // The request is written by hand on a raw socket, and the connection below always
                // uses port 80 whatever port the URL names.
                String header = "GET " + aURL.getFile() + " HTTP/1.1\r\n";
                header += "Host: " + aURL.getHost() + "\r\n";
                header += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                header += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                header += "Accept-Language: en-us,en;q=0.5\r\n";
                header += "Accept-Encoding: gzip,deflate\r\n";
                header += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                header += "Keep-Alive: 300\r\n";
                header += "Connection: keep-alive\r\n";
                header += "Pragma: no-cache\r\n";
                header += "Cache-Control: no-cache\r\n";
                header += "\r\n";
                if (BradeTecApp.debugLogging)
                Log.e("http download", "http download header created");

                // The loop repeats the request as long as the previous response was read almost to
                // its end.
                boolean reconnect = true;

                stats = new DownloadStats();


                while (reconnect && !cancelled && shouldContinue()) {

                    reconnect = false;

                    if (BradeTecApp.debugLogging)
                    Log.e("http download", "http download connecting...");

                    socket = new Socket();
                    socket.connect(new InetSocketAddress(aURL.getHost(), 80), 15000);

                    if (socket.isConnected()) {
                        if (BradeTecApp.debugLogging)
                        Log.e("http download", "http download connected");

                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        BufferedReader br = null;

                        if (BradeTecApp.debugLogging)
                        Log.e("http download", "http download streams created");

                        bw.write(header);
                        bw.flush();
                        if (BradeTecApp.debugLogging)
                        Log.e("http download", "http download after first write");

                        br = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));

                        String line;
                        // When no usable Content-Length header is seen, the body is assumed to be
                        // 100 MiB.
                        int contentLengthMax = 100 * 1024 * 1024;

                        // the first Content-Length header ends the search, numeric or not
                        while ((line = br.readLine()) != null) {
                            // Matches the label anywhere in the line and takes everything after
                            // removing the label as the value.
                            if (line.contains("Content-Length: ")) {
                                String part = line.replace("Content-Length: ", "");

                                boolean numeric = SpeedTestApi.isNumeric(part);
                                if (numeric) {
                                    contentLengthMax = Integer.valueOf(part);
                                }
                                break;
                            }
                        }

                        if (BradeTecApp.debugLogging) {
                            Log.e("http download", "http download contentLength: " + contentLengthMax);
                        }

                        // Reads the body from the raw socket stream after br has consumed the
                        // header lines.
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        int bufferSize = 1024 * 8;
                        byte[] buf = new byte[bufferSize];
                        int n = 0;
                        int contentLength = 0;

                        if (BradeTecApp.debugLogging)
                        Log.e("http download", "http download downloading...");
                        // Example: with Content-Length 25,000,000, reading stops once 24,000,000
                        // bytes of this response are counted, leaving a 1,000,000-byte margin. The
                        // check below then requests the file again.
                        while ((n = in.read(buf)) > 0 && !cancelled && shouldContinue() && (contentLength < contentLengthMax - 1000000) && contentLengthMax > 0) {
                            if (bytesReceived == 0) {

                                firstByteTime = System.currentTimeMillis();
                            }

                            synchronized (DownloadTask.class) {
                                bytesReceived += n;
                            }
                            contentLength += n;
                        }
                            bw.close();
                            br.close();
                            in.close();

                        if (socket != null && socket.isConnected()) {
                            socket.close();
                        }

                        if (BradeTecApp.debugLogging)
                        Log.e("http download", "http download ended");

                        // the file was read almost entirely, so request it again
                        if (contentLength >= contentLengthMax - 1000000 && contentLengthMax > 0) {

                            reconnect = true;

                            if (BradeTecApp.debugLogging)
                            Log.e("http download", "http download reconnect");
                        }
                    }
                }
            }

            } catch (IOException e) {
            if (BradeTecApp.debugLogging) {
                Log.e("download exception", "download exception: " + e.getLocalizedMessage());
            }
        } finally {
            BradeTecApp.closeSocket(socket);
        }
    }






    /**
     * running is true while download executes and false after it returns, including after a caught
     * IOException.
     */
    @Override
    public void run() {

        if (BradeTecApp.debugLogging)
        Log.e("download", "download start run thread: " + threadIndex);

        running = true;

        download();

        running = false;
        if (BradeTecApp.debugLogging)
        Log.e("download", "download end run thread: " + threadIndex);
    }
}
