/*
 * Records through MainActivity's record button with fixes fed by MainScreen.fix and Device.fix,
 * then checks the route KML, statistics, tag, MediaStore row and MD5. Other tests cover the checks
 * before recording (GPS off, storage unmounted or full, an old fix), the time limit with and
 * without auto-restart, fixes that arrive before any accelerometer reading, and a route file that
 * cannot be opened. Results are read from MainActivity's statics isRecording, lastSaved and
 * mKMLFile, and reset() calls MainScreen.reset() after each test.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.util.Config;
import device.Device;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Record a video with its route from the record button. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

    @After
    public void reset() {
        MainScreen.reset();
    }

    @Test
    public void recordWritesRouteKmlMediaStoreRowAndMd5() throws Exception {
        // Video hashing is on, so a stored MD5 is compared with the file's own at the end.
        MainActivity a = MainScreen.open("pref_key_hash_video");
        // Fix 0 arrives before recording starts; fixes 1 to 4 arrive while recording.
        MainScreen.fix(a, 0);
        MainScreen.click(a, R.id.imageButtonRecord);
        for (int i = 1; i <= 4; i++) {
            MainScreen.fix(a, i);
        }
        MainScreen.click(a, R.id.imageButtonRecord);
        assertFalse(MainActivity.isRecording);
        File video = new File(MainActivity.lastSaved);
        assertEquals(new File(Config.getMovieFolder(), video.getName()), video);
        assertTrue(video.getName().matches("iGV_\\d{14}\\.mp4"));
        String kml = video.getPath() + ".kml";

        // Fix 1 is the start; fixes 2-4 are samples with id = elapsed second.
        KMLFile route = new KMLFile(kml, false, true);
        assertEquals(MainScreen.lat(1), route.getStartPoint().latitude, 1e-9);
        assertEquals(MainScreen.lat(4), route.getEndPoint().latitude, 1e-9);
        assertEquals(Arrays.asList(2, 3, 4), route.getTimeArray());
        // Distance sums distanceBetween for each pair of fixes at longitude -1; sample i must
        // carry that running sum and X = i + 1, Y = 2i, Z = 10, so i = 2 gives X 3, Y 4.
        double distance = 0;
        List<Element> samples = route.getPlacemarks();
        for (int i = 2; i <= 4; i++) {
            float[] step = new float[1];
            Location.distanceBetween(MainScreen.lat(i - 1), -1, MainScreen.lat(i), -1, step);
            distance += step[0];
            // The sample for fix i sits at index i − 2, since fix 1 is the start.
            Element s = samples.get(i - 2);
            assertArrayEquals(new double[] { distance, i + 1, 2 * i, 10 },
                    new double[] { data(s, "Distance"), data(s, "X"), data(s, "Y"), data(s, "Z") }, 0.01);
        }
        KMLFile.Statistics stats = KMLFile.getStats(kml);
        // Expected within 0.1: total distance, elapsed time 4, top speed 4 and top elevation 140.
        assertArrayEquals(new double[] { distance, 4, 4, 140 },
                new double[] { stats.elapsedDistance, stats.elapsedTime, stats.maxSpeed, stats.maxElevation }, 0.1);

        // The AES tag: a MAC address (17 bytes) encrypted in two blocks.
        assertTrue(new String(Files.readAllBytes(new File(kml).toPath())).matches("(?s).*<Document id=\"\" tag=\"[0-9A-F]{64}\">.*"));

        // Exactly one MediaStore video row must have the clip's path in _data.
        try (Cursor row = a.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { video.getPath() }, null)) {
            assertEquals(1, row.getCount());
        }
        assertEquals(Recordings.md5(video), Recordings.storedMd5(video));

        // A fix after the stop belongs to no recording: the HUD shows no distance.
        MainScreen.fix(a, 50);
        // Child 2 of the status view is the distance line.
        assertEquals("Distance: 0.00 km", ((TextView) ((ViewGroup) a.findViewById(R.id.statusView1)).getChildAt(2)).getText().toString());
    }

    @Test
    public void checksAlertAndOldFixAsksIgnoreOrWait() {
        MainActivity a = MainScreen.open();
        LocationManager lm = (LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS turned off, gps_unavailable appears on its own, and again when record is
        // pressed.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.gps_unavailable), MainScreen.alert());
        a.onClickRecord(null);
        assertEquals(a.getString(R.string.gps_unavailable), MainScreen.alert());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainScreen.fix(a, 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainScreen.click(a, R.id.imageButtonRecord);
        assertEquals(a.getString(R.string.sd_card_not_mounted), MainScreen.alert());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count 1000, then 0 free and 0 available, which gives
        // video_info_disk_full; 500 and 500 then leave room again.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        MainScreen.click(a, R.id.imageButtonRecord);
        assertEquals(a.getString(R.string.video_info_disk_full), MainScreen.alert());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        assertFalse(MainActivity.isRecording);

        Location old = new Location(LocationManager.GPS_PROVIDER);
        // The fix's wall time is three minutes old, while its elapsed-realtime stamp is set to the
        // current clock.
        old.setTime(System.currentTimeMillis() - 3 * 60 * 1000);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        old.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(old);
        // Negative first, then positive: record shows old_gps_lock each time and starts only after
        // the positive answer.
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            MainScreen.click(a, R.id.imageButtonRecord);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.old_gps_lock), shadowOf(dialog).getMessage().toString());
            assertFalse(MainActivity.isRecording);
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(MainActivity.isRecording);
    }

    @Test
    public void timeLimitStopsRecordingAndAutoRestartStartsAgain() {
        MainActivity a = MainScreen.open();
        // A limit of "1" lets recording run through 59 s and stop at 60 s with a toast and a
        // saved, non-empty file.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pref_key_time_limit", "1").commit();
        MainScreen.fix(a, 0);
        // Without auto-restart recording stays stopped; with it, a new recording is running after
        // the stop.
        for (boolean restart : new boolean[] { false, true }) {
            PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_key_auto_restart_recording", restart).commit();
            MainScreen.click(a, R.id.imageButtonRecord);
            ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
            assertTrue(MainActivity.isRecording);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(a.getString(R.string.video_info_max_duration_reached), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(MainActivity.lastSaved).length() > 0);
            assertEquals(restart, MainActivity.isRecording);
        }
    }

    @Test
    public void fixesBeforeAnyAccelerometerReadingStillMakeTheRoute() {
        MainActivity a = MainScreen.open();
        MainScreen.fix(a, 0);
        MainScreen.click(a, R.id.imageButtonRecord);
        for (int i = 1; i <= 3; i++) {
            // Fixes are fed straight through Device.fix a second apart; the first placemark's Z
            // must then be 0.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Device.fix(a, MainScreen.lat(i), -1.0, 100, i);
        }
        MainScreen.click(a, R.id.imageButtonRecord);
        KMLFile route = new KMLFile(MainActivity.lastSaved + ".kml", false, true);
        assertEquals(MainScreen.lat(3), route.getEndPoint().latitude, 1e-9);
        assertEquals(0, data(route.getPlacemarks().get(0), "Z"), 0);
    }

    @Test
    public void routeFileThatCannotBeOpenedStartsNoRecording() {
        MainActivity a = MainScreen.open();
        MainScreen.fix(a, 0);
        // A directory at the temporary route path keeps the KML from being opened as a file, so
        // record starts nothing and mKMLFile stays null.
        new File(Config.getMovieFolder(), "_routeshoot_tmp.mp4.kml").mkdirs();
        MainScreen.click(a, R.id.imageButtonRecord);
        assertFalse(MainActivity.isRecording);
        assertNull(MainActivity.mKMLFile);
    }

    /**
     * Returns the number in the placemark's SimpleData element whose name attribute matches; a
     * missing field throws AssertionError carrying the name.
     */
    private static double data(Element sample, String name) {
        NodeList fields = sample.getElementsByTagName("SimpleData");
        for (int i = 0; i < fields.getLength(); i++) {
            if (((Element) fields.item(i)).getAttribute("name").equals(name)) {
                return Double.parseDouble(fields.item(i).getTextContent());
            }
        }
        throw new AssertionError(name);
    }
}
