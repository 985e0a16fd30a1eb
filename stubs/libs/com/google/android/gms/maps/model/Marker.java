// Stand-in for the Google Maps Android API: a marker kept by the map. It copies position and
// icon from its options.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mOwner;
    private LatLng mPosition;
    private final BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }
}
