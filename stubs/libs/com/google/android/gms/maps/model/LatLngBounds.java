// Stand-in for the Google Maps Android API: a latitude/longitude box. contains is inclusive at
// the edges and understands a box crossing the 180th meridian (west edge east of the east edge).
// Builder.build throws IllegalStateException when no point was included.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // The real class rejects a south latitude above the north one; there is no check here.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west <= east) {
            return point.longitude >= west && point.longitude <= east;
        }
        return point.longitude >= west || point.longitude <= east;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {

        private boolean mEmpty = true;
        private double mSouth;
        private double mNorth;
        private double mWest;
        private double mEast;

        public Builder() {
        }

        public Builder include(LatLng point) {
            if (mEmpty) {
                mSouth = mNorth = point.latitude;
                mWest = mEast = point.longitude;
                mEmpty = false;
            } else {
                mSouth = Math.min(mSouth, point.latitude);
                mNorth = Math.max(mNorth, point.latitude);
                // Plain min and max never cross the 180th meridian, unlike the real builder.
                mWest = Math.min(mWest, point.longitude);
                mEast = Math.max(mEast, point.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (mEmpty) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
