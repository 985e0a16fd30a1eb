// Stand-in for the Google Maps Android API: the visible region is a box around the camera target
// of 360 / 2^zoom degrees on each side (latitude clipped to +-90, longitude wrapping).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion mVisibleRegion;

    Projection(CameraPosition camera) {
        double half = 180.0 / Math.pow(2.0, camera.zoom);
        double south = Math.max(-90.0, camera.target.latitude - half);
        double north = Math.min(90.0, camera.target.latitude + half);
        double west;
        double east;
        if (half >= 180.0) {
            west = -180.0;
            east = 180.0;
        } else {
            west = camera.target.longitude - half;
            east = camera.target.longitude + half;
        }
        mVisibleRegion = new VisibleRegion(
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
