package net.bradetec.inea;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * Helper class that obtains a best-effort location from the GPS and network providers,
 * optionally falling back to the last known locations.
 */
public class LocationFixer {
    /**
     * Helper interface used to return location to callers
     */
    public static interface LocationCallback {
        /**
         * Lets callers know that we have obtained a location fix
         *
         * @param latitude    latitude
         * @param longitude   longitude
         * @param accuracy    accuracy
         * @param fixAgeNanos age of fix
         * @param source      1 GPS (fine), 2 network (coarse), 3 passive (last known only)
         * @param fallback    whether the fix is a last known location
         * @param isMock      1 if from a mock provider, 0 if not, -1 if unknown
         */
        public void onLocation(double latitude, double longitude, float accuracy, long fixAgeNanos, int source,
                               boolean fallback, int isMock);

        /**
         * Lets callers know that we have not been able to fix a location
         */
        public void onNoFix();
    }

    /**
     * Whether fine location has been received
     */
    private boolean fineReceived = false;

    /**
     * Whether coarse location has been received
     */
    private boolean coarseReceived = false;

    /**
     * Best location received so far
     */
    private Location bestLocation = null;

    /**
     * Source of the best location: 1 fine (GPS), 2 coarse (network)
     */
    private int locationSource = 0;

    /**
     * Age of best fix received so far in nanoseconds
     */
    private long fixAgeNanos = 0;

    /**
     * Initial location obtained at beginning. Only use if fallback allowed
     */
    private Location lastGpsLocation = null;
    /**
     * Last known network and passive locations follow the same rule as lastGpsLocation.
     */
    private Location lastNetworkLocation = null;
    private Location lastPassiveLocation = null;

    /**
     * Timeout in milliseconds for the fix
     */
    private int timeoutMs = 15 * 1000;

    /**
     * Tick interval of the timeout timer in milliseconds
     */
    private int tickIntervalMs = 1 * 1000;

    /**
     * Whether to fall back to a previously obtained fix
     */

    private boolean useLastKnownFallback = false;

    /**
     * Last known locations are not used as a fallback with this constructor.
     */
    public LocationFixer() {

    }

    /**
     * Initialize, optionally falling back to the last known locations.
     */
    public LocationFixer(boolean fall_back) {
        this.useLastKnownFallback = fall_back;
    }

