/*
 * Robolectric tests drive the file list's batch upload against a local Portal that logs each
 * request. Each test creates recordings, enters account details through ShareVideoTest helpers,
 * selects every row and fires the upload menu item. It then waits on the alert text and checks the
 * portal log, the KML upload status and the row colours. The portal runs once for the whole class,
 * and its log is cleared before each test so assertions see only that test's requests.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import device.Device;
import device.Portal;
import java.io.File;
import java.io.RandomAccessFile;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Batch upload of the selected entries of the file list to the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BatchUploadTest {

    private static Portal portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = Portal.start("rider", "secret");
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    @Before
    public void setUp() {
        Device.install(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainActivity.class).setup();
        portal.log.clear();
    }

    /** Opens the list, long-presses a row and ticks every row. */
    private static FileListActivity listWithAllSelected() throws Exception {
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class).setup().get();
        // The adapter is not yet set when setup returns, so the test polls for it before touching
        // rows.
        Portal.await(() -> list.getListAdapter() != null);
        ListView rows = list.getListView();
        // Idling the main looper lays out the rows so that getChildAt returns views.
        ShadowLooper.idleMainLooper();
        // The long press on row 0 comes first and turns on selection before the boxes are ticked.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).findViewById(R.id.cbkSelected).performClick();
        }
        // Only laid-out children get ticked, so this check fails if any row was off screen and
        // left unselected.
        assertEquals(rows.getCount(), list.selectedItems.size());
        return list;
    }

    private static void upload(FileListActivity list) {
        // The actions button opens a popup menu, and its upload item is passed straight to
        // onMenuItemClick.
        list.findViewById(R.id.btnActions).performClick();
        list.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_upload));
    }

    @Test
    public void uploadSendsEachSelectedEntryAndCountsThem() throws Exception {
        ShareVideoTest.account("rider", "secret", portal.host());
        File first = ShareVideoTest.recording("iGV_20240601080000.mp4", 200000);
        File second = ShareVideoTest.recording("iGV_20240601090000.mp4", 300000);
        FileListActivity list = listWithAllSelected();

        upload(list);
        // Upload finishes in the background, so the alert is polled for instead of read at once.
        Portal.await(() -> "2 videos have uploaded.".equals(ShareVideoTest.alertText()));

        for (File video : new File[] { first, second }) {
            assertEquals(KMLFile.Statistics.UploadStatus.UPLOADED, KMLFile.getStats(video.getPath() + ".kml").uploadStatus);
            // Each file must show UPLOADED in its KML stats and have a journal request naming it
            // in the portal log.
            assertTrue(portal.log.stream().anyMatch(l -> l.startsWith("journal ") && l.contains(video.getName())));
        }
        int green = list.getResources().getColor(R.color.listitem_video_green);
        ListView rows = list.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // getView with no recycled view builds each row afresh, so the colour reflects the
            // current upload state.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(green, ((TextView) row.findViewById(R.id.txtVideoFileDetails)).getCurrentTextColor());
        }
    }

    @Test
    public void checksStopTheUploadWithTheirAlerts() throws Exception {
        File big = ShareVideoTest.recording("iGV_20240601100000.mp4", 1000);
        // Growing the file to 2,100,000,000 bytes sets off the larger-than-2gb check without
        // writing any data.
        try (RandomAccessFile grow = new RandomAccessFile(big, "rw")) {
            grow.setLength(2100000000L);
        }
        FileListActivity list = listWithAllSelected();

        // Each upload meets one failing check, and the next line repairs it so the following
        // upload reaches the next check, fixing the order as account, server, network,
        // credentials, size.
        upload(list);
        assertEquals("Account details not entered", ShareVideoTest.alertText());
        ShareVideoTest.account("rider", "secret", "");
        upload(list);
        assertEquals("Server url not entered", ShareVideoTest.alertText());
        ShareVideoTest.account("rider", "secret", portal.host());
        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        upload(list);
        assertEquals(list.getString(R.string.network_unavailable), ShareVideoTest.alertText());
        // The saved network info is restored so the later steps can reach the portal.
        shadowOf(cm).setActiveNetworkInfo(network);
        ShareVideoTest.account("rider", "wrong", portal.host());
        upload(list);
        Portal.await(() -> "Failed to verify user account".equals(ShareVideoTest.alertText()));
        ShareVideoTest.account("rider", "secret", portal.host());
        upload(list);
        Portal.await(() -> "A file selected is larger than 2gb, please use the web uploader".equals(ShareVideoTest.alertText()));
        // No upload request at all shows that every check stopped the batch before any file was
        // sent.
        assertTrue(portal.log.stream().noneMatch(l -> l.startsWith("upload ")));
    }

    @Test
    public void anEntryThePortalRefusesIsTriedTwiceAndReportedAsFailed() throws Exception {
        ShareVideoTest.account("rider", "secret", portal.host());
        ShareVideoTest.recording("iGV_20240601110000.mp4", 1000);
        // The zero-length recording is expected to fail while the other uploads.
        File empty = ShareVideoTest.recording("iGV_20240601120000.mp4", 0);
        FileListActivity list = listWithAllSelected();

        upload(list);
        Portal.await(() -> "1  video has uploaded \n1  video failed to upload".equals(ShareVideoTest.alertText()));
        // Exactly two upload requests for the empty file mean one retry and no more.
        assertEquals(2, portal.log.stream().filter(l -> l.startsWith("upload " + empty.getName())).count());
    }

    @Test
    public void uploadKeepsTheScreenWorkingWhileTheAccountCheckWaits() throws Exception {
        ShareVideoTest.account("rider", "secret", portal.host());
        ShareVideoTest.recording("iGV_20240601130000.mp4", 1000);
        FileListActivity list = listWithAllSelected();

        // While the portal is paused, upload must still return within 10000 ms, so the account
        // check does not hold up the caller.
        portal.pause();
        long start = System.currentTimeMillis();
        try {
            upload(list);
        } finally {
            // Resumed in finally so that a failure here cannot leave the shared portal paused for
            // later tests.
            portal.resume();
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
        Portal.await(() -> "1  video has uploaded".equals(ShareVideoTest.alertText()));
    }
}
