/*
 * Drives a network speed test screen: it ranks test servers, runs ping, download and upload phases
 * on worker threads, shows live readings, scores the result, and stores and posts it. onResume
 * starts LoadServersTask, which calls the init API and then sorts and probes Main.servers. The
 * start button goes through startTest and prepareTest, which start TestTimer and runPingTest, and
 * each phase runner chains the next until showSummary. Worker threads reach views only through the
 * send methods, which post one-key Bundles to five static Handlers whose weak references are
 * reattached in onCreate. Location fixes from the fused provider or an IP lookup fill fields that
 * collectTestParams copies into the testParams JSON sent with results.
 */
package net.bradetec.inea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the Play services connection and location callbacks itself, so the same instance is
 * passed both to GoogleApiClient.Builder and to requestLocationUpdates. Test state is split.
 * Instance fields hold one run's results. Static fields (handlers, timers, the network snapshot,
 * CPU load sums, signal level) are shared across recreated instances and with the timer threads.
 */
public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    /**
     * Base period for location requests: requestLocationUpdates asks for a 15 × 1000 = 15000 ms
     * interval and a 120 × 1000 = 120000 ms fastest interval.
     */
    private static int pollIntervalMs = 1000;
    /**
     * Used for time windows. onConnected and onConnectionFailed skip a new fix while the last one
     * is under 2 × 60000 = 120000 ms old, and onResume reloads servers after 15 × 60000 = 900000
     * ms.
     */
    private static int oneMinuteMs = 60000;
    private static int oneHourMs = 3600000;
    private static int oneDayMs = 86400000;
    private static int secondsPerMinute = 60;
    private static int secondsPerDay = 86400;

    /**
     * Replaced by a new poller on every onResume. The old one is cancelled in onPause while the
     * screen is on; otherwise it cancels itself on its next tick once isVisible is false.
     */
    private static WifiPoller wifiPoller = null;
    /**
     * Reassigned by each prepareTest. A timer ends by cancelling itself from its idle branch once
     * no phase is active and testRunning is false.
     */
    private static TestTimer testTimer = null;


    /**
     * Holds the last successful init response and is assigned nowhere else, so once set it stays
     * non-empty. When it is still empty after a load, noServerFound becomes 1.
     */
    private String cachedServerResponse;
    /**
     * Network name, network type and time of the last server load, all written by LoadServersTask.
     * onResume compares them with the current network to decide on a reload. cachedAt starts at 0,
     * so the first onResume always loads, because far more than 15 minutes have passed since the
     * epoch.
     */
    private String cachedNetworkKey = "";
    private int cachedNetworkType = 0;
    private long cachedAt = 0;
    /**
     * Set to 0 at the start of each server load and to 1 when no init response has ever been
     * cached. Its value when a phase ends is sent with every SendMetricTask.
     */
    static int noServerFound = 0;

    /**
     * Network snapshot taken in prepareTest. connectionType goes to the phase tasks and into the
     * stored signal code, operatorCode into buildDeviceInfo, and networkName is saved as the
     * carrier.
     */
    private static int connectionType;
    private static int operatorCode;
    private static String networkName;

    /**
     * cellId and pscNumber are reset to 0 by collectTestParams before being passed to the cell
     * collectors. startLoad and endLoad are CPU use in percent at test start and at result
     * collection. While a test runs, WifiPoller adds a sample to loadSum and loadCount every 2000
     * ms, and collectTestParams stores their average.
     */
    private static int cellId = 0;
    private static int pscNumber = 0;
    private static int startLoad = 0;
    private static int endLoad = 0;
    private static int loadSum = 0;
    private static int loadCount = 0;

    /**
     * Signal bars last computed by WifiPoller: 0 to 5 on mobile network types, 0 to 3 on Wi-Fi.
     * saveResultsToDb stores it in the tens digit of the signal code.
     */
    private static int signalLevel = 0;
    /**
     * Copied from Main.reverseTestOrder in onCreate and again in prepareTest. When true, the phase
     * runners run upload before download.
     */
    private boolean reverseOrder;

    /**
     * Replaced by a fresh object on every collectTestParams call. Location callbacks write their
     * four keys into whichever object is current, and collectTestParams copies the same fields
     * back, so a rebuild keeps them.
     */
    private JSONObject testParams = new JSONObject();


    /**
     * Latitude 91 and longitude 181 lie outside the valid ranges of ±90 and ±180 degrees and serve
     * as the no-fix pair. onNoFix restores them.
     */
    private double longitude = 181;
    private double latitude = 91;
    private double locationAccuracy = 0;
    private double locationElapsed = 0;
    private long locationLatencyMs = 0;
    private int locationProvider = 0;
    /**
     * locationCached is -3 before any fix, -2 when the IP lookup found none, -1 after a fused fix,
     * and 0 or 1 for an IP fix. locationFromMock is -1 before a fix or on old API levels, -2 with
     * no fix, and otherwise 0 or 1.
     */
    private int locationCached = -3;
    private int locationFromMock = -1;
    /**
     * Port range reported in testParams. Both fields start from the init response and are
     * overwritten by ServerTester's static values when those are positive after probing.
     */
    private int minPort = 0;
    private int maxPort = 0;

    private GoogleApiClient googleApiClient;
    /**
     * Static so they survive activity recreation. lastLocationTime is when the last fix or no-fix
     * answer arrived, and it gates new requests in onConnected and onConnectionFailed.
     * locationRequestTime is when the fused request went out and is used to compute
     * locationLatencyMs.
     */
    private static long lastLocationTime = 0;
    private static long locationRequestTime = 0;

    private ResultsDatabase resultsDb;
    private BroadcastReceiver screenMonitor;
    private long testStartSec;

    /**
     * True between onResume and onPause. startTest only begins a test while it is true. Header
     * text and the privacy dialog are only applied while it is true, and WifiPoller stops when it
     * turns false.
     */
    private static boolean isVisible;

    /**
     * Phase completion flags. The runner threads write them, and TestTimer's thread reads them to
     * pick the phase shown. prepareTest clears them.
     */
    private boolean downloadDone;
    private boolean uploadDone;
    private boolean pingDone;

    /**
     * Number of streams started in each transfer phase since prepareTest reset them. The count is
     * sent with that phase's SendMetricTask.
     */
    private int downloadConnections;
    private int uploadConnections;

    /**
     * -1 means not measured yet. A failed ping sets pingMs to -2, and a transfer with no bytes
     * sets its speed to 0. saveResultsToDb writes a row only when none of download, upload and
     * ping is -1.
     */
    private int downloadSpeed;
    private int uploadSpeed;
    private int pingMs;
    private int jitterMs;

    /**
     * Bytes moved in each transfer phase, or -1 until that phase ends; saved with the results row.
     */
    private long downloadBytes;
    private long uploadBytes;

    /**
     * Client details from the init response, or "-" when the response was missing, an error or a
     * lock.
     */
    private String ispName;
    private String clientIp;
    private String clientHostname;

    /**
     * Static, so a recreated activity reuses the same handlers on the main thread's looper and
     * only swaps their weak reference in onCreate. Worker threads reach them through the send
     * methods.
     */
    private static GraphUpdateHandler graphHandler;
    private static ProgressHandler progressHandler;
    private static TextUpdateHandler textHandler;
    private static ViewUpdateHandler viewHandler;
    private static PrivacyDialogHandler privacyHandler;

    /**
     * Kept so onPause can dismiss them. Setting them to null there makes the next request build a
     * new dialog.
     */
    Dialog privacyDialog = null;
    Dialog serverPickerDialog = null;

    /**
     * Maps a fix's provider name to a code: gps 1, network 2, passive 3, any other name 0. For
     * fused it reports which system providers are on: both 4, GPS only 5, network only 6, neither
     * 7. For example, fused with GPS off and network on gives 6. With no LocationManager both
     * count as off, which gives 7.
     */
    private int locationProviderCode(String provider){
        int result = 0;
        if(provider.equals("gps")) result = 1;
        else if(provider.equals("network")) result = 2;
        else if(provider.equals("passive")) result = 3;
        else if(provider.equals("fused")){
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(lm != null){
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }

            if(gpsEnabled && networkEnabled) result = 4;
            else if(gpsEnabled && !networkEnabled) result = 5;
            else if(!gpsEnabled && networkEnabled) result = 6;
            else if(!gpsEnabled && !networkEnabled) result = 7;
        }
        return result;
    }

    /**
     * Order matters. collectTestParams rebuilds testParams and samples endLoad first, so both the
     * database row and the posted JSON carry the finished test's data. The posting task gets a
     * string copy of testParams, so later rebuilds do not change what it sends.
     */
    private void sendTestResults(int pingMs, int jitterMs, int download, int upload, int type, String carrier){
        collectTestParams();
        saveResultsToDb(pingMs, jitterMs, download, upload, type, carrier);

        new SendResultsTask(this, this.longitude, this.latitude, this.locationAccuracy, this.locationProvider,
                pingMs, download, upload, this.testParams.toString(),
                DeviceInfoCollector.getCountryCode(getApplicationContext()), getSelectedServer().isSocketReachable(), jitterMs, buildDeviceInfo(BradeTecApp.getAppContext()), buildServiceOrderJson(), this.ispName, this.clientHostname, getSelectedServer().getServerId()).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inflates the custom toast layout and shows it for the short duration at the bottom edge. Its
     * callers run from click handlers on the main thread.
     */
    private void showToast(CharSequence message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * True when no task still reports running, and also for an empty list. Runners poll this every
     * 100 ms together with the phase's shouldContinue.
     */
    private boolean allDownloadThreadsDone(List<DownloadTask> downloads){
        for (int i = 0; i < downloads.size(); i++){
            if(downloads.get(i).running) return false;
        }
        return true;
    }

    /**
     * Builds the device JSON string sent with the mobile data post: manufacturer and model through
     * putString, then operator code, OS name and the "country: name" label of the selected server.
     * A JSONException is printed, and the keys added so far are still returned.
     */
    private String buildDeviceInfo(Context context){
        JSONObject params = new JSONObject();
        DeviceInfoCollector.putString(android.os.Build.MANUFACTURER, params, "22");
        DeviceInfoCollector.putString(android.os.Build.MODEL, params, "23");
        SpeedTestServer server = getSelectedServer();
        String host = server.getCountry() + ": " + server.getName();

        if(params != null){
            try {
                params.put("25", operatorCode);                  // operator code
                params.put("100", "Android");                    // os
                params.put("50", host);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params.toString();
    }

    /**
     * Writes one results row only when download, upload and ping have all been measured, that is,
     * none is -1. A connection type of 2 with 3 bars stores the signal code 32. The date is local
     * time as "dd.MM.yy HH:mm". A new database helper is opened and closed for each row, and the
     * field keeps it so onDestroy can close it.
     */
    private void saveResultsToDb(int pingMs, int jitterMs, int download, int upload, int type, String carrier){
        if((this.downloadSpeed != -1) && (this.uploadSpeed != -1) && (this.pingMs != -1)) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
            String currentDateTime = sdf.format(cal.getTime());
            // network type in the units, signal level in the tens
            int signalLevelTmp = type + (MainActivity.signalLevel * 10);


            SpeedTestServer server = getSelectedServer();
            String host = server.getCountry() + ": " + server.getName();

            resultsDb = new ResultsDatabase(getApplicationContext());
            resultsDb.open();

            resultsDb.insert(download, upload, pingMs, jitterMs, currentDateTime, carrier,
                    signalLevelTmp, this.latitude, this.longitude,
                    this.clientIp, this.ispName, getSelectedServer().isSocketReachable(),
                    Main.measurementMethod.equals("1"), host,
                    this.downloadBytes, this.uploadBytes);
            resultsDb.close();
        }

    }

    private boolean allUploadsDone(List<UploadTask> uploads){
        for (int i = 0; i < uploads.size(); i++){
            if(uploads.get(i).running) return false;
        }
        return true;
    }

    private boolean allPingsDone(List<ServerTester> pings){
        for (int i = 0; i < pings.size(); i++){
            if(pings.get(i).running) return false;
        }
        return true;
    }

    /**
     * Loads the server list off the main thread. onPreExecute greys out and disables the start,
     * server and restart buttons. doInBackground calls the init API, stores its settings, probes
     * the top servers and sorts Main.servers. onPostExecute enables the buttons again and may show
     * the privacy dialog. Every step reads the activity through the weak reference and skips its
     * work if the activity has been collected.
     */
    public class LoadServersTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> activityRef;

        public LoadServersTask(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... urls) {
            String response = null;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    // Without a network the request is skipped and response stays null, which
                    // takes the fallback branch below.
                    if(DeviceEnv.isNetworkAvailable(BradeTecApp.getAppContext())) {
                        response = SpeedTestApi.postInit(SpeedTestApi.apiUrl, DeviceInfoCollector.getCountryCode(activity), DeviceInfoCollector.getAppVersionCodeText(activity.getApplicationContext()), DeviceInfoCollector.getPackageName(activity), DeviceInfoCollector.getDeviceIdentifier(activity, Main.serviceOrderId));
                    }

                    // The snapshot is taken whether or not the request worked. After a failure,
                    // onResume therefore only retries once 15 minutes pass, the network changes or
                    // a reload is requested.
                    activity.cachedNetworkType = DeviceEnv.getNetworkType(activity);
                    activity.cachedAt = System.currentTimeMillis();
                    activity.cachedNetworkKey = DeviceEnv.getNetworkName(activity);

                    // null, "error" and "lock" all take this branch. For "lock" the activity is
                    // asked to finish, but the rest of this method still runs.
                    if((response == null) || response.equals("error") || response.equals("lock")) {
                        if((response != null) && response.equals("lock")) {
                            activity.finish();
                        }

                        activity.ispName = "-";
                        activity.clientIp = "-";
                        activity.clientHostname = "-";
                        if (Main.servers != null) {
                            // Servers are parsed from the init data kept in Preferences instead of
                            // from a fresh response.
                            SpeedTestApi.parseServers(activity, Preferences.getInitData(activity), Main.servers, longitude, latitude);
                        }
                    }
                    else {
                        // Successful response. It is cached, and its settings are copied into
                        // Preferences, where SendResultsTask, SendMetricTask, the privacy dialog
                        // check and the sorts below read them.
                        activity.cachedServerResponse = response;
                        activity.ispName = SpeedTestApi.getIsp(response);
                        activity.clientIp = SpeedTestApi.getIp(response);
                        activity.clientHostname = SpeedTestApi.getOrg(response);
                        if (Main.servers != null) {
                            boolean changedServerParams = SpeedTestApi.parseServers(activity, response, Main.servers, longitude, latitude);
                            // When parsing reports changed server parameters, the stored server
                            // choice is reset to "-1", the id the picker uses for Auto.
                            if(changedServerParams){
                                Preferences.setTestsServer(activity, "-1");
                            }
                        }
                        Preferences.setPolicyWindow(activity, SpeedTestApi.getPolicyWindow(response));
                        Preferences.setSocketTimeout(activity, (float) SpeedTestApi.getSocketTimeout(response));
                        Preferences.setApiSort(activity, SpeedTestApi.getSort(response));
                        Preferences.setLogoUrl(activity, SpeedTestApi.getLogoUrl(response));
                        Preferences.setPolicyUrl(activity, SpeedTestApi.getPolicyUrl(response));
                        Preferences.setProxy(activity, SpeedTestApi.getProxy(response));
                        Preferences.setKey(activity, SpeedTestApi.getKey(response));
                        Preferences.setPostUrl(activity, SpeedTestApi.getPostUrl(response));
                        Preferences.setStatsBradetec(activity, SpeedTestApi.getAppStat(response));
                        Preferences.setStatsStats(activity, SpeedTestApi.getStatsStat(response));
                        Preferences.setStatsMobile(activity, SpeedTestApi.getMobileStat(response));
                        Preferences.setStatsSpeedtestPl(activity, SpeedTestApi.getPortalStat(response));
                        // Both port fields start from the same value; the probing below may
                        // replace either one.
                        activity.minPort = SpeedTestApi.getPort(response);
                        activity.maxPort = SpeedTestApi.getPort(response);

                    }

                    // Raised while the probe threads run and cleared after the second sort.
                    BradeTecApp.probingServers = true;

                    MainActivity.noServerFound = 0;
                    // With testMethod "0" each server gets a socket probe and an HTTP probe;
                    // otherwise it gets only an HTTP probe. Six servers in socket mode give 12
                    // threads. An empty cachedServerResponse marks the load as having found no
                    // server.
                    boolean socketTest = Main.testMethod.equals("0");
                    if(TextUtils.isEmpty(activity.cachedServerResponse)){
                        MainActivity.noServerFound = 1;
                    }
                    // Servers are ordered by rank, highest first. When the API sort preference is
                    // 1, ties go to the lower socket ping and then the lower HTTP ping. Any
                    // remaining ties go to the nearer server. The list is sorted here so the
                    // probes below hit the best-ranked servers.
                    Collections.sort(Main.servers, new Comparator() {
                        // Ranks compare right to left, so higher ranks come first. The nested
                        // checks only run while the result is still a tie.
                        public int compareServers(SpeedTestServer left, SpeedTestServer right) {
                            int chain = Integer.valueOf(right.getRank()).compareTo(Integer.valueOf(left.getRank()));
                            if(Preferences.getApiSort(activity) == 1) {
                                if (chain == 0) {
                                    chain = Double.valueOf(left.getSocketPing()).compareTo(Double.valueOf(right.getSocketPing()));
                                }
                                if (chain == 0) {
                                    chain = Double.valueOf(left.getHttpPing()).compareTo(Double.valueOf(right.getHttpPing()));
                                }
                            }
                            if(chain == 0) {
                                return Double.valueOf(left.getDistance()).compareTo(Double.valueOf(right.getDistance()));
                            }
                            else return chain;
                        }
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareServers((SpeedTestServer) lhs , (SpeedTestServer) rhs);
                        }
                    });

                    // Only the first six servers after sorting are probed. A shorter list is
                    // probed in full, and an empty list starts no threads.
                    int count = Main.servers.size();

                    if(count > 6) count = 6;    // limit to 6 servers

                    // Each ServerTester has its Thread at the same index in pingWorkers. All
                    // threads are created before any of them starts.
                    List<ServerTester> pingThreads = new ArrayList<ServerTester>();
                    List<Thread> pingWorkers = new ArrayList<Thread>();

                    for(int i=0;i<count;i++) {
                        if(socketTest){
                            pingThreads.add(new ServerTester(true, Main.servers.get(i), activity));
                            pingWorkers.add(new Thread(pingThreads.get(pingThreads.size() - 1)));
                        }
                        pingThreads.add(new ServerTester(false, Main.servers.get(i), activity));
                        pingWorkers.add(new Thread(pingThreads.get(pingThreads.size() - 1)));
                    }
                    for(int i=0;i<pingWorkers.size();i++) {
                        if(pingWorkers.get(i) != null){
                            pingWorkers.get(i).start();
                        }
                    }

                    // Waits at most 3000 ms, checking every 100 ms. Probes still running after
                    // that are not stopped; the second sort uses whatever they have recorded so
                    // far.
                    long startTime = System.currentTimeMillis();
                    while(!activity.allPingsDone(pingThreads) && (System.currentTimeMillis() - startTime) < 3000L ){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if(pingThreads != null && pingThreads.size() > 0) {
                        // minPort and maxPort take ServerTester.minPort and maxPort only
                        // when these are positive; otherwise the values set from the response
                        // remain.
                        if(pingThreads.get(0) != null && ServerTester.minPort > 0){
                            activity.minPort = ServerTester.minPort;
                        }

                        if(pingThreads.get(0) != null && ServerTester.maxPort > 0){
                            activity.maxPort = ServerTester.maxPort;
                        }
                    }

                    // Second sort after probing, with the same comparator. The pings measured by
                    // the probes only affect the order when the sort preference is 1; otherwise
                    // rank and then distance decide. Collections.sort is stable, so servers that
                    // compare equal keep their previous order.
                    Collections.sort(Main.servers, new Comparator() {
                        public int compareServers(SpeedTestServer left, SpeedTestServer right) {
                            int chain = Integer.valueOf(right.getRank()).compareTo(Integer.valueOf(left.getRank()));
                            if(Preferences.getApiSort(activity) == 1) {
                                if (chain == 0) {
                                    chain = Double.valueOf(left.getSocketPing()).compareTo(Double.valueOf(right.getSocketPing()));
                                }
                                if (chain == 0) {
                                    chain = Double.valueOf(left.getHttpPing()).compareTo(Double.valueOf(right.getHttpPing()));
                                }
                            }
                            if(chain == 0) {
                                return Double.valueOf(left.getDistance()).compareTo(Double.valueOf(right.getDistance()));
                            }
                            else return chain;
                        }
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareServers((SpeedTestServer) lhs , (SpeedTestServer) rhs);
                        }
                    });


                    BradeTecApp.probingServers = false;

                    // With debug logging on, each server's location, distance and both pings are
                    // logged at error level.
                    if(BradeTecApp.debugLogging) {
                        for (int i = 0; i < Main.servers.size(); i++) {
                            SpeedTestServer server = Main.servers.get(i);
                            Log.e("server", "server host: " + server.getLocation() + " dist: " + server.getDistance() + " ping (socket/http): " + server.getSocketPing() + "/" + server.getHttpPing());
                        }
                    }
                }
            }

            return null;
        }
        /**
         * Runs on the main thread after loading. The IP and ISP labels go through the text
         * handler, and the start button returns to its ready colour. The server button shows the
         * "country: name" label of the server getSelectedServer picks, which is the first in
         * sorted order unless a stored id matches.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    sendTextView("ipTxt", getResources().getString(R.string.ipTxt) + ": " + activity.clientIp);
                    sendTextView("ispTxt", getResources().getString(R.string.ispTxt) + ": " + activity.ispName);

                    CircleButton startButton = (CircleButton) activity.findViewById(R.id.startButton);
                    Button pickServerButton = (Button) activity.findViewById(R.id.pickServerButton);

                    if (startButton != null && pickServerButton != null) {
                        startButton.setEnabled(true);
                        startButton.setText(getResources().getString(R.string.startTxt));
                        startButton.setColor(Color.parseColor("#41BDF4"));

                        SpeedTestServer server = activity.getSelectedServer();
                        if (server != null) {
                            pickServerButton.setEnabled(true);
                            pickServerButton.setText(server.getCountry() + ": " + server.getName());
                            pickServerButton.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }

                    Button restartButton = (Button) activity.findViewById(R.id.restartButton);

                    if (restartButton != null) {
                        restartButton.setEnabled(true);
                        restartButton.setText(getResources().getString(R.string.testAgainTxt));
                        restartButton.setTextColor(Color.parseColor("#FFFFFF"));

                    }

                    // The privacy dialog is requested only when the app has not been updated since
                    // installation, it was never shown, the policy window setting is 1 and a
                    // policy URL is set. In every other case the shown flag is set here, so the
                    // dialog is not offered on any later load either.
                    if (activity.isFirstInstall(BradeTecApp.getAppContext()) && !Preferences.getPrivacyPolicyDialogShown(activity) && (Preferences.getPolicyWindow(activity) == 1) && !TextUtils.isEmpty(Preferences.getPolicyUrl(MainActivity.this))) {
                        activity.sendPrivacyDialog("privacyPolicyDialog", "show");
                    }
                    else
                    {
                        Preferences.setPrivacyPolicyDialogShown(activity, true);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    CircleButton startButton = (CircleButton) activity.findViewById(R.id.startButton);
                    Button pickServerButton = (Button) activity.findViewById(R.id.pickServerButton);

                    if (startButton != null && pickServerButton != null) {
                        startButton.setEnabled(false);
                        startButton.setText(getResources().getString(R.string.loadingTxt));
                        startButton.setColor(Color.parseColor("#9B9A9A"));

                        pickServerButton.setEnabled(false);
                        pickServerButton.setText(getResources().getString(R.string.wyszukiwanieSerweraTxt));
                        pickServerButton.setTextColor(Color.parseColor("#121212"));
                    }

                    Button restartButton = (Button) activity.findViewById(R.id.restartButton);

                    if (restartButton != null) {
                        restartButton.setEnabled(false);
                        restartButton.setText(getResources().getString(R.string.loadingTxt));
                        restartButton.setTextColor(Color.parseColor("#121212"));
                    }
                }
            }
        }
    }

    /**
     * Posts a finished test's results in the background. Every value is copied into final fields
     * at construction, so a later test cannot change what this task sends. The only gate is a
     * service order that has not been accepted. acceptResults then sets Main.initialized and
     * starts a new task with the stored results.
     */
    private static class SendResultsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> activityRef;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int providerCode;
        private final int pingMs;
        private final int upload;
        private final int download;
        private final String testParams;
        private final String countryCode;
        private final boolean useSocket;
        private final int jitterMs;
        private final String deviceInfo;
        private final String serviceOrderJson;
        private final String isp;
        private final String clientHostname;
        private final int serverId;

        SendResultsTask(MainActivity activity, double longitude, double latitude, double accuracy, int providerCode, int pingMs, int download, int upload, String testParams, String countryCode, boolean useSocket, int jitterMs, String deviceInfo, String serviceOrderJson, String isp, String clientHostname, int serverId){
            activityRef = new WeakReference<MainActivity>(activity);

            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.providerCode = providerCode;
            this.pingMs = pingMs;
            this.download = download;
            this.upload = upload;
            this.testParams = testParams;
            this.countryCode = countryCode;
            this.useSocket = useSocket;
            this.jitterMs = jitterMs;
            this.deviceInfo = deviceInfo;
            this.serviceOrderJson = serviceOrderJson;
            this.isp = isp;
            this.clientHostname = clientHostname;
            this.serverId = serverId;

        }
        @Override
        protected Void doInBackground(Void... urls) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    // with a service order the results are sent only after they were accepted
                    if(!TextUtils.isEmpty(Main.serviceOrderId) && !Main.initialized){
                        return null;
                    }
                    // Four posts follow, each checking the network again and each switched on by
                    // its own setting or value. They are the client stats, the measurement result
                    // with the stored key, the mobile data post with the device JSON, and a post
                    // to the configured result URL when one is set.
                    if(DeviceEnv.isNetworkAvailable(BradeTecApp.getAppContext())) {
                        if(Preferences.getStatsStats(BradeTecApp.getAppContext()) == 1) {
                            SpeedTestApi.postClientStats(this.longitude, this.latitude, this.accuracy, this.providerCode, BradeTecApp.appId, this.pingMs, this.download, this.upload, this.testParams, this.countryCode, this.useSocket, 0);
                        }
                    }

                    if(DeviceEnv.isNetworkAvailable(BradeTecApp.getAppContext())) {
                        if (Preferences.getStatsBradetec(BradeTecApp.getAppContext()) == 1) {
                            SpeedTestApi.postMresult(DeviceInfoCollector.getDeviceIdentifier(BradeTecApp.getAppContext(), Main.serviceOrderId), Integer.valueOf(this.pingMs).toString(), Integer.valueOf(this.jitterMs).toString(), Integer.valueOf(this.download).toString(), Integer.valueOf(this.upload).toString(), Integer.valueOf(this.serverId).toString(), this.useSocket, this.longitude, this.latitude, this.accuracy, this.providerCode, this.testParams, this.serviceOrderJson, Preferences.getKey(BradeTecApp.getAppContext()));
                        }
                    }

                    if(DeviceEnv.isNetworkAvailable(BradeTecApp.getAppContext())) {
                        if(Preferences.getStatsSpeedtestPl(BradeTecApp.getAppContext()) == 1) {
                            SpeedTestApi.postMobileData(Integer.valueOf(this.pingMs).toString(), Integer.valueOf(this.jitterMs).toString(), Integer.valueOf(this.download).toString(), Integer.valueOf(this.upload).toString(), this.deviceInfo);
                        }
                    }

                    if(DeviceEnv.isNetworkAvailable(BradeTecApp.getAppContext())) {
                        if(!TextUtils.isEmpty(Preferences.getPostUrl(BradeTecApp.getAppContext()))) {
                            SpeedTestApi.postResult(Preferences.getPostUrl(BradeTecApp.getAppContext()), DeviceInfoCollector.getDeviceIdentifier(BradeTecApp.getAppContext(), Main.serviceOrderId), Integer.valueOf(this.pingMs).toString(), Integer.valueOf(this.jitterMs).toString(), Integer.valueOf(this.download).toString(), Integer.valueOf(this.upload).toString(), Integer.valueOf(BradeTecApp.appId).toString(), Integer.valueOf(this.serverId).toString(), this.isp, this.clientHostname, this.longitude, this.latitude, this.accuracy, this.providerCode, this.testParams, this.serviceOrderJson, Preferences.getKey(BradeTecApp.getAppContext()));
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Wraps the service order id as {"serviceOrderId": id}. org.json removes a key whose value is
     * null, so with a null order id this returns {}.
     */
    private String buildServiceOrderJson(){
        JSONObject params = new JSONObject();
        if(params != null){
            try {
                params.put("serviceOrderId", Main.serviceOrderId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params.toString();
    }

    /**
     * Posts one phase result to the legacy endpoint. runPingTest builds it with "latency",
     * runDownloadTest with "download" and runUploadTest with "upload". It carries the phase value,
     * the bytes moved and the stream count; ping sends 0 bytes and 0 streams.
     */
    private static class SendMetricTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> activityRef;
        private final String metricType;
        private final String countryCode;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int providerCode;
        private final long testStartSec;
        private final int appId;
        private final int valueMs;
        private final long transferBytes;
        private final boolean httpOnly;
        private final int connections;
        private final String osVersion;
        private final int appVersionCode;
        private final String testParams;
        private final int noServerFound;

        SendMetricTask(MainActivity activity, String metricType, String countryCode, double longitude, double latitude, double accuracy, int providerCode, long testStartSec, int appId, int valueMs, long transferBytes, boolean httpOnly, int connections, String osVersion, int appVersionCode, String testParams, int noServerFound){
            activityRef = new WeakReference<MainActivity>(activity);
            this.metricType = metricType;
            this.countryCode = countryCode;
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.providerCode = providerCode;
            this.testStartSec = testStartSec;
            this.appId = appId;
            this.valueMs = valueMs;
            this.transferBytes = transferBytes;
            this.httpOnly = httpOnly;
            this.connections = connections;
            this.osVersion = osVersion;
            this.appVersionCode = appVersionCode;
            this.testParams = testParams;
            this.noServerFound = noServerFound;
        }
        @Override
        protected Void doInBackground(Void... unused) {
            // The legacy post happens only when the mobile stats setting is 1. A collected
            // activity leaves the value at 0, which skips the post.
            int legacySending = 0;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    legacySending = Preferences.getStatsMobile(activity);
                }
            }
            // Same service order gate as SendResultsTask. acceptResults starts only a
            // SendResultsTask, so metrics skipped here are not posted later.
            if(!TextUtils.isEmpty(Main.serviceOrderId) && !Main.initialized){
                return null;
            }
            if(DeviceEnv.isNetworkAvailable(BradeTecApp.getAppContext()) && (legacySending == 1)) {
                SpeedTestApi.postLegacyResult(this.metricType, this.countryCode, this.longitude, this.latitude, this.accuracy, this.providerCode, this.testStartSec, this.appId, this.valueMs, this.transferBytes, this.httpOnly, this.connections, this.osVersion, this.appVersionCode, this.testParams, this.noServerFound, 0);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void unused) {
        }

        /**
         * onPreExecute runs on the thread that calls executeOnExecutor, which here is a phase
         * runner thread. It refreshes the activity's testParams; the string this task posts was
         * already taken in its constructor.
         */
        @Override
        protected void onPreExecute() {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.collectTestParams();
                }
            }
        }
    }

    /**
     * Drives live gauge updates during a test from a java.util.Timer thread ticking at a fixed
     * rate. The timer is scheduled in the constructor, so the first tick comes after the given
     * delay.
     */
    private class TestTimer {
        /**
         * Counts ticks since the timer started. At the 20 ms period, every 5th tick refreshes the
         * text (every 100 ms) and every 15th adds a graph sample (every 300 ms).
         */
        private long ticks = 0;
        private final WeakReference<MainActivity> activityRef;
        Timer timer = new Timer();

        public TestTimer(int delay, int interval, MainActivity activity){
            timer.scheduleAtFixedRate(new TestTimerTask(), delay, interval);
            activityRef = new WeakReference<MainActivity>(activity);
            ticks = 0;
        }

        private class TestTimerTask extends TimerTask {
            /**
             * Runs on the Timer thread every 20 ms, the period prepareTest passes in. It only
             * posts messages to the handlers. The phase shown is chosen by flags alone: ping while
             * LatencyTask is not cancelled and pingDone is false, then download, then upload.
             * prepareTest sets DownloadTask.cancelled and UploadTask.stopFlag to true, so a phase
             * appears only after its own runner clears its flag. With reverseOrder the download
             * flag stays set while upload runs, so the upload branch is reached first without
             * reordering these checks.
             */
            @Override
            public void run()
            {
                ticks++;

                if(!LatencyTask.cancelled && !pingDone){     // ping

                    // Ping progress comes from LatencyTask's stats. The number shown every 100 ms
                    // is randomizedLatency; runPingTest sets the final value.
                    sendProgress("progress", Double.valueOf(LatencyTask.stats.getProgress()).intValue());
                    if(ticks % 5 == 0) {
                        sendTextView("unit_txt", getResources().getString(R.string.msTxt));
                        sendTextView("value_txt", Long.valueOf(LatencyTask.stats.randomizedLatency()).toString());
                    }
                }     // ping
                else if(!DownloadTask.cancelled && !downloadDone) {    // download
                    if(DownloadTask.shouldContinue()) {
                        // With data saving on, the limits may be lowered mid-phase, so
                        // durationLimit is read again on every tick.
                        if(Main.optimizeData){
                            DownloadTask.adjustLimits();
                        }
                        long durationMs = DownloadTask.durationLimit;
                        // readings are scaled in over the first 15% of the test
                        double progressPointMs = durationMs * 0.15;

                        long elapsedMs = DownloadTask.stats.getElapsedTime();
                        double gaugePos;
                        double downSpeed;
                        if (elapsedMs < progressPointMs) {
                            // With the 9000 ms limit the ramp ends at 1350 ms. At 675 ms elapsed,
                            // both the gauge and the speed are shown at half their measured value.
                            gaugePos = DownloadTask.stats.getGaugePosition() * (elapsedMs / progressPointMs);
                            downSpeed = (elapsedMs / progressPointMs) * DownloadTask.stats.calculateSpeed();
                        } else {
                            gaugePos = DownloadTask.stats.getGaugePosition();
                            downSpeed = DownloadTask.stats.calculateSpeed();
                        }
                        // Elapsed time as a percent of the limit: 4500 of 9000 ms gives 50.
                        // sendProgress caps values above 100.
                        sendProgress("progress", Double.valueOf((elapsedMs * 100.0) / durationMs).intValue());

                        // df gives two decimals with a comma separator for Mbps, and df2 gives
                        // whole numbers for kbps. So 12345.6 kbps shows as "12346" in unit 0 and
                        // as "12,35" in unit 1.
                        DecimalFormat df = new DecimalFormat("0.00");
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setDecimalSeparator(',');
                        df.setDecimalFormatSymbols(symbols);
                        DecimalFormat df2 = new DecimalFormat("#");

                        // Unit 0 shows kbps, and unit 1 divides by 1000 for Mbps. Any other unit
                        // value sends neither the gauge angle nor the text.
                        if (Main.unit == 0) {
                            sendDouble("angle", gaugePos);
                            if (ticks % 5 == 0) {
                                sendTextView("unit_txt", getResources().getString(R.string.kbpsTxt));
                                sendTextView("value_txt", df2.format(downSpeed));
                            }
                        } else if (Main.unit == 1) {
                            sendDouble("angle", gaugePos);
                            if (ticks % 5 == 0) {
                                sendTextView("unit_txt", getResources().getString(R.string.mbpsTxt));
                                sendTextView("value_txt", df.format((downSpeed / 1000.0)));
                            }
                        }

                        // A graph point every 300 ms, skipped until some bytes have arrived.
                        if (ticks % 15 == 0) {
                            if (DownloadTask.getBytesReceived() > 0) {
                                // display graph sample
                                sendDouble("download_graph", downSpeed);
                            }
                       	}
                    }
                }     // download
                else if(!UploadTask.stopFlag && !uploadDone) {                       // upload
                    if (UploadTask.shouldContinue()) {
                        if(Main.optimizeData){
                            UploadTask.reduceLimits();
                        }
                        // Upload reads its own limit and elapsed time. With the 9000 ms limit the
                        // ramp ends at 2700 ms.
                        long durationMs = UploadTask.durationLimitMs;
                        // readings are scaled in over the first 30% of the test
                        double progressPointMs = durationMs * 0.3;

                        long elapsedMs = UploadTask.stats.getElapsedMillis();
                        double gaugePos;
                        double upSpeed;
                        if (elapsedMs < progressPointMs) {
                            // At 900 ms of a 9000 ms upload the factor is 900 / 2700, so a third
                            // of the measured score and speed is shown.
                            gaugePos = UploadTask.stats.getSpeedScore() * (elapsedMs / progressPointMs);
                            upSpeed = (elapsedMs / progressPointMs) * UploadTask.stats.getSpeed();
                        } else {
                            gaugePos = UploadTask.stats.getSpeedScore();
                            upSpeed = UploadTask.stats.getSpeed();
                        }
                        sendProgress("progress", Double.valueOf((elapsedMs * 100.0) / durationMs).intValue());

                        DecimalFormat df = new DecimalFormat("0.00");
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setDecimalSeparator(',');
                        df.setDecimalFormatSymbols(symbols);
                        DecimalFormat df2 = new DecimalFormat("#");

                        if (Main.unit == 0) {
                            sendDouble("angle", gaugePos);
                            if (ticks % 5 == 0) {
                                sendTextView("unit_txt", getResources().getString(R.string.kbpsTxt));
                                sendTextView("value_txt", df2.format(upSpeed));
                            }
                        } else if (Main.unit == 1) {
                            sendDouble("angle", gaugePos);
                            if (ticks % 5 == 0) {
                                sendTextView("unit_txt", getResources().getString(R.string.mbpsTxt));
                                sendTextView("value_txt", df.format((upSpeed / 1000.0)));
                            }
                        }

                        if (ticks % 15 == 0) {
                            if (UploadTask.getTotalBytes() > 0) {
                                // display graph sample
                                sendDouble("upload_graph", upSpeed);
                            }
                        }
                    }
                }     // upload
                else {
                    // Between phases testRunning stays true, so the timer keeps ticking here
                    // without sending anything. It is cancelled only after showSummary clears the
                    // flag.
                    if(!BradeTecApp.testRunning) {
                        timer.cancel();     // finished
                    }
                }
            }
        }

    }

    /**
     * Requests location updates, or falls back to an IP based location
     * */
    private void requestLocationUpdates() {
        // The fused request is used only when the client exists and is connected;
        // otherwise the IP-based lookup runs.
        if((googleApiClient != null) && googleApiClient.isConnected()) {
            // 15000 ms interval, 120000 ms fastest interval, high accuracy. onLocationChanged
            // removes the updates on the first callback, so each call yields at most one fused
            // fix.
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(pollIntervalMs * 15);
            mLocationRequest.setFastestInterval(pollIntervalMs * 120);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Stored before the request so onLocationChanged can report how long the fix took.
            locationRequestTime = System.currentTimeMillis();
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }
        else requestIpLocation();
    }

    /**
     * Stopping location updates
     * */
    private void stopLocationUpdates() {
        // Removal is skipped when the client is absent or disconnected, as no fused request was
        // made then.
        if((googleApiClient != null) && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     *  Checking if google play services are installed
     * */
    private boolean checkPlayServices() {
        // A non-zero status leaves googleApiClient null, so every location request then goes to
        // the IP lookup. A dialog is shown when isUserResolvableError allows it, with request code
        // 10000.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 10000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * IP-based location fallback. The lookup is posted to the main looper, so it runs on the main
     * thread whichever thread asked for it. requestTime is taken before posting, so the reported
     * latency includes the wait in the queue.
     */
    private void requestIpLocation(){
        final long requestTime = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new LocationFixer(true).requestLocation(MainActivity.this, new LocationFixer.LocationCallback() {
                    @Override
                    public void onNoFix() {
                        // No fix. The coordinates go back to the out-of-range pair, the provider
                        // to 0, and the cached and mock codes to -2. lastLocationTime still
                        // advances, so onConnected will not ask again for two minutes.
                        latitude = 91;
                        longitude = 181;
                        locationAccuracy = 0;
                        locationElapsed = 0;
                        locationProvider = 0;   // none
                        locationCached = -2;
                        locationFromMock = -2;

                        lastLocationTime = System.currentTimeMillis();
                        locationLatencyMs = lastLocationTime - requestTime;

                        // Only the four location keys are patched into the current testParams. The
                        // next collectTestParams copies the same fields back in.
                        if(testParams != null){
                            try {
                                testParams.put("36", locationLatencyMs);
                                testParams.put("37", locationElapsed);
                                testParams.put("53", locationCached);
                                testParams.put("64", locationFromMock);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onLocation(double latitude, double longitude, float accuracy, long elapsedMs, int provider, boolean cached, int fromMockProvider) {
                        // A cached IP fix is stored as 1 and a fresh one as 0; the mock code is
                        // passed through as given.
                        MainActivity.this.latitude = latitude;
                        MainActivity.this.longitude = longitude;
                        MainActivity.this.locationAccuracy = accuracy;
                        MainActivity.this.locationElapsed = elapsedMs;
                        MainActivity.this.locationProvider = provider;
                        MainActivity.this.locationCached = cached ? 1 : 0;
                        MainActivity.this.locationFromMock = fromMockProvider;

                        lastLocationTime = System.currentTimeMillis();
                        locationLatencyMs = lastLocationTime - requestTime;

                        if(testParams != null){
                            try {
                                testParams.put("36", locationLatencyMs);
                                testParams.put("37", locationElapsed);
                                testParams.put("53", locationCached);
                                testParams.put("64", locationFromMock);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Applies text from worker threads on the main thread. Each message carries one key, and the
     * handler tests every key it knows, skipping null or empty values. Sending "" therefore
     * changes nothing, and callers blank a field with a single space instead.
     */
    private static class TextUpdateHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public TextUpdateHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        /**
         * Called from onCreate of a new instance. The static handler stays, and only its weak
         * reference moves to the new activity, so queued messages update the current views.
         */
        public void reattach(MainActivity activity){
            activityRef.clear();
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();

                String pingString = data.getString("pingTxt");
                if(pingString != null && pingString.length() > 0){
                    TextView pingTxt = (TextView) activity.findViewById(R.id.pingTxt);
                    if(pingTxt != null){
                        // Values may contain HTML such as <big>, which fromHtml renders as larger
                        // text.
                        pingTxt.setText(Html.fromHtml(pingString));
                    }
                }

                String downloadString = data.getString("downloadTxt");
                if(downloadString != null && downloadString.length() > 0){
                    TextView downloadTxt = (TextView) activity.findViewById(R.id.downloadTxt);
                    if(downloadTxt != null){
                        downloadTxt.setText(Html.fromHtml(downloadString));
                    }
                }

                String uploadString = data.getString("uploadTxt");
                if(uploadString != null && uploadString.length() > 0){
                    TextView uploadTxt = (TextView) activity.findViewById(R.id.uploadTxt);
                    if(uploadTxt != null){
                        uploadTxt.setText(Html.fromHtml(uploadString));
                    }
                }

                String valueTxt = data.getString("value_txt");
                if(valueTxt != null && valueTxt.length() > 0){
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(indicator != null){
                        indicator.setValueText(valueTxt);
                    }
                }

                String unitTxt = data.getString("unit_txt");
                if(unitTxt != null && unitTxt.length() > 0){
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(indicator != null){
                        indicator.setUnitText(unitTxt);
                    }
                }

                String jitterTxt = data.getString("jitterTxt");
                if(jitterTxt != null && jitterTxt.length() > 0){
                    TextView jitterTxtView = (TextView) activity.findViewById(R.id.jitterTxt);
                    if(jitterTxtView != null){
                        jitterTxtView.setText(Html.fromHtml(jitterTxt));
                    }
                }

                String ipTxt = data.getString("ipTxt");
                if(ipTxt != null && ipTxt.length() > 0){
                    TextView ipTxtView = (TextView) activity.findViewById(R.id.ipTxt);
                    if(ipTxtView != null){
                        ipTxtView.setText(ipTxt);
                    }
                }

                String ispTxt = data.getString("ispTxt");
                if(ispTxt != null && ispTxt.length() > 0){
                    TextView ispTxtView = (TextView) activity.findViewById(R.id.ispTxt);
                    if(ispTxtView != null){
                        ispTxtView.setText(ispTxt);
                    }
                }

                String headerTxt = data.getString("headerTxt");
                if(headerTxt != null && headerTxt.length() > 0){
                    // The header lives in the parent activity's layout and is only changed while
                    // this screen is visible.
                    TextView headerTxtView = (TextView) activity.getParent().findViewById(R.id.header_txt);
                    if(headerTxtView != null && isVisible){
                        headerTxtView.setText(headerTxt);
                    }
                }

                // summary_view
                String summaryViewString = data.getString("summaryView1");
                if(summaryViewString != null && summaryViewString.length() > 0){
                    SummaryView summaryView1 = (SummaryView) activity.findViewById(R.id.summaryView1);
                    if(summaryView1 != null){
                        // Values are the scores "1" to "5" from getSummaryRating; each view is
                        // told its own category number, 1 to 5.
                        summaryView1.setScore(1, Integer.valueOf(summaryViewString));
                    }
                }

                String summaryViewString2 = data.getString("summaryView2");
                if(summaryViewString2 != null && summaryViewString2.length() > 0){
                    SummaryView summaryView2 = (SummaryView) activity.findViewById(R.id.summaryView2);
                    if(summaryView2 != null){
                        summaryView2.setScore(2, Integer.valueOf(summaryViewString2));
                    }
                }

                String summaryViewString3 = data.getString("summaryView3");
                if(summaryViewString3 != null && summaryViewString3.length() > 0){
                    SummaryView summaryView3 = (SummaryView) activity.findViewById(R.id.summaryView3);
                    if(summaryView3 != null){
                        summaryView3.setScore(3, Integer.valueOf(summaryViewString3));
                    }
                }

                String summaryViewString4 = data.getString("summaryView4");
                if(summaryViewString4 != null && summaryViewString4.length() > 0){
                    SummaryView summaryView4 = (SummaryView) activity.findViewById(R.id.summaryView4);
                    if(summaryView4 != null){
                        summaryView4.setScore(4, Integer.valueOf(summaryViewString4));
                    }
                }

                String summaryViewString5 = data.getString("summaryView5");
                if(summaryViewString5 != null && summaryViewString5.length() > 0){
                    SummaryView summaryView5 = (SummaryView) activity.findViewById(R.id.summaryView5);
                    if(summaryView5 != null){
                        summaryView5.setScore(5, Integer.valueOf(summaryViewString5));
                    }
                }

                String acceptButton = data.getString("acceptButton");
                if(acceptButton != null && acceptButton.length() > 0){
                    Button acceptBtn = (Button) activity.findViewById(R.id.acceptButton);
                    LinearLayout buttonsLayout = (LinearLayout) activity.findViewById(R.id.afterTestButtons);
                    if(acceptBtn != null && buttonsLayout != null){
                        // "1" shows the accept button and widens the row to 80% of the screen
                        // width; anything else hides it and uses 40%. On a 1080 px screen that is
                        // 864 px or 432 px. The bottom margin is 4% of the screen height either
                        // way.
                        RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(buttonsLayout.getLayoutParams());
                        buttonsLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        if(Integer.valueOf(acceptButton) == 1) {
                            buttonsLayoutParams.width = (Main.getScreenWidth(activity) * 8) / 10;
                            acceptBtn.setVisibility(View.VISIBLE);
                        }
                        else {
                            buttonsLayoutParams.width = (Main.getScreenWidth(activity) * 4) / 10;
                            acceptBtn.setVisibility(View.GONE);
                        }

                        buttonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        buttonsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        buttonsLayoutParams.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 4) / 100);
                        buttonsLayout.setLayoutParams(buttonsLayoutParams);
                    }
                }
            }
        }
    }

    /**
     * Applies visibility and placement changes. Most values are visibility codes sent as strings
     * and parsed with Integer.valueOf, so they must be numeric: "0" is View.VISIBLE, "4"
     * View.INVISIBLE and "8" View.GONE.
     */
    private static class ViewUpdateHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public ViewUpdateHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        public void reattach(MainActivity activity){
            activityRef.clear();
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();

                String startButton = data.getString("startButton");
                if(startButton != null && startButton.length() > 0){
                    CircleButton startButtonView = (CircleButton) activity.findViewById(R.id.startButton);
                    if(startButtonView != null){
                        startButtonView.setVisibility(Integer.valueOf(startButton));
                    }
                }

                String pingTxt = data.getString("pingTxt");
                if(pingTxt != null && pingTxt.length() > 0){
                    TextView pingTxtView = (TextView) activity.findViewById(R.id.pingTxt);
                    if(pingTxtView != null){
                        pingTxtView.setVisibility(Integer.valueOf(pingTxt));
                    }
                }

                String downloadTxt = data.getString("downloadTxt");
                if(downloadTxt != null && downloadTxt.length() > 0){
                    TextView downloadTxtView = (TextView) activity.findViewById(R.id.downloadTxt);
                    if(downloadTxtView != null){
                        downloadTxtView.setVisibility(Integer.valueOf(downloadTxt));
                    }
                }

                String uploadTxt = data.getString("uploadTxt");
                if(uploadTxt != null && uploadTxt.length() > 0){
                    TextView uploadTxtView = (TextView) activity.findViewById(R.id.uploadTxt);
                    if(uploadTxtView != null){
                        uploadTxtView.setVisibility(Integer.valueOf(uploadTxt));
                    }
                }

                String speedInfo = data.getString("speedInfo");
                if(speedInfo != null && speedInfo.length() > 0){
                    RelativeLayout speedInfoView = (RelativeLayout) activity.findViewById(R.id.speedInfo);
                    if(speedInfoView != null){
                        speedInfoView.setVisibility(Integer.valueOf(speedInfo));

                        // After speedInfo is shown, the two graphs are resized on the next layout
                        // pass to the measured height of jitterContent and a fifth of the screen
                        // width. The listener removes itself after one pass. Below API 16 the
                        // older removeGlobalOnLayoutListener is used.
                        final LinearLayout jitterContent = (LinearLayout) activity.findViewById(R.id.jitterContent);
                        jitterContent.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener(){
                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onGlobalLayout() {
                                        int jitterContentHeight = jitterContent.getMeasuredHeight();

                                        SpeedGraph downloadGraph = (SpeedGraph) activity.findViewById(R.id.downloadGraph);
                                        RelativeLayout.LayoutParams downloadGraphParams = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());
                                        downloadGraphParams.height = jitterContentHeight;
                                        downloadGraphParams.width = Main.getScreenWidth(activity) / 5;
                                        downloadGraphParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        downloadGraph.setLayoutParams(downloadGraphParams);

                                        SpeedGraph uploadGraph = (SpeedGraph) activity.findViewById(R.id.uploadGraph);
                                        RelativeLayout.LayoutParams uploadGraphParams = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());
                                        uploadGraphParams.height = jitterContentHeight;
                                        uploadGraphParams.width = Main.getScreenWidth(activity) / 5;
                                        uploadGraphParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        uploadGraph.setLayoutParams(uploadGraphParams);

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            jitterContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            jitterContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    }

                                });


                    }
                }

                String speedInfoSetTop = data.getString("speedInfoSetTop");
                if(speedInfoSetTop != null && speedInfoSetTop.length() > 0){
                    RelativeLayout speedInfoView = (RelativeLayout) activity.findViewById(R.id.speedInfo);
                    if(speedInfoView != null){
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(speedInfoView.getLayoutParams());

                        // Top placement used by the summary. The height is a fifth of the screen
                        // height, the side margins a twentieth and the top margin a thirteenth of
                        // the width, so 54 px and 83 px on a 1080 px wide screen.
                        lp.height = Main.getScreenHeight(activity) / 5;
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.setMargins(Main.getScreenWidth(activity) / 20, Main.getScreenWidth(activity) / 13, Main.getScreenWidth(activity) / 20, 0);
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        speedInfoView.setLayoutParams(lp);
                    }
                }

                String speedInfoSetBottom = data.getString("speedInfoSetBottom");
                if(speedInfoSetBottom != null && speedInfoSetBottom.length() > 0){
                    RelativeLayout speedInfoView = (RelativeLayout) activity.findViewById(R.id.speedInfo);
                    if(speedInfoView != null){
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(speedInfoView.getLayoutParams());

                        // Bottom placement used while testing. It matches what onCreate sets: no
                        // top margin, aligned to the parent's bottom.
                        lp.height = Main.getScreenHeight(activity) / 5;
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.setMargins(Main.getScreenWidth(activity) / 20, 0, Main.getScreenWidth(activity) / 20, 0);
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        speedInfoView.setLayoutParams(lp);
                    }
                }


                String speedIndicator = data.getString("speed_indicator");
                if(speedIndicator != null && speedIndicator.length() > 0){
                    SpeedIndicator speedIndicatorView = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(speedIndicatorView != null){
                        speedIndicatorView.setVisibility(Integer.valueOf(speedIndicator));
                    }
                }

                String beforeTestLayout = data.getString("beforeTestLayout");
                if(beforeTestLayout != null && beforeTestLayout.length() > 0){
                    RelativeLayout beforeTestLayoutView = (RelativeLayout) activity.findViewById(R.id.beforeTestLayout);
                    if(beforeTestLayoutView != null){
                        beforeTestLayoutView.setVisibility(Integer.valueOf(beforeTestLayout));
                    }
                }

                // Here value_txt and unit_txt carry a visibility code. "8" clears the indicator's
                // text, and any other value leaves it alone. The text handler uses the same keys
                // for the text itself.
                String valueTxt = data.getString("value_txt");
                if(valueTxt != null && valueTxt.length() > 0){
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(indicator != null && valueTxt.equals("8")){
                        indicator.setValueText("");
                    }
                }

                String unitTxt = data.getString("unit_txt");
                if(unitTxt != null && unitTxt.length() > 0){
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(indicator != null && unitTxt.equals("8")){
                        indicator.setUnitText("");
                    }
                }

                // "8" hides the indicator circle and "0" shows it; any other value does nothing.
                String circle = data.getString("speed_indicator_circle");
                if(circle != null && circle.length() > 0){
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(indicator != null){
                        if(circle.equals("8")) {
                            indicator.setShowCircle(false);
                        }
                        else if(circle.equals("0")){
                            indicator.setShowCircle(true);
                        }
                    }
                }

                String jitterTxt = data.getString("jitterTxt");
                if(jitterTxt != null && jitterTxt.length() > 0){
                    TextView jitterTxtView = (TextView) activity.findViewById(R.id.jitterTxt);
                    if(jitterTxtView != null){
                        jitterTxtView.setVisibility(Integer.valueOf(jitterTxt));
                    }
                }

                String afterTestButtons = data.getString("afterTestButtons");
                if(afterTestButtons != null && afterTestButtons.length() > 0){
                    LinearLayout afterTestButtonsView = (LinearLayout) activity.findViewById(R.id.afterTestButtons);
                    if(afterTestButtonsView != null){
                        afterTestButtonsView.setVisibility(Integer.valueOf(afterTestButtons));
                    }
                }

                String afterTestSummary = data.getString("afterTestSummary");
                if(afterTestSummary != null && afterTestSummary.length() > 0){
                    LinearLayout afterTestSummaryView = (LinearLayout) activity.findViewById(R.id.afterTestSummary);
                    if(afterTestSummaryView != null){
                        afterTestSummaryView.setVisibility(Integer.valueOf(afterTestSummary));
                    }
                }

                String headerImg = data.getString("headerImg");
                if(headerImg != null && headerImg.length() > 0){
                    ImageView headerImgView = (ImageView) activity.getParent().findViewById(R.id.header_img);
                    if(headerImgView != null){
                        headerImgView.setVisibility(Integer.valueOf(headerImg));
                    }
                }
            }
        }
    }

    private static class ProgressHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public ProgressHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        public void reattach(MainActivity activity){
            activityRef.clear();
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();

                SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                // A missing "progress" key reads as -1 and is ignored, as is any negative value.
                // sendProgress has already capped values above 100.
                int progress = data.getInt("progress", -1);
                if(progress >= 0) {
                    if(indicator != null) {
                        indicator.setProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * Applies number-valued updates. -1000 marks a missing key, so a real value of -1000 would be
     * ignored. The two "_clean" keys clear their graph only when the value is exactly 0. mode is
     * cast to int: prepareTest sends -1, then ping sends 0, download 1 and upload 2.
     */
    private static class GraphUpdateHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public GraphUpdateHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        public void reattach(MainActivity activity){
            activityRef.clear();
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();

                double gaugeValue = data.getDouble("angle", -1000);
                if(gaugeValue != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(indicator != null){
                        indicator.setSpeedAngle(gaugeValue);
                    }
                }

                double downloadGraphValue = data.getDouble("download_graph", -1000);
                if(downloadGraphValue != -1000) {
                    SpeedGraph downloadGraph = (SpeedGraph) activity.findViewById(R.id.downloadGraph);
                    if(downloadGraph != null){
                        downloadGraph.addSample(downloadGraphValue);
                    }
                }

                double downloadGraphClear = data.getDouble("download_graph_clean", -1000);
                if(downloadGraphClear == 0) {
                    SpeedGraph downloadGraph = (SpeedGraph) activity.findViewById(R.id.downloadGraph);
                    if(downloadGraph != null){
                        downloadGraph.clear();
                    }
                }

                double uploadGraphValue = data.getDouble("upload_graph", -1000);
                if(uploadGraphValue != -1000) {
                    SpeedGraph uploadGraph = (SpeedGraph) activity.findViewById(R.id.uploadGraph);
                    if(uploadGraph != null){
                        uploadGraph.addSample(uploadGraphValue);
                    }
                }

                double uploadGraphClear = data.getDouble("upload_graph_clean", -1000);
                if(uploadGraphClear == 0) {
                    SpeedGraph uploadGraph = (SpeedGraph) activity.findViewById(R.id.uploadGraph);
                    if(uploadGraph != null){
                        uploadGraph.clear();
                    }
                }

                double mode = data.getDouble("mode", -1000);
                if(mode != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if(indicator != null){
                        indicator.setMode(Double.valueOf(mode).intValue());
                    }
                }

                // Any "layout" value re-applies the indicator layout that onCreate sets. The
                // indicator is a square the width of the screen, with padding a seventh and bar
                // width a twenty-fifth of that width, so 154 px and 43 px on a 1080 px screen.
                double layout = data.getDouble("layout", -1000);
                if(layout != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(indicator.getLayoutParams());

                    lp.width = Main.getScreenWidth(activity);
                    lp.height = Main.getScreenWidth(activity);

                    indicator.setPaddingBottom(lp.width / 7);
                    indicator.setPaddingTop(lp.width / 7);
                    indicator.setPaddingLeft(lp.width / 7);
                    indicator.setPaddingRight(lp.width / 7);
                    indicator.setBarWidth(lp.width / 25);
                    indicator.setBgWidth(lp.width / 25);

                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lp.addRule(RelativeLayout.ABOVE, R.id.speedInfo);

                    // Top margin by screen height in dp: up to 400 dp gets 16 dp, up to 720 dp
                    // gets 25 dp, and more gets 45 dp. A 1920 px screen at density 3 is 640 dp, so
                    // it gets 25 dp.
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    float dpHeight = metrics.heightPixels / metrics.density;

                    if(dpHeight <= 400){
                        lp.setMargins(0, BradeTecApp.dpToPx(16), 0, 0);
                    }
                    else if(dpHeight > 400 && dpHeight <= 720){
                        lp.setMargins(0, BradeTecApp.dpToPx(25), 0, 0);
                    }
                    else {
                        lp.setMargins(0, BradeTecApp.dpToPx(45), 0, 0);
                    }

                    indicator.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Builds and shows the privacy dialog when a "privacyPolicyDialog" message arrives while the
     * screen is visible. The dialog is stored on the activity so onPause can dismiss it.
     */
    private static class PrivacyDialogHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public PrivacyDialogHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        public void reattach(MainActivity activity){
            activityRef.clear();
            activityRef = new WeakReference<MainActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            if(activityRef != null) {
                final MainActivity activity = activityRef.get();
                if(activity != null) {
                    Bundle data = msg.getData();

                    String showPrivacyPolicyDialog = data.getString("privacyPolicyDialog");
                    if(showPrivacyPolicyDialog != null && isVisible){

                        activity.privacyDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);
                        activity.privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        activity.privacyDialog.setContentView(R.layout.privacy_policy_dialog);
                        activity.privacyDialog.setCancelable(true);

                        Button dialogButton = (Button) activity.privacyDialog.findViewById(R.id.ok_privacy_policy_dialog_btn);
                        TextView dialogTextView = (TextView) activity.privacyDialog.findViewById(R.id.privacy_policy_dialog_txt);

                        // The policy URL is placed inside an anchor tag. LinkMovementMethod makes
                        // that link clickable inside the TextView.
                        String privacyDialogTxt = activity.getResources().getString(R.string.privacy_dialog_txt) + " <a href=\"" + Preferences.getPolicyUrl(activity) + "\">" + activity.getResources().getString(R.string.privacy_dialog_txt2) + "</a>.";
                        dialogTextView.setText(Html.fromHtml(privacyDialogTxt));

                        dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());

                        dialogButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.privacyDialog.dismiss();
                            }
                        });

                        // The shown flag is written just before the dialog is shown, and neither
                        // happens if the activity is finishing.
                        if (!activity.isFinishing()) {
                            Preferences.setPrivacyPolicyDialogShown(activity, true);
                            activity.privacyDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the package's install and last update times are equal, that is, it was never
     * updated after installing. A missing package is printed and counts as false.
     */
    public boolean isFirstInstall(Context context) {
        boolean firstInstall = false;
        try {
            if (context.getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime
                    == context.getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime) {
                firstInstall = true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return firstInstall;
    }

    /**
     * The handlers are static and outlive this instance. The results database and the screen
     * receiver registered in onCreate are closed and unregistered here.
     */
    @Override
    protected void onDestroy(){
        progressHandler.removeCallbacks(null);
        graphHandler.removeCallbacks(null);
        textHandler.removeCallbacks(null);
        viewHandler.removeCallbacks(null);

        if(this.resultsDb != null) {
            resultsDb.close();
        }
        if(screenMonitor != null) {
            unregisterReceiver(screenMonitor);
        }

        super.onDestroy();
    }

    /**
     * Back sends a home intent instead of finishing, so the activity and any running test stay
     * alive. Repeats from a held key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The send methods can be called from any thread. Each puts one key into a fresh Bundle and
     * queues it on the matching main-thread handler, which applies messages in the order they were
     * sent.
     */
    public void sendTextView(String key, String text) {
        Message msg = textHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        textHandler.sendMessage(msg);        // enqueue
    }

    /**
     * Values above 100 are capped at 100 before queuing. Negative values are queued but ignored by
     * ProgressHandler.
     */
    public void sendProgress(String key, int progress) {
        Message msg = progressHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt(key, progress > 100 ? 100 : progress);
        msg.setData(bundle);
        progressHandler.sendMessage(msg);        // enqueue
    }

    public void sendPrivacyDialog(String key, String text){
        Message msg = privacyHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        privacyHandler.sendMessage(msg);        // enqueue
    }

    public void sendDouble(String key, double value) {
        Message msg = graphHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putDouble(key, value);
        msg.setData(bundle);
        graphHandler.sendMessage(msg);        // enqueue
    }

    public void sendVisibility(String key, String value) {
        Message msg = viewHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        viewHandler.sendMessage(msg);        // enqueue
    }

    /**
     * Wraps the base context with Calligraphy's wrapper, which applies its font settings to views
     * inflated by this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_layout);

        // Handlers are created or reattached first, because the sendTextView calls at the end of
        // onCreate, and every later send, need them to point at this instance.
        if(privacyHandler == null){
            privacyHandler = new PrivacyDialogHandler(this);
        }
        else {
            privacyHandler.reattach(this);
        }

        if(progressHandler == null) {
            progressHandler = new ProgressHandler(this);
        }
        else {
            progressHandler.reattach(this);
        }

        if(graphHandler == null) {
            graphHandler = new GraphUpdateHandler(this);
        }
        else {
            graphHandler.reattach(this);
        }

        if(textHandler == null) {
            textHandler = new TextUpdateHandler(this);
        }
        else {
            textHandler.reattach(this);
        }

        if(viewHandler == null) {
            viewHandler = new ViewUpdateHandler(this);
        }
        else {
            viewHandler.reattach(this);
        }

        // Start in the not-measured state, so saveResultsToDb writes nothing before a test
        // completes.
        downloadSpeed = -1;
        uploadSpeed = -1;
        pingMs = -1;
        jitterMs = -1;

        downloadBytes = -1;
        uploadBytes = -1;

        downloadDone = false;
        uploadDone = false;
        pingDone = false;

        this.ispName = "-";
        this.clientHostname = "-";
        this.clientIp = "-";


        reverseOrder = Main.reverseTestOrder;

        // speed indicator layout

        SpeedIndicator indicator = (SpeedIndicator) findViewById(R.id.speed_indicator);
        // Square indicator sized to the screen width. The "layout" message in GraphUpdateHandler
        // re-applies the same rules at each test start.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(indicator.getLayoutParams());

        lp.width = Main.getScreenWidth(this);
        lp.height = Main.getScreenWidth(this);

        indicator.setPaddingBottom(lp.width / 7);
        indicator.setPaddingTop(lp.width / 7);
        indicator.setPaddingLeft(lp.width / 7);
        indicator.setPaddingRight(lp.width / 7);
        indicator.setBarWidth(lp.width / 25);
        indicator.setBgWidth(lp.width / 25);

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ABOVE, R.id.speedInfo);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;

        if(dpHeight <= 400){
            lp.setMargins(0, BradeTecApp.dpToPx(16), 0, 0);
        }
        else if(dpHeight > 400 && dpHeight <= 720){
            lp.setMargins(0, BradeTecApp.dpToPx(25), 0, 0);
        }
        else {
            lp.setMargins(0, BradeTecApp.dpToPx(45), 0, 0);
        }

        indicator.setLayoutParams(lp);


        // bottom info

        RelativeLayout speedInfo = (RelativeLayout) findViewById(R.id.speedInfo);
        // speedInfo starts in the bottom fifth of the screen. The view handler moves it to the top
        // for the summary and back to the bottom for a test.
        RelativeLayout.LayoutParams lpSpeedInfo = new RelativeLayout.LayoutParams(speedInfo.getLayoutParams());

        lpSpeedInfo.height = Main.getScreenHeight(this) / 5;
        lpSpeedInfo.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lpSpeedInfo.setMargins(Main.getScreenWidth(this) / 20, 0, Main.getScreenWidth(this) / 20, 0);
        lpSpeedInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpSpeedInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        speedInfo.setLayoutParams(lpSpeedInfo);


        // The top and bottom strips of the info area each take a tenth of the screen height.
        LinearLayout bottomSpeedInfo = (LinearLayout) findViewById(R.id.bottomSpeedInfo);
        RelativeLayout.LayoutParams bottomSpeedInfolp = new RelativeLayout.LayoutParams(bottomSpeedInfo.getLayoutParams());

        bottomSpeedInfolp.height = Main.getScreenHeight(this) / 10;
        bottomSpeedInfolp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        bottomSpeedInfolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomSpeedInfolp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomSpeedInfo.setLayoutParams(bottomSpeedInfolp);

        LinearLayout topSpeedInfo = (LinearLayout) findViewById(R.id.topSpeedInfo);
        RelativeLayout.LayoutParams topSpeedInfolp = new RelativeLayout.LayoutParams(topSpeedInfo.getLayoutParams());

        topSpeedInfolp.height = Main.getScreenHeight(this) / 10;
        topSpeedInfolp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        topSpeedInfolp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        topSpeedInfolp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topSpeedInfo.setLayoutParams(topSpeedInfolp);



        SpeedGraph downloadGraph = (SpeedGraph) findViewById(R.id.downloadGraph);
        RelativeLayout.LayoutParams lpDownloadGraph = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());

        // Initial graph size is a twentieth of the screen height and a fifth of its width.
        // ViewUpdateHandler later matches the height to jitterContent.
        lpDownloadGraph.height = Main.getScreenHeight(this) / 20;
        lpDownloadGraph.width = Main.getScreenWidth(this) / 5;
        lpDownloadGraph.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downloadGraph.setLayoutParams(lpDownloadGraph);

        SpeedGraph uploadGraph = (SpeedGraph) findViewById(R.id.uploadGraph);
        RelativeLayout.LayoutParams lpUploadGraph = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());

        lpUploadGraph.height = Main.getScreenHeight(this) / 20;
        lpUploadGraph.width = Main.getScreenWidth(this) / 5;
        lpUploadGraph.addRule(RelativeLayout.CENTER_HORIZONTAL);
        uploadGraph.setLayoutParams(lpUploadGraph);


        CircleButton startButton = (CircleButton) findViewById(R.id.startButton);

        RelativeLayout.LayoutParams startButtonLayoutParams = new RelativeLayout.LayoutParams(startButton.getLayoutParams());
        // The start button is a centred square half the screen width, 540 px on a 1080 px screen.
        startButtonLayoutParams.height = (Main.getScreenWidth(this) * 5) / 10;
        startButtonLayoutParams.width = (Main.getScreenWidth(this) * 5) / 10;
        startButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        startButton.setLayoutParams(startButtonLayoutParams);


        LinearLayout summaryLayout = (LinearLayout) findViewById(R.id.afterTestSummary);

        RelativeLayout.LayoutParams summaryLayoutParams = new RelativeLayout.LayoutParams(summaryLayout.getLayoutParams());
        summaryLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        summaryLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The summary fills the space between speedInfo and the buttons. Its side margins are 20%
        // and its top and bottom margins 2% of the screen width.
        summaryLayoutParams.setMargins((Main.getScreenWidth(this) * 2) / 10, (Main.getScreenWidth(this) * 2) / 100, (Main.getScreenWidth(this) * 2) / 10, (Main.getScreenWidth(this) * 2) / 100);
        summaryLayoutParams.addRule(RelativeLayout.BELOW, R.id.speedInfo);
        summaryLayoutParams.addRule(RelativeLayout.ABOVE, R.id.afterTestButtons);
        summaryLayout.setLayoutParams(summaryLayoutParams);



        if(startButton != null){
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTest();
                }
            });
        }

        LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.afterTestButtons);

        RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(buttonsLayout.getLayoutParams());
        buttonsLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The button row starts at 80% of the width, the width used when the accept button is
        // visible.
        buttonsLayoutParams.width = (Main.getScreenWidth(this) * 8) / 10;

        buttonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonsLayoutParams.setMargins(0, 0, 0, (Main.getScreenHeight(this) * 4) / 100);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        Button restartBtn = (Button) findViewById(R.id.restartButton);
        if(restartBtn != null){
            restartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTest();
                }
            });
        }

        Button acceptBtn = (Button) findViewById(R.id.acceptButton);
        if(acceptBtn != null){
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptResults();
                }
            });
        }

        Button pickServerBtn = (Button) findViewById(R.id.pickServerButton);
        if(pickServerBtn != null){
            pickServerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showServerPicker();
                }
            });
        }

        // Shows "-" for IP and ISP until LoadServersTask fills them in.
        sendTextView("ipTxt", getResources().getString(R.string.ipTxt) + ": " + this.clientIp);
        sendTextView("ispTxt", getResources().getString(R.string.ispTxt) + ": " + this.ispName);

        // Screen on and off broadcasts update ScreenMonitor.screenOn. onPause reads it to decide
        // whether to cancel the poller and close the dialogs.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenMonitor = new ScreenMonitor();
        registerReceiver(screenMonitor, filter);


        // Create a GoogleApiClient instance
        if(checkPlayServices()){
            // The client is only built when Play services are available; otherwise it stays null
            // and every location request takes the IP path. onStart connects it.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Returns the server whose id, as a decimal string, equals Main.testsServer, for example "17"
     * for id 17. With no match, including the Auto id "-1", it returns the first server, which is
     * the best after sorting. With a null or empty list it returns a new SpeedTestServer rather
     * than null.
     */
    private SpeedTestServer getSelectedServer(){
        SpeedTestServer server = new SpeedTestServer();

        if(Main.servers != null && Main.servers.size() > 0){
            server = Main.servers.get(0);
            if(Main.testsServer != null && !TextUtils.isEmpty(Main.testsServer)) {
                String input = Main.testsServer;
                for (int i = 0; i < Main.servers.size(); i++) {
                    if (Integer.valueOf(Main.servers.get(i).getServerId()).toString().equals(input)) {
                        server = Main.servers.get(i);
                        return server;
                    }
                }
            }
        }

        return server;
    }

    /**
     * The dialog is built once and reused until onPause clears it. It is only offered when more
     * than one server exists and a server choice is set.
     */
    private void showServerPicker(){
        if(serverPickerDialog == null) {
            if(Main.testsServer != null && Main.servers != null && Main.servers.size() > 1) {           // do not show for <= 1 servers

                List<CharSequence> list = new ArrayList<CharSequence>();
                final List<CharSequence> ids = new ArrayList<CharSequence>();

                // Entry 0 is Auto with id "-1", and server i sits at entry i + 1, so ids and list
                // stay in step. A stored id matching the third server (i = 2) checks entry 3.
                list.add("Auto");
                ids.add("-1");

                Preferences.getTestsServer(getApplicationContext());
                int selectedIndex = 0;

                for(int i=0;i<Main.servers.size();i++){
                    list.add(Main.servers.get(i).getCountry() + ": " + Main.servers.get(i).getName());
                    ids.add(Integer.valueOf(Main.servers.get(i).getServerId()).toString());

                    if(Main.testsServer.equals(Integer.valueOf(Main.servers.get(i).getServerId()).toString())) selectedIndex = i + 1;
                }

                serverPickerDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
                serverPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = LayoutInflater.from(this);
                View serverDialogListView = inflater.inflate(R.layout.custom_list_dialog, null);

                TextView listDialogTxt = (TextView) serverDialogListView.findViewById(R.id.customListTitle);

                listDialogTxt.setText(getResources().getString(R.string.wybierzSerwerTxt));
                ListView listView = (ListView) serverDialogListView.findViewById(android.R.id.list);

                listView.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.radio_btn, list));
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setItemChecked(selectedIndex, true);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // A pick is stored both in Preferences and in Main.testsServer, which
                        // getSelectedServer reads, so the next test uses it at once.
                        Preferences.setTestsServer(MainActivity.this, ids.get(position).toString());
                        Main.testsServer = ids.get(position).toString();
                        Button pickServerBtn = (Button) findViewById(R.id.pickServerButton);

                        if(pickServerBtn != null){
                            SpeedTestServer server = getSelectedServer();

                            pickServerBtn.setText(server.getCountry() + ": " + server.getName());
                        }

                        serverPickerDialog.dismiss();
                    }
                });

                serverPickerDialog.setCancelable(true);
                serverPickerDialog.setCanceledOnTouchOutside(true);
                serverPickerDialog.setContentView(serverDialogListView);

                if (!isFinishing()) {
                    serverPickerDialog.show();
                }

            }
        }
        else {
            if (!isFinishing()) {
                serverPickerDialog.show();
            }
        }
    }

    /**
     * Called by the start and restart buttons. A test needs a network, and with a service order it
     * also needs network type 1. Location is requested before the server check, so even a refused
     * start refreshes the fix.
     */
    private void startTest(){

        boolean networkAvailable = DeviceEnv.isNetworkAvailable(getApplicationContext());
        if(networkAvailable) {
            if(TextUtils.isEmpty(Main.serviceOrderId) || (!TextUtils.isEmpty(Main.serviceOrderId) && (DeviceEnv.getNetworkType(getApplicationContext()) == 1))) {
                requestLocationUpdates();

                SpeedTestServer server = getSelectedServer();

                // The toast is shown while the selected server answered neither on its socket nor
                // over HTTP; the test starts only once it has answered on one of them, and only
                // while the activity is visible.
                if(!server.isSocketReachable() && !server.isHttpReachable()) {
                    if(Main.servers != null && Main.servers.size() > 1){
                        showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt1) + " " + getResources().getString(R.string.brakPolaczeniaSerwerTxt2));
                    }
                    else {
                        showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt1));
                    }
                }
                else {
                    if(isVisible) {
                        prepareTest();
                    }
                }
            }
            else {
                showToast(getResources().getString(R.string.serviceModeMessageTxt));
            }
        }
        else {
            showToast(getResources().getString(R.string.brakPolaczeniaTxt));
        }
    }

    /**
     * testRunning is set here and cleared in showSummary. The runners check it before chaining,
     * onResume skips reloading while it is set, and WifiPoller sums CPU load only while it is set.
     */
    private void prepareTest(){
        BradeTecApp.testRunning = true;
        reverseOrder = Main.reverseTestOrder;
        // CPU use is a fraction scaled to percent and rounded, so 0.237 gives 24.
        startLoad = Math.round(DeviceInfoCollector.getCpuUsage() * 100.0f);     // to percent 0 - 100
        endLoad = 0;
        loadSum = 0;
        loadCount = 0;

        sendVisibility("headerImg", "8");
        sendTextView("headerTxt", getResources().getString(R.string.testingHeaderTxt));
        sendVisibility("startButton", "8");
        sendVisibility("value_txt", "0");
        sendVisibility("unit_txt", "0");

        // A single space blanks the result labels, because the text handler ignores empty strings.
        sendTextView("pingTxt", " ");
        sendTextView("downloadTxt", " ");
        sendTextView("uploadTxt", " ");
        sendTextView("jitterTxt", " ");

        // Re-applies the indicator layout, sets mode -1 and clears both graphs before the first
        // phase.
        sendDouble("layout", 0);

        sendDouble("mode", -1);
        sendDouble("download_graph_clean", 0);
        sendDouble("upload_graph_clean", 0);

        // initialization
        DownloadTask.durationLimit = 9000;
        // Every test starts from 9000 ms and 9 streams per transfer phase, because data saving
        // mode can lower the limits during a phase.
        DownloadTask.streamCount = 9;

        UploadTask.durationLimitMs = 9000;
        UploadTask.streamCount = 9;


        // Reset as in onCreate, so a repeated test never shows or saves the previous run's values.
        downloadSpeed = -1;
        uploadSpeed = -1;
        pingMs = -1;
        jitterMs = -1;

        downloadBytes = -1;
        uploadBytes = -1;

        downloadDone = false;
        uploadDone = false;
        pingDone = false;

        // Test start in whole seconds, sent with every phase metric.
        testStartSec = System.currentTimeMillis() / 1000L;

        uploadConnections = 0;
        downloadConnections = 0;

        sendProgress("progress", 0);

        // The transfer flags start set, so the timer cannot show a transfer phase before its
        // runner clears its own flag. Ping is cleared, so its progress shows at once.
        DownloadTask.cancelled = true;
        UploadTask.stopFlag = true;
        LatencyTask.cancelled = false;

        // Network snapshot for the whole test. signalLevel, by contrast, is read from WifiPoller
        // only when the results are saved.
        connectionType = DeviceEnv.getNetworkType(getApplicationContext());
        operatorCode = DeviceEnv.getOperatorCode(getApplicationContext());
        networkName = DeviceEnv.getNetworkName(getApplicationContext());

        // Shows the info area and puts it back at the bottom, then hides the after-test views and
        // the start layout.
        sendVisibility("speedInfo", "0");
        sendVisibility("speedInfoSetBottom", "0");      // resets the layout to the bottom

        sendVisibility("afterTestButtons", "8");
        sendVisibility("afterTestSummary", "8");
        sendVisibility("beforeTestLayout", "8");

        // The packet buffers are built only when slot 10 is empty; showSummary clears them after
        // each test.
        if(BradeTecApp.packetBuffers[10].length() == 0){
            BradeTecApp.buildPackets();
        }

        // The timer ticks every 20 ms, starting 100 ms from now. Each tick reads the flags set
        // above, so they must be in place before this line.
        MainActivity.testTimer = new TestTimer(100, 20, this);      // has to be AFTER assigning variables
        runPingTest();
    }

    /**
     * Runs the latency phase on its own thread. LatencyTask.run is called directly on that thread,
     * and the loop after it waits while the task still reports running, up to
     * LatencyTask.durationLimit from the start. Then, unless the phase was cancelled, the result
     * is published and pingDone is set so the timer moves on. The next phase is chained if the
     * test is still running.
     */
    private void runPingTest(){
        Runnable worker  = new Runnable() {
            @Override
            public void run() {
                LatencyTask.cancelled =  false;
                long startTime = System.currentTimeMillis();

                sendDouble("mode", 0);
                sendDouble("angle", 0);

                sendVisibility("speed_indicator", "0");
                sendVisibility("speed_indicator_circle", "0");
                sendTextView("pingTxt", "<big>" + "..." + "</big> " + getResources().getString(R.string.msTxt));
                sendTextView("jitterTxt", "<big>" + "..." + "</big> " + getResources().getString(R.string.msTxt));

                LatencyTask task = new LatencyTask(getSelectedServer(), connectionType, getApplicationContext());

                task.run();

                while(task.running && (System.currentTimeMillis() - startTime) < LatencyTask.durationLimit){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if(!LatencyTask.cancelled) {
                    // A negative latency means the ping failed. pingMs then becomes -2 and jitter
                    // -1, the labels show "-", and the metric is still sent.
                    if (LatencyTask.stats.getLatency() >= 0) {
                        pingDone = true;
                        sendProgress("progress", 100);
                        sendTextView("value_txt", Long.valueOf(LatencyTask.stats.getLatency()).toString());     // ping
                        sendTextView("pingTxt", "<big>" + Long.valueOf(LatencyTask.stats.getLatency()).toString() + "</big> " + getResources().getString(R.string.msTxt));

                        sendTextView("jitterTxt", "<big>" + Long.valueOf(LatencyTask.stats.getJitter()).toString() + "</big> " + getResources().getString(R.string.msTxt));

                        pingMs = (int) LatencyTask.stats.getLatency();
                        jitterMs = (int) LatencyTask.stats.getJitter();

                        // The ping metric carries 0 bytes and 0 streams. The current testParams
                        // string is copied into it at this point.
                        new SendMetricTask(MainActivity.this, "latency", DeviceInfoCollector.getCountryCode(getApplicationContext()), longitude, latitude, locationAccuracy, locationProvider, testStartSec, BradeTecApp.appId, pingMs, 0, getSelectedServer().isHttpOnly(), 0, android.os.Build.VERSION.RELEASE, DeviceInfoCollector.getAppVersionCode(getApplicationContext()), testParams.toString(), MainActivity.noServerFound).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        pingDone = true;
                        sendProgress("progress", 100);
                        sendTextView("pingTxt", "<big>" + "-" + "</big>");
                        sendTextView("jitterTxt", "<big>" + "-" + "</big>");

                        pingMs = -2;
                        jitterMs = -1;

                        new SendMetricTask(MainActivity.this, "latency", DeviceInfoCollector.getCountryCode(getApplicationContext()), longitude, latitude, locationAccuracy, locationProvider, testStartSec, BradeTecApp.appId, pingMs, 0, getSelectedServer().isHttpOnly(), 0, android.os.Build.VERSION.RELEASE, DeviceInfoCollector.getAppVersionCode(getApplicationContext()), testParams.toString(), MainActivity.noServerFound).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    LatencyTask.stats.setCancelled(true);


                    // Chaining happens only while the test is still running; reverseOrder runs
                    // upload before download.
                    if (BradeTecApp.testRunning) {   // test still running
                        if (reverseOrder) {        // upload first
                            runUploadTest();
                        } else {
                            runDownloadTest();
                        }
                    }
                }
            }
        };
        new Thread(worker).start();
    }

    /**
     * Starts threadCount parallel threads numbered from 1, then waits for all to finish or for
     * shouldContinue to end the phase. downloadConnections counts the threads started since
     * prepareTest.
     */
    private void runDownloadTest(){
        Runnable worker  = new Runnable() {
            @Override
            public void run() {
                // Clearing the cancel flag is what lets TestTimer show the download branch. The
                // counters are reset before any stream starts.
                DownloadTask.cancelled = false;
                DownloadTask.resetCounters();

                sendDouble("mode", 1);

                if(Main.unit == 0) {
                    sendTextView("downloadTxt", "<big>" + "..." + "</big> " + getResources().getString(R.string.kbpsTxt));
                }
                else if(Main.unit == 1){
                    sendTextView("downloadTxt", "<big>" + "..." + "</big> " + getResources().getString(R.string.mbpsTxt));
                }
                sendProgress("progress", 0);


                // The stream count comes from DownloadTask.threadCount, and streams are numbered
                // from 1. All Thread objects are built first and then started together.
                int threadCount = DownloadTask.threadCount;

                List<DownloadTask> downThreads = new ArrayList<DownloadTask>();
                List<Thread> downWorkers = new ArrayList<Thread>();
                for(int i=0;i<threadCount;i++){
                    downloadConnections++;
                    downThreads.add(new DownloadTask(getSelectedServer(), i + 1, connectionType, getApplicationContext(), Main.measurementMethod.equals("1")));
                    downWorkers.add(new Thread(downThreads.get(downThreads.size() - 1)));
                }
                for(int i=0;i<downWorkers.size();i++) {
                    if(downWorkers.get(i) != null){
                        downWorkers.get(i).start();
                    }
                }


                // Polls every 100 ms until every stream stops or shouldContinue ends the phase.
                // Streams still running at that point are not joined.
                while(!allDownloadThreadsDone(downThreads) && DownloadTask.shouldContinue()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // If DownloadTask.cancelled was set during the wait, no result is recorded and no
                // next phase starts.
                if(!DownloadTask.cancelled) {
                    sendProgress("progress", 100);

                    DecimalFormat df = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    df.setDecimalFormatSymbols(symbols);
                    DecimalFormat df2 = new DecimalFormat("#");

                    double calculatedTestSpeed = DownloadTask.stats.getSpeed();

                    // Bytes received decide success. With none, the speed is recorded as 0 and the
                    // label shows "-", but the phase still counts as done and its metric is sent.
                    if (DownloadTask.getBytesReceived() > 0) {
                        downloadSpeed = Double.valueOf(calculatedTestSpeed).intValue();
                        downloadDone = true;

                        if (Main.unit == 0) {
                            sendTextView("downloadTxt", "<big>" + df2.format(calculatedTestSpeed) + "</big> " + getResources().getString(R.string.kbpsTxt));
                            sendTextView("value_txt", df2.format(calculatedTestSpeed));
                        } else if (Main.unit == 1) {
                            sendTextView("downloadTxt", "<big>" + df.format((calculatedTestSpeed / 1000.0)) + "</big> " + getResources().getString(R.string.mbpsTxt));
                            sendTextView("value_txt", df.format((calculatedTestSpeed / 1000.0)));
                        }

                        downloadBytes = DownloadTask.getBytesReceived();

                        new SendMetricTask(MainActivity.this, "download", DeviceInfoCollector.getCountryCode(getApplicationContext()), longitude, latitude, locationAccuracy, locationProvider, testStartSec, BradeTecApp.appId, downloadSpeed, DownloadTask.getBytesReceived(), getSelectedServer().isHttpOnly(), downloadConnections, android.os.Build.VERSION.RELEASE, DeviceInfoCollector.getAppVersionCode(getApplicationContext()), testParams.toString(), MainActivity.noServerFound).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        downloadDone = true;
                        sendTextView("downloadTxt", "<big>" + "-" + "</big>");
                        downloadSpeed = 0;
                        downloadBytes = DownloadTask.getBytesReceived();

                        new SendMetricTask(MainActivity.this, "download", DeviceInfoCollector.getCountryCode(getApplicationContext()), longitude, latitude, locationAccuracy, locationProvider, testStartSec, BradeTecApp.appId, downloadSpeed, DownloadTask.getBytesReceived(), getSelectedServer().isHttpOnly(), downloadConnections, android.os.Build.VERSION.RELEASE, DeviceInfoCollector.getAppVersionCode(getApplicationContext()), testParams.toString(), MainActivity.noServerFound).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }


                    DownloadTask.stats.setCancelled(true);

                    if (BradeTecApp.testRunning) {   // test still running
                        // With reverseOrder, download is the last phase and leads to the summary;
                        // otherwise upload follows.
                        if (reverseOrder) {        // download is the last step
                            showSummary();
                        } else {
                            runUploadTest();
                        }
                    }
                }

            }
        };
        new Thread(worker).start();
    }

    /**
     * Upload counterpart of runDownloadTest. Clearing stopFlag lets TestTimer show upload, and
     * streams are numbered from 0. It ends the test in normal order, or hands over to download in
     * reverse order.
     */
    private void runUploadTest(){
        Runnable worker  = new Runnable() {
            @Override
            public void run() {
                UploadTask.stopFlag = false;
                UploadTask.resetCounters();

                sendDouble("mode", 2);

                if(Main.unit == 0) {
                    sendTextView("uploadTxt", "<big>" + "..." + "</big> " + getResources().getString(R.string.kbpsTxt));
                }
                else if(Main.unit == 1){
                    sendTextView("uploadTxt", "<big>" + "..." + "</big> " + getResources().getString(R.string.mbpsTxt));
                }

                sendProgress("progress", 0);

                int threadCount = UploadTask.threadCount;

                List<UploadTask> upThreads = new ArrayList<UploadTask>();
                List<Thread> upWorkers = new ArrayList<Thread>();
                for(int i=0;i<threadCount;i++){
                    uploadConnections++;
                    upThreads.add(new UploadTask(getSelectedServer(), i, connectionType, getApplicationContext(), 0, Main.measurementMethod.equals("1")));
                    upWorkers.add(new Thread(upThreads.get(upThreads.size() - 1)));
                }
                for(int i=0;i<upWorkers.size();i++) {
                    if(upWorkers.get(i) != null){
                        upWorkers.get(i).start();
                    }
                }
                if(BradeTecApp.debugLogging) {
                    Log.e("socket upload", "socket MAIN upload time diff: " + UploadTask.stats.getElapsedMillis());
                }
                if(BradeTecApp.debugLogging) {
                    Log.e("socket upload", "socket MAIN upload tests finished: " + allUploadsDone(upThreads));
                }
                // Same 100 ms poll as download, ending when every stream stops or shouldContinue
                // returns false.
                while(!allUploadsDone(upThreads) && UploadTask.shouldContinue()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if(BradeTecApp.debugLogging) {
                    Log.e("socket upload", "socket upload MAIN finished");
                }
                if(!UploadTask.stopFlag) {
                    sendProgress("progress", 100);

                    DecimalFormat df = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    df.setDecimalFormatSymbols(symbols);
                    DecimalFormat df2 = new DecimalFormat("#");

                    double calculatedTestSpeed = UploadTask.stats.getSpeed();
                    // uploadSpeed is taken from the stats first and is replaced by 0 below when no
                    // bytes were sent.
                    uploadSpeed = Double.valueOf(calculatedTestSpeed).intValue();

                    if (UploadTask.getTotalBytes() > 0) {
                        uploadDone = true;

                        if (Main.unit == 0) {
                            sendTextView("uploadTxt", "<big>" + df2.format(calculatedTestSpeed) + "</big> " + getResources().getString(R.string.kbpsTxt));
                            sendTextView("value_txt", df2.format(calculatedTestSpeed));
                        } else if (Main.unit == 1) {
                            sendTextView("uploadTxt", "<big>" + df.format((calculatedTestSpeed / 1000.0)) + "</big> " + getResources().getString(R.string.mbpsTxt));
                            sendTextView("value_txt", df.format((calculatedTestSpeed / 1000.0)));
                        }

                        uploadBytes = UploadTask.getTotalBytes();

                        new SendMetricTask(MainActivity.this, "upload", DeviceInfoCollector.getCountryCode(getApplicationContext()), longitude, latitude, locationAccuracy, locationProvider, testStartSec, BradeTecApp.appId, uploadSpeed, UploadTask.getTotalBytes(), getSelectedServer().isHttpOnly(), uploadConnections, android.os.Build.VERSION.RELEASE, DeviceInfoCollector.getAppVersionCode(getApplicationContext()), testParams.toString(), MainActivity.noServerFound).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        uploadDone = true;
                        sendTextView("uploadTxt", "<big>" + "-" + "</big>");
                        uploadSpeed = 0;
                        uploadBytes = UploadTask.getTotalBytes();

                        new SendMetricTask(MainActivity.this, "upload", DeviceInfoCollector.getCountryCode(getApplicationContext()), longitude, latitude, locationAccuracy, locationProvider, testStartSec, BradeTecApp.appId, uploadSpeed, UploadTask.getTotalBytes(), getSelectedServer().isHttpOnly(), uploadConnections, android.os.Build.VERSION.RELEASE, DeviceInfoCollector.getAppVersionCode(getApplicationContext()), testParams.toString(), MainActivity.noServerFound).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }


                    // Marks the upload stats stopped and waits 100 ms before chaining.
                    UploadTask.stats.setStopFlag(true);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (BradeTecApp.testRunning) {   // test still running
                        if (reverseOrder) {        // upload first, download next
                            runDownloadTest();
                        } else {
                            showSummary();
                        }
                    }
                }
            }
        };
        new Thread(worker).start();
    }

    /**
     * Runs on the last runner's worker thread, so all UI goes through the handlers. Results are
     * saved and sent before testRunning is cleared, so the timer keeps ticking idle until then.
     */
    private void showSummary(){
        // with a pending service order the results have to be accepted first
        if(!TextUtils.isEmpty(Main.serviceOrderId) && !Main.initialized){
            // "1" shows the accept button only while a service order awaits acceptance.
            // SendResultsTask holds back its posts in the same state.
            sendTextView("acceptButton", "1");
        }
        else {
            sendTextView("acceptButton", "0");
        }

        // Results are saved and posted from the phase fields the runners set, so pingMs may be -2
        // and speeds 0 for failed phases.
        sendTestResults(pingMs, jitterMs, downloadSpeed, uploadSpeed, connectionType, networkName);     // save and send results

        BradeTecApp.testRunning = false;

        // Frees the packet buffers; prepareTest rebuilds them when slot 10 is empty.
        BradeTecApp.clearPackets();


        sendVisibility("headerImg", "8");
        sendTextView("headerTxt", getResources().getString(R.string.summaryHeaderTxt));
        sendProgress("progress", 0);

        sendDouble("angle", 0);

        // The empty unit string is skipped by the text handler. The "8" visibility messages that
        // follow clear both texts.
        sendTextView("unit_txt", "");
        sendTextView("value_txt", "0");
        sendVisibility("value_txt", "8");
        sendVisibility("unit_txt", "8");


        // 4 is View.INVISIBLE, so the indicator keeps its space while hidden.
        sendVisibility("speed_indicator", "4"); // invisible

        // Each category is rated from the stored results and sent as a string that the summary
        // views parse.
        sendTextView("summaryView1", getSummaryRating(1));
        sendTextView("summaryView2", getSummaryRating(2));
        sendTextView("summaryView3", getSummaryRating(3));
        sendTextView("summaryView4", getSummaryRating(4));
        sendTextView("summaryView5", getSummaryRating(5));

        // Moves the info area to the top and shows the buttons and the summary.
        sendVisibility("speedInfoSetTop", "0");

        sendVisibility("afterTestButtons", "0");
        sendVisibility("afterTestSummary", "0");
    }

    /**
     * Rates a category from "1" to "5"; an unknown category gives "0". Speeds are in the units
     * shown as kbps. Categories 1 and 2 use download alone, 3 uses stricter download bands, 4
     * rates ping within a speed tier, and 5 rates ping and jitter together. For download 1500,
     * upload 800, ping 35 and jitter 5, category 1 gives 3, category 3 gives 2, category 4 gives 5
     * and category 5 gives 4. A failed ping is stored as -2, which is below every ping limit here.
     */
    private String getSummaryRating(int summaryType){
        String summaryRating = "0";

        if(summaryType == 1){
            if(downloadSpeed < 300) summaryRating = "1";
            else if(downloadSpeed >= 300 && downloadSpeed < 1000) summaryRating = "2";
            else if(downloadSpeed >= 1000 && downloadSpeed < 2000) summaryRating = "3";
            else if(downloadSpeed >= 2000 && downloadSpeed < 6000) summaryRating = "4";
            else if(downloadSpeed >= 6000) summaryRating = "5";
        }
        else if(summaryType == 2){
            if(downloadSpeed < 300) summaryRating = "1";
            else if(downloadSpeed >= 300 && downloadSpeed < 1000) summaryRating = "2";
            else if(downloadSpeed >= 1000 && downloadSpeed < 2000) summaryRating = "3";
            else if(downloadSpeed >= 2000 && downloadSpeed < 6000) summaryRating = "4";
            else if(downloadSpeed >= 6000) summaryRating = "5";
        }
        else if(summaryType == 3){
            if(downloadSpeed < 1000) summaryRating = "1";
            else if(downloadSpeed >= 1000 && downloadSpeed < 2000) summaryRating = "2";
            else if(downloadSpeed >= 2000 && downloadSpeed < 4000) summaryRating = "3";
            else if(downloadSpeed >= 4000 && downloadSpeed < 6000) summaryRating = "4";
            else if(downloadSpeed >= 6000) summaryRating = "5";
        }
        else if(summaryType == 4){
            // Both speeds of at least 100 use the lenient ping bands, and both of at least 30 the
            // strict ones. Anything slower rates 1.
            if(downloadSpeed >= 100 && uploadSpeed >= 100){
                if(pingMs < 50) summaryRating = "5";
                else if(pingMs < 100) summaryRating = "4";
                else if(pingMs < 200) summaryRating = "3";
                else if(pingMs < 300) summaryRating = "2";
                else summaryRating = "1";
            }
            else if(downloadSpeed >= 30 && uploadSpeed >= 30){
                if(pingMs < 20) summaryRating = "5";
                else if(pingMs < 60) summaryRating = "4";
                else if(pingMs < 100) summaryRating = "3";
                else if(pingMs < 200) summaryRating = "2";
                else summaryRating = "1";
            }
            else summaryRating = "1";
        }
        else if(summaryType == 5){
            // Needs both speeds of at least 2000, or download of at least 1000 with upload of at
            // least 500, before ping and jitter are rated. Each band needs both of its limits met.
            if(downloadSpeed >= 2000 && uploadSpeed >= 2000){
                if(pingMs < 30 && jitterMs < 10) summaryRating = "5";
                else if(pingMs < 60 && jitterMs < 10) summaryRating = "4";
                else if(pingMs < 100 && jitterMs < 20) summaryRating = "3";
                else if(pingMs < 200 && jitterMs < 50) summaryRating = "2";
                else summaryRating = "1";
            }
            else if(downloadSpeed >= 1000 && uploadSpeed >= 500){
                if(pingMs < 20 && jitterMs < 10) summaryRating = "5";
                else if(pingMs < 40 && jitterMs < 10) summaryRating = "4";
                else if(pingMs < 60 && jitterMs < 20) summaryRating = "3";
                else if(pingMs < 80 && jitterMs < 20) summaryRating = "2";
                else summaryRating = "1";
            }
            else summaryRating = "1";
        }

        return summaryRating;
    }

    /**
     * Rebuilds testParams from scratch. It adds SIM and network operator data, Wi-Fi details when
     * Wi-Fi is on, and device, traffic, cell and signal data. Then it adds CPU load, app and
     * server details, the location and port fields, and the test order. It is called from
     * onConnected, onConnectionFailed, SendMetricTask.onPreExecute and sendTestResults, so it runs
     * on the main thread or on a runner thread.
     */
    private void collectTestParams(){
        this.cellId = 0;
        this.pscNumber = 0;

        // endLoad is sampled on every call, so the last call before saving decides the value
        // stored.
        this.endLoad = Math.round(DeviceInfoCollector.getCpuUsage() * 100.0f);

        this.testParams = new JSONObject();



        DeviceInfoCollector.putDeviceId(this, this.testParams);
        DeviceInfoCollector.putSubscriberId(this, this.testParams);
        DeviceInfoCollector.putSimOperatorName(this, this.testParams);
        DeviceInfoCollector.putSimOperator(this, this.testParams);
        DeviceInfoCollector.putSimCountryIso(this, this.testParams);
        DeviceInfoCollector.putNetworkOperatorName(this, this.testParams);
        DeviceInfoCollector.putNetworkOperator(this, this.testParams);
        DeviceInfoCollector.putNetworkCountryIso(this, this.testParams);




        // Wi-Fi keys are only written when Wi-Fi is enabled and connection info is available. RSSI
        // is put three times, with modes 0, 1 and 2.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                DeviceInfoCollector.putWifiRssi(this, wifiInfo, 0, this.testParams);                 // average before
                DeviceInfoCollector.putWifiRssi(this, wifiInfo, 1, this.testParams);                 // average during
                DeviceInfoCollector.putWifiRssi(this, wifiInfo, 2, this.testParams);                 // average after

                if(this.testParams != null) {
                    try {
                        this.testParams.put("52", DeviceInfoCollector.getMacAddress(this, wifiInfo));           // MAC address
                        // Frequency needs API 21 (Lollipop); older devices store -1.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            this.testParams.put("58", wifiInfo.getFrequency());
                        }
                        else {
                            this.testParams.put("58", -1);
                        }
                        this.testParams.put("59", wifiInfo.getLinkSpeed());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        DeviceInfoCollector.putString(android.os.Build.MANUFACTURER, this.testParams, "22");
        DeviceInfoCollector.putString(android.os.Build.MODEL, this.testParams, "23");

        DeviceInfoCollector.putTrafficStats(this.testParams);
        DeviceInfoCollector.putCellLocation(this, this.testParams, cellId, pscNumber);
        DeviceInfoCollector.putNeighboringCells(this, this.testParams, cellId, pscNumber);
        DeviceInfoCollector.putAllCellInfo(this, this.testParams, cellId, pscNumber);


        // Signal values are only added while Main.signalListener exists.
        if(Main.signalListener != null) {
            DeviceInfoCollector.putSignalDbm(this.testParams, Main.signalListener.dbm);
            DeviceInfoCollector.putSignalAsuLevel(this.testParams, Main.signalListener.asuLevel);
        }


        DeviceInfoCollector.putAppKey(this, this.testParams);
        DeviceInfoCollector.collectBrowserTraffic(this, this.testParams);
        DeviceInfoCollector.putIpAddress(this.testParams);
        DeviceInfoCollector.putOsVersion(this.testParams);
        DeviceInfoCollector.putRoaming(this, this.testParams);
        DeviceInfoCollector.putMemoryInfo(this, this.testParams);

        if(this.testParams != null){
            try {
                this.testParams.put("42", this.startLoad);
                this.testParams.put("43", this.endLoad);
                // Average CPU over WifiPoller's samples, or 0 when none were taken. Samples of 20,
                // 30 and 40 give 90 / 3 = 30. Integer division drops any remainder.
                if(this.loadCount != 0) this.testParams.put("44", this.loadSum / this.loadCount);
                else this.testParams.put("44", 0);


                this.testParams.put("48", DeviceInfoCollector.getAppVersionName(getApplicationContext()));


                SpeedTestServer selectedServer = getSelectedServer();
                String host = selectedServer.getCountry() + ": " + selectedServer.getName();
                this.testParams.put("49", Main.measurementMethod.equals("1"));   // general socket mode on/off
                this.testParams.put("50", host);

                this.testParams.put("51", DeviceEnv.getCarrierName(this));

                // The location fields are copied in again because the object was just replaced.
                this.testParams.put("36", this.locationLatencyMs);
                this.testParams.put("37", this.locationElapsed);
                this.testParams.put("53", this.locationCached);
                this.testParams.put("64", this.locationFromMock);

                this.testParams.put("56", this.minPort);
                this.testParams.put("57", this.maxPort);
                this.testParams.put("60", this.reverseOrder);
                this.testParams.put("61", 0);
                this.testParams.put("62", this.jitterMs);
                this.testParams.put("63", DeviceInfoCollector.getPhoneCount(this));


                if(Main.signalListener != null) {
                    this.testParams.put("239", Main.signalListener.manualSelection);
                    this.testParams.put("240", Main.signalListener.roaming);
                    this.testParams.put("241", Main.signalListener.serviceState);
                    this.testParams.put("242", Main.signalListener.operatorNumeric);
                }

                this.testParams.put("appid", Integer.valueOf(BradeTecApp.appId).toString());
                this.testParams.put("serviceid", Main.serviceOrderId);
                this.testParams.put("proxy", Preferences.getProxy(this));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accept button handler for a service order. Main.initialized is set first, so the new
     * SendResultsTask passes its gate. The posted values are the stored results and the testParams
     * of the last rebuild.
     */
    private void acceptResults(){
        Main.initialized = true;
        sendTextView("acceptButton", "0");
        new SendResultsTask(this, this.longitude, this.latitude, this.locationAccuracy, this.locationProvider,
                this.pingMs, this.downloadSpeed, this.uploadSpeed, this.testParams.toString(),
                DeviceInfoCollector.getCountryCode(getApplicationContext()), getSelectedServer().isSocketReachable(), this.jitterMs, buildDeviceInfo(BradeTecApp.getAppContext()), buildServiceOrderJson(), this.ispName, this.clientHostname, getSelectedServer().getServerId()).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes an int and calls the same connect() that onStart calls.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if(googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * Handles the first fused fix and then removes the updates; a null location falls back to the
     * IP lookup. locationCached -1 marks a fused fix. The elapsed time needs API 17 and the mock
     * flag API 18, and below API 18 the mock flag is stored as -1.
     */
    @Override
    public void onLocationChanged(Location location) {
        stopLocationUpdates();

        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.locationAccuracy = location.getAccuracy();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                this.locationElapsed = location.getElapsedRealtimeNanos();
            }
            this.locationProvider = this.locationProviderCode(location.getProvider());
            this.locationCached = -1;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.locationFromMock = location.isFromMockProvider() ? 1 : 0;
            }
            else this.locationFromMock = -1;

            lastLocationTime = System.currentTimeMillis();
            // Latency from request to fix: a request at 10000 ms and a fix at 12500 ms gives 2500.
            this.locationLatencyMs = lastLocationTime - locationRequestTime;

            if(testParams != null){
                try {
                    testParams.put("36", locationLatencyMs);
                    testParams.put("37", locationElapsed);
                    testParams.put("53", locationCached);
                    testParams.put("64", locationFromMock);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            requestIpLocation();
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Requests a fix only when the last one is more than 2 minutes old. A fix 90 s ago skips
        // the request, while one 3 minutes ago asks again, and a lastLocationTime of 0 always
        // asks. testParams is rebuilt first.
        long timeOffset = MainActivity.oneMinuteMs * 2;
        if(lastLocationTime + timeOffset < System.currentTimeMillis()) { // 2 minutes since last fix
            collectTestParams();
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        // Same two-minute rule, but after a failed connection the request goes to the IP lookup.
        long timeOffset = MainActivity.oneMinuteMs * 2;
        if(lastLocationTime + timeOffset < System.currentTimeMillis()) { // 2 minutes since last fix
            collectTestParams();
            requestIpLocation();
        }
    }

    @Override
    protected void onPause() {
        // When the screen is still on, leaving this screen cancels the poller and dismisses and
        // drops both dialogs. When the pause came from the screen turning off, they are kept; the
        // poller then stops itself on its next tick, since isVisible is now false.
        isVisible = false;

        if(ScreenMonitor.screenOn){
            if(wifiPoller != null){
                wifiPoller.timer.cancel();
            }

            if(privacyDialog != null && privacyDialog.isShowing()){
                privacyDialog.dismiss();
            }
            privacyDialog = null;

            if(serverPickerDialog != null && serverPickerDialog.isShowing()){
                serverPickerDialog.dismiss();
            }
            serverPickerDialog = null;
        }

        super.onPause();

    }

    @Override
    protected void onResume() {
        // Marks the screen visible and starts a poller that ticks every 2000 ms after 500 ms. It
        // then sets the parent's menu icons and header for whichever state is on screen, and
        // reloads servers when needed.
        isVisible = true;

        wifiPoller = new WifiPoller(500, 2000, this);

        // set menu icons
        ImageView startMenuButton = (ImageView) this.getParent().findViewById(R.id.startMenuBtn);
        ImageView resultsMenuButton = (ImageView) this.getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView signalMenuButton = (ImageView) this.getParent().findViewById(R.id.signalMenuBtn);
        ImageView settingsMenuButton = (ImageView) this.getParent().findViewById(R.id.ustawieniaMenuBtn);

        if(startMenuButton != null && resultsMenuButton != null && signalMenuButton != null && settingsMenuButton != null) {
            startMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.start_btn_act));
            resultsMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            signalMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.signal_btn));
            settingsMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
        }

        TextView headerTxt = (TextView) this.getParent().findViewById(R.id.header_txt);
        ImageView headerImg = (ImageView) this.getParent().findViewById(R.id.header_img);
        if(headerTxt != null && headerImg != null){
            // The header follows the visible state: before a test it shows the image, after a test
            // the summary title, and during a test the testing title.
            RelativeLayout beforeTestLayout = (RelativeLayout) findViewById(R.id.beforeTestLayout);
            LinearLayout afterTestButtons = (LinearLayout) findViewById(R.id.afterTestButtons);
            SpeedIndicator speedIndicator = (SpeedIndicator) findViewById(R.id.speed_indicator);

            if(beforeTestLayout != null && beforeTestLayout.getVisibility() == View.VISIBLE) {
                headerTxt.setText(" ");
                headerImg.setVisibility(View.VISIBLE);

            }
            else if(afterTestButtons != null && afterTestButtons.getVisibility() == View.VISIBLE) {
                headerTxt.setText(getResources().getString(R.string.summaryHeaderTxt));
                headerImg.setVisibility(View.GONE);

            }
            else if(speedIndicator != null && speedIndicator.getVisibility() == View.VISIBLE) {
                headerTxt.setText(getResources().getString(R.string.testingHeaderTxt));
                headerImg.setVisibility(View.GONE);
            }
        }

        ImageView csvBtn = (ImageView) this.getParent().findViewById(R.id.csv_btn);
        if(csvBtn != null) {
            csvBtn.setVisibility(View.GONE);
        }

        LinearLayout secondaryMenuLayout = (LinearLayout) this.getParent().findViewById(R.id.secondary_menu_layout);
        if(secondaryMenuLayout != null) {
            secondaryMenuLayout.setVisibility(View.GONE);
        }

        // Skipped while a test runs, so Main.servers is not re-sorted while the phases call
        // getSelectedServer.
        if(!BradeTecApp.testRunning) {
                sendProgress("progress", 0);
                // reload the server list when it is stale or the network changed
                if (((System.currentTimeMillis() - cachedAt > oneMinuteMs * 15) && TextUtils.isEmpty(cachedServerResponse)) || ((System.currentTimeMillis() - cachedAt > oneMinuteMs * 15)) || !cachedNetworkKey.equals(DeviceEnv.getNetworkName(getApplicationContext())) || cachedNetworkType != DeviceEnv.getNetworkType(getApplicationContext()) || Preferences.getShouldReloadInit(getApplicationContext())) {
                    // Reloads when more than 15 minutes have passed since the last load, the
                    // network name or type differs from the snapshot, or a reload was requested.
                    // The request flag is cleared before the task starts.
                    Preferences.setShouldReloadInit(this, false);
                    new LoadServersTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
        }

        // With a service order, its number is shown on this screen.
        if(!TextUtils.isEmpty(Main.serviceOrderId)){
            TextView serviceOrderIdTxt = (TextView) findViewById(R.id.serviceOrderIdTxt);
            if(serviceOrderIdTxt != null){
                serviceOrderIdTxt.setText("Nr zlecenia: " + Main.serviceOrderId);
            }
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connecting leads to onConnected or onConnectionFailed, which decide whether a new fix is
        // needed.
        if(googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStart reconnects, so the client is only connected while the activity is started.
        if(googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Samples device state on its own Timer thread: CPU load while a test runs, plus Wi-Fi RSSI
     * and mobile signal, from which it sets the static signalLevel. It stops itself when the
     * screen is not visible or the activity is gone.
     */
    private static class WifiPoller {
        Timer timer = new Timer();
        private final WeakReference<MainActivity> activityRef;
        WifiManager wifiManager;

        public WifiPoller(int delay, int interval, MainActivity activity){
            // The timer is scheduled before the reference and the Wi-Fi manager are set. Its first
            // tick comes after the delay, 500 ms as onResume passes it.
            timer.scheduleAtFixedRate(new WifiPollTask(), delay, interval);
            activityRef = new WeakReference<MainActivity>(activity);

            if(activityRef != null) {
                MainActivity enclosedActivity = activityRef.get();
                if(enclosedActivity != null) {
                    this.wifiManager = (WifiManager) enclosedActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
            }
        }

        private class WifiPollTask extends TimerTask {
            @Override
            public void run()
            {
                if(activityRef != null) {
                    MainActivity activity = activityRef.get();
                    if (activity != null) {
                        // CPU samples count toward the test average only while testRunning is set;
                        // prepareTest resets the sums.
                        int cpuPercent = Math.round(DeviceInfoCollector.getCpuUsage() * 100.0f);       // 0%-100%
                        if(BradeTecApp.testRunning) {
                            loadSum += cpuPercent;
                            loadCount++;
                        }

                        WifiInfo wifiInfo = null;
                        // RSSI stays -1 when Wi-Fi is off or has no connection info. Otherwise
                        // putWifiRssi is called with no JSON object, and its return value is used.
                        int wifiRssi = -1;
                        if (wifiManager != null && wifiManager.isWifiEnabled()) {
                            wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                wifiRssi = DeviceInfoCollector.putWifiRssi(activity.getApplicationContext(), wifiInfo, 1, null);
                            }
                        }

                        int mobileLevel = 0;
                        int wifiLevel = 0;

                        if(Main.signalListener != null) {
                            int asuPercent = DeviceInfoCollector.getSignalPercent(Main.signalListener.asuLevel, BradeTecApp.getAppContext());

                            // The signal level is clamped to 0 to 5, and a 4 counts as 5 when the ASU
                            // signal percent is at least 40.
                            if(Main.signalListener.level < 0){
                                mobileLevel = 0;
                            } else if (Main.signalListener.level > 5) {
                                mobileLevel = 5;
                            } else if (Main.signalListener.level >= 0 && Main.signalListener.level <= 5) {
                                mobileLevel = Main.signalListener.level;
                                if(Main.signalListener.level == 4 && asuPercent >= 40){
                                    mobileLevel = 5;
                                }
                            }
                        }

                        // Wi-Fi bars from that value: below 50 gives 1, below 80 gives 2,
                        // otherwise 3, and a negative value leaves 0. A value of 65 gives 2.
                        if(wifiRssi >= 0) {
                            if (wifiRssi < 50) wifiLevel = 1;
                            else if (wifiRssi < 80) wifiLevel = 2;
                            else wifiLevel = 3;
                        }

                        // signalLevel is only updated while a network is available; otherwise the
                        // last value is kept.
                        if(DeviceEnv.isNetworkAvailable(BradeTecApp.getAppContext())) {
                            int networkType = DeviceEnv.getNetworkType(BradeTecApp.getAppContext());

                            // network types 2 and 3 are mobile connections
                            if (networkType == 3 || networkType == 2){
                                signalLevel = mobileLevel;
                            }
                            else {
                                signalLevel = wifiLevel;
                            }

                        }

                        // Checked after sampling, so the tick that sees the screen hidden still
                        // updates the values before the timer stops.
                        if(!isVisible){
                            timer.cancel();
                        }
                    }
                    else {
                        timer.cancel();
                    }
                }
                else {
                    timer.cancel();
                }
            }
        }
    }
}
