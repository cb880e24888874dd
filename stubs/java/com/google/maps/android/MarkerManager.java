/*
 * Stand-in for the Google Maps Android utility library (marker clustering), written for the maps
 * stand-in. Only the members the app calls, under their real names.
 */
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

/** Sorts the markers of one map into named collections and sends each event to the owner's listener. */
public class MarkerManager implements GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {
    private final GoogleMap map;
    private final Map<Marker, Collection> owners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.infoWindowAdapter != null ? owner.infoWindowAdapter.getInfoWindow(marker) : null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.infoWindowAdapter != null ? owner.infoWindowAdapter.getInfoContents(marker) : null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.markerClickListener != null && owner.markerClickListener.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Collection owner = owners.get(marker);
        if (owner != null && owner.infoWindowClickListener != null) owner.infoWindowClickListener.onInfoWindowClick(marker);
    }

    public class Collection {
        private GoogleMap.InfoWindowAdapter infoWindowAdapter;
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            owners.put(marker, this);
            return marker;
        }

        /** Takes this collection's markers off the map. */
        public void clear() {
            owners.entrySet().removeIf(entry -> {
                if (entry.getValue() != this) return false;
                entry.getKey().remove();
                return true;
            });
        }

        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) { markerClickListener = listener; }
        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    }
}
