/*
 * Stand-in for the Google Maps Android utility library (marker clustering), written for the maps
 * stand-in. Only the members the app calls, under their real names.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

/** Draws an item or a cluster as one marker, letting a subclass adjust it through the hooks. */
public class DefaultClusterRenderer<T extends ClusterItem> {
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    /** What the manager asks of each group: the subclass's shouldRenderAsCluster. */
    public boolean rendersAsCluster(Cluster<T> cluster) {
        return shouldRenderAsCluster(cluster);
    }

    public Marker addItemMarker(MarkerManager.Collection collection, T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, options);
        Marker marker = collection.addMarker(options);
        onClusterItemRendered(item, marker);
        return marker;
    }

    public Marker addClusterMarker(MarkerManager.Collection collection, Cluster<T> cluster) {
        // A plain marker at the cluster position in this stub; the library draws an icon showing
        // the cluster size and runs its cluster hooks first.
        return collection.addMarker(new MarkerOptions().position(cluster.getPosition()));
    }
}
