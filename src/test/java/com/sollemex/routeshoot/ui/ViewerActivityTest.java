/*
 * Writes a 160x120 JPEG with a one-point route into the public Pictures folder, sets its EXIF
 * orientation to ROTATE_90 and opens it from the file list in ViewerActivity. The test checks that
 * the ImageView keeps the stored width and height while the view is rotated 90 degrees, and that
 * the map's first two markers both sit on the photo's point. AsyncTasks run inline on the calling
 * thread, so list loading completes during the calls that start it.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.ExifInterface;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sollemex.routeshoot.R;
import device.Device;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Viewer: a photo tapped in the file list, turned by its EXIF orientation, its point on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {

    @Test
    public void showsPhotoTurnedByExifWithItsPointOnTheMap() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        // Runnable::run makes each AsyncTask execute right away on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "20240103100000.jpg");
        // The single route point's first two values are the latitude and longitude later expected
        // on the map, 48.85 and 2.35.
        Recordings.record(photo, Recordings.jpeg(), System.currentTimeMillis(), new double[][] { { 48.85, 2.35, 35, 0 } }, false);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        FileListActivity list = Recordings.openList(main).get();
        ListView lv = list.getListView();
        // The only photo is row 0 of the list.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The viewer is built from the intent the list item click started.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        ImageView image = viewer.findViewById(R.id.imageViewer);
        // the 160x120 picture as stored, turned once, by the view
        assertArrayEquals(new int[] { 160, 120 }, new int[] { image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight() });
        assertEquals(90f, image.getRotation(), 0);
        // Both of the first two markers on the viewer's map must be at the route's one point.
        List<Marker> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer, "mMap"), "mMarkers");
        assertEquals(new LatLng(48.85, 2.35), markers.get(0).getPosition());
        assertEquals(new LatLng(48.85, 2.35), markers.get(1).getPosition());
    }
}
