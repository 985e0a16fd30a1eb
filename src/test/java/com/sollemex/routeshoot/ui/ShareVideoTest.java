/*
 * Exercises sharing a recorded clip: a PlaybackActivity or ViewerActivity is opened on a file
 * written by recording(), its share button starts ShareFileActivity, and clicking upload there
 * sends the clip to one Portal started for the whole class with the account "rider"/"secret".
 * Before each share, account() stores the user, password and portal host in the default shared
 * preferences. Outcomes are read from the latest non-progress alert, from private activity fields
 * read by reflection, from the route KML beside the video and from lines in portal.log. Upload
 * results are waited for with Portal.await rather than asserted straight after the click.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import device.Device;
import device.Portal;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Share one video from Playback/Viewer through ShareFileActivity to the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareVideoTest {

    /**
     * Static and shared by every test: it is started once in startPortal and stopped once in
     * stopPortal, so its log carries over between tests unless cleared.
     */
    private static Portal portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        // These are the only credentials the portal accepts, so tests that expect success pass the
        // same pair to account(), and "wrong" is refused.
        portal = Portal.start("rider", "secret");
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    @Before
    public void setUp() {
        // Runs before MainActivity is built, so the activity starts with whatever Device.install
        // has set on the application.
        Device.install(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared per test because the portal is shared; the cancel test, for example, asserts
        // that no "journal " line exists at all.
        portal.log.clear();
    }

    /** A recorded clip of the given size (a photo for .jpg) with a three-fix route KML beside it, scanned. */
    static File recording(String name, long bytes) throws IOException {
        // The cast limits a clip to int range; the largest size used, 24000000, fits. Seeding
        // Random with the size makes two clips of the same size byte-for-byte equal.
        byte[] clip = new byte[(int) bytes];
        new Random(bytes).nextBytes(clip);
        // The file goes into a RouteShoot folder under external storage. A name ending ".jpg" gets
        // Recordings.jpeg() instead of the random bytes, so for photos the size only seeds unused
        // bytes.
        return Recordings.record(new File(new File(Environment.getExternalStorageDirectory(), "RouteShoot"), name),
                name.endsWith(".jpg") ? Recordings.jpeg() : clip, System.currentTimeMillis(), Recordings.ROUTE, false);
    }

    static void account(String user, String password, String host) {
        // Keys are literal strings here. commit() writes synchronously, so a share click right
        // after this already sees the values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_routeshoot_userid", user).putString("pref_key_routeshoot_password", password)
                .putString("pref_key_commercial_url", host).commit();
    }

    private static PlaybackActivity playback(File video) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra(FileListActivity.VIDEO_URI, Uri.fromFile(video));
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // Waits until the activity has loaded the route into mKMLFile so share() starts from a
        // loaded route; the last test builds its activity without this wait.
        Portal.await(() -> ReflectionHelpers.getField(playback, "mKMLFile") != null);
        return playback;
    }

    private ShareFileActivity share(PlaybackActivity playback) {
        playback.findViewById(R.id.btnShare).performClick();
        // The test builds ShareFileActivity from the very intent the share click started, so
        // extras such as the KML path reach it unchanged.
        Intent started = shadowOf(playback).getNextStartedActivity();
        assertEquals(ShareFileActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ShareFileActivity.class, started).setup().get();
    }

    static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest dialog may be the upload progress;
        // mapping it to null, like no dialog at all, keeps awaits waiting for a real result
        // message.
        return alert == null || alert instanceof ProgressDialog ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    @Test
    public void shareUploadsTheVideoWithTitleAndStoresItsId() throws Exception {
        account("rider", "secret", portal.host());
        File video = recording("iGV_20240501093000.mp4", 300000);
        ShareFileActivity share = share(playback(video));

        ((EditText) share.findViewById(R.id.editTextTitle)).setText("Morning ride");
        ((EditText) share.findViewById(R.id.editTextDescription)).setText("Hill loop");
        share.findViewById(R.id.imageButtonUpload).performClick();
        // Completes only once the latest alert is the success message; until then alertText()
        // returns the progress dialog's null or an unrelated message.
        Portal.await(() -> share.getString(R.string.result_upload_successful).equals(alertText()));

        // Progress is counted in bytes: when done, both the maximum and the progress equal the
        // 300000-byte clip size.
        ProgressDialog progress = ReflectionHelpers.getField(share, "uploadProgressDialog");
        assertEquals(300000, progress.getMax());
        assertEquals(300000, progress.getProgress());
        String kml = video.getPath() + ".kml";
        assertEquals(KMLFile.Statistics.UploadStatus.UPLOADED, KMLFile.getStats(kml).uploadStatus);
        // The stored title joins title and description with " - ": "Morning ride" and "Hill loop"
        // give "Morning ride - Hill loop".
        assertEquals("Morning ride - Hill loop", KMLFile.getTitleAndDesc(kml));
        // The portal must log a journal line that names the clip and ends with the same joined
        // summary.
        assertTrue(portal.log.stream().anyMatch(l -> l.startsWith("journal ") && l.contains("iGV_20240501093000.mp4")
                && l.endsWith("summary=Morning ride - Hill loop")));
    }

    @Test
    public void shareAsksForCredentialsAndConfirmsAReupload() throws Exception {
        // No account() call here, so no credentials are stored, and sharing from both screens
        // first shows error_no_credentials.
        File video = recording("iGV_20240501100000.mp4", 1000);
        File photo = recording("iGV_20240501100500.jpg", 1000);
        PlaybackActivity playback = playback(video);
        playback.findViewById(R.id.btnShare).performClick();
        assertEquals(playback.getString(R.string.error_no_credentials), alertText());
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, new Intent()
                .putExtra(FileListActivity.VIDEO_URI, Uri.fromFile(photo))).setup().get();
        // Cleared so the viewer's alert cannot be mistaken for the one left by the playback
        // screen.
        ShadowAlertDialog.reset();
        viewer.findViewById(R.id.btnShare).performClick();
        assertEquals(viewer.getString(R.string.error_no_credentials), alertText());

        account("rider", "secret", portal.host());
        // Giving the route an ID marks the clip as uploaded, so the next share asks
        // video_already_uploaded before it starts anything.
        KMLFile.setID(video.getPath() + ".kml", "1001");
        playback.findViewById(R.id.btnShare).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(playback.getString(R.string.video_already_uploaded), alertText());
        assertEquals(null, shadowOf(playback).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets main-thread work queued by the positive button run before checking that
        // ShareFileActivity was started.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(playback).getNextStartedActivity());
    }

    @Test
    public void emptyTitleDisablesUploadAndARefusedLoginStopsIt() throws Exception {
        // "wrong" differs from the portal's "secret", so the account check at upload is refused.
        account("rider", "wrong", portal.host());
        ShareFileActivity share = share(playback(recording("iGV_20240501110000.mp4", 1000)));
        EditText title = share.findViewById(R.id.editTextTitle);

        // An empty title disables upload; any text enables it again.
        title.setText("");
        assertFalse(share.findViewById(R.id.imageButtonUpload).isEnabled());
        title.setText("Ride");
        assertTrue(share.findViewById(R.id.imageButtonUpload).isEnabled());
        share.findViewById(R.id.imageButtonUpload).performClick();
        Portal.await(() -> "Failed to verify user account".equals(alertText()));
        assertTrue(portal.log.contains("ValidateUserRS Invalid user name or password"));
    }

    @Test
    public void cancelEndsWithTheCancelledDialogAndIdMinusOne() throws Exception {
        account("rider", "secret", portal.host());
        // 24000000 bytes keeps the upload running long enough to cancel it partway.
        File video = recording("iGV_20240501120000.mp4", 24000000);
        ShareFileActivity share = share(playback(video));
        ((EditText) share.findViewById(R.id.editTextTitle)).setText("Long ride");

        share.findViewById(R.id.imageButtonUpload).performClick();
        // uv is set once the upload has started; its connection field is only looked at after
        // that.
        Portal.await(() -> ReflectionHelpers.getField(share, "uv") != null);
        // Pausing keeps the transfer from finishing before Cancel is pressed. resume() sits in
        // finally because the portal is shared, so a failing await must not leave it paused for
        // later tests.
        portal.pause();
        try {
            Portal.await(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(share, "uv"), "connection") != null);
            ProgressDialog progress = ReflectionHelpers.getField(share, "uploadProgressDialog");
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } finally {
            portal.resume();
        }
        Portal.await(() -> share.getString(R.string.result_upload_cancelled).equals(alertText()));

        // A cancelled upload leaves the route INCOMPLETE and logs no journal entry.
        assertEquals(KMLFile.Statistics.UploadStatus.INCOMPLETE, KMLFile.getStats(video.getPath() + ".kml").uploadStatus);
        assertFalse(portal.log.stream().anyMatch(l -> l.startsWith("journal ")));
    }

    @Test
    public void uploadKeepsTheScreenWorkingWhileTheAccountCheckWaits() throws Exception {
        account("rider", "secret", portal.host());
        ShareFileActivity share = share(playback(recording("iGV_20240501130000.mp4", 1000)));
        ((EditText) share.findViewById(R.id.editTextTitle)).setText("Ride");

        // With the portal paused, the account check cannot finish; the click must still return,
        // here within 10000 ms, and the upload completes after resume().
        portal.pause();
        long start = System.currentTimeMillis();
        try {
            share.findViewById(R.id.imageButtonUpload).performClick();
        } finally {
            portal.resume();
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
        Portal.await(() -> share.getString(R.string.result_upload_successful).equals(alertText()));
    }

    @Test
    public void shareBeforeTheMapHasLoadedTheRouteOpensTheShareScreen() throws Exception {
        account("rider", "secret", portal.host());
        File video = recording("iGV_20240501140000.mp4", 1000);
        File photo = recording("iGV_20240501140500.jpg", 1000);
        // resumed, before the main looper has run the map's first camera change
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, new Intent()
                .putExtra(FileListActivity.VIDEO_URI, Uri.fromFile(video))).create().start().postCreate(null).resume().get();
        // Even before the map has run, the share screen receives the route path, which is the
        // video path plus ".kml".
        assertEquals(video.getPath() + ".kml", share(playback).getIntent().getStringExtra(PlaybackActivity.KML_FILE_PATH));

        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, new Intent()
                .putExtra(FileListActivity.VIDEO_URI, Uri.fromFile(photo))).create().start().postCreate(null).resume().get();
        viewer.findViewById(R.id.btnShare).performClick();
        // The viewer puts the photo's route path, photo path plus ".kml", straight into the intent
        // it starts.
        assertEquals(photo.getPath() + ".kml", shadowOf(viewer).getNextStartedActivity().getStringExtra(ViewerActivity.KML_FILE_PATH));
    }
}
