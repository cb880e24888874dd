/*
 * Unit checks of results storage and display. They cover ResultsDatabase's insert, sorted query,
 * readResult and delete, TestResult's texts and CSV row, and ResultsAdapter's units, highlight
 * colours and icons. They also check that ResultsActivity and ScoreInfoActivity map connection
 * codes to the same map icon. result() gives the network name a comma and quotes, which shows how
 * the CSV row removes them.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResultsRulesTest {

    static TestResult result(int id, int download, int latency, int code) {
        // Latitude 91 and longitude 181 lie outside valid ranges and are what a result without a
        // location stores. 5242880 received bytes is 5 × 1048576.
        return new TestResult(id, download, 500, latency, -1, "01.12.26 10:00", "Sieć, \"dom\"", code, 91, 181, "ip", "", false, true, "", 5242880, -1);
    }

    @Test
    public void databaseInsertQueryAndDelete() {
        ResultsDatabase db = new ResultsDatabase(RuntimeEnvironment.getApplication()).open();
        for (int download : new int[] {300, 100, 200}) {
            // insert is expected to return a positive row id on success.
            assertTrue(db.insert(download, 1, 1, 1, "d", "n", 1, 91, 181, "ip", "isp", true, false, "s", -1, -1) > 0);
        }
        // Sorted ascending by download, the rows read 100, 200, 300, and reading past the last row
        // gives null.
        Cursor cursor = db.query("download", "ASC");
        assertEquals(100, db.readResult(cursor, 0).getDownload());
        assertEquals(300, db.readResult(cursor, 2).getDownload());
        assertEquals(null, db.readResult(cursor, 3));
        cursor.close();
        // Deleting id 2 succeeds, and -1 matches nothing and returns false. -2 empties the table,
        // taking the count from 2 to 0.
        assertTrue(db.delete(2));
        assertFalse(db.delete(-1));
        assertEquals(2, db.count());
        assertTrue(db.delete(-2));
        assertEquals(0, db.count());
        db.close();
    }

    @Test
    public void resultTextsAndCsvRow() {
        TestResult r = result(7, 12340, -2, 42);
        // Latency -2 and jitter -1 both show as "-".
        assertEquals("-", r.getLatencyText());
        assertEquals("-", r.getJitterText());
        assertEquals("-", r.getLatText());
        assertEquals("-", r.getIsp());
        // An empty server name reads as Auto, and an empty ISP as "-".
        assertEquals("Auto", r.getServerText());
        // 5242880 received bytes show as 5,00 with a comma decimal, and -1 sent bytes show as "-".
        assertEquals("5,00", r.getDataReceivedText());
        assertEquals("-", r.getDataSentText());
        // The time part of the date moves to a second, smaller line.
        assertEquals("01.12.26 <br><small>10:00</small>", r.getDateHtml());
        // In the CSV, commas and double quotes are removed from text, so the network name becomes
        // "Sieć dom". Code 42 gives "mobile fast" with signal 4, and code 10 gives "unknown" with
        // signal 1. The cases fit the tens digit being the signal and the units digit the
        // connection type.
        assertEquals("7,01.12.26 10:00,12340,500,-2,-1,ip,,Sieć dom,mobile fast,4,true,false,,91.0,181.0,5242880,-1", r.toCsvRow());
        assertTrue(result(1, 1, 1, 10).toCsvRow().contains(",unknown,1,"));
        // The ISP and the server name lose their commas and quotes the same way.
        TestResult named = new TestResult(8, 1, 1, 1, 1, "d", "n", 11, 91, 181, "ip", "Firma, S.A.", false, false, "Kraków, \"Centrum\"", -1, -1);
        assertEquals("8,d,1,1,1,1,ip,Firma S.A.,n,wifi,1,false,false,Kraków Centrum,91.0,181.0,-1,-1", named.toCsvRow());
    }

    @Test
    public void adapterUnitsHighlightAndIcons() {
        ArrayList<TestResult> rows = new ArrayList<>(Arrays.asList(result(1, 12340, 20, 21), result(2, 0, 20, 13)));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Main.order is static and read by the adapter. With download order, the download column
        // is drawn in the light colour and ping stays dark.
        Main.order = "download";
        // With unit 1, 12340 shows as 12,34, that is divided by 1000. With unit 0 it shows as
        // 12340,00, and a download of 0 shows "-".
        ResultsAdapter mbps = new ResultsAdapter(RuntimeEnvironment.getApplication(), R.layout.results_list_item, rows, 1);
        View row = mbps.getView(0, null, parent);
        TextView download = row.findViewById(R.id.results_item_download_txt);
        assertEquals("12,34", download.getText().toString());
        assertEquals(BradeTecApp.colorLight, download.getCurrentTextColor());
        assertEquals(BradeTecApp.colorDark, ((TextView) row.findViewById(R.id.results_item_ping_txt)).getCurrentTextColor());
        // Code 21 has units digit 1 and gets the inactive Wi-Fi icon; code 13 gets the mobile
        // icon.
        assertEquals(R.drawable.icon_wlan_inact, icon(row));
        assertEquals("-", ((TextView) mbps.getView(1, null, parent).findViewById(R.id.results_item_download_txt)).getText().toString());

        Main.order = "type";
        ResultsAdapter kbps = new ResultsAdapter(RuntimeEnvironment.getApplication(), R.layout.results_list_item, rows, 0);
        assertEquals("12340,00", ((TextView) kbps.getView(0, null, parent).findViewById(R.id.results_item_download_txt)).getText().toString());
        assertEquals(R.drawable.icon_mobile, icon(kbps.getView(1, null, parent)));
        assertTrue(kbps.toCsv().startsWith("id,date,download,upload,latency,jitter,ip,isp,network name,connection type,signal"));
        // A header and two rows give three lines.
        assertEquals(3, kbps.toCsv().split(System.getProperty("line.separator")).length);
        // Puts Main.order back to date, since it is static and outlives this test.
        Main.order = "date";
    }

    private static int icon(View row) {
        return Shadows.shadowOf(((ImageView) row.findViewById(R.id.results_item_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void markerIconMapping() {
        // Codes 1, 31 and 3, 22, 53 give the Wi-Fi or mobile icon at the tens-digit level. 41 and
        // 0 give the blank icon.
        int[][] cases = {{1, R.drawable.map_icon_wlan0}, {3, R.drawable.map_icon_mobile0}, {31, R.drawable.map_icon_wlan3},
                {22, R.drawable.map_icon_mobile2}, {53, R.drawable.map_icon_mobile5}, {41, R.drawable.map_blank}, {0, R.drawable.map_blank}};
        for (int[] c : cases) {
            assertEquals(c[1], ResultsActivity.iconForConnection(c[0]));
            assertEquals(c[1], ScoreInfoActivity.getMarkerIcon(c[0]));
        }
    }
}
