/*
 * Robolectric tests for device-facing rules. They cover signal strength scaled to a percentage,
 * CPU usage, DeviceEnv's network classes, how LocationFixer chooses among fresh and last-known
 * fixes, MainActivity's handling of a fused fix, and when the privacy dialog is marked as shown.
 * Private methods and fields are reached through ReflectionHelpers. Outcome records each location
 * result as one string, so a single assertEquals checks the source, the fallback flag and the
 * latitude together.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    /**
     * The Robolectric application; every test configures its system services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Calls SignalActivity's private signalToPercent by name, so renaming it or changing its (int,
     * int) signature breaks this only at run time.
     */
    private static int percent(SignalActivity signal, int dbm, int type) {
        return ReflectionHelpers.callInstanceMethod(signal, "signalToPercent",
                ClassParameter.from(int.class, dbm), ClassParameter.from(int.class, type));
    }

    @Test
    public void signalScales() {
        SignalActivity signal = Robolectric.buildActivity(SignalActivity.class).get();
        // With type -1 the expected points are -90 dBm as 0 and -65 as 50. Going by those two
        // points, -30 lies past 100 and is expected to be clamped to 100.
        assertEquals(50, percent(signal, -65, -1));
        assertEquals(100, percent(signal, -30, -1));
        assertEquals(0, percent(signal, -90, -1));
        // Types 13 and 2 have their own expected points: -97 gives 51 for type 13, and for type 2
        // -75 gives 50 while -130 drops to 0.
        assertEquals(51, percent(signal, -97, 13));
        assertEquals(50, percent(signal, -75, 2));
        assertEquals(0, percent(signal, -130, 2));

        // An input of 99 gives -1 and 31 gives the top, 100. The 15 case gives 48, which fits 15 /
        // 31 of 100 (48.4) truncated.
        assertEquals(-1, DeviceInfoCollector.getSignalPercent(99, context));
        assertEquals(48, DeviceInfoCollector.getSignalPercent(15, context));
        assertEquals(100, DeviceInfoCollector.getSignalPercent(31, context));
        // getSignalQuality takes dBm and expects -75 to be the midpoint, with -120 giving 0 and
        // -40 giving 100.
        assertEquals(50, DeviceInfoCollector.getSignalQuality(-75));
        assertEquals(0, DeviceInfoCollector.getSignalQuality(-120));
        assertEquals(100, DeviceInfoCollector.getSignalQuality(-40));
    }

    @Test
    public void cpuUsageCountsUserTime() throws Exception {
        // Every busy thread stops at the same deadline, 1.5 s from the start, which bounds how
        // long the joins below can wait.
        final long end = System.currentTimeMillis() + 1500;
        // Half the cores busy in user time leaves the other half idle, so usage is about 0.5.
        Thread[] busy = new Thread[Math.max(1, Runtime.getRuntime().availableProcessors() / 2)];
        // Math.max keeps at least one busy thread on a single-core machine, where half the cores
        // rounds down to zero.
        for (int i = 0; i < busy.length; i++) {
            busy[i] = new Thread(() -> {
                while (System.currentTimeMillis() < end) Math.sqrt(Math.random());
            });
            busy[i].start();
        }
        // The 200 ms pause lets the threads get running before usage is sampled.
        Thread.sleep(200);
        // The test only requires usage above 0.3, which leaves room for other load and for core
        // counts where the busy share is not exactly one half.
        assertTrue(DeviceInfoCollector.getCpuUsage() > 0.3);
        for (Thread thread : busy) thread.join();
    }

    @Test
    public void networkClasses() {
        // Wi-Fi gives 1 from both methods: getNetworkType maps it to 1, and getConnectionType
        // returns the platform's TYPE_WIFI, which is 1.
        SignalTest.network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(1, DeviceEnv.getNetworkType(context));
        assertEquals(1, DeviceEnv.getConnectionType(context));
        // Subtype 13 (LTE) falls in the fast mobile class, and subtype 2 (EDGE) in the slow class.
        SignalTest.network(ConnectivityManager.TYPE_MOBILE, 13);
        assertEquals(2, DeviceEnv.getNetworkType(context));
        SignalTest.network(ConnectivityManager.TYPE_MOBILE, 2);
        assertEquals(3, DeviceEnv.getNetworkType(context));
        // With no active network, the class is -1 and the network counts as unavailable.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(-1, DeviceEnv.getNetworkType(context));
        assertFalse(DeviceEnv.isNetworkAvailable(context));
    }

    /** What LocationFixer hands its callback, as "source/fallback/latitude", or "none". */
    static class Outcome implements LocationFixer.LocationCallback {
        String value;

        public void onLocation(double latitude, double longitude, float accuracy, long age, int source, boolean fallback, int mock) {
            // Longitude, accuracy, age and mock are dropped. Each fix that at() builds has its own
            // latitude, so the latitude alone shows which fix was chosen.
            value = source + "/" + fallback + "/" + latitude;
        }

        public void onNoFix() {
            value = "none";
        }
    }

    private static Location at(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Longitude is the same, 20, for every fix, so only the latitude tells them apart.
        location.setLongitude(20);
        return location;
    }

    /**
     * The fixes are simulated after the request starts, so they reach the listeners it registered.
     * The looper is then drained so the callbacks run.
     */
    private Outcome request(LocationManager manager, Location fine, Location coarse) {
        Outcome outcome = new Outcome();
        new LocationFixer(true).requestLocation(context, outcome);
        if (fine != null) Shadows.shadowOf(manager).simulateLocation(fine);
        if (coarse != null) Shadows.shadowOf(manager).simulateLocation(coarse);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    private void timeout() {
        // Moves the main looper's clock forward 16 seconds and runs the delayed tasks due in that
        // time. The assertions that follow rely on this to see the outcome after the wait.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    @Test
    public void locationFixerChoosesFineCoarseOrLastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Case 1: a GPS fix is reported at once as source 1, not a fallback, and the value is the
        // same after the wait.
        Outcome fine = request(manager, at(LocationManager.GPS_PROVIDER, 1), null);
        assertEquals("1/false/1.0", fine.value);
        timeout();
        assertEquals("1/false/1.0", fine.value);

        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Case 2: with GPS off, the network fix is held back, so the value is still null. It is
        // delivered as source 2 only when the wait ends.
        Outcome coarse = request(manager, null, at(LocationManager.NETWORK_PROVIDER, 2));
        assertNull(coarse.value);
        timeout();
        assertEquals("2/false/2.0", coarse.value);

        // Case 3: no fresh fix arrives. The expected latitude 1 is the GPS fix simulated in case
        // 1, which the shadow keeps as GPS's last-known location. It wins over the network's
        // latitude 3 and is reported with fallback true.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 3));
        Outcome lastGps = request(manager, null, null);
        timeout();
        assertEquals("1/true/1.0", lastGps.value);

        // With GPS's last fix cleared, the network's last fix (latitude 3) is used as source 2.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Outcome lastNetwork = request(manager, null, null);
        timeout();
        assertEquals("2/true/3.0", lastNetwork.value);

        // With both cleared, the passive provider's last fix is used as source 3. Only the source
        // and the fallback flag are checked.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Outcome passive = request(manager, null, null);
        timeout();
        assertTrue(passive.value, passive.value.startsWith("3/true/"));

        // When no provider has a last-known fix, the callback receives onNoFix.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        Outcome none = request(manager, null, null);
        timeout();
        assertEquals("none", none.value);
    }

    @Test
    public void fusedFixSetsTheSameFields() {
        // The activity is built but never created, so onLocationChanged runs with no lifecycle
        // steps having happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Location fused = at("fused", 50.5);
        fused.setAccuracy(12);
        activity.onLocationChanged(fused);
        assertEquals(50.5, (double) ReflectionHelpers.getField(activity, "latitude"), 0);
        assertEquals(12.0, (double) ReflectionHelpers.getField(activity, "locationAccuracy"), 0);
        // A fused fix is expected to leave locationCached at -1 while setting the latitude and the
        // accuracy.
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "locationCached"));
    }

    @Test
    public void privacyDialogOnlyOnFirstInstall() throws Exception {
        // The API replacement is set to offer a policy window and a policy URL, so only the
        // install times below decide whether the dialog appears.
        ApiServer api = AppRunner.startReplacements();
        api.policyWindow = 1;
        api.policyUrl = "http://127.0.0.1/privacy";
        // The install and update times differ, so the package looks updated rather than newly
        // installed. The dialog must then be recorded as shown without any dialog holding the
        // privacy text.
        PackageInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 2000;
        AppRunner.startTabWithServers(new Intent());
        assertTrue(Preferences.getPrivacyPolicyDialogShown(context));
        // The test passes when no dialog was shown at all or when the latest dialog lacks the
        // privacy text view.
        assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy_dialog_txt) == null);
    }
}