    /**
     * Asynchronously request a location
     *
     * @param context  Context from which to obtain location
     * @param callback Callback to receive location or timeout callback
     */
    public void requestLocation(final Context context, final LocationCallback callback) {
        fineReceived = false;
        coarseReceived = false;
        bestLocation = null;
        locationSource = 0;
        fixAgeNanos = 0;

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // All state lives in fields of this instance, so one request should finish (15 s timeout)
        // before the next starts. A second call resets the flags that the first timer reads in
        // onFinish.
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (manager != null) {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Last known fixes are read before listening starts. They are used only if nothing
            // arrives before the timeout and fallback is enabled.
            lastGpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            lastNetworkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            lastPassiveLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        // The fine fix is reported as soon as it arrives. onNoFix is never called for such a
        // request, and the callback gets one report per request.
        final LocationListener fine_listener = new LocationListener() {

            public void onLocationChanged(Location location) {
                fineReceived = true;

                // Stays 0 below API 17, so a zero age can mean the age is unknown rather than a
                // fresh fix. Example: now 5,000,000,000 ns and fix time 2,000,000,000 ns give an
                // age of 3,000,000,000 ns (3 s).
                long fixAgeNanos = 0;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    fixAgeNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                }

                LocationFixer.this.bestLocation = location;
                LocationFixer.this.locationSource = 1;
                // Qualified with LocationFixer.this because the local fixAgeNanos shadows the
                // field.
                LocationFixer.this.fixAgeNanos = fixAgeNanos;

                // isFromMockProvider exists only from API 18. Older devices report -1 (unknown).
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(),
                            LocationFixer.this.fixAgeNanos, locationSource, false,
                            (bestLocation.isFromMockProvider()) ? 1 : 0);
                } else {
                    callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(),
                            LocationFixer.this.fixAgeNanos, locationSource, false, -1);

                }

            }

            public void onProviderDisabled(String provider) {

            }

            public void onProviderEnabled(String provider) {

            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
        // Coarse fixes are only stored, never reported here. They are passed on at timeout unless
        // a fine fix came first.
        final LocationListener coarse_listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                coarseReceived = true;

                long fixAgeNanos = 0;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    fixAgeNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                }

                LocationFixer.this.bestLocation = location;
                LocationFixer.this.locationSource = 2;
                LocationFixer.this.fixAgeNanos = fixAgeNanos;

            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        /*
          This timer will handle timeout events for
           requesting location
         */
        new CountDownTimer(timeoutMs, tickIntervalMs) {
            public void onTick(long millisUntilFinished) {
                // not used

            }

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            public void onFinish() {
                // Stop listening. The fine listener reports its fix by itself,
                // so only a lone coarse fix or a last known location is reported here.
                if (fine_listener != null) {
                    // Removing the listeners first means no fix that arrives after the timeout can
                    // reach the callback a second time.
                    manager.removeUpdates(fine_listener);
                }
                if (coarse_listener != null) {
                    manager.removeUpdates(coarse_listener);
                }
                // Fine and coarse listeners write the same fields, so bestLocation may hold
                // whichever arrived last. Only a coarse fix with no fine fix is reported here,
                // because a fine fix was already passed to the callback when it arrived.
                if (fineReceived && coarseReceived) {
                    // fine fix already reported
                    // nothing do

                } else if (!fineReceived && coarseReceived) {
                    // only coarse received
                    if (bestLocation != null) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(),
                                    bestLocation.getAccuracy(), fixAgeNanos, locationSource, false,
                                    (bestLocation.isFromMockProvider()) ? 1 : 0);
                        } else {
                            callback.onLocation(bestLocation.getLatitude(), bestLocation.getLongitude(),
                                    bestLocation.getAccuracy(), fixAgeNanos, locationSource, false, -1);
                        }
                    }

                } else if (fineReceived && !coarseReceived) {
                    // only fine received
                    // nothing do

                } else {
                    // no location received. so use old location if allowed.
                    if (useLastKnownFallback && lastGpsLocation != null) {
                        long fixAgeNanos = 0;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            fixAgeNanos = SystemClock.elapsedRealtimeNanos()
                                    - lastGpsLocation.getElapsedRealtimeNanos();
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            callback.onLocation(lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude(),
                                    lastGpsLocation.getAccuracy(), fixAgeNanos, 1, true,
                                    (lastGpsLocation.isFromMockProvider()) ? 1 : 0);
                        } else {
                            callback.onLocation(lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude(),
                                    lastGpsLocation.getAccuracy(), fixAgeNanos, 1, true, -1);
                        }

                    } else if (useLastKnownFallback && lastNetworkLocation != null) {
                        long fixAgeNanos = 0;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            fixAgeNanos = SystemClock.elapsedRealtimeNanos()
                                    - lastNetworkLocation.getElapsedRealtimeNanos();
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            callback.onLocation(lastNetworkLocation.getLatitude(), lastNetworkLocation.getLongitude(),
                                    lastNetworkLocation.getAccuracy(), fixAgeNanos, 2, true,
                                    (lastNetworkLocation.isFromMockProvider()) ? 1 : 0);
                        } else {
                            callback.onLocation(lastNetworkLocation.getLatitude(), lastNetworkLocation.getLongitude(),
                                    lastNetworkLocation.getAccuracy(), fixAgeNanos, 2, true, -1);
                        }


                    } else if (useLastKnownFallback && lastPassiveLocation != null) {
                        long fixAgeNanos = 0;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            fixAgeNanos = SystemClock.elapsedRealtimeNanos()
                                    - lastPassiveLocation.getElapsedRealtimeNanos();
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            callback.onLocation(lastPassiveLocation.getLatitude(), lastPassiveLocation.getLongitude(),
                                    lastPassiveLocation.getAccuracy(), fixAgeNanos, 3, true,
                                    (lastPassiveLocation.isFromMockProvider()) ? 1 : 0);
                        } else {
                            callback.onLocation(lastPassiveLocation.getLatitude(), lastPassiveLocation.getLongitude(),
                                    lastPassiveLocation.getAccuracy(), fixAgeNanos, 3, true, -1);
                        }
                    } else {
                        // no location available
                        callback.onNoFix();
                    }
                }
            }
        }.start();


        // Only enabled providers are asked. requestSingleUpdate delivers one update on the calling
        // thread's Looper because none is passed, so the caller needs a Looper.
        if (network_enabled) {
            Criteria coarse_criteria = new Criteria();
            coarse_criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            manager.requestSingleUpdate(coarse_criteria, coarse_listener, null);
        }
        if (gps_enabled) {
            Criteria fine_criteria = new Criteria();
            fine_criteria.setAccuracy(Criteria.ACCURACY_FINE);
            manager.requestSingleUpdate(fine_criteria, fine_listener, null);
        }
    }

}
