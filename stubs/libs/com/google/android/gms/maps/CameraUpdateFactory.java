// Stand-in for the Google Maps Android API: builds the camera moves the app uses. The map is
// taken to show 360 / 2^zoom degrees across, so newLatLngBounds picks the largest whole zoom at
// which the bounds fit (padding is not counted) and centres on them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double south = bounds.southwest.latitude;
        double north = bounds.northeast.latitude;
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        if (east < west) {
            // the bounds cross the 180th meridian
            east += 360.0;
        }
        double centreLng = (west + east) / 2.0;
        if (centreLng >= 180.0) {
            centreLng -= 360.0;
        }
        LatLng centre = new LatLng((south + north) / 2.0, centreLng);

        double span = Math.max(north - south, east - west);
        float zoom = MAX_ZOOM;
        if (span > 0) {
            zoom = (float) Math.floor(Math.log(360.0 / span) / Math.log(2.0));
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        }
        return new CameraUpdate(centre, zoom);
    }
}
