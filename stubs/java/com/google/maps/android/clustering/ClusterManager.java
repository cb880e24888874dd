/*
 * Stand-in for the Google Maps Android utility library (marker clustering), written for the maps
 * stand-in. Only the members the app calls, under their real names.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the items and, on each camera change, groups them in a grid whose cells shrink as the
 * zoom grows; the renderer then draws a marker per group or per item.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> { boolean onClusterClick(Cluster<T> cluster); }
    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> { void onClusterInfoWindowClick(Cluster<T> cluster); }
    public interface OnClusterItemClickListener<T extends ClusterItem> { boolean onClusterItemClick(T item); }
    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> { void onClusterItemInfoWindowClick(T item); }

    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private final Map<Marker, T> itemOfMarker = new LinkedHashMap<>();
    private final Map<Marker, Cluster<T>> clusterOfMarker = new LinkedHashMap<>();
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    /**
     * No default renderer is made in this stub, unlike the library, whose constructor creates a
     * DefaultClusterRenderer; until setRenderer is called, onCameraChange draws nothing.
     */
    public ClusterManager(Context context, GoogleMap map) {
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        markers.setOnMarkerClickListener(marker -> itemClickListener != null && itemClickListener.onClusterItemClick(itemOfMarker.get(marker)));
        clusterMarkers.setOnMarkerClickListener(marker -> clusterClickListener != null && clusterClickListener.onClusterClick(clusterOfMarker.get(marker)));
        markers.setOnInfoWindowClickListener(marker -> {
            if (itemInfoWindowClickListener != null) itemInfoWindowClickListener.onClusterItemInfoWindowClick(itemOfMarker.get(marker));
        });
        clusterMarkers.setOnInfoWindowClickListener(marker -> {
            if (clusterInfoWindowClickListener != null) clusterInfoWindowClickListener.onClusterInfoWindowClick(clusterOfMarker.get(marker));
        });
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public MarkerManager getMarkerManager() { return markerManager; }
    public MarkerManager.Collection getMarkerCollection() { return markers; }
    public MarkerManager.Collection getClusterMarkerCollection() { return clusterMarkers; }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) { clusterClickListener = listener; }
    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) { clusterInfoWindowClickListener = listener; }
    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) { itemClickListener = listener; }
    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) { itemInfoWindowClickListener = listener; }

    /** Re-groups the items for the new zoom and draws them again. */
    @Override
    public void onCameraChange(CameraPosition position) {
        // Re-groups on every camera change and on the calling thread; the library's manager
        // re-clusters only when the zoom has changed, and does so in the background.
        if (renderer == null) return;
        markers.clear();
        clusterMarkers.clear();
        itemOfMarker.clear();
        clusterOfMarker.clear();
        // A cell is about 100 screen dp of a 256 dp world map at this zoom.
        double cell = 360.0 / Math.pow(2, position.zoom) * 100.0 / 256.0;
        Map<String, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            // Fixed grid cells in this stub (at zoom 2 a cell spans 360 / 4 * 100 / 256, about
            // 35.2 degrees); the library's default algorithm instead gathers the items within
            // about 100 dp of a starting item.
            String key = Math.floor(p.longitude / cell) + ":" + Math.floor(p.latitude / cell);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
        }
        for (List<T> group : groups.values()) {
            Cluster<T> cluster = new Group<>(group);
            if (renderer.rendersAsCluster(cluster)) {
                clusterOfMarker.put(renderer.addClusterMarker(clusterMarkers, cluster), cluster);
            } else {
                for (T item : group) itemOfMarker.put(renderer.addItemMarker(markers, item), item);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        markerManager.onInfoWindowClick(marker);
    }

    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        private final List<T> members;

        Group(List<T> members) {
            this.members = members;
        }

        @Override
        public LatLng getPosition() {
            // The mean of the members in this stub; the library's default algorithm places a
            // cluster at the item it grew around.
            double lat = 0, lon = 0;
            for (T item : members) {
                lat += item.getPosition().latitude;
                lon += item.getPosition().longitude;
            }
            return new LatLng(lat / members.size(), lon / members.size());
        }

        @Override
        public Collection<T> getItems() {
            return members;
        }

        @Override
        public int getSize() {
            return members.size();
        }
    }
}
