/*
 * Stand-in for the Google Maps Android API (no registry serves a version this support-library
 * code can use). Only the members the app calls, under their real names; it renders nothing.
 */
package com.google.android.gms.maps.model;

/** Names the drawable resource a marker is drawn with. */
public final class BitmapDescriptor {
    /**
     * Public in this stub; the library's descriptor exposes no resource id.
     */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
