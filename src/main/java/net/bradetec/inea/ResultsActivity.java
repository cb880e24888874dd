/*
 * Shows stored speed-test results either as a sortable list or as clustered markers on a Google
 * map, inside a parent tab screen whose buttons and header it also drives. onResume wires up the
 * parent's controls and its own, then starts LoadResultsTask. That task reads every row from
 * ResultsDatabase into the static results list in the chosen order, deleting one row first when
 * asked. showResults then fills the list adapter or, in map mode, requests the map, and onMapReady
 * turns each located result into a ScoreMarkerItem for the cluster manager. Map clicks store the
 * tapped cluster or item in static fields, which the two info window adapters read to build their
 * text. Sort column, sort direction, view mode and unit live in static fields of Main and are
 * saved to the myPrefs preferences, and onPause tears the listeners, dialogs and static state down
 * again.
 */
package net.bradetec.inea;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Serves as the map's ready callback and implements all four cluster listener interfaces.
 * onMapReady registers it only for the two info window click kinds, whose handlers here do
 * nothing. Item and cluster clicks go to anonymous listeners that record the selection instead.
 */
public class ResultsActivity extends FragmentActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<ScoreMarkerItem>,
        ClusterManager.OnClusterInfoWindowClickListener<ScoreMarkerItem>,
        ClusterManager.OnClusterItemClickListener<ScoreMarkerItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<ScoreMarkerItem> {

    /**
     * Static so the static nested renderer and the camera listener can reach it. It is set in
     * onMapReady; onPause clears its markers but does not null the field.
     */
    private static GoogleMap map;
    /**
     * Cluster last tapped. The click listener in onMapReady writes it and AverageInfoWindowAdapter
     * reads it to build the averages; onPause sets it to null.
     */
    private static Cluster<ScoreMarkerItem> selectedCluster;
    /**
     * Single result marker last tapped, written by the item click listener in onMapReady and read
     * by ResultInfoWindowAdapter; onPause sets it to null.
     */
    private static ScoreMarkerItem selectedItem;
    /**
     * Results from the latest load, in query order. Each load replaces the list with a new one,
     * onMapReady and showResults read it, and onPause sets it to null, so every reader checks for
     * null first.
     */
    private static ArrayList<TestResult> results = new ArrayList<>();
    /**
     * Built by showResults over results. The CSV export and the list item clicks use it, and it
     * stays null until the first load after a pause finishes.
     */
    private ResultsAdapter resultsAdapter;
    /**
     * Rebuilt on every onMapReady call and set to null in onPause. The renderer constructor and
     * the camera listener both read it, so it must be set before either runs.
     */
    private static ClusterManager<ScoreMarkerItem> clusterManager;
    /**
     * Current camera zoom, refreshed on each camera change and compared in shouldRenderAsCluster.
     * Its start value of 15 equals the zoom onMapReady animates to.
     */
    private static float currentZoom = 15.0f;
    /**
     * Stays at 30 until the first camera change replaces it with the map's own maximum zoom level.
     */
    private static float maxZoom = 30.0f;
    /**
     * A new database object is opened and closed within each load run. It is kept in a field so
     * onPause and onDestroy can close it if it is still set.
     */
    private ResultsDatabase database;
    /**
     * Id of the result opened in the detail screen, or -1 for none. A value above -1 makes the
     * next load started by onResume delete that row. Being static, it outlives this instance.
     */
    private static int selectedResultId = -1;
    /**
     * Loading dialog created in LoadResultsTask.onPreExecute and dismissed by showResults or by
     * onPause.
     */
    Dialog progressDialog;
    /**
     * Google Play services error dialog from the map-mode check, kept so onPause can dismiss it.
     */
    Dialog playServicesDialog;

    /**
     * Maps a connection code to a marker icon. A last digit of 1 picks a wlan icon, a last digit
     * of 2 or 3 picks a mobile icon, and the tens digit picks the icon index. For example, 22
     * gives map_icon_mobile2 and 1 gives map_icon_wlan0. There is no wlan case for 41 or 51, so
     * those codes fall through to map_blank like every other unlisted code.
     */
    public static int iconForConnection(int connection) {
        switch (connection) {
            case 1:
                return R.drawable.map_icon_wlan0;
            case 2:
            case 3:
                return R.drawable.map_icon_mobile0;
            case 11:
                return R.drawable.map_icon_wlan1;
            case 12:
            case 13:
                return R.drawable.map_icon_mobile1;
            case 21:
                return R.drawable.map_icon_wlan2;
            case 22:
            case 23:
                return R.drawable.map_icon_mobile2;
            case 31:
                return R.drawable.map_icon_wlan3;
            case 32:
            case 33:
                return R.drawable.map_icon_mobile3;

            case 42:
            case 43:
                return R.drawable.map_icon_mobile4;

            case 52:
            case 53:
                return R.drawable.map_icon_mobile5;
        }
        // Reached for any code not matched above, including zero, negative values and codes above
        // 53.
        return R.drawable.map_blank;
    }

    //Camera change listener
    private static GoogleMap.OnCameraChangeListener createCameraListener() {
        // Reads the zoom from map rather than from the cameraPosition argument, so map must
        // already be set. clusterManager must be non-null whenever the camera moves; onMapReady
        // assigns both before it installs this listener.
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                currentZoom = map.getCameraPosition().zoom;
                maxZoom = map.getMaxZoomLevel();
                // Forwarding the new camera position lets the cluster manager recompute its
                // clusters, so markers split or merge using the currentZoom and maxZoom just
                // stored.
                clusterManager.onCameraChange(map.getCameraPosition());
            }
        };

    }

    // Callback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs each time showResults requests the map in map mode. A null map leaves the screen
        // unchanged.
        if (googleMap != null) {
            map = googleMap;
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setTiltGesturesEnabled(true);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(true);
            uiSettings.setCompassEnabled(true);
            uiSettings.setMapToolbarEnabled(false);

            // Clearing first removes markers from an earlier call, because a fresh cluster manager
            // is built below and would not know about them.
            map.clear();


            // A new manager is created on every call and simply replaces any earlier one held in
            // the static field.
            clusterManager = new ClusterManager<ScoreMarkerItem>(this, map);
            clusterManager.setRenderer(new ResultsClusterRenderer());
            clusterManager.setOnClusterInfoWindowClickListener(this);
            map.setOnCameraChangeListener(createCameraListener());

            // Routing marker clicks, info window clicks and the info window adapter through the
            // cluster manager's MarkerManager lets each marker collection use its own adapter.
            // Cluster markers get AverageInfoWindowAdapter and single result markers get
            // ResultInfoWindowAdapter.
            map.setOnMarkerClickListener(clusterManager);
            map.setOnInfoWindowClickListener(clusterManager);
            map.setInfoWindowAdapter(clusterManager.getMarkerManager());
            clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new AverageInfoWindowAdapter());
            clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new ResultInfoWindowAdapter());
            // The item click registration of this activity is replaced by the anonymous listener
            // set just below. The item info window click registration, whose handler does nothing,
            // stays in effect.
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterItemInfoWindowClickListener(this);

            // Both click listeners only record what was tapped and return false. That lets the map
            // carry on with its default marker handling and open the info window, whose adapter
            // then reads selectedCluster or selectedItem.
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ScoreMarkerItem>() {
                @Override
                public boolean onClusterClick(Cluster<ScoreMarkerItem> scoreMarkerItemClusterItemCluster) {
                    selectedCluster = scoreMarkerItemClusterItemCluster;
                    return false;
                }
            });
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ScoreMarkerItem>() {
                @Override
                public boolean onClusterItemClick(ScoreMarkerItem scoreMarkerItem) {
                    selectedItem = scoreMarkerItem;
                    return false;
                }
            });

            // Tracks the located result with the highest id so the camera can be moved to it after
            // all markers are added.
            LatLng lastPosition = null;
            TestResult lastResult;
            int lastId = -1;

            if (results != null) {
                for (int i = 0; i < results.size(); i++) {
                    lastResult = results.get(i);
                    // A result whose latitude is 91.0 or whose longitude is 181.0 lies outside the
                    // valid coordinate ranges. Such results are left off the map and never become
                    // lastPosition.
                    if (lastResult != null && lastResult.getLat() != 91.0 && lastResult.getLon() != 181.0) {

                        // Picks the highest id whatever the list order. For example, located
                        // results with ids 3, 7 and 5 leave lastId at 7 and lastPosition at the
                        // coordinates of id 7.
                        if (lastResult.getId() > lastId) {
                            lastId = lastResult.getId();
                            lastPosition = new LatLng(lastResult.getLat(), lastResult.getLon());
                        }
                        // Each located result becomes one cluster item carrying the code, date,
                        // network name and speeds that the renderer and the info windows read.
                        ScoreMarkerItem offsetItem = new ScoreMarkerItem(lastResult.getLat(), lastResult.getLon(), lastResult.getConnectionCode(),
                                lastResult.getDate(), lastResult.getNetworkName(), lastResult.getLatency(), lastResult.getDownload(), lastResult.getUpload());
                        clusterManager.addItem(offsetItem);
                    }
                }
            }
            // When at least one result has coordinates, the map header panel is shown and the list
            // and GPS panels are hidden. The camera then animates to the newest located result at
            // zoom 15 over 1500 milliseconds.
            if (lastPosition != null) {
                LinearLayout listHeaders = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
                LinearLayout mapPanelHeaders = (LinearLayout) findViewById(R.id.scoresMapPanel);
                LinearLayout listGpsHeaders = (LinearLayout) findViewById(R.id.scoresGPSPanel);
                ListView scores_list = (ListView) findViewById(R.id.scoresList);
                if (listHeaders != null && mapPanelHeaders != null && scores_list != null && listGpsHeaders != null) {
                    listHeaders.setVisibility(View.GONE);
                    scores_list.setVisibility(View.GONE);
                    mapPanelHeaders.setVisibility(View.VISIBLE);
                    listGpsHeaders.setVisibility(View.GONE);
                }
                CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(lastPosition, 15);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
            } else {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                boolean gpsEnabled = false;
                boolean networkEnabled = false;
                if (locationManager != null) {
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                // With the GPS or network provider enabled, the settings button is hidden and
                // brakGPSTxt2 is shown. With both disabled, the button is shown together with
                // brakGPSTxt so the user can open the location settings.
                if (gpsEnabled || networkEnabled) {
                    LinearLayout listHeaders = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
                    LinearLayout mapPanelHeaders = (LinearLayout) findViewById(R.id.scoresMapPanel);
                    LinearLayout listGpsHeaders = (LinearLayout) findViewById(R.id.scoresGPSPanel);
                    ListView scores_list = (ListView) findViewById(R.id.scoresList);
                    Button gpsSettingsButton = (Button) findViewById(R.id.scoresGPSButton);
                    TextView gpsSettingsText = (TextView) findViewById(R.id.scoresGPSTxt);
                    if (listHeaders != null && mapPanelHeaders != null && listGpsHeaders != null && gpsSettingsButton != null && gpsSettingsText != null) {
                        listHeaders.setVisibility(View.GONE);
                        mapPanelHeaders.setVisibility(View.GONE);
                        listGpsHeaders.setVisibility(View.VISIBLE);
                        scores_list.setVisibility(View.GONE);
                        gpsSettingsButton.setVisibility(View.GONE);
                        gpsSettingsText.setText(getResources().getString(R.string.brakGPSTxt2));
                    }

                } else {
                    LinearLayout listHeaders = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
                    LinearLayout mapPanelHeaders = (LinearLayout) findViewById(R.id.scoresMapPanel);
                    LinearLayout listGpsHeaders = (LinearLayout) findViewById(R.id.scoresGPSPanel);
                    ListView scores_list = (ListView) findViewById(R.id.scoresList);
                    Button gpsSettingsButton = (Button) findViewById(R.id.scoresGPSButton);
                    TextView gpsSettingsText = (TextView) findViewById(R.id.scoresGPSTxt);
                    if (listHeaders != null && mapPanelHeaders != null && listGpsHeaders != null && gpsSettingsButton != null && gpsSettingsText != null) {
                        listHeaders.setVisibility(View.GONE);
                        mapPanelHeaders.setVisibility(View.GONE);
                        listGpsHeaders.setVisibility(View.VISIBLE);
                        scores_list.setVisibility(View.GONE);
                        gpsSettingsButton.setVisibility(View.VISIBLE);
                        gpsSettingsText.setText(getResources().getString(R.string.brakGPSTxt));
                    }
                }
            }
        }
    }


    /**
     * Builds the info window for a cluster marker from selectedCluster. It averages latency,
     * download and upload separately for the two groups of connection codes, then shows one titled
     * section for each group that has items.
     */
    public static class AverageInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        public AverageInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default window frame and makes the map ask
            // getInfoContents for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // All four texts start as brakDanychTxt and keep that value when no cluster is
            // selected. In that case both counts stay 0 and the returned layout has no children.
            String infoTitleWifi = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
            String infoSnippetWifi = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
            String infoTitleMobile = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
            String infoSnippetMobile = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
            int countWifi = 0;
            int countMobile = 0;

            if (selectedCluster != null && selectedCluster.getItems() != null && selectedCluster.getItems().size() > 0) {
                double avgMobileUp = 0.0;
                double avgMobileDown = 0.0;
                double avgMobileLatency = 0.0;
                double avgWifiUp = 0.0;
                double avgWifiDown = 0.0;
                double avgWifiLatency = 0.0;
                for (ScoreMarkerItem item : selectedCluster.getItems()) {
                    // Codes whose last digit is 2 or 3 go to the mobile sums, and every other code
                    // goes to the wifi sums. For example, codes 12, 21 and 33 give countMobile 2
                    // and countWifi 1.
                    if (item.getConnectionCode() % 10 == 2 || item.getConnectionCode() % 10 == 3) {
                        avgMobileLatency += item.getLatency();
                        avgMobileDown += item.getDownload();
                        avgMobileUp += item.getUpload();
                        countMobile += 1;

                    } else {

                        avgWifiLatency += item.getLatency();
                        avgWifiDown += item.getDownload();
                        avgWifiUp += item.getUpload();
                        countWifi += 1;

                    }
                }
                double avgFinalMobileUp = 0.0;
                double avgFinalMobileDown = 0.0;
                double avgFinalMobileLatency = 0.0;
                // Each average is divided only when its group has items, so an empty group stays
                // at 0.0 instead of dividing by zero.
                if (countMobile > 0) {
                    avgFinalMobileUp = avgMobileUp / countMobile;
                    avgFinalMobileDown = avgMobileDown / countMobile;
                    avgFinalMobileLatency = avgMobileLatency / countMobile;

                }
                double avgFinalWifiUp = 0.0;
                double avgFinalWifiDown = 0.0;
                double avgFinalWifiLatency = 0.0;
                if (countWifi > 0) {
                    avgFinalWifiUp = avgWifiUp / countWifi;
                    avgFinalWifiDown = avgWifiDown / countWifi;
                    avgFinalWifiLatency = avgWifiLatency / countWifi;
                }

                // Each title appends the group's item count in parentheses. With the example
                // above, the wifi title ends in (1) and the mobile title in (2).
                infoTitleWifi = BradeTecApp.getAppContext().getResources().getString(R.string.sredniWynikiWifiTxt) + " (" + countWifi + ")";
                infoTitleMobile = BradeTecApp.getAppContext().getResources().getString(R.string.sredniWynikiMobileTxt) + " (" + countMobile + ")";
                // Prints two fixed decimals with a comma separator and no grouping, so 1234.5
                // prints as 1234,50.
                DecimalFormat format = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                format.setDecimalFormatSymbols(symbols);
                // Unit 0 prints the stored speed values as kbps. Unit 1 divides them by 1000 and
                // labels them mbps, so 1234.5 becomes 1,23. Latency is never scaled, and any other
                // unit value leaves both snippets at brakDanychTxt.
                if (Main.unit == 0) {
                    infoSnippetWifi = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + format.format(avgFinalWifiLatency) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + format.format(avgFinalWifiDown) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + format.format(avgFinalWifiUp) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt);
                    infoSnippetMobile = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + format.format(avgFinalMobileLatency) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + format.format(avgFinalMobileDown) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + format.format(avgFinalMobileUp) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt);
                } else if (Main.unit == 1) {
                    infoSnippetWifi = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + format.format(avgFinalWifiLatency) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + format.format(avgFinalWifiDown / 1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + format.format(avgFinalWifiUp / 1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt);
                    infoSnippetMobile = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + format.format(avgFinalMobileLatency) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + format.format(avgFinalMobileDown / 1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" + BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + format.format(avgFinalMobileUp / 1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt);
                }

            }


            // The views are built on the application context on every call: one bold title and one
            // grey snippet per group.
            LinearLayout vInfoGroup = new LinearLayout(BradeTecApp.getAppContext());
            vInfoGroup.setOrientation(LinearLayout.VERTICAL);
            vInfoGroup.setBackgroundColor(Color.TRANSPARENT);

            TextView vInfoTitleWifi = new TextView(BradeTecApp.getAppContext());
            vInfoTitleWifi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            vInfoTitleWifi.setTextColor(Color.BLACK);
            vInfoTitleWifi.setGravity(Gravity.CENTER);
            vInfoTitleWifi.setTypeface(null, Typeface.BOLD);
            vInfoTitleWifi.setText(infoTitleWifi);

            TextView vInfoSnippetWifi = new TextView(BradeTecApp.getAppContext());
            vInfoSnippetWifi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            vInfoSnippetWifi.setGravity(Gravity.CENTER);
            vInfoSnippetWifi.setTextColor(Color.GRAY);
            vInfoSnippetWifi.setText(infoSnippetWifi);

            TextView vInfoTitleMobile = new TextView(BradeTecApp.getAppContext());
            vInfoTitleMobile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            vInfoTitleMobile.setTextColor(Color.BLACK);
            vInfoTitleMobile.setGravity(Gravity.CENTER);
            vInfoTitleMobile.setTypeface(null, Typeface.BOLD);
            vInfoTitleMobile.setText(infoTitleMobile);

            TextView vInfoSnippetMobile = new TextView(BradeTecApp.getAppContext());
            vInfoSnippetMobile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            vInfoSnippetMobile.setGravity(Gravity.CENTER);
            vInfoSnippetMobile.setTextColor(Color.GRAY);
            vInfoSnippetMobile.setText(infoSnippetMobile);

            // A group's section is added only if it has at least one item, so a cluster holding
            // only mobile codes shows only the mobile section.
            if (countWifi > 0) {
                vInfoGroup.addView(vInfoTitleWifi);
                vInfoGroup.addView(vInfoSnippetWifi);
            }
            if (countMobile > 0) {
                vInfoGroup.addView(vInfoTitleMobile);
                vInfoGroup.addView(vInfoSnippetMobile);
            }

            return vInfoGroup;

        }
    }

    /**
     * Builds the info window for a single result marker from selectedItem. It shows the network
     * name, the latency text, and download and upload in the unit chosen by Main.unit.
     */
    public static class ResultInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        public ResultInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Both texts default to brakDanychTxt. They keep that value when no item is selected,
            // and the snippet also keeps it for a unit other than 0 or 1.
            String infoTitle = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
            String infoSnippet = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
            if (selectedItem != null) {
                infoTitle = selectedItem.getTitle();
                DecimalFormat format = new DecimalFormat("0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                format.setDecimalFormatSymbols(symbols);
                if (Main.unit == 0) {
                    // Download and upload print as - when they are not above 0.0, so zero or
                    // negative values show no number. Latency comes preformatted from
                    // getLatencyText and is never scaled.
                    infoSnippet = BradeTecApp.getAppContext().getResources().getString(R.string.siecTxt) + ": " + selectedItem.getNetworkName() + "\n" +
                            BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + selectedItem.getLatencyText() + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
                            BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + (selectedItem.getDownload() > 0.0 ? format.format(selectedItem.getDownload()) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" +
                            BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + (selectedItem.getUpload() > 0.0 ? format.format(selectedItem.getUpload()) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt);
                } else if (Main.unit == 1) {
                    // Same layout with the speeds divided by 1000 and labelled mbps. For example,
                    // a download of 2500.0 prints as 2,50.
                    infoSnippet = BradeTecApp.getAppContext().getResources().getString(R.string.siecTxt) + ": " + selectedItem.getNetworkName() + "\n" +
                            BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + selectedItem.getLatencyText() + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
                            BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + (selectedItem.getDownload() > 0.0 ? format.format(selectedItem.getDownload() / 1000) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" +
                            BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + (selectedItem.getUpload() > 0.0 ? format.format(selectedItem.getUpload() / 1000) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt);
                }
            }
            // Unlike the cluster window, title and snippet are always added, using slightly larger
            // text sizes.
            LinearLayout vInfoGroup = new LinearLayout(BradeTecApp.getAppContext());
            vInfoGroup.setOrientation(LinearLayout.VERTICAL);
            vInfoGroup.setBackgroundColor(Color.TRANSPARENT);

            TextView vInfoTitle = new TextView(BradeTecApp.getAppContext());
            vInfoTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            vInfoTitle.setTextColor(Color.BLACK);
            vInfoTitle.setGravity(Gravity.CENTER);
            vInfoTitle.setTypeface(null, Typeface.BOLD);
            vInfoTitle.setText(infoTitle);

            TextView vInfoSnippet = new TextView(BradeTecApp.getAppContext());
            vInfoSnippet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            vInfoSnippet.setGravity(Gravity.CENTER);
            vInfoSnippet.setTextColor(Color.GRAY);
            vInfoSnippet.setText(infoSnippet);

            vInfoGroup.addView(vInfoTitle);
            vInfoGroup.addView(vInfoSnippet);

            return vInfoGroup;
        }
    }

    /**
     * Reads the static map and clusterManager in its constructor, so it must be created after both
     * are assigned, as in onMapReady.
     */
    private static class ResultsClusterRenderer extends DefaultClusterRenderer<ScoreMarkerItem> {

        public ResultsClusterRenderer() {
            super(BradeTecApp.getAppContext(), map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(ScoreMarkerItem item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            // Result markers cannot be dragged and are drawn with the icon that iconForConnection
            // picks from the item's connection code.
            markerOptions.draggable(false);
            markerOptions.position(item.getPosition());
            markerOptions.icon(BitmapDescriptorFactory.fromResource(iconForConnection(item.getConnectionCode())));
        }

        @Override
        protected void onClusterItemRendered(ScoreMarkerItem item, Marker marker) {
            super.onClusterItemRendered(item, marker);
        }

        /**
         * Returns true only when cluster.getSize() exceeds 1 and currentZoom is below maxZoom. Once the
         * zoom reaches maxZoom this is always false, and every result is drawn as its own marker.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            return (cluster.getSize() > 1 && currentZoom < maxZoom);
        }
    }


    /**
     * Not in effect: onMapReady replaces this registration with an anonymous listener that records
     * selectedItem.
     */
    @Override
    public boolean onClusterItemClick(ScoreMarkerItem scoreMarkerItem) {
        return false;
    }

    /**
     * This activity is never registered for cluster clicks; the handler in use is the anonymous
     * one set in onMapReady.
     */
    @Override
    public boolean onClusterClick(Cluster<ScoreMarkerItem> scoreMarkerItemClusterItemCluster)
    {
        return false;
    }

    /**
     * Registered in onMapReady, so tapping a single result's info window reaches this method and
     * nothing happens.
     */
    @Override
    public void onClusterItemInfoWindowClick(ScoreMarkerItem scoreMarkerItem) {

    }

    /**
     * Registered in onMapReady, so tapping a cluster's info window reaches this method and nothing
     * happens.
     */
    @Override
    public void onClusterInfoWindowClick(Cluster<ScoreMarkerItem> scoreMarkerItemClusterItemCluster) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply custom fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showTab(int tab) {
        // Assumes the parent activity is Main; any other parent makes the cast throw.
        Main parent = (Main) getParent();
        parent.selectTab(tab);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 3 is handled, the one showResults uses to open ScoreInfoActivity.
        // Android delivers this result before onResume, which then passes selectedResultId to
        // LoadResultsTask.
        switch (requestCode) {
            case 3:

                // Result code 3 is the only case that keeps selectedResultId, so the next load
                // deletes that result. Every other code, including RESULT_OK and a cancel, resets
                // it to -1 and nothing is deleted. For example, tapping the row with id 42 and
                // returning with code 3 deletes row 42.
                switch (resultCode) {

                    case 0:
                        selectedResultId = -1;
                        break;
                    case 1:
                        selectedResultId = -1;
                        break;
                    case 2:
                        selectedResultId = -1;
                        break;

                    case 3:
                        break;
                    case RESULT_OK:
                        selectedResultId = -1;
                        break;
                    default:
                        selectedResultId = -1;
                        break;

                }

        }

    }



    @Override
    public void onBackPressed() {
        // Drops the current tab from the history, reads the one before it, drops that too, and
        // shows it. For example, history 0, 2, 1 becomes 0 and tab 2 is shown. With one or no
        // entries nothing happens, and because super.onBackPressed is not called, the press has no
        // effect.
        if (Main.tabHistory != null && Main.tabHistory.size() > 1) {
            Main.tabHistory.remove(Main.tabHistory.size()-1);
            int previousTab = Main.tabHistory.get(Main.tabHistory.size()-1);
            Main.tabHistory.remove(Main.tabHistory.size()-1);
            showTab(previousTab);
        }



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies the list, header panels, GPS panel and buttons that are looked up by
        // id throughout this class.
        setContentView(R.layout.listlayout);
        ListView scores_list = (ListView) findViewById(R.id.scoresList);
        if (scores_list!=null)
        {
            // Uses a custom row selector and draws no divider between rows.
            scores_list.setSelector(R.drawable.list_selector);
            scores_list.setDivider(null);
        }

    }


    @Override
    protected void onDestroy() {
        // Closes a database that a load left open; each load normally closes its own.
        if (database != null)
            database.close();
        super.onDestroy();
    }

    /**
     * Undoes what onResume and onMapReady set up: listeners on views in the parent, dialogs, map
     * and cluster manager listeners, and the static state. results ends up null, and every later
     * reader checks for that.
     */
    @Override
    protected void onPause() {

        TextView dateTView = (TextView) findViewById(R.id.results_title_date_txt);
        TextView connectionTView = (TextView) findViewById(R.id.results_title_connection_txt);
        TextView pingTView = (TextView) findViewById(R.id.results_title_ping_txt);
        TextView downTView = (TextView) findViewById(R.id.results_title_download_txt);
        TextView upTView = (TextView) findViewById(R.id.results_title_upload_txt);


        // These buttons belong to the parent activity and outlive this tab. Their listeners
        // capture this activity, so they are removed here and set again in onResume.
        Button listButton = (Button) getParent().findViewById(R.id.resultsListBtn);
        Button mapButton = (Button) getParent().findViewById(R.id.resultsMapBtn);
        Button gpsSettingsButton = (Button) findViewById(R.id.scoresGPSButton);
        ImageView exportScoresButton = (ImageView) getParent().findViewById(R.id.csv_btn);


        if (dateTView != null)
            dateTView.setOnClickListener(null);
        if (connectionTView != null)
            connectionTView.setOnClickListener(null);
        if (pingTView != null)
            pingTView.setOnClickListener(null);
        if (downTView != null)
            downTView.setOnClickListener(null);
        if (upTView != null)
            upTView.setOnClickListener(null);
        if (listButton != null)
            listButton.setOnClickListener(null);
        if (mapButton != null)
            mapButton.setOnClickListener(null);
        if (gpsSettingsButton != null)
            gpsSettingsButton.setOnClickListener(null);
        if (exportScoresButton != null)
            exportScoresButton.setOnClickListener(null);

        if (database != null)
            database.close();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;

        if (playServicesDialog != null && playServicesDialog.isShowing())
            playServicesDialog.dismiss();
        playServicesDialog = null;


        // Clearing the map removes every marker before the listeners and the cluster manager are
        // released.
        if (map != null) {
            map.clear();
        }

        if (clusterManager != null) {
            clusterManager.setOnClusterClickListener(null);
            clusterManager.setOnClusterInfoWindowClickListener(null);
            clusterManager.setOnClusterItemClickListener(null);
            clusterManager.setOnClusterItemInfoWindowClickListener(null);
            if (clusterManager.getClusterMarkerCollection() != null) {
                clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(null);
                clusterManager.getMarkerCollection().setOnInfoWindowAdapter(null);
            }
        }


        if (map != null) {
            map.setOnCameraChangeListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnInfoWindowClickListener(null);
            map.setInfoWindowAdapter(null);
        }

        if (clusterManager != null)
            clusterManager = null;
        if (selectedCluster != null)
            selectedCluster = null;
        if (selectedItem != null)
            selectedItem = null;

        ListView scoresList = (ListView) findViewById(R.id.scoresList);
        if (scoresList != null) {
            scoresList.setAdapter(null);
            scoresList.setOnItemClickListener(null);
        }
        if (results != null) {
            results.clear();
            results = null;
        }
        if (resultsAdapter != null) {
            resultsAdapter.clear();
            resultsAdapter = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // onResume first restyles the parent's shared controls: the results tab icon is drawn as
        // active and the other three as inactive.
        ImageView start_menu_btn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView wyniki_menu_btn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView signal_menu_btn = (ImageView) getParent().findViewById(R.id.signalMenuBtn);
        ImageView ustawienia_menu_btn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);
        if (start_menu_btn != null && wyniki_menu_btn != null && signal_menu_btn != null && ustawienia_menu_btn != null) {
            start_menu_btn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            wyniki_menu_btn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn_act));
            signal_menu_btn.setImageDrawable(getResources().getDrawable(R.drawable.signal_btn));
            ustawienia_menu_btn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
        }

        // While this tab shows, the header icon is hidden and the header text is set to
        // wynikiTabTxt.
        TextView main_header = (TextView) getParent().findViewById(R.id.header_txt);
        ImageView main_header_icon = (ImageView) getParent().findViewById(R.id.header_img);
        if (main_header != null && main_header_icon != null) {
            main_header_icon.setVisibility(View.GONE);
            main_header.setText(getResources().getString(R.string.wynikiTabTxt));
        }

        // The CSV button lives in the parent and is made visible here. Its listener is set on
        // every resume and removed in onPause.
        ImageView exportScoresButton = (ImageView) getParent().findViewById(R.id.csv_btn);
        if (exportScoresButton != null) {
            exportScoresButton.setVisibility(View.VISIBLE);
            exportScoresButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exports nothing until showResults has built resultsAdapter at least once
                    // since the last pause.
                    if (resultsAdapter != null) {
                        Calendar cal = Calendar.getInstance();
                        // The timestamp is to the second and uses only digits, hyphens and an
                        // underscore, so it is valid in a file name. Two exports within the same
                        // second target the same file, and append false overwrites it.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                                Locale.getDefault());
                        String time_now = sdf.format(cal.getTime());
                        File csvOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bradetec_" + time_now + ".csv");
                        try (FileOutputStream csvFileOutputStream = new FileOutputStream(csvOut, false)) {
                            // getBytes encodes the CSV text with the platform default charset.
                            csvFileOutputStream.write(resultsAdapter.toCsv().getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A file that could not be written is not registered as a download.
                            return;
                        }

                        // Registration with DownloadManager runs only after the write above
                        // succeeded. Any exception from registering is dropped.
                        try {
                            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            if (manager != null)
                                manager.addCompletedDownload(csvOut.getName(), csvOut.getName(), true, "text/plain", csvOut.getAbsolutePath(), csvOut.length(), true);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        LinearLayout secondaryMenuLayout = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
        if (secondaryMenuLayout != null) {
            secondaryMenuLayout.setVisibility(View.VISIBLE);

        }

        final TextView dateTView = (TextView) findViewById(R.id.results_title_date_txt);
        final TextView connectionTView = (TextView) findViewById(R.id.results_title_connection_txt);
        final TextView pingTView = (TextView) findViewById(R.id.results_title_ping_txt);
        final TextView downTView = (TextView) findViewById(R.id.results_title_download_txt);
        final TextView upTView = (TextView) findViewById(R.id.results_title_upload_txt);




        // Each header click toggles the direction and sets the column, so moving from one column
        // to another also flips the direction. For example, DESC by date followed by a tap on the
        // ping header gives ASC by latency. Any sortOrder other than DESC becomes DESC.
        if (dateTView != null) {
            dateTView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Main.sortOrder.equals("DESC"))
                        Main.sortOrder = "ASC";
                    else
                        Main.sortOrder = "DESC";
                    Main.order = "date";

                    // commit writes the direction under sort and the column under ord
                    // synchronously, before the reload below starts.
                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sort", Main.sortOrder);
                    editor.putString("ord", Main.order);
                    editor.commit();
                    // The clicked header is drawn in colorLight and the others in colorDark, the
                    // same highlight onResume applies from Main.order.
                    if (dateTView != null
                            && connectionTView != null
                            && pingTView != null
                            && downTView != null
                            && upTView != null) {
                        dateTView.setTextColor(BradeTecApp.colorLight);
                        connectionTView.setTextColor(BradeTecApp.colorDark);
                        pingTView.setTextColor(BradeTecApp.colorDark);
                        downTView.setTextColor(BradeTecApp.colorDark);
                        upTView.setTextColor(BradeTecApp.colorDark);
                    }
                    // Reloads with -1 so no row is deleted; the new order takes effect in the
                    // query.
                    new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            });
        }

        // Same toggle, save, highlight and reload as the date header, with column key type.
        if (connectionTView != null) {
            connectionTView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Main.sortOrder.equals("DESC"))
                        Main.sortOrder = "ASC";
                    else
                        Main.sortOrder = "DESC";
                    Main.order = "type";

                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sort", Main.sortOrder);
                    editor.putString("ord", Main.order);
                    editor.commit();
                    if (dateTView != null
                            && connectionTView != null
                            && pingTView != null
                            && downTView != null
                            && upTView != null) {
                        dateTView.setTextColor(BradeTecApp.colorDark);
                        connectionTView.setTextColor(BradeTecApp.colorLight);
                        pingTView.setTextColor(BradeTecApp.colorDark);
                        downTView.setTextColor(BradeTecApp.colorDark);
                        upTView.setTextColor(BradeTecApp.colorDark);
                    }
                    new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Same steps with column key latency.
        if (pingTView != null) {
            pingTView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Main.sortOrder.equals("DESC"))
                        Main.sortOrder = "ASC";
                    else
                        Main.sortOrder = "DESC";
                    Main.order = "latency";

                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sort", Main.sortOrder);
                    editor.putString("ord", Main.order);
                    editor.commit();
                    if (dateTView != null
                            && connectionTView != null
                            && pingTView != null
                            && downTView != null
                            && upTView != null) {
                        dateTView.setTextColor(BradeTecApp.colorDark);
                        connectionTView.setTextColor(BradeTecApp.colorDark);
                        pingTView.setTextColor(BradeTecApp.colorLight);
                        downTView.setTextColor(BradeTecApp.colorDark);
                        upTView.setTextColor(BradeTecApp.colorDark);
                    }
                    new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Same steps with column key download.
        if (downTView != null) {
            downTView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Main.sortOrder.equals("DESC"))
                        Main.sortOrder = "ASC";
                    else
                        Main.sortOrder = "DESC";
                    Main.order = "download";

                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sort", Main.sortOrder);
                    editor.putString("ord", Main.order);
                    editor.commit();
                    if (dateTView != null
                            && connectionTView != null
                            && pingTView != null
                            && downTView != null
                            && upTView != null) {
                        dateTView.setTextColor(BradeTecApp.colorDark);
                        connectionTView.setTextColor(BradeTecApp.colorDark);
                        pingTView.setTextColor(BradeTecApp.colorDark);
                        downTView.setTextColor(BradeTecApp.colorLight);
                        upTView.setTextColor(BradeTecApp.colorDark);
                    }
                    new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Same steps with column key upload.
        if (upTView != null) {
            upTView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Main.sortOrder.equals("DESC"))
                        Main.sortOrder = "ASC";
                    else
                        Main.sortOrder = "DESC";
                    Main.order = "upload";
                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sort", Main.sortOrder);
                    editor.putString("ord", Main.order);
                    editor.commit();
                    if (dateTView != null
                            && connectionTView != null
                            && pingTView != null
                            && downTView != null
                            && upTView != null) {
                        dateTView.setTextColor(BradeTecApp.colorDark);
                        connectionTView.setTextColor(BradeTecApp.colorDark);
                        pingTView.setTextColor(BradeTecApp.colorDark);
                        downTView.setTextColor(BradeTecApp.colorDark);
                        upTView.setTextColor(BradeTecApp.colorLight);
                    }
                    new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Rebuilds the header labels for the current unit. Each label has two lines, and only the
        // first is drawn in the bold exo2 font. Unit 0 labels the speed columns kbpsTxt and unit 1
        // labels them mbpsTxt. The date, connection and ping labels match in both units, and any
        // other unit value leaves the headers unchanged.
        if (Main.unit == 0) {
            if (dateTView != null) {
                SpannableStringBuilder dateStr = new SpannableStringBuilder();

                dateStr.append(getResources().getString(R.string.dataCzasTxt1))
                        .append("\n")
                        .append(getResources().getString(R.string.dataCzasTxt2));
                // The span runs from 0 to the first string's length, so the newline and the second
                // line keep the view's font. For example, a four-character first line gets a span
                // over characters 0 to 4, exclusive at both ends, so text inserted at either edge
                // does not take the bold font.
                dateStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.dataCzasTxt1).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                dateTView.setText(dateStr, TextView.BufferType.SPANNABLE);
            }

            if (connectionTView != null) {
                SpannableStringBuilder connectionStr = new SpannableStringBuilder();

                connectionStr.append(getResources().getString(R.string.connectionTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.typeTxt));
                connectionStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.connectionTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                connectionTView.setText(connectionStr, TextView.BufferType.SPANNABLE);

            }

            if (pingTView != null) {

                SpannableStringBuilder pingStr = new SpannableStringBuilder();

                pingStr.append(getResources().getString(R.string.pingTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.msTxt));
                pingStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.pingTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                pingTView.setText(pingStr, TextView.BufferType.SPANNABLE);
            }

            if (downTView != null) {

                SpannableStringBuilder downTStr = new SpannableStringBuilder();

                downTStr.append(getResources().getString(R.string.downloadTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.kbpsTxt));
                downTStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.downloadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                downTView.setText(downTStr, TextView.BufferType.SPANNABLE);
            }

            if (upTView != null) {
                SpannableStringBuilder upTStr = new SpannableStringBuilder();

                upTStr.append(getResources().getString(R.string.uploadTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.kbpsTxt));
                upTStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.uploadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                upTView.setText(upTStr, TextView.BufferType.SPANNABLE);
            }
        } else if (Main.unit == 1) {
            // Same labels as the unit 0 branch except for the download and upload units.
            if (dateTView != null) {
                SpannableStringBuilder dateStr = new SpannableStringBuilder();

                dateStr.append(getResources().getString(R.string.dataCzasTxt1))
                        .append("\n")
                        .append(getResources().getString(R.string.dataCzasTxt2));
                dateStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.dataCzasTxt1).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                dateTView.setText(dateStr, TextView.BufferType.SPANNABLE);
            }

            if (connectionTView != null) {
                SpannableStringBuilder connectionStr = new SpannableStringBuilder();

                connectionStr.append(getResources().getString(R.string.connectionTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.typeTxt));
                connectionStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.connectionTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                connectionTView.setText(connectionStr, TextView.BufferType.SPANNABLE);

            }

            if (pingTView != null) {

                SpannableStringBuilder pingStr = new SpannableStringBuilder();

                pingStr.append(getResources().getString(R.string.pingTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.msTxt));
                pingStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.pingTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                pingTView.setText(pingStr, TextView.BufferType.SPANNABLE);
            }

            if (downTView != null) {

                SpannableStringBuilder downTStr = new SpannableStringBuilder();

                downTStr.append(getResources().getString(R.string.downloadTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.mbpsTxt));
                downTStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.downloadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                downTView.setText(downTStr, TextView.BufferType.SPANNABLE);
            }

            if (upTView != null) {
                SpannableStringBuilder upTStr = new SpannableStringBuilder();

                upTStr.append(getResources().getString(R.string.uploadTxt))
                        .append("\n")
                        .append(getResources().getString(R.string.mbpsTxt));
                upTStr.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.uploadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                upTView.setText(upTStr, TextView.BufferType.SPANNABLE);
            }
        }

        // Highlights the header matching the saved Main.order, and an unrecognized value leaves
        // every header dark. The whole step is skipped if any header view is missing.
        if (dateTView != null
                && connectionTView != null
                && pingTView != null
                && downTView != null
                && upTView != null) {

            if (Main.order.equals("type")) {
                dateTView.setTextColor(BradeTecApp.colorDark);
                connectionTView.setTextColor(BradeTecApp.colorLight);
                pingTView.setTextColor(BradeTecApp.colorDark);
                downTView.setTextColor(BradeTecApp.colorDark);
                upTView.setTextColor(BradeTecApp.colorDark);
            } else if (Main.order.equals("date")) {
                dateTView.setTextColor(BradeTecApp.colorLight);
                connectionTView.setTextColor(BradeTecApp.colorDark);
                pingTView.setTextColor(BradeTecApp.colorDark);
                downTView.setTextColor(BradeTecApp.colorDark);
                upTView.setTextColor(BradeTecApp.colorDark);
            } else if (Main.order.equals("latency")) {
                dateTView.setTextColor(BradeTecApp.colorDark);
                connectionTView.setTextColor(BradeTecApp.colorDark);
                pingTView.setTextColor(BradeTecApp.colorLight);
                downTView.setTextColor(BradeTecApp.colorDark);
                upTView.setTextColor(BradeTecApp.colorDark);

            } else if (Main.order.equals("download")) {
                dateTView.setTextColor(BradeTecApp.colorDark);
                connectionTView.setTextColor(BradeTecApp.colorDark);
                pingTView.setTextColor(BradeTecApp.colorDark);
                downTView.setTextColor(BradeTecApp.colorLight);
                upTView.setTextColor(BradeTecApp.colorDark);

            } else if (Main.order.equals("upload")) {
                dateTView.setTextColor(BradeTecApp.colorDark);
                connectionTView.setTextColor(BradeTecApp.colorDark);
                pingTView.setTextColor(BradeTecApp.colorDark);
                downTView.setTextColor(BradeTecApp.colorDark);
                upTView.setTextColor(BradeTecApp.colorLight);

            } else {
                dateTView.setTextColor(BradeTecApp.colorDark);
                connectionTView.setTextColor(BradeTecApp.colorDark);
                pingTView.setTextColor(BradeTecApp.colorDark);
                downTView.setTextColor(BradeTecApp.colorDark);
                upTView.setTextColor(BradeTecApp.colorDark);
            }

        }

        final Button listButton = (Button) getParent().findViewById(R.id.resultsListBtn);
        final Button mapButton = (Button) getParent().findViewById(R.id.resultsMapBtn);

        // List mode saves showListResults as true and selects the list button. It then shows the
        // list and its headers and reloads without deleting anything.
        if (listButton != null) {
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Main.showListResults = true;
                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("showListResults", Main.showListResults);
                    editor.commit();
                    if (listButton != null && mapButton != null) {
                        listButton.setSelected(true);
                        mapButton.setSelected(false);
                    }
                    LinearLayout listHeaders = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
                    LinearLayout mapPanelHeaders = (LinearLayout) findViewById(R.id.scoresMapPanel);
                    LinearLayout listGpsHeaders = (LinearLayout) findViewById(R.id.scoresGPSPanel);
                    ListView scores_list = (ListView) findViewById(R.id.scoresList);
                    if (listHeaders != null && mapPanelHeaders != null && scores_list != null && listGpsHeaders != null) {
                        listHeaders.setVisibility(View.VISIBLE);
                        scores_list.setVisibility(View.VISIBLE);
                        mapPanelHeaders.setVisibility(View.GONE);
                        listGpsHeaders.setVisibility(View.GONE);
                    }
                    new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Map mode hides every panel until onMapReady picks one and checks Google Play services
        // availability. It then starts a reload whose showResults requests the map.
        if (mapButton != null) {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Main.showListResults = false;
                    SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("showListResults", Main.showListResults);
                    editor.commit();
                    if (listButton != null && mapButton != null) {
                        listButton.setSelected(false);
                        mapButton.setSelected(true);
                    }
                    LinearLayout listHeaders = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
                    LinearLayout mapPanelHeaders = (LinearLayout) findViewById(R.id.scoresMapPanel);
                    LinearLayout listGpsHeaders = (LinearLayout) findViewById(R.id.scoresGPSPanel);
                    ListView scores_list = (ListView) findViewById(R.id.scoresList);
                    if (listHeaders != null && mapPanelHeaders != null && scores_list != null && listGpsHeaders != null) {
                        listHeaders.setVisibility(View.GONE);
                        scores_list.setVisibility(View.GONE);
                        mapPanelHeaders.setVisibility(View.GONE);
                        listGpsHeaders.setVisibility(View.GONE);
                    }

                    // getErrorDialog is given the availability status. A dialog is shown only when
                    // one is returned, and it is stored so onPause can dismiss it.
                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ResultsActivity.this);
                    playServicesDialog = GoogleApiAvailability.getInstance().getErrorDialog(ResultsActivity.this, resultCode, 10);
                    if (playServicesDialog != null)
                        playServicesDialog.show();

                    new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Restores the saved view mode. In map mode every panel is hidden here, and onMapReady
        // later picks the one to show.
        if (Main.showListResults) {
            if (listButton != null && mapButton != null) {
                listButton.setSelected(true);
                mapButton.setSelected(false);
            }
            LinearLayout listHeaders = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
            LinearLayout mapPanelHeaders = (LinearLayout) findViewById(R.id.scoresMapPanel);
            LinearLayout listGpsHeaders = (LinearLayout) findViewById(R.id.scoresGPSPanel);
            ListView scores_list = (ListView) findViewById(R.id.scoresList);
            if (listHeaders != null && mapPanelHeaders != null && scores_list != null && listGpsHeaders != null) {
                listHeaders.setVisibility(View.VISIBLE);
                scores_list.setVisibility(View.VISIBLE);
                mapPanelHeaders.setVisibility(View.GONE);
                listGpsHeaders.setVisibility(View.GONE);
            }
        } else {
            if (listButton != null && mapButton != null) {
                listButton.setSelected(false);
                mapButton.setSelected(true);
            }
            // Same Play services check as the map button performs.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            playServicesDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 10);
            if (playServicesDialog != null)
                playServicesDialog.show();
            LinearLayout listHeaders = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
            LinearLayout mapPanelHeaders = (LinearLayout) findViewById(R.id.scoresMapPanel);
            LinearLayout listGpsHeaders = (LinearLayout) findViewById(R.id.scoresGPSPanel);
            ListView scores_list = (ListView) findViewById(R.id.scoresList);
            if (listHeaders != null && mapPanelHeaders != null && scores_list != null && listGpsHeaders != null) {
                listHeaders.setVisibility(View.GONE);
                scores_list.setVisibility(View.GONE);
                mapPanelHeaders.setVisibility(View.GONE);
                listGpsHeaders.setVisibility(View.GONE);
            }

        }

        // Opens the system location source settings. The button is visible only in the no-location
        // branch of onMapReady where neither provider is enabled.
        Button gpsSettingsButton = (Button) findViewById(R.id.scoresGPSButton);
        if (gpsSettingsButton != null) {

            gpsSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                }
            });
        }

        // super.onResume runs after all the wiring. The load starts last with selectedResultId,
        // which deletes that row when onActivityResult kept it.
        super.onResume();
        new LoadResultsTask(selectedResultId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Loads the results for this activity. As an inner class it reads and writes the enclosing
     * activity's database, results, resultsAdapter and selectedResultId directly, and uses
     * activityRef for the dialog and the view lookups. onPreExecute shows the loading dialog,
     * doInBackground hands the database work to the UI thread, and onPostExecute calls
     * showResults.
     */
    public class LoadResultsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Checked for null and for a cleared referent before each use, so steps for a collected
         * activity are skipped.
         */
        private final WeakReference<ResultsActivity> activityRef;

        /**
         * Row to delete before reading, or -1 for none; only values above -1 cause a deletion.
         */
        private long selectedId = -1;

        public LoadResultsTask(long id, ResultsActivity resActivity) {
            activityRef = new WeakReference<>(resActivity);
            selectedId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (activityRef != null) {
                final ResultsActivity activity = activityRef.get();
                if (activity != null) {
                    // The whole database read runs in a runnable posted to the UI thread, not on
                    // the background thread. It is posted before doInBackground returns, so it is
                    // queued on the main thread ahead of onPostExecute.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // A new ResultsDatabase is opened for each load and closed at the end
                            // of the runnable.
                            database = new ResultsDatabase(getApplicationContext());
                            database.open();
                            // Deleting before counting keeps the deleted row out of both the count
                            // and the rows read. Resetting selectedResultId stops later loads from
                            // deleting again.
                            if (selectedId > -1) {
                                database.delete(selectedId);
                                selectedResultId = -1;
                            }
                            // The count taken here drives the read loop by index. Rows for which
                            // readResult returns null are skipped, so results can end up shorter
                            // than resultsCount.
                            int resultsCount = database.count();
                            // A fresh list replaces the static results, so the list from an
                            // earlier load is no longer referenced from here.
                            results = new ArrayList<>();
                            // The sort key date is replaced with id for the query column, so
                            // sorting by date orders by row id. The keys latency, type, download
                            // and upload pass through unchanged.
                            Cursor cursor = database.query(Main.order.replace("date", "id"), Main.sortOrder);
                            TestResult res;
                            for (int i = 0; i < resultsCount; i++) {
                                res = database.readResult(cursor, i);
                                if (res != null)
                                    results.add(res);
                            }

                            cursor.close();

                            database.close();
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            showResults(param);
        }

        @Override
        protected void onPreExecute() {
            if (activityRef != null) {
                ResultsActivity activity = activityRef.get();
                if (activity != null) {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing())
                        activity.progressDialog.dismiss();
                    // Any dialog still showing from an earlier load is dismissed and replaced, so
                    // only the newest loading dialog is shown. The user cannot cancel it;
                    // showResults or onPause dismiss it.
                    activity.progressDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);
                    activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    activity.progressDialog.setContentView(R.layout.progress_dialog);
                    activity.progressDialog.setCancelable(false);

                    TextView progressText = (TextView) activity.progressDialog.findViewById(R.id.progressDialogTxt);
                    progressText.setText(activity.getResources().getString(R.string.ladowanieTxt));

                    // The dialog is not shown while the activity is finishing.
                    if (!activity.isFinishing())
                        activity.progressDialog.show();
                }
            }

        }

        protected void showResults(Void result) {
            if (activityRef != null) {
                ResultsActivity activity = activityRef.get();
                if (activity != null) {


                    // The loading dialog is dismissed even when results is null.
                    if (activity.progressDialog != null)
                        activity.progressDialog.dismiss();
                    // Runs whenever results is non-null, including an empty list. results is null
                    // only after onPause has cleared it, and then neither the list nor the map is
                    // updated.
                    if (results != null && results.size() >= 0) {
                        // The adapter is built with the current Main.unit, so a unit change shows
                        // up on the next load.
                        resultsAdapter = new ResultsAdapter(activity.getApplicationContext(),
                                R.layout.results_list_item, results, Main.unit);
                        ListView resultsList = (ListView) activity.findViewById(R.id.scoresList);
                        if (resultsList != null) {
                            resultsList.setAdapter(resultsAdapter);
                            final Activity resActivity = activity;
                            resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                                    // Tapping a row stores its id in selectedResultId and opens
                                    // ScoreInfoActivity with the result as an extra. It uses
                                    // request code 3, the code onActivityResult checks.
                                    if (resultsAdapter.getItem(pos) != null) {
                                        selectedResultId = resultsAdapter.getItem(pos).getId();
                                        Intent intent = new Intent(null, null, resActivity, ScoreInfoActivity.class);
                                        intent.putExtra("result_item", resultsAdapter.getItem(pos));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        resActivity.startActivityForResult(intent, 3);
                                    }


                                }
                            });
                        }

                        // In map mode the map fragment is asked for its map, and onMapReady then
                        // builds the markers from the results just loaded.
                        if (!Main.showListResults) {
                            SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.scoresMap);
                            mapFragment.getMapAsync(activity);
                        }
                    }

                }
            }
        }
    }

}
