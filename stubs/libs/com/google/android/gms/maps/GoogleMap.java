// Stand-in for the Google Maps Android API: a map that draws nothing. It keeps the markers,
// polylines, map type and camera it is given. Camera changes (on setting a camera listener and
// on animateCamera) and CancelableCallback.onFinish are posted to the main looper, never called
// synchronously; stopAnimation (as when the user touches the map) calls onCancel instead.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private OnCameraChangeListener mCameraChangeListener;
    private CancelableCallback mAnimationCallback;
    private Runnable mAnimationFinish;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /** There is no location layer to draw, so this does nothing. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        // The camera jumps straight to the target, so getCameraPosition gives it before onFinish,
        // unlike the real map's gradual move.
        mCamera = update.applyTo(mCamera);
        postCameraChange();
        if (callback != null) {
            // A second animateCamera does not cancel the first here: the earlier callback still
            // gets onFinish, where the real map calls onCancel.
            mAnimationCallback = callback;
            mHandler.post(mAnimationFinish = new Runnable() {
                @Override
                public void run() {
                    mAnimationCallback = null;
                    callback.onFinish();
                }
            });
        }
    }

    /** Stops an animation still running: its callback gets onCancel and no onFinish. */
    public void stopAnimation() {
        CancelableCallback callback = mAnimationCallback;
        if (callback != null) {
            mAnimationCallback = null;
            mHandler.removeCallbacks(mAnimationFinish);
            callback.onCancel();
        }
    }

    /**
     * Keeps the listener. As a real map reports its first camera position once it is shown, a
     * camera change is posted when a listener is set; it goes to whichever listener is set when
     * it runs.
     */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
        if (listener != null) {
            postCameraChange();
        }
    }

    private void postCameraChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = mCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(mCamera);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes all markers and polylines; the listener, type and camera stay. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }
}
