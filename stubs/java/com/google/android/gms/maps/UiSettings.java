/*
 * Stand-in for the Google Maps Android API (no registry serves a version this support-library
 * code can use). Only the members the app calls, under their real names; it renders nothing.
 */
package com.google.android.gms.maps;

/** Keeps the switches; the stand-in has no controls or gestures to apply them to. */
public final class UiSettings {
    boolean zoomControls, zoomGestures, tiltGestures, scrollGestures, rotateGestures, compass, mapToolbar = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
}
