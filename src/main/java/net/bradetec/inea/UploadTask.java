/*
 * Runs one stream of a multi-stream upload speed test against a SpeedTestServer, sending a raw
 * socket stream when the server allows it and repeated HTTP POSTs otherwise. Each task's run calls
 * doUpload. The loop keeps sending until shouldContinue fails or the shared stop flag is set. All
 * tasks add to static counters (startTime, firstReadTime, totalBytes, mobileBaseBytes), and
 * SpeedStats reads those counters to report kbps and a 0–240 score while the test runs. startTime
 * is set only while it is 0, so resetCounters must run before a new test for that test to get a
 * fresh start time.
 */
package net.bradetec.inea;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * Only the parameters sizeIndex, target, context and threadId belong to one instance; everything
 * else is static and shared by all concurrent tasks.
 */
public class UploadTask implements Runnable {
    public static int threadCount = 5;

    /** The stats of the current run, built at its start by thread 0. */
    public static SpeedStats stats;
    /**
     * Wall-clock budget for the whole run in ms, checked by shouldContinue; reduceLimits can lower
     * it to 5000.
     */
    public static int durationLimitMs = 9000;
    /**
     * Set to 5 by reduceLimits together with the shorter duration; it is not read elsewhere in
     * this class.
     */
    public static int streamCount = 9;
    public static long byteLimit = 125829120L;    // 120*1024*1024

    // parada solicitada
    static boolean stopFlag;
    /**
     * Static, so the connection type given to the most recently built task applies to every task's
     * getTxBytes call.
     */
    static int connectionType;
    /**
     * When true and the system counter reports bytes, SpeedStats measures from OS transmit
     * counters instead of this class's totalBytes.
     */
    static boolean useMobileBytes;

    // contadores globales de subida
    static long startTime;
    /**
     * Epoch ms of the first response line read by any thread; throughput is divided by the time
     * since this moment, not since startTime.
     */
    static long firstReadTime;
    static long mobileBaseBytes;
    /**
     * Sum of bytes written by all threads; updates hold the UploadTask class lock because several
     * tasks add to it at once.
     */
    static long totalBytes;
    static double lastSpeedA;
    static double lastSpeedB;

    // factor de escala aplicado a la velocidad
    private static double speedScale = 1.0;

    int threadId;
    SpeedTestServer target;
    Context context;
    /**
     * Index into BradeTecApp.packetBuffers and bufferSizeFor, moved up or down each round by the
     * adaptive sizing in doUpload.
     */
    int sizeIndex;
    /**
     * True only while run is inside doUpload, so callers can poll whether this thread is still
     * sending.
     */
    boolean running = true;

    // ----------------------------------------------------------------------
    public UploadTask(final SpeedTestServer target, final int id, final int connType,
            final Context ctx, final int szIdx, final boolean useMobile) {
        // Clears the shared stop flag, so building any task restarts sending for tasks that were
        // stopped.
        stopFlag = false;
        threadId = id;
        // A null target falls back to a default-constructed SpeedTestServer, so doUpload never
        // dereferences null here.
        if (target != null) {
            this.target = target;
        } else {
            this.target = new SpeedTestServer();
        }
        connectionType = connType;
        useMobileBytes = useMobile;
        context = ctx;
        sizeIndex = szIdx;
    }

    // ----------------------------------------------------------------------
    public static class SpeedStats {

        /**
         * Records the current transmit counter as the baseline, so mobile-byte speeds count only
         * traffic after this moment; doUpload builds it from thread 0.
         */
        public SpeedStats() {
            mobileBaseBytes = getTxBytes();
            lastSpeedA = 0;
            lastSpeedB = 0;
        }

