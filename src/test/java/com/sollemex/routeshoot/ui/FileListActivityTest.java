/*
 * Tests the recordings list screen with Robolectric. Each test writes recordings into the movie
 * folder (and sometimes the pictures folder) through the Recordings helpers, then opens the list
 * with Recordings.openList(main). It then checks the rows, their colours, the summary line and
 * what is left on disk. setUp makes every AsyncTask run inline, so list loading and deletions have
 * finished before the next statement. Rows come newest first, so the ages passed to video decide
 * each recording's child index. Selection tests work through the long-press listener, the actions
 * popup, the delete dialog and a main-looper idle.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.util.Config;
import device.Device;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/** The file list and its editing, opened from MainActivity's file button. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    private MainActivity main;
    private File movies;
    /**
     * Truncated to whole seconds: 1700000000123 / 1000 * 1000 gives 1700000000000, so every
     * timestamp built as now - age is a whole number of seconds.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    @Before
    public void setUp() {
        // Installs the test device on the application before MainActivity is built two lines
        // below.
        Device.install(RuntimeEnvironment.getApplication());
        // Runs each AsyncTask on the calling thread, so background work that screens start has its
        // results in place by the time the next statement runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        movies = Config.getMovieFolder();
    }

    /**
     * Writes iGV_<stamp>.mp4 of the given number of zero bytes, dated age milliseconds before now,
     * with Recordings.ROUTE as its track. The tests below rely on a sidecar at the same path plus
     * ".kml".
     */
    private File video(String stamp, int bytes, long age) throws Exception {
        return Recordings.record(new File(movies, "iGV_" + stamp + ".mp4"), new byte[bytes], now - age, Recordings.ROUTE, false);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Child index equals adapter position here because each test's few rows all fit on screen from
     * position 0.
     */
    private static CheckBox box(ListView lv, int row) {
        return (CheckBox) lv.getChildAt(row).findViewById(R.id.cbkSelected);
    }

    /**
     * Needs a popup to have been shown first. It calls that popup's item listener directly with
     * the item of the given id instead of tapping the menu.
     */
    private static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void listsRecordingsWithDetailsStatsThumbnailsAndSummary() throws Exception {
        // 1 << 18 = 262144 bytes = 0.25 × 1048576, which the details line and the summary print as
        // "0.25 MB". Two hours old, so it is older than the photo.
        video("20240101100000", 1 << 18, 7200_000);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A photo one hour old with a single route point, so it is the newest item and takes row
        // 0.
        Recordings.record(new File(pictures, "20240103100000.jpg"), Recordings.jpeg(), now - 3600_000,
                new double[][] { Recordings.ROUTE[0] }, false);

        FileListActivity list = Recordings.openList(main).get();
        ListView lv = list.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        View photo = lv.getChildAt(0);
        View video = lv.getChildAt(1);
        // Without a title the name is the stamp reformatted: "20240101100000" becomes "01-01-2024
        // 10:00:00".
        assertEquals("01-01-2024 10:00:00", text(video, R.id.txtVideoName));
        assertTrue(text(video, R.id.txtVideoFileDetails).endsWith(" dur 00:02  0.25 MB"));
        assertEquals("Max Speed:36.00km/h  Max Alt:30.00m  Dist:0.22km", text(video, R.id.txtVideoFileStats));
        // A photo's stats line shows only the altitude of its one point.
        assertEquals("Altitude: 20.00m", text(photo, R.id.txtVideoFileStats));
        // A video row's thumbnail is a LayerDrawable, while the photo's is a bitmap scaled to 96
        // px wide.
        assertTrue(((ImageView) video.findViewById(R.id.imageViewDistance)).getDrawable() instanceof LayerDrawable);
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) photo.findViewById(R.id.imageViewDistance)).getDrawable();
        assertEquals(96, thumb.getBitmap().getWidth());
        assertEquals("2 files - size 0.25 MB", ((TextView) list.findViewById(R.id.textViewSummary)).getText().toString());
    }

    @Test
    public void listsNewestFirstLeavingOutLoopClipsAndUnpairedFilesAndRemovesOrphanKml() throws Exception {
        // Ages of 3 h, 2 h, 1 h (the photo), 0 (the Buffer clip) and 0 (bare) fix the order in
        // which each file would be listed.
        File oldest = video("20240101100000", 1024, 3 * 3600_000);
        KMLFile.setTitleAndDesc(oldest.getPath() + ".kml", "Ride", "Hill");
        video("20240102100000", 1024, 2 * 3600_000);
        Recordings.record(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "20240103100000.jpg"), Recordings.jpeg(), now - 3600_000, new double[][] { Recordings.ROUTE[0] }, false);
        // A clip inside Buffer/ is a loop-recording segment and must not be listed.
        Recordings.record(new File(movies, "Buffer/iGV_20240104100000.mp4"), new byte[1024], now, Recordings.ROUTE, false);
        File bare = video("20240105100000", 1024, 0);
        // Moves bare's sidecar to a name with no video, leaving bare without a track and
        // iGV_gone.mp4.kml without a video.
        new File(bare.getPath() + ".kml").renameTo(new File(movies, "iGV_gone.mp4.kml"));

        ListView lv = Recordings.openList(main).get().getListView();
        // Photo, the 02-01 video and the titled oldest: the Buffer clip, bare and the orphan
        // sidecar are all left out.
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("20240103100000.jpg", text(lv.getChildAt(0), R.id.txtVideoName));
        assertEquals("02-01-2024 10:00:00", text(lv.getChildAt(1), R.id.txtVideoName));
        // With a title and description set, the name shows "title - description" instead of the
        // date.
        assertEquals("Ride - Hill", text(lv.getChildAt(2), R.id.txtVideoName));
        assertFalse(new File(movies, "iGV_gone.mp4.kml").exists());
        assertTrue(new File(oldest.getPath() + ".kml").exists());
    }

    @Test
    public void rowsAreColouredByUploadStatusAndShowImperialUnits() throws Exception {
        // Switches the stats to imperial units for the last assertion.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_key_speed_units", "mph").commit();
        KMLFile.setID(video("20240101100000", 1024, 3 * 3600_000).getPath() + ".kml", "42");
        KMLFile.setID(video("20240102100000", 1024, 2 * 3600_000).getPath() + ".kml", "-1");
        video("20240103100000", 1024, 3600_000);

        ListView lv = Recordings.openList(main).get().getListView();
        // Newest first: row 0 has no ID (grey), row 1 has ID "-1" (red) and row 2 has ID "42"
        // (green).
        int[] colours = { R.color.listitem_video_grey, R.color.listitem_video_red, R.color.listitem_video_green };
        for (int i = 0; i < 3; i++) {
            int colour = main.getResources().getColor(colours[i]);
            assertEquals(colour, ((TextView) lv.getChildAt(i).findViewById(R.id.txtVideoFileDetails)).getCurrentTextColor());
            assertEquals(colour, ((TextView) lv.getChildAt(i).findViewById(R.id.txtVideoFileStats)).getCurrentTextColor());
        }
        // Same route as in metric: 36 km/h / 1.609344 = 22.37 mph, 30 m × 3.28084 = 98.43 ft and
        // 0.22 km is shown as 0.14 miles.
        assertEquals("Max Speed:22.37mph  Max Alt:98.43ft  Dist:0.14miles", text(lv.getChildAt(0), R.id.txtVideoFileStats));
    }

    @Test
    public void longPressSelectsAndDeletesFileKmlMediaRowAndHashAfterConfirming() throws Exception {
        File kept = video("20240101100000", 1 << 18, 7200_000);
        // The newer file, 0.5 MB with an upload ID, is row 0, and kept is row 1.
        File gone = video("20240102100000", 1 << 19, 3600_000);
        KMLFile.setID(gone.getPath() + ".kml", "42");
        SharedPreferences md5 = main.getSharedPreferences("FileMd5", 0);
        // Hashes are stored under the file name plus "MD5". Deleting must remove gone's entry
        // only.
        md5.edit().putString(gone.getName() + "MD5", "a").putString(kept.getName() + "MD5", "b").commit();

        FileListActivity list = Recordings.openList(main).get();
        ListView lv = list.getListView();
        // A long press on any row turns on selection mode, showing every row's checkbox and the
        // button bar.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, box(lv, 0).getVisibility());
        assertEquals(View.VISIBLE, box(lv, 1).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.buttonBar).getVisibility());

        list.findViewById(R.id.btnActions).performClick();
        pick(R.id.menu_select_remaining);
        // "Select remaining" checks only the row whose recording has no upload ID.
        assertTrue(box(lv, 1).isChecked() && !box(lv, 0).isChecked());
        pick(R.id.menu_clear_selections);
        assertFalse(box(lv, 1).isChecked());
        pick(R.id.menu_select_uploaded);
        // "Select uploaded" checks only row 0, the one whose sidecar holds ID "42".
        assertTrue(box(lv, 0).isChecked() && !box(lv, 1).isChecked());
        pick(R.id.menu_delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation counts only the one checked row.
        assertEquals("Delete 1 Videos?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's button run before the checks.
        ShadowLooper.idleMainLooper();

        // A delete removes the video, its sidecar and its MD5 entry together.
        assertFalse(gone.exists() || new File(gone.getPath() + ".kml").exists() || md5.contains(gone.getName() + "MD5"));
        assertTrue(kept.exists() && md5.contains(kept.getName() + "MD5"));
        // The recordings were entered in MediaStore when written. Only kept's row may remain.
        try (Cursor rows = main.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media.DATA }, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(kept.getPath(), rows.getString(0));
        }
        assertEquals(1, lv.getAdapter().getCount());
        // The list reloads, and its summary counts only kept's 0.25 MB.
        assertEquals("1 files - size 0.25 MB", ((TextView) list.findViewById(R.id.textViewSummary)).getText().toString());
        // After a delete, selection mode ends and the bar and checkboxes are hidden.
        assertEquals(View.GONE, list.findViewById(R.id.buttonBar).getVisibility());
        assertEquals(View.GONE, box(lv, 0).getVisibility());
    }

    @Test
    public void cancelledDeleteAndCloseKeepFilesAndRestoreTheList() throws Exception {
        File kept = video("20240101100000", 1024, 3600_000);
        FileListActivity list = Recordings.openList(main).get();
        ListView lv = list.getListView();

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        box(lv, 0).performClick();
        // Opens the actions popup by calling showMenu with the button directly instead of clicking
        // it.
        list.showMenu(list.findViewById(R.id.btnActions));
        pick(R.id.menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling keeps both the video and its sidecar, and still leaves selection mode.
        assertTrue(kept.exists() && new File(kept.getPath() + ".kml").exists());
        assertEquals(View.GONE, list.findViewById(R.id.buttonBar).getVisibility());

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        box(lv, 0).performClick();
        // Close leaves selection mode, emptying selectedItems and unchecking and hiding each box.
        list.findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.selectedItems.isEmpty());
        assertEquals(View.GONE, list.findViewById(R.id.buttonBar).getVisibility());
        assertEquals(View.GONE, box(lv, 0).getVisibility());
        assertFalse(box(lv, 0).isChecked());
    }
}
