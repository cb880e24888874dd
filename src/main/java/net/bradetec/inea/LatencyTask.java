/*
 * Measures round-trip latency and jitter to one SpeedTestServer, taking sampleCount samples. It
 * uses either one raw socket answering each "Z" line, or HTTP with a fresh port-80 connection per
 * sample, timed to the first response line. Each sample's time goes into a list, and that list's
 * median becomes latency after every sample. Differences between consecutive samples after the
 * warm-up go into a second list, whose median becomes jitter. Results, the best latency and the
 * cancel flag are static; LatencyStats exposes them together with the progress percentage that run
 * updates. The constructor resets jitter, bestLatency, previousLatency and the cancel flag, but
 * not latency.
 */
package net.bradetec.inea;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Class Used To Measure Network Latency
 */
public class LatencyTask implements Runnable {

    //The speed test server
    static SpeedTestServer server = null;


    //Latency And Jitter Data
    static int latency = 0;
    /**
     * Starting at -3 means the first two replies only count previousLatency up to -1 and the third
     * stores its latency. Jitter samples are recorded from the fourth reply on, each against the
     * reply before it.
     */
    static long previousLatency = -3;
    /**
     * Median jitter in ms. It is written only on the last sample, and only when that sample's
     * latency median beats bestLatency.
     */
    static long jitter = 0;
    /**
     * Lowest final median seen since construction. Starting at MAX_VALUE lets any valid first
     * result replace it.
     */
    static int bestLatency = Integer.MAX_VALUE;


    //Cancellation Flag
    static boolean cancelled = false;

    //Flag indicating whether the test is currently running
    boolean running = true;

    int connectionType = 0;

    Context context = null;

    /**
     * Number of samples per run, and also the divisor used for progress.
     */
    public static int sampleCount = 10;

    /** The stats of the current run, built at its start. */
    public static LatencyStats stats;

    public static int durationLimit = 9000;

    public static int streamCount = 9;

    public LatencyTask(SpeedTestServer server_par, int connectionType_par, Context context_par) {


        server = server_par;

        previousLatency = -3;
        jitter = 0;
        bestLatency = Integer.MAX_VALUE;

        cancelled = false;
        running = true;

        connectionType = connectionType_par;

        context = context_par;
    }

    /**
     * Sorts the caller's list in place and returns the floor of the middle value; an empty list
     * gives -1. Example: [20, 10, 15, 12] sorts to [10, 12, 15, 20], and (12 + 15) / 2 = 13.5
     * floors to 13.
     */
    private static int median(ArrayList<Integer> l) {

        int ret = -1;

        if (l.size() > 0) {
            Collections.sort(l);
            double m = 0;
            if (l.size() % 2 == 0) {
                m = (l.get(l.size()/2) + l.get(l.size()/2-1))/2.0;
            }
            else {
                m = l.get(l.size()/2);
            }

            ret = (int) Math.floor(m);

        }

        return ret;
    }

