/*
 * Checks the speed test's rules mostly by calling statics, or private members through reflection,
 * rather than going through the UI. It covers parsing the init answer into servers with its
 * fallback, status and integrity checks on API answers, the rating for each summary type, the
 * latency median, and a latency run against the local speed stub. It also checks that the server
 * tester does not hang on a keep-alive HTTP server, the start button pulse, download gauge scaling
 * and upload packet sizes. Several tests touch static state on DownloadTask, LatencyTask and
 * BradeTecApp, and some reset it so later tests start clean.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRulesTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written through this context
     * do not carry over between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initAnswerParsingAndFallbacks() {
        ArrayList<SpeedTestServer> servers = new ArrayList<>();
        // The answer holds one full server and a null entry; only the full one becomes a server.
        String answer = "{\"status\":\"OK\",\"servers\":[{\"id\":5,\"host\":\"10.1.1.1\",\"port\":9000,\"legacyurl\":\"http://h/p.php\",\"name\":\"N\",\"city\":\"C\",\"assign\":3},null]}";
        assertTrue(SpeedTestApi.parseServers(context, answer, servers, 181, 91));
        assertEquals(1, servers.size());
        // A server prints as host:port and takes its rank from assign. Its URLs come from
        // legacyurl: latency adds only the action, while download adds a fixed size of 10 and the
        // passed number as nocache, here 4.
        assertEquals("10.1.1.1:9000", servers.get(0).toString());
        assertEquals(3, servers.get(0).getRank());
        assertEquals("http://h/p.php?action=latency", servers.get(0).buildUrl(SpeedTestServer.TYPE_LATENCY, -1));
        assertEquals("http://h/p.php?action=download&size=10&nocache=4", servers.get(0).buildUrl(SpeedTestServer.TYPE_DOWNLOAD, 4));
        // The raw answer is kept as init data, which the start tab later falls back on when init
        // fails.
        assertEquals(answer, Preferences.getInitData(context));
        // Parsing the identical answer again returns false, although it is valid.
        assertFalse(SpeedTestApi.parseServers(context, answer, servers, 181, 91));

        // A missing list, unparsable text or a non-array servers value each leave exactly one
        // server, a fallback with id 70.
        for (String broken : new String[] {"{\"status\":\"OK\"}", "not json", "{\"servers\":5}"}) {
            SpeedTestApi.parseServers(context, broken, servers, 181, 91);
            assertEquals(broken, 1, servers.size());
            assertEquals(broken, 70, servers.get(0).getServerId());
        }
        // Field readers default on bad input: the ISP is "-" when absent, sort is 1 on non-JSON,
        // and the portal stat is 0 when missing. The app stat is read from its key under stats.
        assertEquals("-", SpeedTestApi.getIsp("{}"));
        assertEquals(1, SpeedTestApi.getSort("bad"));
        assertEquals(1, SpeedTestApi.getAppStat("{\"stats\":{\"bradetec\":1}}"));
        assertEquals(0, SpeedTestApi.getPortalStat("{\"stats\":{}}"));
    }

    @Test
    public void statusAndIntegrityChecks() throws Exception {
        // isStatusOk needs the exact upper-case OK, while isIntegrityOk accepts a lower-case ok
        // status when integrity is 1. hasIntegrityFlag matches plain text, and isNumeric rejects a
        // leading minus sign.
        assertTrue(SpeedTestApi.isStatusOk("{\"status\":\"OK\"}"));
        assertFalse(SpeedTestApi.isStatusOk("{\"status\":\"ok\"}"));
        assertTrue(SpeedTestApi.isIntegrityOk("{\"status\":\"ok\",\"integrity\":1}"));
        assertFalse(SpeedTestApi.isIntegrityOk("{\"status\":\"ok\",\"integrity\":0}"));
        assertTrue(SpeedTestApi.hasIntegrityFlag("x integrity: 1"));
        assertFalse(SpeedTestApi.isNumeric("-1"));

        ApiServer api = AppRunner.startReplacements();
        // Against the stub, a LOCK status comes back as the word lock. A port with nothing
        // listening gives "error" rather than an exception.
        assertTrue(SpeedTestApi.isStatusOk(SpeedTestApi.postInit(SpeedTestApi.apiUrl, "pl", "1", "p", "s")));
        api.status = "LOCK";
        assertEquals("lock", SpeedTestApi.postInit(SpeedTestApi.apiUrl, "pl", "1", "p", "s"));
        assertEquals("error", SpeedTestApi.postInit("http://127.0.0.1:1/", "pl", "1", "p", "s"));
        // Posts signed with a key other than the stub's get "error"; the stub's own key yields an
        // answer that passes the integrity check.
        assertEquals("error", SpeedTestApi.postMresult("s", "1", "1", "1", "1", "1", true, 1, 1, 1, 1, "", "", "wrong key"));
        assertTrue(SpeedTestApi.isIntegrityOk(SpeedTestApi.postMresult("s", "1", "1", "1", "1", "1", true, 1, 1, 1, 1, "", "", api.key)));
        assertEquals("error", SpeedTestApi.postResult(api.baseUrl() + "/result", "s", "1", "1", "1", "1", "82", "1", "isp", "org", 1, 1, 1, 1, "", "", "wrong key"));
    }

    /**
     * Loads the four measurements into private fields and calls the private getSummaryRating for
     * one summary type, so ratings can be checked without running a test.
     */
    private static String rating(MainActivity activity, int type, int down, int up, int ping, int jitter) {
        ReflectionHelpers.setField(activity, "downloadSpeed", down);
        ReflectionHelpers.setField(activity, "uploadSpeed", up);
        ReflectionHelpers.setField(activity, "pingMs", ping);
        ReflectionHelpers.setField(activity, "jitterMs", jitter);
        return ReflectionHelpers.callInstanceMethod(activity, "getSummaryRating", ClassParameter.from(int.class, type));
    }

    @Test
    public void summaryRatings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // A download of 1500 rates 3 under type 1 but 2 under type 3, and -1 rates 1. Type 4 falls
        // from 4 to 3 to 1 as the download drops from 150 to 50 to 20. Type 6 gives 0 for values
        // that type 5 rates 3.
        assertEquals("3", rating(activity, 1, 1500, 0, 0, 0));
        assertEquals("2", rating(activity, 3, 1500, 0, 0, 0));
        assertEquals("1", rating(activity, 2, -1, 0, 0, 0));
        assertEquals("4", rating(activity, 4, 150, 120, 80, 0));
        assertEquals("3", rating(activity, 4, 50, 40, 80, 0));
        assertEquals("1", rating(activity, 4, 20, 40, 10, 0));
        assertEquals("3", rating(activity, 5, 2500, 2200, 45, 12));
        assertEquals("0", rating(activity, 6, 2500, 2200, 45, 12));
    }

    @Test
    public void latencyMedianAndRunAgainstServer() throws Exception {
        // An even count averages the middle pair, rounded down: 10 and 13 give 23/2 = 11. An odd
        // count gives the middle value, so 5, 1, 3 give 3. An empty list gives -1.
        assertEquals(11, median(10, 13));
        assertEquals(3, median(5, 1, 3));
        assertEquals(-1, median());

        AppRunner.startReplacements();
        // The server points at the local speed stub's port and is marked socket reachable before
        // the task runs.
        SpeedTestServer server = new SpeedTestServer(1, new ServerEndpoint("127.0.0.1", AppRunner.speed.port()), "", "n", "c", 0, 0, 0, 0, 0, false);
        server.setSocketReachable(true);
        LatencyTask task = new LatencyTask(server, 0, context);
        // run is called on this thread, so the run finishes before the asserts. stats is static
        // and shared by every LatencyTask.
        task.run();
        assertEquals(100.0, LatencyTask.stats.getProgress(), 0);
        assertTrue(LatencyTask.stats.getLatency() >= 0 && LatencyTask.stats.getJitter() >= 0);
        // Once cancelled, the stats report latency -1 and jitter 0 whatever was measured.
        LatencyTask.stats.setCancelled(true);
        assertEquals(-1, LatencyTask.stats.getLatency());
        assertEquals(0, LatencyTask.stats.getJitter());
    }

    @Test
    public void serverTesterEndsOnKeepAliveServer() throws Exception {
        // A short socket timeout keeps the tester's failed socket attempts brief.
        Preferences.setSocketTimeout(context, 0.2f);
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        // The server answers each connection with an empty 200 response and never closes it, so
        // any read that waits for the stream to end would block.
        try (ServerSocket keepAlive = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.2"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = keepAlive.accept();
                        accepted.add(client);
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            SpeedTestServer open = new SpeedTestServer(2, new ServerEndpoint("127.0.0.2", 80), "http://127.0.0.2/speedtest.php", "n", "c", 0, 0, 0, 0, 0, false);
            // Run on its own thread, as MainActivity does, so a blocked read fails the test.
            Thread tester = new Thread(new ServerTester(false, open, context));
            tester.start();
            // The five-second join bounds the wait; a tester still alive afterwards means it hung
            // on the open connection.
            tester.join(5000);
            assertFalse(tester.isAlive());
            assertTrue(open.isHttpReachable());
        } finally {
            // Closing the listener ends the accept loop. The accepted sockets are closed here
            // because that loop never closes them.
            for (Socket client : accepted) client.close();
        }
    }

    @Test
    public void startButtonPulseOnSmallButtonAndAfterDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // One button is only 10 by 10 and the other 400 by 400. Idling the looper for 300 ms runs
        // the pulse on both, so a tiny size must not break it.
        root.addView(new CircleButton(activity), new FrameLayout.LayoutParams(10, 10));
        CircleButton button = new CircleButton(activity);
        root.addView(button, new FrameLayout.LayoutParams(400, 400));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // After the button is removed, further looper time must leave pulseOffset unchanged, so
        // the pulse stops once the view is detached.
        root.removeView(button);
        int offset = ReflectionHelpers.getField(button, "pulseOffset");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(offset, (int) ReflectionHelpers.getField(button, "pulseOffset"));
    }

    /**
     * Calls the private static median with a real ArrayList, because the method is looked up by
     * that parameter type.
     */
    private static int median(Integer... values) {
        return ReflectionHelpers.callStaticMethod(LatencyTask.class, "median",
                ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(values))));
    }

    @Test
    public void gaugePositionFollowsScale() {
        // With total traffic off, the position comes from bytes received since firstByteTime. No
        // bytes gives 0.
        DownloadTask.useTotalTraffic = false;
        DownloadTask.bytesReceived = 0;
        assertEquals(0, DownloadTask.DownloadStats.getGaugePosition(), 0);
        DownloadTask.firstByteTime = System.currentTimeMillis() - 2000;
        // 1,875,000 bytes in 2 s is 15,000,000 bits, or 7.5 Mb/s, which gives position 75 within
        // 1. A huge count is capped at 240.
        DownloadTask.bytesReceived = 1875000;
        assertEquals(75, DownloadTask.DownloadStats.getGaugePosition(), 1);
        DownloadTask.bytesReceived = 1_000_000_000L;
        assertEquals(240, DownloadTask.DownloadStats.getGaugePosition(), 0);
        // The counters are static, so they are reset for later tests.
        DownloadTask.resetCounters();
    }

    @Test
    public void uploadPacketsHaveTheirLevelSizes() {
        // The packets are static, so they are cleared first to make buildPackets build them
        // afresh.
        BradeTecApp.clearPackets();
        BradeTecApp.buildPackets();
        for (int level = 0; level < BradeTecApp.LEVEL_MAX; level++) {
            String packet = BradeTecApp.packetBuffers[level];
            // Level n is 1024 << n characters, so level 0 is 1024 and level 3 is 8192. Each packet
            // starts with MOBILEUP and ends with its only newline.
            assertEquals(1024 << level, packet.length());
            assertEquals(BradeTecApp.bufferSizeFor(level), packet.length());
            assertTrue(packet.startsWith("MOBILEUP") && packet.indexOf('\n') == packet.length() - 1);
        }
        // Level 11, outside the built levels, gives a size of 0.
        assertEquals(0, BradeTecApp.bufferSizeFor(11));
    }
}
