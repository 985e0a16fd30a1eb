package com.sollemex.routeshoot.ui.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.sollemex.routeshoot.ui.MainActivity;

/**
 * The camera preview, and the only place a user touches it: a tap focuses on a 120x120 box around
 * the touch, a horizontal fling switches the capture mode, a pinch zooms.
 */
public class CameraSurfaceView extends net.majorkernelpanic.streaming.gl.SurfaceView {

    private static final int FOCUS_BOX = 120;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The view must live in MainActivity, or this cast throws.
                MainActivity activity = (MainActivity) getContext();
                if (activity.touchToFocus()) {
                    // The box is kept inside the view so it maps inside the camera's focus space.
                    int left = Math.max(0, Math.min((int) e.getX() - FOCUS_BOX / 2, getWidth() - FOCUS_BOX));
                    // Example: in a 1080-wide view, a tap at x=1050 gives left = min(990, 960) =
                    // 960, and a tap at x=20 gives left = 0.
                    int top = Math.max(0, Math.min((int) e.getY() - FOCUS_BOX / 2, getHeight() - FOCUS_BOX));
                    activity.touchFocus(new Rect(left, top, left + FOCUS_BOX, top + FOCUS_BOX));
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly horizontal flings count, and never while recording.
                if (MainActivity.isRecording || Math.abs(velocityX) <= Math.abs(velocityY))
                    return false;
                // A fling to the left goes to the next mode, as the mode labels slide left.
                int next = MainActivity.mode + (velocityX < 0 ? 1 : -1);
                // Modes run 0-2, so a fling past either end does nothing.
                if (next < 0 || next > 2)
                    return false;
                ((MainActivity) getContext()).changeView(next);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false lets the scale factor build up until it is worth one zoom step.
                float factor = detector.getScaleFactor();
                // Each step needs at least a 10% change in the pinch span.
                if (factor > 1.1f) {
                    MainActivity.setZoomLevel(1);
                    return true;
                }
                if (factor < 0.9f) {
                    MainActivity.setZoomLevel(-1);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event. Taps and flings are read only from single-finger
        // touches outside a pinch, so a pinch never focuses or switches mode.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress() && event.getPointerCount() == 1)
            gestureDetector.onTouchEvent(event);
        // Always claims the event so the rest of the gesture keeps coming here.
        return true;
    }
}
