/*
 * End-to-end Robolectric tests of the results tab. Three results are stored, Main is started and
 * the results tab opened. The tests then check sorting, the details screen and removal, the
 * clustered map and its info window, the panel shown when nothing is located, and CSV export.
 * Every test starts from the rows inserted in storeResultsAndOpenTab and waits on the list
 * adapter's count, because the rows appear only after the looper has run. mapOf and texts turn a
 * map fragment and an info window into objects and text the assertions can read.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultsTabTest {
    private ActivityController<Main> controller;
    private Main main;
    private ResultsActivity results;

    /** Three results as the app stores them: two located near each other (Wi-Fi and mobile), one not located. */
    @Before
    public void storeResultsAndOpenTab() throws Exception {
        // The replacements start before the database is filled and Main starts, so the tab opens
        // against the local API.
        AppRunner.startReplacements();
        ResultsDatabase db = new ResultsDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // The first two results are about 0.0001 degrees apart, so they share a cluster at zoom 15
        // but split at zoom 21. Codes 21 and 42 give Wi-Fi level 2 and fast mobile level 4.
        db.insert(12340, 2000, 30, 4, "01.12.26 10:00", "Dom", 21, 52.2297, 21.0122, "10.0.0.1", "ISP", true, false, "PL: A", 1048576, 524288);
        db.insert(5000, 1000, 50, 8, "02.12.26 11:00", "Orange", 42, 52.2298, 21.0123, "10.0.0.2", "ISP", true, false, "PL: A", -1, -1);
        // The third result has latitude 91 and longitude 181, so it has no location. Its code 3
        // gives slow mobile at signal 0, and its latency -2 and upload 0 appear in the CSV as
        // stored.
        db.insert(800, 0, -2, -1, "03.12.26 12:00", "Play", 3, 91, 181, "10.0.0.3", "", false, true, "", -1, -1);
        db.close();
        controller = AppRunner.startMain(new Intent());
        main = controller.get();
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        results = (ResultsActivity) AppRunner.tab(main);
        // Waiting for three rows ensures the tab has read the database before any test acts.
        waitForRows(3);
    }

    private ListView list() {
        return results.findViewById(R.id.scoresList);
    }

    private void waitForRows(int rows) throws InterruptedException {
        // Both a set adapter and the exact count are required, so an adapter still holding a
        // different count keeps the wait going.
        AppRunner.waitFor(rows + " rows", 10, () -> list().getAdapter() != null && list().getAdapter().getCount() == rows);
    }

    private TestResult row(int position) {
        return (TestResult) list().getAdapter().getItem(position);
    }

    @Test
    public void listSortsByTappedColumnInChosenUnit() throws Exception {
        // The default order puts the newest date first.
        assertEquals("03.12.26 12:00", row(0).getDate());
        // A first tap on a column sorts by it ascending and saves ord and sort in myPrefs. A
        // second tap on the same column reverses the order, putting 12340 first.
        results.findViewById(R.id.results_title_download_txt).performClick();
        waitForRows(3);
        assertEquals(800, row(0).getDownload());
        SharedPreferences prefs = main.getSharedPreferences("myPrefs", 0);
        assertEquals("download", prefs.getString("ord", ""));
        assertEquals("ASC", prefs.getString("sort", ""));
        assertEquals(BradeTecApp.colorLight, ((TextView) results.findViewById(R.id.results_title_download_txt)).getCurrentTextColor());
        // After the ascending sort, position 2 holds the largest download, 12340, which shows as
        // 12,34.
        View first = list().getAdapter().getView(2, null, list());
        assertEquals("12,34", ((TextView) first.findViewById(R.id.results_item_download_txt)).getText().toString());
        results.findViewById(R.id.results_title_download_txt).performClick();
        waitForRows(3);
        assertEquals(12340, row(0).getDownload());
    }

    @Test
    public void rowOpensDetailsAndRemoveDeletesIt() throws Exception {
        // Position 1 is the middle row by date, the 02.12.26 Orange result.
        list().performItemClick(null, 1, 0);
        Intent details = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric records started activities instead of running them, so the intent is used
        // here to build the details screen.
        ActivityController<ScoreInfoActivity> info = Robolectric.buildActivity(ScoreInfoActivity.class, details).setup();
        String text = ((TextView) info.get().findViewById(R.id.result_info_data_txt)).getText().toString();
        assertTrue(text, text.contains("11:00") && text.contains("Orange") && text.contains("10.0.0.2") && text.contains("52.2298"));
        assertEquals(View.VISIBLE, info.get().findViewById(R.id.result_info_map_panel).getVisibility());
        GoogleMap detailMap = mapOf(info.get(), R.id.result_info_map);
        // Code 42 gives the mobile icon of level 4.
        assertEquals(R.drawable.map_icon_mobile4, detailMap.getMarkers().get(0).getIcon().resourceId);
        info.get().findViewById(R.id.result_info_remove_btn).performClick();
        // Remove closes the details screen with result code 3. The test passes this on to the
        // results tab as both the request code and the result code.
        assertEquals(3, Shadows.shadowOf(info.get()).getResultCode());

        results.onActivityResult(3, 3, Shadows.shadowOf(info.get()).getResultIntent());
        // Pausing and resuming lets the tab reload its list, after which two rows remain and the
        // database agrees.
        controller.pause().resume();
        waitForRows(2);
        ResultsDatabase db = new ResultsDatabase(main);
        assertEquals(2, db.open().count());
        db.close();
    }

    @Test
    public void mapShowsClusteredMarkersWithAverages() throws Exception {
        // The map button sits on Main, not on the tab. Choosing the map stores showListResults as
        // false.
        main.findViewById(R.id.resultsMapBtn).performClick();
        AppRunner.waitFor("map panel", 10, () -> results.findViewById(R.id.scoresMapPanel).getVisibility() == View.VISIBLE);
        assertFalse(main.getSharedPreferences("myPrefs", 0).getBoolean("showListResults", true));
        GoogleMap map = mapOf(results, R.id.scoresMap);
        // The camera is expected at zoom 15 on latitude 52.2298, the Orange result's, rather than
        // the midpoint 52.22975.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals(52.2298, map.getCameraPosition().target.latitude, 1e-9);
        List<Marker> markers = map.getMarkers();
        // At zoom 15 the two nearby results form one cluster marker, and the result without a
        // location gets none.
        assertEquals(1, markers.size());
        String averages = texts(map.click(markers.get(0)));
        // The window's text is collected from its views and checked for one result per connection
        // kind and for the ping line.
        assertTrue(averages, averages.contains("Wi-Fi (1)") && averages.contains("komórkowe (1)") && averages.contains("Ping: 50,00 ms"));

        // Zooming to 21 on the Wi-Fi result, with a duration of 0, splits the cluster into its two
        // markers.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(52.2297, 21.0122), 21)), 0, null);
        markers = map.getMarkers();
        assertEquals(2, markers.size());
        // Marker order is not relied on; the Wi-Fi marker is found by its latitude.
        Marker wifi = markers.get(0).getPosition().latitude == 52.2297 ? markers.get(0) : markers.get(1);
        // Code 21 gives the Wi-Fi icon of level 2.
        assertEquals(R.drawable.map_icon_wlan2, wifi.getIcon().resourceId);
        assertTrue(texts(map.click(wifi)).contains("01.12.26 10:00"));
    }

    @Test
    public void mapWithoutLocatedResultsOffersLocationSettings() throws Exception {
        // Only the unlocated third result remains, so nothing can be placed on the map.
        ResultsDatabase db = new ResultsDatabase(main).open();
        db.delete(1);
        db.delete(2);
        db.close();
        LocationManager locations = (LocationManager) results.getSystemService(Context.LOCATION_SERVICE);
        // With both providers also off, the tab shows the GPS panel with its settings button and
        // the no-GPS text instead of the map.
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.findViewById(R.id.resultsMapBtn).performClick();
        AppRunner.waitFor("GPS panel", 10, () -> results.findViewById(R.id.scoresGPSPanel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, results.findViewById(R.id.scoresGPSButton).getVisibility());
        assertEquals(results.getString(R.string.brakGPSTxt), ((TextView) results.findViewById(R.id.scoresGPSTxt)).getText().toString());
    }

    @Test
    public void csvExportWritesListedRows() throws Exception {
        // Export writes one file, with the bradetec_ prefix, to the public Downloads directory and
        // records it with DownloadManager as a completed download.
        main.findViewById(R.id.csv_btn).performClick();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("bradetec_"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        // A header and the three listed rows give four lines.
        assertEquals(4, lines.size());
        // The first data row is the newest result, id 3, so the file follows the list's order.
        // Code 3 becomes "mobile slow" with signal 0, and the empty ISP stays empty.
        assertEquals("3,03.12.26 12:00,800,0,-2,-1,10.0.0.3,,Play,mobile slow,0,true,false,,91.0,181.0,-1,-1", lines.get(1));
        DownloadManager downloads = (DownloadManager) results.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, Shadows.shadowOf(downloads).getCompletedDownloadsCount());
    }

    static GoogleMap mapOf(Activity activity, int fragmentId) {
        SupportMapFragment fragment = (SupportMapFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(fragmentId);
        final GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands over the map through a callback. A one-element array holds it because
        // the lambda cannot assign a local variable, and idling the looper runs the callback.
        fragment.getMapAsync(m -> map[0] = m);
        AppRunner.idle();
        assertNotNull(map[0]);
        return map[0];
    }

    static String texts(View view) {
        // Gathers the text of every TextView under the view depth-first, one per line; leaf views
        // that are not TextViews add nothing.
        if (view instanceof TextView) return ((TextView) view).getText().toString() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
