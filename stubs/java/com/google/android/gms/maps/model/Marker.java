/*
 * Stand-in for the Google Maps Android API (no registry serves a version this support-library
 * code can use). Only the members the app calls, under their real names; it renders nothing.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Collection<Marker> shownOn;

    /** A marker drawn from the options, kept in the map's markers until it is removed. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.shownOn = shownOn;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