        // throughput medio en kbps
        public static double getSpeed() {
            // Speed in kbps is bytes × 8 / seconds / 1000. For example, totalBytes 5,000,000 with
            // firstReadTime 4 s ago gives 5e6 × 8 / 4 / 1000 = 10,000 kbps. After a stop it
            // returns 0.
            final double MIN_ELAPSED_MS = 200;
            double cur = 0;

            if (!stopFlag) {
                // The OS counter branch is used only when it yields a positive value; otherwise it
                // falls back to the bytes this class counted itself.
                if (useMobileBytes && getTxBytes() > 0) {
                    final double bytes = getTxBytes() - mobileBaseBytes;
                    final double seconds = (System.currentTimeMillis() - firstReadTime) / 1000.0;
                    if (seconds > 0 && bytes > 0) {
                        cur = bytes * 8.0 / seconds / 1000.0;
                    }
                } else {
                    final double bytes = totalBytes;
                    final double seconds = (System.currentTimeMillis() - firstReadTime) / 1000.0;
                    // The extra 200 ms guard on time since startTime avoids reporting a spike from
                    // the first few writes.
                    if (getElapsedMillis() > MIN_ELAPSED_MS && seconds > 0 && bytes > 0) {
                        cur = bytes * 8.0 / seconds / 1000.0;
                    }
                }
            }
            // speedScale starts at 1.0, which leaves the value unchanged.
            return cur * speedScale;
        }

        public static void setStopFlag(final boolean stop) {
            stopFlag = stop;
        }

        /**
         * Before startTime is set, and for zero or negative differences, it returns 1 rather than
         * 0, so the result is always at least 1 ms.
         */
        public static long getElapsedMillis() {
            long diff = 1;
            if (startTime > 0) {
                diff = System.currentTimeMillis() - startTime;
            }
            return diff <= 0 ? 1 : diff;
        }

        /**
         * Unlike getSpeed, this ignores stopFlag and keeps scoring after a stop, using the same
         * kbps calculation.
         */
        public static double getSpeedScore() {
            // devuelve score 0..240 según throughput logarítmico
            final double MIN_ELAPSED_MS = 200;
            // Kbps boundaries of eight bands; each band is worth 30 points, and the position
            // inside a band is interpolated linearly.
            final double[] thresholds = {
                0.0, 2000.0, 5000.0, 10000.0, 25000.0,
                50000.0, 100000.0, 250000.0, 500000.0
            };

            double cur = 0;
            if (useMobileBytes && getTxBytes() > 0) {
                final double bytes = getTxBytes() - mobileBaseBytes;
                final double seconds = (System.currentTimeMillis() - firstReadTime) / 1000.0;
                if (seconds > 0 && bytes > 0) {
                    cur = bytes * 8.0 / seconds / 1000.0;
                }
            } else {
                final double bytes = totalBytes;
                final double seconds = (System.currentTimeMillis() - firstReadTime) / 1000.0;
                if (getElapsedMillis() > MIN_ELAPSED_MS && seconds > 0 && bytes > 0) {
                    cur = bytes * 8.0 / seconds / 1000.0;
                }
            }
            cur *= speedScale;

            // escala logarítmica: convertir threshold→puntuación
            int scoreLevel = 0;
            // scoreLevel counts the thresholds below cur. For example, 30,000 kbps passes 0, 2000,
            // 5000, 10000 and 25000, giving 5.
            for (int i = 0; i < thresholds.length; i++) {
                if (cur > thresholds[i]) {
                    ++scoreLevel;
                }
            }
            double score;
            if (scoreLevel == 0) {
                score = 0;
            } else if (scoreLevel == thresholds.length) {
                score = 240.0;
            } else {
                // Continuing the example, (4 + (30000 − 25000) / (50000 − 25000)) × 30 = 4.2 × 30
                // = 126. At 1000 kbps the result is (0 + 1000/2000) × 30 = 15, and anything above
                // 500,000 kbps scores 240.
                final double previous = scoreLevel - 1;
                score = (previous + (cur - thresholds[scoreLevel - 1]) /
                    (thresholds[scoreLevel] - thresholds[scoreLevel - 1])) * 30;
            }
            // Clamps keep the result in 0..240 whatever the interpolation yields.
            if (score < 0) score = 0;
            if (score > 240.0) score = 240.0;
            return score;
        }
    }

    public static long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Sending continues only while the run is under durationLimitMs and, when Main.optimizeData is
     * set, at most byteLimit bytes have been counted.
     */
    public static boolean shouldContinue() {
        boolean time = SpeedStats.getElapsedMillis() < durationLimitMs;
        boolean bytes = !Main.optimizeData || (totalBytes <= byteLimit);
        return time && bytes;
    }

