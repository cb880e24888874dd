/*
 * Boots the app under Robolectric against local replacements of its API and speed servers.
 * startReplacements has to run before startMain, so that SpeedTestApi's URLs point at the API
 * replacement before Main sends its first requests. startMain clears Main's static state so that
 * one test's tabs, servers and order id do not carry into the next. idle and waitFor run the main
 * looper, and work posted to it happens only when they do.
 */
package net.bradetec.inea;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.ApiServer;
import stubs.SpeedServer;

/** Runs the app as the launcher does, against the replacements in stubs/ on 127.0.0.1. */
public class AppRunner {
    /**
     * Kept in static fields so that every test in the JVM shares the same replacement servers.
     */
    static SpeedServer speed;
    static ApiServer api;

    /** Starts the replacements once per test JVM (port 80 can be bound only once) and resets the API's settings. */
    static ApiServer startReplacements() throws Exception {
        if (speed == null) {
            speed = new SpeedServer(0);
            api = new ApiServer();
            api.start(0);
        }
        // These fields are reset on every call, not just the first. A test that changed the
        // status, policy or server list therefore does not affect the next test.
        api.speedPort = speed.port();
        api.status = "OK";
        api.policyWindow = 0;
        api.policyUrl = "";
        api.logoUrl = "";
        api.servers = new String[][] {{"1", "Serwer lokalny", "Warszawa", "2"}, {"2", "Serwer zapasowy", "Kraków", "1"}};
        // Clearing the recorded posts means a test sees only what its own run sent.
        api.posts.clear();
        pointApiAt(api.baseUrl());
        return api;
    }

    /** Points every URL field of SpeedTestApi at the API replacement at base. */
    static void pointApiAt(String base) {
        // mresultApiUrl uses the same path as apiUrl, and each of the three gateways gets its own
        // path under the same base.
        SpeedTestApi.apiUrl = base + "/api/android";
        SpeedTestApi.mresultApiUrl = base + "/api/android";
        SpeedTestApi.statsGatewayUrl = base + "/stats/gateway";
        SpeedTestApi.androidGatewayUrl = base + "/android/gateway";
        SpeedTestApi.mobileGatewayUrl = base + "/mobile/gateway";
    }

    /** Grants what the manifest asks for, as an install does for an app that targets SDK 22. */
    static void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // All the permissions the package requests are read from the package manager and granted
        // at once, so the app's permission checks find them held.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Grants the manifest's permissions, as an install does, and starts Main in a fresh process's state. */
    static ActivityController<Main> startMain(Intent intent) throws Exception {
        grantManifestPermissions();
        // Main's static lists and order id, and the app-wide running flag, are reset so each start
        // behaves like a new process.
        Main.tabHistory.clear();
        Main.servers.clear();
        Main.serviceOrderId = "";
        BradeTecApp.testRunning = false;
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
        // Runs the tasks posted during startup before the caller inspects the tabs.
        idle();
        return main;
    }

    /** Starts Main and waits until the Start tab has loaded its servers and enabled Start. */
    static MainActivity startTabWithServers(Intent intent) throws Exception {
        final MainActivity start = (MainActivity) tab(startMain(intent).get());
        // An enabled Start button is the sign that the server list has arrived.
        waitFor("servers", 15, () -> start.findViewById(R.id.startButton).isEnabled());
        return start;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that becomes true on the
        // last pass still succeeds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The 50 ms pause gives work on other threads time to progress between looper passes.
            Thread.sleep(50);
        }
    }

    static Activity tab(Main main) {
        // Returns the tab host's current child activity, not Main itself.
        return main.getCurrentActivity();
    }
}
