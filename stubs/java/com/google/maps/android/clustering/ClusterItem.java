/*
 * Stand-in for the Google Maps Android utility library (marker clustering), written for the maps
 * stand-in. Only the members the app calls, under their real names.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