    /**
     * If more than half the byte limit (62,914,560 bytes) has gone out in under a third of the
     * duration (3000 ms with the default 9000), the run is shortened to 5000 ms and streamCount
     * drops to 5.
     */
    public static void reduceLimits() {
        if ((SpeedStats.getElapsedMillis() < durationLimitMs / 3) && (totalBytes > byteLimit / 2)) {
            durationLimitMs = 5000;
            streamCount = 5;
        }
    }

    /**
     * Reads OS-wide transmit totals. Connection types 2 and 3 take the mobile counter, and any
     * other type takes total minus mobile. Negative results become 0, and it returns 0 when both
     * counters are unsupported.
     */
    public static long getTxBytes() {
        long bytes = 0;
        final long mob = TrafficStats.getMobileTxBytes();
        final long tot = TrafficStats.getTotalTxBytes();
        if (mob != TrafficStats.UNSUPPORTED || tot != TrafficStats.UNSUPPORTED) {
            final long wifi = tot - mob;
            if (connectionType == 2 || connectionType == 3) {
                bytes = mob > 0 ? mob : 0;
            } else {
                bytes = wifi > 0 ? wifi : 0;
            }
        }
        return bytes;
    }

    /**
     * Must be called between runs. Otherwise startTime and firstReadTime keep their old values and
     * the new run measures from stale times.
     */
    public static void resetCounters() {
        startTime = 0;
        firstReadTime = 0;
        mobileBaseBytes = 0;
        totalBytes = 0;
    }

    // main method –-------------------------------------------------------------

