/*
 * Opens QuickSettings through MainActivity's flash button and walks its list menus, where each tap
 * either opens a submenu or applies a choice and finishes the screen. start builds MainActivity,
 * open builds QuickSettings from the intent the flash button starts, and camera reads the
 * parameters of MainActivity's mCamera to show that choices reached the camera. The tests cover
 * flash, focus, exposure with its slider, back navigation and More..., the menu on a device
 * without flash, and switching exposure back to Auto.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.custom.VerticalSeekBar;
import device.Device;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Quick settings over the camera, opened by the flash button. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    /**
     * The controller is kept so that open can click on its views and tests can pause and resume
     * the activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Device.install(RuntimeEnvironment.getApplication());
        // isRecording is static, so it is set to false to give each test the not-recording state
        // whatever ran before.
        MainActivity.isRecording = false;
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Device.showSurfaces(main.get());
    }

    private QuickSettings open() {
        main.get().findViewById(R.id.imageButtonFlash).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Each call builds a new QuickSettings from the intent just started, so the menu always
        // reopens at its top level.
        return Robolectric.buildActivity(QuickSettings.class, next).setup().get();
    }

    private static String[] items(QuickSettings qs) {
        ListAdapter a = ((ListView) qs.findViewById(R.id.lstQuickSettings)).getAdapter();
        String[] s = new String[a.getCount()];
        for (int i = 0; i < s.length; i++)
            s[i] = (String) a.getItem(i);
        return s;
    }

    private static void tap(QuickSettings qs, String item) {
        int pos = Arrays.asList(items(qs)).indexOf(item);
        // Tapping by label fails with the label's name when the current menu does not offer it;
        // the click passes a null view and uses the position as both position and id.
        assertTrue(item, pos >= 0);
        ((ListView) qs.findViewById(R.id.lstQuickSettings)).performItemClick(null, pos, pos);
    }

    /** Opens the manual exposure slider and touches it at the given fraction of its height. */
    private static void slide(QuickSettings qs, float fromTop) {
        qs.findViewById(R.id.manualExposureBtn).performClick();
        ShadowLooper.idleMainLooper();
        VerticalSeekBar bar = qs.findViewById(R.id.exposure_bar);
        // Idling lets the slider lay out first. With zero height every touch would land at y 0, so
        // a positive height is asserted.
        assertTrue(bar.getHeight() > 0);
        // Down and up share one time and one point, making a single tap at fromTop of the height,
        // measured from the top.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            bar.onTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() / 2f, bar.getHeight() * fromTop, 0));
    }

    private Camera.Parameters camera() {
        return ((Camera) ReflectionHelpers.getField(main.get(), "mCamera")).getParameters();
    }

    @Test
    public void flashFocusExposureSliderBackAndMore() {
        start();
        QuickSettings qs = open();
        assertArrayEquals(new String[] { "Flash", "Focus", "Exposure", "More..." }, items(qs));
        tap(qs, "Flash");
        assertArrayEquals(new String[] { "On", "Off" }, items(qs));
        tap(qs, "On");
        // A choice in a submenu finishes QuickSettings, so the menu is reopened for each further
        // setting.
        assertTrue(qs.isFinishing());
        qs = open();
        tap(qs, "Focus");
        assertArrayEquals(new String[] { "Auto", "Infinity", "Manual" }, items(qs));
        tap(qs, "Infinity");
        qs = open();
        tap(qs, "Exposure");
        assertArrayEquals(new String[] { "Auto", "Manual" }, items(qs));
        tap(qs, "Manual");
        main.pause().resume(); // back over the camera: its parameters are applied
        Camera.Parameters p = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, p.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, p.getFocusMode());
        // Choosing Manual exposure appears on the camera as the auto-exposure lock.
        assertTrue(p.getAutoExposureLock());
        // The flash choice is also stored in the default preferences under pref_key_flash.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, PreferenceManager.getDefaultSharedPreferences(main.get())
                .getString(main.get().getString(R.string.pref_key_flash), null));

        qs = open();
        tap(qs, "Exposure");
        slide(qs, 0f); // top of the slider: the camera's highest compensation
        assertEquals("6", ((TextView) qs.findViewById(R.id.txt_exposure)).getText().toString());
        assertEquals(6, camera().getExposureCompensation());
        // Each back press goes up one level: from the slider to the exposure menu, then to the top
        // menu.
        qs.onBackPressed();
        assertArrayEquals(new String[] { "Auto", "Manual" }, items(qs));
        qs.onBackPressed();
        assertArrayEquals(new String[] { "Flash", "Focus", "Exposure", "More..." }, items(qs));
        tap(qs, "More...");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(qs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutFlashEachSubMenuStillSetsItsOwnSetting() {
        // Without the flash feature the Flash item is dropped and every other item moves up one
        // position, so each submenu must still set its own setting and not its neighbour's.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        start();
        QuickSettings qs = open();
        assertArrayEquals(new String[] { "Focus", "Exposure", "More..." }, items(qs));
        tap(qs, "Exposure");
        tap(qs, "Manual");
        assertTrue(MainActivity.getExposureLock());
        // Manual exposure sets the lock and leaves focus at its default of auto.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, MainActivity.getFocusMode());
        qs = open();
        tap(qs, "Focus");
        tap(qs, "Auto");
        assertTrue(qs.isFinishing());
        // The Auto focus item is applied as continuous video focus, not as FOCUS_MODE_AUTO.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, MainActivity.getFocusMode());
    }

    @Test
    public void exposureAutoUnlocksAndResets() {
        start();
        QuickSettings qs = open();
        tap(qs, "Exposure");
        tap(qs, "Manual");
        qs = open();
        tap(qs, "Exposure");
        tap(qs, "Auto");
        assertFalse(MainActivity.getExposureLock());
        // Switching back to Auto clears the lock and also resets compensation to 0.
        assertEquals(0, camera().getExposureCompensation());
    }
}
