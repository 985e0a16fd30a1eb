package com.sollemex.routeshoot.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import com.sollemex.routeshoot.R;
import device.Device;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The main screen as a user meets it: settings made, app opened, fixes and gestures fed. */
final class MainScreen {

    /** The app's static state as at a first start; run before and after each test. */
    static void reset() {
        // Values as at a first start; translation is private, so it is set by reflection.
        MainActivity.mode = 1;
        MainActivity.isRecording = false;
        MainActivity.mKMLFile = null;
        // The manager is shared, so it is cleared rather than replaced.
        MainActivity.bookmarkManager.clear();
        ReflectionHelpers.setStaticField(MainActivity.class, "translation", 0);
    }

    /** Opens MainActivity on a fresh device with the named switches of the settings on. */
    static MainActivity open(String... switchedOn) {
        reset();
        Device.install(RuntimeEnvironment.getApplication());
        // Only the named keys are written here, each set to true.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : switchedOn) {
            edit.putBoolean(key, true);
        }
        edit.commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.showSurfaces(activity);
        return activity;
    }

    /** Readings (i, 2i, 9) and (i + 2, 2i, 11), then a second later fix i. */
    static void fix(MainActivity a, int i) {
        // Two accelerometer readings, then after 1 s fix i: latitude 51 + i / 1000, longitude -1,
        // altitude 100 + 10i, speed i; e.g. i = 1 gives 51.001, 110 m and speed 1.
        Device.accelerate(a, i, 2 * i, 9);
        Device.accelerate(a, i + 2, 2 * i, 11);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Device.fix(a, lat(i), -1.0, 100 + 10 * i, i);
    }

    static double lat(int i) {
        // lat(2) = 51002 / 1000 = 51.002.
        return (51000 + i) / 1000.0;
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void swipe(MainActivity a, float fromX, float toX) {
        View preview = a.findViewById(R.id.surfaceView1);
        long t = SystemClock.uptimeMillis();
        // A horizontal swipe at y 300 over 20 ms, then a 1 s idle so delayed work runs.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The message of the alert on screen, then forgotten. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when there is no dialog or it was dismissed; the reset makes the next call see
        // only later dialogs.
        String message = dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
        ShadowAlertDialog.reset();
        return message;
    }
}