    public void doUpload() {
        // isSocketReachable selects the raw-socket upload and isHttpReachable the HTTP POST; if
        // neither holds, nothing is sent. Any IOException, including a 15 s connect timeout, ends
        // this thread's upload without retry. The socket in use is closed in finally when an
        // exception skips the close calls below.
        Socket socket = null;
        try {
            if (target.isSocketReachable()) {
                if (BradeTecApp.debugLogging) {
                    Log.e("socket upload", "socket upload host: " + target);
                }

                // Only thread 0 rebuilds the stats, so the transmit baseline is taken once per run
                // rather than once per stream.
                if (threadId == 0) {
                    stats = new SpeedStats(); // reinicia la base de medición
                }

                int counter = 0;

                // conecta por socket, envía datos y lee respuesta corta
                socket = new Socket();
                // The send buffer follows the current packet size, and it is updated again
                // whenever sizeIndex changes.
                socket.setSendBufferSize(BradeTecApp.bufferSizeFor(sizeIndex));
                if (BradeTecApp.debugLogging) Log.e("socket upload", "socket upload connecting...");
                // Connects with a 15,000 ms timeout, and a timeout throws an IOException that ends
                // this thread's upload.
                socket.connect(new InetSocketAddress(target.getLocation().getHost(),
                    target.getLocation().getPort()), 15000);
                if (socket.isConnected()) {
                    // The first thread to connect starts the shared clock, and later threads leave
                    // it unchanged.
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    if (BradeTecApp.debugLogging) Log.e("socket upload", "socket upload connected");
                    // envía y espera respuesta corta, cierra después
                    final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream(), "UTF-8"
                    ));
                    final BufferedReader in = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), "UTF-8"
                    ));

                    if (BradeTecApp.debugLogging) Log.e("socket upload", "socket upload streams created");

                    if (BradeTecApp.debugLogging) Log.e("socket upload", "socket upload time diff: " + SpeedStats.getElapsedMillis());
                    if (BradeTecApp.debugLogging) Log.e("socket upload", "socket upload stop flag: " + stopFlag);

                    long bytes;
                    // This startTime is a local in nanoseconds for one round. It shadows the
                    // static millisecond field, which stays untouched.
                    while (shouldContinue() && !stopFlag) {
                        final long startTime = System.nanoTime();
                        if (BradeTecApp.debugLogging) {
                            Log.e("socket upload", "socket upload write length: " +
                                BradeTecApp.packetBuffers[sizeIndex].getBytes("UTF-8").length);
                        }
                        out.write(BradeTecApp.packetBuffers[sizeIndex]);
                        out.flush();

                        // Guardar bytes enviados
                        bytes = BradeTecApp.bufferSizeFor(sizeIndex);
                        // Counts the buffer size from bufferSizeFor, not the encoded length of the
                        // string written.
                        synchronized (UploadTask.class) {
                            totalBytes += bytes;
                        }

                        // leer respuesta mientras el tamaño o el contador sea menor que 10
                        if (sizeIndex < 10 || counter < 10) {
                            // A line is read on every one of the first 10 rounds, and after that
                            // only while sizeIndex is below 10. Larger packets beyond round 10 are
                            // written without waiting for a reply.
                            if (BradeTecApp.debugLogging) Log.e("socket upload", "socket upload read");
                            in.readLine();
                            if (firstReadTime == 0) {
                                firstReadTime = System.currentTimeMillis();
                            }
                        }

                        // en base al tiempo de respuesta ajustar tamaño datos según velocidad
                        final long time = System.nanoTime() - startTime;
                        if (BradeTecApp.debugLogging) {
                            Log.e("socket upload", "socket upload packet time: " +
                                time / 1000 / 1000 + " size: " + BradeTecApp.bufferSizeFor(sizeIndex));
                        }
                        // Rounds under 0.5 s move to the next larger packet and rounds over 1 s to
                        // the next smaller one, within array bounds. For example, a 300 ms round
                        // at index 3 moves to index 4, and a 700 ms round stays put.
                        if (sizeIndex < BradeTecApp.packetBuffers.length - 1 && time < 500000000L) { // < 0.5s
                            ++sizeIndex; // aumentar tamaño de datos enviados
                            socket.setSendBufferSize(BradeTecApp.bufferSizeFor(sizeIndex));
                        } else if (sizeIndex > 0 && time > 2L * 500000000L) { // > 1s
                            --sizeIndex; // reducir tamaño datos enviados
                            socket.setSendBufferSize(BradeTecApp.bufferSizeFor(sizeIndex));
                        }

                        ++counter;
                    }
                    // cerrar, limpiar socket
                    out.close();
                    in.close();
                    // On a normal exit the socket is closed here, and the finally block handles
                    // the exception paths.
                    if (socket != null && socket.isConnected()) {
                        socket.close();
                    }
                    if (BradeTecApp.debugLogging) Log.e("socket upload", "socket upload ended");
                }
            } else if (target.isHttpReachable()) {
                if (BradeTecApp.debugLogging) Log.e("http upload", "http upload host: " + target);

                if (threadId == 0) {
                    stats = new SpeedStats(); // reinicia la base de medición
                }

                // url, crea request para el host objetivo
                int counter = 0;
                // With the raw socket unavailable, the test falls back to one HTTP POST per round,
                // each on a new port 80 connection built from this URL's host and path.
                final URL url = new URL(target.buildUrl(SpeedTestServer.TYPE_UPLOAD, -1));
                final StringBuilder sb = new StringBuilder();
                // Headers without Content-Length are built once, and each round appends the length
                // and body for the current packet size.
                sb.append("POST ").append(url.getFile()).append(" HTTP/1.1\r\n");
                sb.append("Host: ").append(url.getHost()).append("\r\n");
                sb.append("User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n");
                sb.append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n");
                sb.append("Accept-Language: en-us,en;q=0.5\r\n");
                sb.append("Accept-Encoding: gzip,deflate\r\n");
                sb.append("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n");
                sb.append("Keep-Alive: 300\r\n");
                sb.append("Connection: keep-alive\r\n");
                final String header = sb.toString();
                if (BradeTecApp.debugLogging) Log.e("http upload", "http upload header created");

                // ajustar tiempo inicio
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }

                // if time limit is finished or stop is requested stop it
                // mientras no haya parado el usuario
                while (shouldContinue() && !stopFlag) {
                    // The extra 11 in Content-Length is the length of the "uploadTest=" prefix
                    // placed before the packet in the body.
                    long bytes = BradeTecApp.bufferSizeFor(sizeIndex);
                    final String fullHeader = header +
                        "Content-Length: " + (bytes + 11) + "\r\n\r\n" +
                        "uploadTest=" + BradeTecApp.packetBuffers[sizeIndex];
                    // In this branch the counted bytes are the full encoded request, headers
                    // included, so HTTP totals are higher than the payload alone.
                    bytes = fullHeader.getBytes("UTF-8").length; // registrar bytes llenos a enviar
                    if (BradeTecApp.debugLogging) Log.e("http upload", "http upload full header created");

                    // iniciar tiempo de conexión
                    final long startTime = System.nanoTime(); // inicia tiempo

                    // conecta con socket port 80 y envía datos
                    socket = new Socket();
                    // The send buffer is sized to the whole request so it can be handed over in
                    // one write.
                    socket.setSendBufferSize((int)bytes);
                    if (BradeTecApp.debugLogging) Log.e("http upload", "http upload connecting...");
                    // Each round replaces socket, so the finally block can only close the socket
                    // from the last round.
                    socket.connect(new InetSocketAddress(url.getHost(), 80), 15000);
                    if (socket.isConnected()) {
                        if (BradeTecApp.debugLogging) Log.e("http upload", "http upload connected");
                        final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                                socket.getOutputStream(), "UTF-8"
                        ));
                        final BufferedReader in = new BufferedReader(new InputStreamReader(
                                socket.getInputStream(), "UTF-8"
                        ));
                        if (BradeTecApp.debugLogging) Log.e("http upload", "http upload streams created");

                        // enviar request y esperar respuesta, cerrar stream
                        if (BradeTecApp.debugLogging) Log.e("http upload", "http upload write");
                        out.write(fullHeader);
                        out.flush();

                        // guardar bytes enviados
                        synchronized (UploadTask.class) {
                            // The same class lock as the socket branch guards the shared counter
                            // across both kinds of thread.
                            totalBytes += bytes;
                        }

                        // leer respuesta mientras el tamaño o el contador sea menor que 10
                        if (sizeIndex < 10 || counter < 10) {
                            if (BradeTecApp.debugLogging) Log.e("http upload", "http upload read");
                            // Reads only the first response line, which is enough to time the
                            // round and mark firstReadTime.
                            in.readLine();
                            if (firstReadTime == 0) {
                                firstReadTime = System.currentTimeMillis(); // guardar tiempo inicial
                            }
                        }

                        // ajustar tamaño según tiempo
                        final long time = System.nanoTime() - startTime;
                        if (BradeTecApp.debugLogging) Log.e("http upload", "http upload packet time: " +
                            time / 1000 / 1000 + " size: " + bytes);
                        // Uses the same 0.5 s and 1 s rules as the socket branch. The new size
                        // only takes effect through the buffer size of the next round's new
                        // socket.
                        if (sizeIndex < BradeTecApp.packetBuffers.length - 1 && time < 500000000L) { // < 0.5s
                            ++sizeIndex; // aumentar tamaño de datos enviados
                        } else if (sizeIndex > 0 && time > 2L * 500000000L) { // > 1s
                            --sizeIndex; // reducir tamaño datos enviados
                        }

                        ++counter;

                        // cierra stream y socket
                        out.close();
                        in.close();
                        // The connection is closed at the end of every round, so keep-alive in the
                        // header is never used across rounds.
                        if (socket != null && socket.isConnected()) {
                            socket.close();
                        }
                        if (BradeTecApp.debugLogging) Log.e("http upload", "http upload packet ended");

                    } // is connected
                } // time has elapsed or we need to stop
                if (BradeTecApp.debugLogging) Log.e("http upload", "http upload ended");
            }
        } catch (ClientProtocolException ex) {
            // Both exception kinds are only logged when debugLogging is on, and the thread then
            // ends quietly with whatever it already counted.
            if (BradeTecApp.debugLogging) Log.e("upload exception", "upload exception: " + ex.getLocalizedMessage());
        } catch (IOException ex) {
            if (BradeTecApp.debugLogging) Log.e("upload exception", "upload exception: " + ex.getLocalizedMessage());
        } finally {
            // Runs on every path, including when no socket was ever created and socket is still
            // null.
            BradeTecApp.closeSocket(socket);
        }
    }

    @Override
    public void run() {
        if (BradeTecApp.debugLogging) Log.e("upload", "upload start run thread: " + threadId);
        // running brackets doUpload, so it turns false once the upload loop ends for any reason,
        // exceptions included.
        running = true;
        doUpload();
        running = false;
        if (BradeTecApp.debugLogging) Log.e("upload", "upload end run thread: " + threadId);
    }
}
