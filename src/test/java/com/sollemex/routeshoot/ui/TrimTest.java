/*
 * Builds a 6-second clip, copied from LoopRecordingTest.CLIP6, with a route of seven placemarks,
 * and opens it in PlaybackActivity. setUp then calls the VideoView's prepared listener with a
 * MediaPlayer prepared on that file. The tests move the RangeBar thumbs and check the start and
 * end labels, run a named trim and check the new clip and route, and check that the position
 * marker follows a seek after a cancelled trim. A trimmed clip is checked for length, rebased
 * sample times, statistics, media scan and stored MD5.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import com.edmodo.rangebar.RangeBar;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.util.Config;
import device.Device;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The Trim tab of playback cuts a named clip and its route. */
@RunWith(RobolectricTestRunner.class)
public class TrimTest {
    private PlaybackActivity playback;

    @Before
    public void setUp() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        MainActivity.mode = 1;
        // Turns on video hashing, so the trimmed clip gets a stored MD5 that must match its real
        // one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_hash_video", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();

        // a recorded 6 s clip with a fix each second: samples 1..6 (0 is the start placemark)
        Config.getMovieFolder().mkdirs();
        File video = new File(Config.getMovieFolder(), "iGV_20240101120000.mp4");
        Files.copy(LoopRecordingTest.CLIP6.toPath(), video.toPath());
        KMLFile kml = new KMLFile(video.getPath() + ".kml");
        // Sample s has latitude 51.5 + s × 0.0001, altitude 100 + s, speed s and a time s seconds
        // after the first; s = 3 gives 51.5003, the marker position expected after seeking to 3000
        // ms.
        for (int s = 0; s <= 6; s++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(51.5 + s * 0.0001);
            l.setLongitude(-0.1);
            l.setAltitude(100 + s);
            l.setSpeed(s);
            l.setTime(1700000000000L + s * 1000L);
            kml.addPlaceMark(l, s, 0, 0, 9.8f);
        }
        kml.closeFile(6.0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("video_item", Uri.fromFile(video));
        playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // Runs work posted while the activity was built before the prepared callback is delivered.
        ShadowLooper.idleMainLooper();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        // Robolectric's VideoView does not prepare media itself, so the listener the activity
        // registered is called by hand with a real MediaPlayer.
        shadowOf((android.widget.VideoView) playback.findViewById(R.id.videoView1))
                .getOnPreparedListener().onPrepared(player);
    }

    /** Types text a key at a time, as the keyboard hands it to the field's filter. */
    private static String type(EditText field, String text) {
        // Appending one character at a time passes each key through the field's filter; "my clip!"
        // ends as "my_clip", with the space turned to an underscore and "!" dropped.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
        return field.getText().toString();
    }

    @Test
    public void trimCutsChosenSecondsIntoNamedClipAndRoute() throws Exception {
        playback.findViewById(R.id.btnTrim).performClick();
        RangeBar bar = playback.findViewById(R.id.rangeBarTrim);
        // Thumb indices are seconds: 2 and 5 show as 0:00:02 and 0:00:05.
        bar.setThumbIndices(2, 5);
        assertEquals("0:00:02", ((TextView) playback.findViewById(R.id.txtStart)).getText().toString());
        assertEquals("0:00:05", ((TextView) playback.findViewById(R.id.txtEnd)).getText().toString());

        playback.findViewById(R.id.btnTrimVideo).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("my_clip", type((EditText) shadowOf(ask).getView(), "my clip!"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to 1500 × 20 ms, 30 s, for the progress dialog to close, running main-looper
        // work on each pass.
        for (int i = 0; i < 1500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());

        File trimmed = new File(Config.getMovieFolder(), "iGV_my_clip.mp4");
        // 5 − 2 = 3 s of video, allowed ±200 ms.
        assertEquals(3000, Device.durationMs(trimmed.getPath()), 200);
        // samples 2..5 only, counted from the new start
        KMLFile kml = new KMLFile(trimmed.getPath() + ".kml", false, true);
        // Samples 2 to 5 keep their speeds 2.0 to 5.0, but their times restart at 0, giving 0 to
        // 3.
        assertEquals(Arrays.asList(0, 1, 2, 3), kml.getTimeArray());
        assertEquals(Arrays.asList(2.0, 3.0, 4.0, 5.0), kml.getSpeedArray());
        KMLFile.Statistics stats = KMLFile.getStats(trimmed.getPath() + ".kml");
        // Elapsed time is 3 s and the top speed is 5, from the last kept sample.
        assertEquals(3.0, stats.elapsedTime, 1e-6);
        assertEquals(5.0, stats.maxSpeed, 1e-6);
        assertTrue(LoopRecordingTest.scanned(trimmed));
        assertEquals(Recordings.md5(trimmed), Recordings.storedMd5(trimmed));
    }

    @Test
    public void rightPinGoesBackToTheClipsEnd() {
        RangeBar bar = playback.findViewById(R.id.rangeBarTrim);
        // Moving the right thumb in to 3 and back to 6 must show the clip's end, 0:00:06, again.
        bar.setThumbIndices(1, 3);
        bar.setThumbIndices(1, 6);
        assertEquals("0:00:06", ((TextView) playback.findViewById(R.id.txtEnd)).getText().toString());
    }

    @Test
    public void markerFollowsTheVideoAgainAfterTheTrimDialogIsCancelled() {
        playback.findViewById(R.id.btnTrimVideo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        ((android.widget.VideoView) playback.findViewById(R.id.videoView1)).seekTo(3000);
        // One second of looper time lets the marker update after the seek to 3000 ms, which lands
        // on sample 3.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Marker current = ReflectionHelpers.getField(playback, "mCurrentPointMarker");
        assertEquals(new LatLng(51.5003, -0.1), current.getPosition());
    }
}
