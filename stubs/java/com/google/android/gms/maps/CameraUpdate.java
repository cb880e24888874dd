/*
 * Stand-in for the Google Maps Android API (no registry serves a version this support-library
 * code can use). Only the members the app calls, under their real names; it renders nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /**
     * Carries only a target position in this stub, unlike the library's updates, which can also
     * zoom, scroll or fit bounds.
     */
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
