/*
 * Tests MainActivity's start through its launcher. A normal start opens the camera preview and the
 * map, shows the status view and the record and files buttons, and starts in mode 1. With system
 * auto-rotate off, a rotation-lock dialog appears. Denying location or microphone access shows a
 * toast naming that permission and finishes the activity. setUp installs the test device on the
 * application before each test.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;
import com.sollemex.routeshoot.R;
import device.Device;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start of the app through its launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Device.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startOpensCameraPreviewMapAndHud() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preview surfaces must be shown before the camera can be previewing.
        Device.showSurfaces(activity);

        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(MainActivity.mMap);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusView1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonRecord).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonFileSystem).getVisibility());
        assertEquals(1, MainActivity.mode);
    }

    @Test
    public void autoRotateOffShowsRotationLockDialog() {
        // ACCELEROMETER_ROTATION 0 is the system setting for auto-rotate off.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.rotation_lock_detected),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void deniedPermissionFinishesWithItsToast() {
        // Each pair is a permission to deny and the toast expected for it.
        String[][] cases = { { Manifest.permission.ACCESS_FINE_LOCATION, "This App Requires GPS permissions to run" },
                { Manifest.permission.RECORD_AUDIO, "This App Requires Microphone permissions to run" } };
        for (String[] denied : cases) {
            // Grants on the application persist between iterations. All are granted again so each
            // run differs only in the one denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Device.PERMISSIONS);
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(denied[0]);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = main.get();

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The first permission requested is the missing one.
            assertEquals(denied[0], request.requestedPermissions[0]);
            // Delivers the denial as the system would after the prompt.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_DENIED });
            assertEquals(denied[1], ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // Takes this activity through to destroy before the next case builds a new one.
            main.pause().stop().destroy();
        }
    }
}