    @Override
    public void run() {
        running = true;

        // Copied once, so changing sampleCount during a run shifts neither the loop bound nor the
        // progress math.
        int serverRunCount = sampleCount;

        if (BradeTecApp.debugLogging) {
            Log.e("socket/http latency", "socket/http latency serverRunCount: " + serverRunCount);
        }

        // Resets progress to 0 for the new run.
        stats = new LatencyStats();

        // The socket in use, closed in finally when an exception skips the close calls below.
        Socket socket = null;
        if (server.isSocketReachable()) {
            int i = 0;
            try {

                socket = new Socket();

                if (BradeTecApp.debugLogging)
                Log.e("socket latency", "socket latency connecting to host: " + server);

                socket.connect(new InetSocketAddress(server.getLocation().getHost(), server.getLocation().getPort()), 15000);

                if (socket.isConnected()) {
                    if (BradeTecApp.debugLogging)
                        Log.e("socket latency", "socket latency connected to host: " + server);

                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    ArrayList<Integer> latency_list = new ArrayList<Integer>();
                    ArrayList<Integer> jitter_list = new ArrayList<Integer>();

                    previousLatency = -3;


                    // Every pass counts as one sample even when the reply is null or lacks "A", so
                    // the loop still ends after serverRunCount writes.
                    while (i < serverRunCount && !cancelled) {
                        long time = System.currentTimeMillis();
                        bw.write("Z" + '\n');
                        bw.flush();

                        String input = br.readLine();

                        if (input != null) {

                            // Only replies containing "A" are timed into the lists. The two
                            // warm-up replies still enter latency_list, although they add no
                            // jitter sample.
                            if (input.indexOf("A") != -1) {

                                // This local variable shadows the static latency field inside this
                                // block.
                                long latency = System.currentTimeMillis() - time;

                                latency_list.add((int)latency);

                                if (previousLatency > -1) {

                                    jitter_list.add((int)Math.abs(previousLatency - latency));

                                    previousLatency = latency;
                                }
                                else {

                                    // The third reply ends the warm-up and is the first one compared.
                                    previousLatency = previousLatency == -1 ? latency : previousLatency + 1;
                                }
                            }
                        }

                        i++;

                        LatencyStats.setProgress((i * 100.0) / serverRunCount);

                        // Median of all samples so far, or -1 while no sample has succeeded.
                        int latency_result_local = median(latency_list);

                        // Only the final pass can update bestLatency and jitter. A run whose
                        // median is not below an earlier best leaves both untouched.
                        if (i == serverRunCount) {

                            if (latency_result_local != -1  && latency_result_local < bestLatency) {
                                bestLatency = latency_result_local;

                                int jitter_result = median(jitter_list);

                                if (jitter_result != -1) {

                                    jitter = jitter_result;
                                }
                            }
                        }

                        if (BradeTecApp.debugLogging)
                            Log.e("socket latency", "socket latency value: " + latency_result_local + " [ms] host: " + server);

                        // Outside the reply block this name refers to the static field, so latency
                        // tracks the running median after every sample, including -1.
                        latency = latency_result_local;
                    }
                        bw.close();
                        br.close();

                    if (socket != null && socket.isConnected()) {
                        socket.close();
                    }
                }
                else {

                    // Sets progress to 100 without taking any samples.
                    LatencyStats.setProgress(100.0);
                }
            } catch (IOException e) {
                if (BradeTecApp.debugLogging) {
                    Log.e("socket latency", "socket latency exception: " + e.getLocalizedMessage());
                }
            } finally {
                BradeTecApp.closeSocket(socket);
            }
        }
        else if (server.isHttpReachable()) {
            int i = 0;
            try {

                // buildUrl receives -1 as the thread index here.
                URL aURL = new URL(server.buildUrl(SpeedTestServer.TYPE_LATENCY, -1));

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

                ArrayList<Integer> latency_list = new ArrayList<Integer>();
                ArrayList<Integer> jitter_list = new ArrayList<Integer>();

                previousLatency = -3;

                // Each round opens and closes its own connection to port 80, and the connect
                // finishes before timing starts.
                for (int round = 0; round < serverRunCount && !cancelled; round++) {
                    socket = new Socket();

                    if (BradeTecApp.debugLogging)
                        Log.e("http latency", "http latency connecting to host: " + server);

                    socket.connect(new InetSocketAddress(aURL.getHost(), 80), 15000);

                    if (socket.isConnected()) {
                        if (BradeTecApp.debugLogging)
                            Log.e("http latency", "http latency connected to host: " + server);

                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));

                        // Measures from writing the request until the first response line arrives,
                        // which in HTTP is the status line.
                        long time = System.currentTimeMillis();
                        bw.write(header);
                        bw.flush();

                        String input = br.readLine();

                        // Any first line counts, unlike the socket path's check for "A".
                        if (input != null) {

                            long latency = System.currentTimeMillis() - time;

                            latency_list.add((int)latency);

                            if (previousLatency > -1) {

                                jitter_list.add((int)Math.abs(previousLatency - latency));

                                previousLatency = latency;
                            }
                            else {

                                previousLatency = previousLatency == -1 ? latency : previousLatency + 1;
                            }
                        }
                        i++;

                        LatencyStats.setProgress((i * 100.0) / serverRunCount);

                            bw.close();
                            br.close();
                        if (socket != null && socket.isConnected()) {
                            socket.close();
                        }
                    }
                    else {

                        // i only drives the progress value. The loop is bounded by round, so the
                        // remaining rounds still run.
                        i += serverRunCount;
                    }

                    int latency_result_local = median(latency_list);

                    // Detects the final round through round rather than i, because i can jump
                    // ahead in the branch above.
                    if (round == serverRunCount - 1) {

                        if (latency_result_local != -1  && latency_result_local < bestLatency) {
                            bestLatency = latency_result_local;

                            int jitter_result = median(jitter_list);

                            if (jitter_result != -1) {

                                jitter = jitter_result;
                            }
                        }
                    }

                    if (BradeTecApp.debugLogging) {
                        Log.e("http latency", "http latency value: " + latency_result_local + " [ms] host: " + server);
                    }

                    latency = latency_result_local;
                }
            } catch (IOException e) {
                if (BradeTecApp.debugLogging) {
                    Log.e("http latency", "http latency exception: " + e.getLocalizedMessage());
                }
            } finally {
                BradeTecApp.closeSocket(socket);
            }
        }

        running = false;


    }

    /**
     * Static accessors over LatencyTask's shared results; constructing one only resets progress.
     */
    public static class LatencyStats {

        static double progress = 0;

        public LatencyStats() {

            progress = 0;
        }

        public static double getProgress() {

            return progress;
        }

        public static void setProgress(double progress_par) {

            progress = progress_par;
        }

        /**
         * Sets the outer class's flag, which both sample loops check before each sample.
         */
        public static void setCancelled(boolean cancelled_par) {

            cancelled = cancelled_par;
        }

        /**
         * Returns -1 for a cancelled run. Otherwise it returns the latest running median, which is
         * also -1 when no sample succeeded.
         */
        public static long getLatency() {

            return !cancelled ? latency :  -1;
        }

        /**
         * A cancelled run reports 0 jitter.
         */
        public static long getJitter() {

            return !cancelled ? jitter :  0;
        }

        /**
         * Returns latency minus 0 or 1 at random, because nextInt(2) yields 0 or 1; for example,
         * 20 becomes 19 or 20. A cancelled run or a negative latency gives 0.
         */
        public static int randomizedLatency() {

            int result = 0;

            if (!cancelled) {
                Random random = new Random();

                int temp = latency;

                if (temp >= 0) {

                    result = random.nextInt(2) + temp - 1;
                }
            }

            return result;
        }
    }
}
