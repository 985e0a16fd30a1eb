// Stand-in for the Google Maps Android API: a camera move, built by CameraUpdateFactory. It holds
// the new target (null keeps the current one) and zoom (NaN keeps the current one).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        LatLng target = mTarget != null ? mTarget : current.target;
        float zoom = Float.isNaN(mZoom) ? current.zoom : mZoom;
        return new CameraPosition(target, zoom);
    }
}
