/*
 * Drives the settings tab under Robolectric against the stub API server. Each test starts the app
 * with servers, switches to settings with the menu button, then taps preference rows and picks
 * dialog entries with the two helpers below. The first test checks three things: chosen values
 * reach both the myPrefs file and the static fields on Main; replacement change listeners still
 * see each value; and only a test method change flags init for reload, which the start tab later
 * consumes. The second test checks that the privacy row opens the policy address the stub serves.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the row of the preference with this key in the settings list. */
    static void tap(PreferencesActivity settings, String key) {
        // Rows are found through the adapter by position, and items that are not Preferences are
        // skipped.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A fresh row view is built for the click, and the position doubles as the id.
                // Idling afterwards lets the preference's dialog or intent appear before the
                // caller looks for it.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppRunner.idle();
                return;
            }
        }
        // Failing here keeps a renamed or missing key from turning a step into a silent no-op.
        throw new AssertionError("no row " + key);
    }

    /**
     * Picks the entry at this index in the most recent dialog's list, so tap must open that dialog
     * first. Idling lets the new value land in preferences and on Main before the caller asserts.
     */
    static void choose(int row) {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        rows.performItemClick(null, row, row);
        AppRunner.idle();
    }

    @Test
    public void changesAreCopiedAndTestMethodReloadsInit() throws Exception {
        // The stub servers start before the tab so that the server lookup talks to them. The tab's
        // parent is the Main host, whose menu buttons switch tabs.
        ApiServer api = AppRunner.startReplacements();
        Main main = (Main) AppRunner.startTabWithServers(new Intent()).getParent();
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        AppRunner.idle();
        PreferencesActivity settings = (PreferencesActivity) AppRunner.tab(main);
        ListPreference server = (ListPreference) settings.findPreference("tests_server");
        // Entry 0 is Auto, and later entries are the stub's servers shown as city and name.
        assertEquals("Auto", server.getEntries()[0].toString());
        assertEquals("Warszawa: Serwer lokalny", server.getEntries()[1].toString());
        assertEquals("1", ((ListPreference) settings.findPreference("unit")).getValue());
        // In this setup the privacy category is absent. The second test shows the privacy row once
        // the stub serves a policy address.
        assertNull(settings.findPreference("preference_category_privacy_policy"));
        ArrayList<Object> offered = new ArrayList<>();
        // The listeners record every new value. Because add returns true, each change is still
        // accepted and stored.
        server.setOnPreferenceChangeListener((preference, value) -> offered.add(value));
        settings.findPreference("unit").setOnPreferenceChangeListener((preference, value) -> offered.add(value));

        tap(settings, "unit");
        // Index 0 of unit stores "0" both in myPrefs and as Main.unit, and does not request an
        // init reload.
        choose(0);
        SharedPreferences prefs = main.getSharedPreferences("myPrefs", 0);
        assertEquals("0", prefs.getString("unit", ""));
        assertEquals(0, Main.unit);
        assertFalse(Preferences.getShouldReloadInit(main));

        tap(settings, "tests_server");
        // Index 2 is the second stub server. offered now holds both values in order, so they
        // passed through the replacement listeners and were still saved.
        choose(2);
        assertEquals("2", Main.testsServer);
        assertEquals(Arrays.asList("0", "2"), offered);

        // A check box toggles on tap with no dialog, so no choose call follows.
        tap(settings, "reverse_test_order");
        assertTrue(Main.reverseTestOrder);
        assertTrue(prefs.getBoolean("reverse_test_order", false));

        tap(settings, "test_method");
        // Unlike unit above, changing the test method sets the reload flag.
        choose(1);
        assertEquals("1", Main.testMethod);
        assertTrue(Preferences.getShouldReloadInit(main));

        tap(settings, "powered_by");
        assertEquals("https://www.vendor.example/", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Returning to the start tab consumes the flag: a second init post is made and the flag is
        // cleared.
        main.findViewById(R.id.startMenuBtn).performClick();
        AppRunner.waitFor("the reload", 10, () -> api.posts("init").size() == 2);
        assertFalse(Preferences.getShouldReloadInit(main));
        AppRunner.waitFor("servers", 15, () -> AppRunner.tab(main).findViewById(R.id.startButton).isEnabled());
        // With test method 1, the first server is reachable over HTTP only, not by socket.
        assertFalse(Main.servers.get(0).isSocketReachable());
        assertTrue(Main.servers.get(0).isHttpReachable());
    }

    @Test
    public void privacyEntryOpensPolicy() throws Exception {
        // The policy address is set on the stub before the tab starts, so the settings list offers
        // the privacy row.
        AppRunner.startReplacements().policyUrl = "http://127.0.0.1/privacy";
        Main main = (Main) AppRunner.startTabWithServers(new Intent()).getParent();
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        AppRunner.idle();
        tap((PreferencesActivity) AppRunner.tab(main), "privacy_policy");
        // Tapping the row starts a view intent carrying exactly the served address.
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/privacy", opened.getDataString());
    }
}
