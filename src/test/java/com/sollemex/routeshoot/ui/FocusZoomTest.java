/*
 * Tests touch handling on the camera preview. A tap sets the camera's focus and metering areas,
 * asks for autofocus and draws the focus box. A two-finger pinch drives the zoom to each end of
 * its range. State is read through reflection on the fields mCamera, drawingView, touchArea and
 * haveTouch. touch builds one MotionEvent per call with every pointer at y 200, and reset restores
 * MainActivity's statics after each test.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.sollemex.routeshoot.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Tap to focus and pinch to zoom on the preview. */
@RunWith(RobolectricTestRunner.class)
public class FocusZoomTest {

    @After
    public void reset() {
        MainScreen.reset();
    }

    @Test
    public void tapFocusesThereAndDrawsTheBox() {
        MainActivity a = MainScreen.open();
        Camera camera = ReflectionHelpers.getField(a, "mCamera");
        View box = ReflectionHelpers.getStaticField(MainActivity.class, "drawingView");
        long now = SystemClock.uptimeMillis();
        // A tap at (100, 200): down, then up 50 ms later.
        touch(a, now, MotionEvent.ACTION_DOWN, 100);
        touch(a, now + 50, MotionEvent.ACTION_UP, 100);

        int w = box.getWidth(), h = box.getHeight();
        // The box spans 60 px each way around the tap (40..160, 140..260). It is mapped to the
        // camera's -1000..1000 area grid with integer maths as x * 2000 / size - 1000, e.g. left
        // 40 on a 1000 px view gives -920.
        Rect area = new Rect(40 * 2000 / w - 1000, 140 * 2000 / h - 1000, 160 * 2000 / w - 1000, 260 * 2000 / h - 1000);
        assertEquals(area, camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(area, camera.getParameters().getMeteringAreas().get(0).rect);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(new Rect(40, 140, 160, 260), ReflectionHelpers.getField(box, "touchArea"));
        assertTrue((Boolean) ReflectionHelpers.getField(box, "haveTouch"));
    }

    @Test
    public void pinchZoomsInAndOutWithinTheCameraRange() {
        MainActivity a = MainScreen.open();
        Camera camera = ReflectionHelpers.getField(a, "mCamera");
        // Spreading the fingers from 10 to 600 px each side of x 160 goes past the top of the
        // range, and closing them again reaches 0. Zoom therefore stays within 0..getMaxZoom().
        pinch(a, 10, 600);
        assertEquals(camera.getParameters().getMaxZoom(), camera.getParameters().getZoom());
        pinch(a, 600, 10);
        assertEquals(0, camera.getParameters().getZoom());
    }

    /**
     * Fingers at 160 -/+ from move to 160 -/+ to, dated at the clock's start: Robolectric's pooled
     * velocity tracker keeps old samples, which must not look newer than a later test's swipe.
     */
    private static void pinch(MainActivity a, int from, int to) {
        // Pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP act on the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(a, 0, MotionEvent.ACTION_DOWN, 160 - from);
        touch(a, 1, MotionEvent.ACTION_POINTER_DOWN | second, 160 - from, 160 + from);
        for (int step = 1; step <= 60; step++) {
            // Integer interpolation over 60 moves. For 10 to 600 at step 30: 10 + 590 * 30 / 60 =
            // 305.
            int half = from + (to - from) * step / 60;
            touch(a, 1 + step, MotionEvent.ACTION_MOVE, 160 - half, 160 + half);
        }
        touch(a, 62, MotionEvent.ACTION_POINTER_UP | second, 160 - to, 160 + to);
        touch(a, 63, MotionEvent.ACTION_UP, 160 - to);
    }

    private static void touch(MainActivity a, long time, int action, float... xs) {
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 200;
        }
        // pointerCount is xs.length, so a one-finger event uses only id 0 of the two ids. The
        // arguments after the coordinates set meta state 0, x and y precision 1, and device, edge
        // flags, source and flags 0.
        a.findViewById(R.id.surfaceView1).dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.length, new int[] { 0, 1 }, at, 0, 1, 1, 0, 0, 0, 0));
    }
}
