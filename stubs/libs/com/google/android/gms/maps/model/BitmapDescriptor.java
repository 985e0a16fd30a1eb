// Stand-in for the Google Maps Android API: a marker image. getBitmap is a test-facing addition.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** Test-facing: the image this descriptor was made from. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
