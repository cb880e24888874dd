/*
 * Runs the start tab end to end against the stub API and speed servers under Robolectric. It
 * covers the server list and picker, a full test with location and device data and the posts it
 * sends, and a service order that needs Wi-Fi and sends only once accepted. It also covers the
 * first-install privacy dialog, a LOCK answer, and falling back on stored init data when the API
 * is unreachable. The tab's test runs on worker threads, so the tests poll with AppRunner.waitFor
 * and then read the saved row through onlySavedResult. Preferences are written into the myPrefs
 * file before the tab starts, so they apply to that run.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartTabTest {

    /** The test's worker thread saves the result as the summary shows, so this waits for the row. */
    static TestResult onlySavedResult(Context context) throws InterruptedException {
        ResultsDatabase db = new ResultsDatabase(context);
        db.open();
        // The wait succeeds only at exactly one row; if a run saved twice, it would time out.
        AppRunner.waitFor("the saved result", 5, () -> db.count() == 1);
        // Rows are ordered newest first, so row 0 is the latest result.
        Cursor rows = db.query("id", "DESC");
        TestResult saved = db.readResult(rows, 0);
        rows.close();
        db.close();
        return saved;
    }

    @Test
    public void serverListThenReversedDataSavingTestIsSavedAndSentWithLocationAndDeviceData() throws Exception {
        ApiServer api = AppRunner.startReplacements();
        // Reverse order and data saving are turned on before start.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit()
                .putBoolean("reverse_test_order", true).putBoolean("optimize_data", true).commit();
        // The stub lists server 2 first, yet Main.servers starts with server 1, so the tab does
        // not keep the served order.
        api.servers = new String[][] {{"2", "Serwer zapasowy", "Kraków", "1"}, {"1", "Serwer lokalny", "Warszawa", "2"}};
        MainActivity start = AppRunner.startTabWithServers(new Intent());
        for (Context context : new Context[] {start, start.getApplicationContext()}) {
            // Robolectric keeps one TelephonyManager state per context; a phone has one operator.
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Shadows.shadowOf(phone).setNetworkOperatorName("Orange");
            Shadows.shadowOf(phone).setNetworkOperator("26003");
            Shadows.shadowOf(phone).setSimOperatorName("Orange SIM");
        }
        LocationManager locations = (LocationManager) start.getSystemService(Context.LOCATION_SERVICE);
        // GPS is on and network location off, so the GPS fix simulated below is the location that
        // reaches the result.
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        assertEquals("IP: 127.0.0.1", ((TextView) start.findViewById(R.id.ipTxt)).getText().toString());
        assertEquals("Dostawca: Lokalny Operator", ((TextView) start.findViewById(R.id.ispTxt)).getText().toString());
        assertEquals(1, Main.servers.get(0).getServerId());
        assertTrue(Main.servers.get(0).isSocketReachable() && Main.servers.get(0).isHttpReachable());
        assertEquals("Warszawa: Serwer lokalny", ((Button) start.findViewById(R.id.pickServerButton)).getText().toString());

        start.findViewById(R.id.startButton).performClick();
        AppRunner.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setAccuracy(5);
        // The fix arrives after the start click, while the test is running, and still lands in the
        // saved result and the post.
        Shadows.shadowOf(locations).simulateLocation(fix);
        final View after = start.findViewById(R.id.afterTestButtons);
        AppRunner.waitFor("the summary", 40, () -> after.getVisibility() == View.VISIBLE);
        // One run sends mresult, result and mobile-result once each, and four android posts.
        AppRunner.waitFor("the posts " + api.posts, 10, () -> api.posts("mresult").size() == 1 && api.posts("result").size() == 1
                && api.posts("mobile-result").size() == 1 && api.posts("android").size() == 4);
        // Without a service order there is no accept step, so the accept button stays gone.
        assertEquals(View.GONE, start.findViewById(R.id.acceptButton).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.afterTestSummary).getVisibility());

        TestResult saved = onlySavedResult(start);
        assertTrue(saved.getDownload() > 0 && saved.getUpload() > 0 && saved.getLatency() >= 0);
        assertEquals("Warszawa: Serwer lokalny", saved.getServerText());
        ApiServer.Post mresult = api.posts("mresult").get(0);
        // The posted numbers must match the saved row exactly as strings.
        assertEquals(String.valueOf(saved.getDownload()), mresult.form.get("download"));
        assertEquals(String.valueOf(saved.getUpload()), mresult.form.get("upload"));
        assertEquals("1", mresult.form.get("server"));
        assertEquals(String.valueOf(saved.getLatency()), api.posts("result").get(0).form.get("latency"));
        assertEquals(52.2297, saved.getLat(), 0);
        assertEquals(21.0122, saved.getLon(), 0);
        assertEquals("52.2297", mresult.form.get("latitude"));
        assertEquals("1", mresult.form.get("coordinates_mode"));
        // misc is a JSON object with numeric keys. The checks compare its values to the build, the
        // stub key, the server label and the operator data set above.
        JSONObject params = new JSONObject(mresult.form.get("misc"));
        assertEquals(android.os.Build.MANUFACTURER, params.getString("22"));
        assertEquals("k3y-local", params.getString("25"));
        assertEquals("82", params.getString("appid"));
        assertEquals("Warszawa: Serwer lokalny", params.getString("50"));
        assertEquals(0, params.getInt("53"));
        assertEquals("Orange", params.getString("6"));
        assertEquals("26003", params.getString("7"));
        assertEquals("Orange SIM", params.getString("3"));
        assertEquals("Orange", params.getString("51"));
        assertTrue(params.has("48") && params.has("42") && params.has("44") && params.has("41") && params.has("24") && params.has("38"));
        // In mobile_data, the network operator code is sent as a number rather than text.
        assertEquals(26003, new JSONObject(api.posts("mobile-result").get(0).form.get("mobile_data")).getInt("25"));
        List<String> phases = new ArrayList<>();
        // Only android posts that carry a mode count as phases. With reversed order, upload runs
        // before download, both after latency.
        for (ApiServer.Post post : api.posts("android")) if (post.form.containsKey("mode")) phases.add(post.form.get("mode"));
        assertEquals(Arrays.asList("latency", "upload", "download"), phases);
        // The download phase post carries the saved download as its result.
        assertTrue(api.posts("android").stream().anyMatch(p -> "download".equals(p.form.get("mode"))
                && String.valueOf(saved.getDownload()).equals(p.form.get("result"))));
        // With data saving on, the duration limit is 5000. Bytes received may exceed maxBytes by
        // at most five 8192-byte buffers.
        assertEquals(5000, DownloadTask.durationLimit);
        assertTrue(DownloadTask.getBytesReceived() <= DownloadTask.maxBytes + 5 * 8192);
        assertTrue(((SpeedGraph) start.findViewById(R.id.downloadGraph)).samples.size() > 0);
        assertTrue(((SpeedGraph) start.findViewById(R.id.uploadGraph)).samples.size() > 0);
        assertTrue(((TextView) start.findViewById(R.id.downloadTxt)).getText().toString().endsWith("Mb/s"));
        // Each of the five summary views holds a private score from 1 to 5.
        for (int view : new int[] {R.id.summaryView1, R.id.summaryView2, R.id.summaryView3, R.id.summaryView4, R.id.summaryView5}) {
            int score = ReflectionHelpers.getField(start.findViewById(view), "score");
            assertTrue(score >= 1 && score <= 5);
        }

        // Restart runs again on the same tab, giving a second saved row and a second result post.
        start.findViewById(R.id.restartButton).performClick();
        ResultsDatabase db = new ResultsDatabase(start).open();
        AppRunner.waitFor("the second result and its posts", 30, () -> db.count() == 2 && api.posts("result").size() == 2);
        db.close();
    }

    @Test
    public void pickerStoresChosenServer() throws Exception {
        AppRunner.startReplacements();
        MainActivity start = AppRunner.startTabWithServers(new Intent());
        start.findViewById(R.id.pickServerButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView rows = picker.findViewById(android.R.id.list);
        // The picker lists Auto followed by the stub's two servers.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Auto", rows.getAdapter().getItem(0).toString());
        // Picking row 2 stores "2" both on Main and in preferences, relabels the button as city
        // and name, and closes the dialog.
        rows.performItemClick(null, 2, 2);
        assertEquals("2", Main.testsServer);
        assertEquals("2", Preferences.getTestsServer(start));
        assertEquals("Kraków: Serwer zapasowy", ((Button) start.findViewById(R.id.pickServerButton)).getText().toString());
        assertFalse(picker.isShowing());
    }

    /** A service order in HTTP mode: refused on mobile, run on Wi-Fi, sent only once accepted. */
    @Test
    public void serviceOrderRunsOnWifiAndSendsOnAccept() throws Exception {
        ApiServer api = AppRunner.startReplacements();
        // Test method 1 and a mobile network are set before start. The order id arrives as an
        // intent extra and is shown on the tab.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit().putString("test_method", "1").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        MainActivity start = AppRunner.startTabWithServers(new Intent().putExtra("serviceOrderId", "ZL-7"));
        assertEquals("Nr zlecenia: ZL-7", ((TextView) start.findViewById(R.id.serviceOrderIdTxt)).getText().toString());
        // With method 1, the first server is reachable over HTTP only.
        assertTrue(Main.servers.get(0).isHttpReachable() && !Main.servers.get(0).isSocketReachable());

        start.findViewById(R.id.startButton).performClick();
        AppRunner.idle();
        // On mobile the start click is refused, and the start button stays visible.
        assertEquals(View.VISIBLE, start.findViewById(R.id.startButton).getVisibility());

        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After switching to Wi-Fi, the same click runs the test, which ends with the accept
        // button shown.
        start.findViewById(R.id.startButton).performClick();
        final View accept = start.findViewById(R.id.acceptButton);
        AppRunner.waitFor("the accept button", 40, () -> accept.getVisibility() == View.VISIBLE);
        TestResult saved = onlySavedResult(start);
        // The saved connection code ends in the digit 1, and the result is marked as not using a
        // socket.
        assertEquals(1, saved.getConnectionCode() % 10);
        assertFalse(saved.usesSocket());
        // The half-second pause gives any early post time to arrive; none may be sent before the
        // result is accepted.
        Thread.sleep(500);
        assertEquals(0, api.posts("mresult").size() + api.posts("result").size() + api.posts("android").size());

        // Accepting sends mresult and result once each, with the order id inside custom, and hides
        // the button.
        accept.performClick();
        AppRunner.waitFor("the accepted results", 10, () -> api.posts("mresult").size() == 1 && api.posts("result").size() == 1);
        assertTrue(api.posts("mresult").get(0).form.get("custom").contains("ZL-7"));
        assertEquals(View.GONE, accept.getVisibility());
    }

    @Test
    public void privacyDialogOnceOnFirstInstallAndLogoOpensItsUrl() throws Exception {
        ApiServer api = AppRunner.startReplacements();
        // The stub serves a policy window, a policy address and a logo address before the tab
        // starts.
        api.policyWindow = 1;
        api.policyUrl = "http://127.0.0.1/privacy";
        api.logoUrl = "http://127.0.0.1/logo";
        MainActivity start = AppRunner.startTabWithServers(new Intent());
        // The dialog shows at start and the shown flag is saved right away, before the OK button
        // closes it.
        Dialog privacy = ShadowDialog.getLatestDialog();
        TextView text = privacy.findViewById(R.id.privacy_policy_dialog_txt);
        assertTrue(text.getText().toString().contains("politykę prywatności"));
        assertTrue(Preferences.getPrivacyPolicyDialogShown(start));
        privacy.findViewById(R.id.ok_privacy_policy_dialog_btn).performClick();
        assertFalse(privacy.isShowing());

        // The header image belongs to the parent Main and opens the logo address.
        start.getParent().findViewById(R.id.header_img).performClick();
        assertEquals("http://127.0.0.1/logo", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // A second start must not show the policy dialog again; either no dialog or some other
        // dialog passes.
        AppRunner.startTabWithServers(new Intent());
        assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy_dialog_txt) == null);
    }

    @Test
    public void lockAnswerClosesTabAndFallsBackToBuiltInServer() throws Exception {
        ApiServer api = AppRunner.startReplacements();
        api.status = "LOCK";
        Main main = AppRunner.startMain(new Intent()).get();
        final MainActivity start = (MainActivity) AppRunner.tab(main);
        // Both conditions are polled because the tab closes and the fallback server list arrives
        // asynchronously. The single server left is id 70.
        AppRunner.waitFor("the tab to close", 15, () -> start.isFinishing() && Main.servers.size() == 1);
        assertEquals(70, Main.servers.get(0).getServerId());
    }

    @Test
    public void failedInitUsesStoredInitData() throws Exception {
        AppRunner.startReplacements();
        // The first start stores the init answer. apiUrl then points at a port with nothing
        // listening, so the second init fails.
        AppRunner.startTabWithServers(new Intent());
        SpeedTestApi.apiUrl = "http://127.0.0.1:1/api/android";
        MainActivity start = AppRunner.startTabWithServers(new Intent());
        // Without a fresh answer the IP shows as "-", yet both servers come back from the stored
        // answer, with server 1 first.
        assertEquals("IP: -", ((TextView) start.findViewById(R.id.ipTxt)).getText().toString());
        assertEquals(2, Main.servers.size());
        assertEquals(1, Main.servers.get(0).getServerId());
    }
}
