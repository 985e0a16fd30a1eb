/*
 * Tests loop recording with 3 s segments into Movies/Buffer, and Save merging the clips kept
 * there. Time moves forward through the main looper one second per tick, and each tick adds to
 * second, which shifts each fix's latitude by 0.0001°. Before the tick that starts a segment, a
 * test sets CameraRecorder.clip to the 3 s or 6 s clip that segment gets. The merged file's 9 s
 * length is the sum of those two. MainActivity's statics outlive a test, so they are set before
 * the activity is built and restored afterwards.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.util.Config;
import device.CameraRecorder;
import device.Device;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Loop (dash-cam) recording into Buffer/ and Save merging the buffered clips. */
@RunWith(RobolectricTestRunner.class)
public class LoopRecordingTest {
    /**
     * Relative paths, so the tests must run with the module root as working directory.
     */
    static final File CLIP3 = new File("src/test/resources/clips/clip3.mp4");
    static final File CLIP6 = new File("src/test/resources/clips/clip6.mp4");

    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * Seconds advanced so far. It shifts each fix's latitude so that fixes at different seconds
     * lie at different places.
     */
    private int second;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        Device.install(RuntimeEnvironment.getApplication());
        // One segment of 3 s: loopTime 3000 ms, the buffer keeps segments + 1 = 2 clips.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_loop_recording", true)
                .putInt("pref_key_dash_record_time", 3)
                .putInt("pref_key_dash_segment_time", 1).commit();
        // Static state is set before building, since another test may have left different values.
        MainActivity.mode = 1;
        MainActivity.lastSaved = null;
        MainActivity.mKMLFile = null;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // The preview surfaces must exist before the camera can preview and record.
        Device.showSurfaces(activity);
    }

    @After
    public void tearDown() {
        // statics that outlive the test: the mode the app starts in, the open route, the last file, the clip
        MainActivity.mode = 1;
        MainActivity.mKMLFile = null;
        MainActivity.lastSaved = null;
        CameraRecorder.clip = CLIP6;
    }

    /** Feeds the running segment a fix per second for 2 s. */
    private void segment(float speed, double alt) {
        // Three fixes at seconds 0, 1 and 2 of the segment, with speed and altitude rising by 1.
        // For example, segment(30, 300) gives speeds 30, 31, 32 and altitudes 300, 301, 302.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                tick();
            }
            // An accelerometer reading of 9.8 on z, fed before each fix.
            Device.accelerate(activity, 0, 0, 9.8f);
            Device.fix(activity, 51.5 + second * 0.0001, -0.1, alt + i, speed + i);
        }
    }

    private void tick() {
        // Advances Robolectric's clock by one second and runs the tasks due by then, which is how
        // segment boundaries every 3000 ms are reached.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        second++;
    }

    @Test
    public void loopKeepsNewestSegmentsAndSaveMergesThem() throws Exception {
        // Switching to view 2 starts loop recording here, with the first segment at second 0.
        activity.changeView(2);
        File buffer = new File(Config.getMovieFolder(), "Buffer");
        segment(1, 10);
        tick();
        segment(20, 200);
        // Set before the tick at second 6, so segment 2, which starts then, records the 3 s clip.
        CameraRecorder.clip = CLIP3;
        tick();
        assertTrue(new File(buffer, "iGV_0.mp4").exists());
        assertTrue(new File(buffer, "iGV_1.mp4.kml").exists());
        segment(30, 300);
        CameraRecorder.clip = CLIP6;
        tick();
        // The buffer keeps 2 clips, so starting segment 3 drops segment 0 with its sidecar.
        assertFalse(new File(buffer, "iGV_0.mp4").exists());
        assertFalse(new File(buffer, "iGV_0.mp4.kml").exists());
        assertTrue(new File(buffer, "iGV_2.mp4").exists());
        segment(40, 100);

        activity.onClickSave(null);
        // Save finishes off the main thread. The loop polls for up to 1500 × 20 ms = 30 s and
        // idles the looper each round so callbacks from that work can run.
        for (int i = 0; i < 1500 && activity.saving; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(activity.saving);
        // the Save's own segment 3 dropped segment 1; segments 2 (3 s) and 3 (6 s) are merged
        assertFalse(new File(buffer, "iGV_1.mp4").exists());
        File merged = new File(MainActivity.lastSaved);
        assertEquals(Config.getMovieFolder(), merged.getParentFile());
        assertTrue(merged.getName().matches("iGV_\\d{14}\\.mp4"));
        // 3 s + 6 s = 9000 ms, within 200 ms.
        assertEquals(9000, Device.durationMs(merged.getPath()), 200);
        assertTrue(scanned(merged));

        // each segment has samples at its seconds 1 and 2; segment 3's follow segment 2's 3 s
        KMLFile kml = new KMLFile(merged.getPath() + ".kml", false, true);
        assertEquals(Arrays.asList(1, 2, 4, 5), kml.getTimeArray());
        // The i = 0 fix of each segment is fed at the boundary tick and is not in the merged
        // track, which leaves 31, 32, 41, 42.
        assertEquals(Arrays.asList(31.0, 32.0, 41.0, 42.0), kml.getSpeedArray());
        KMLFile.Statistics stats = KMLFile.getStats(merged.getPath() + ".kml");
        assertEquals(42.0, stats.maxSpeed, 1e-6);
        // 302 is segment 2's last altitude (300 + 2). Segment 3's altitudes only reach 102.
        assertEquals(302.0, stats.maxElevation, 1e-6);
        // From the first sample at second 1 to the last at second 5: 4 s.
        assertEquals(4.0, stats.elapsedTime, 1e-6);
        float[] step = new float[1];
        Location.distanceBetween(51.5, -0.1, 51.5001, -0.1, step);
        // Compared with three steps of 0.0001° of latitude, measured by Location.distanceBetween,
        // to within 0.5 m.
        assertEquals(3 * step[0], stats.elapsedDistance, 0.5);

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Once saved, a new recorder is running and preRecording is set again, so loop recording
        // carries on.
        assertNotNull(ReflectionHelpers.getField(activity, "mMediaRecorder"));
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "preRecording"));
    }

    @Test
    public void screenBackBeforeItsSurfaceFilmsOnlyOnTheReopenedCamera() {
        activity.changeView(2);
        tick();
        // Going to the background and losing the surface, then resuming without one.
        main.pause().stop();
        activity.surfaceDestroyed(null); // the screen went off
        main.start().resume(); // e.g. behind the lock screen: the surface comes later
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // No recording may start while there is no surface, even after 3 s.
        assertNull(ReflectionHelpers.getField(activity, "mMediaRecorder"));
        Device.showSurfaces(activity);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
        // Once the surface is back, the recorder films on a camera that is not released, which is
        // the reopened one.
        assertFalse(shadowOf(shadowOf(recorder).getCamera()).isReleased());
    }

    @Test
    public void segmentWithItsFolderGoneGivesTheCameraBack() {
        // the card that held the chosen video folder is out
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_key_video_location", Environment.getExternalStorageDirectory() + "/card").commit();
        activity.changeView(2);
        // With the folder missing, no recorder is created, the preview keeps running and the
        // screen orientation is released.
        assertNull(ReflectionHelpers.getField(activity, "mMediaRecorder"));
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera")).isPreviewing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    static boolean scanned(File video) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + "=?",
                new String[] { video.getPath() }, null)) {
            // True only when exactly one MediaStore row has this path.
            return c.getCount() == 1;
        }
    }
}
