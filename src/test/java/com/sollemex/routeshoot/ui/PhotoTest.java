/*
 * Takes photos in photo mode and checks what is saved: a JPEG in the public Pictures folder, a KML
 * beside it whose start and end are one shared location, a MediaStore row for the file, and the
 * picture opened from the file list in ViewerActivity. Native graphics mode lets the viewer decode
 * the saved JPEG into a drawable with its real pixel size. The second test turns every location
 * provider off and checks that the photo and its KML are still written and that the camera preview
 * is running again.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.widget.ImageView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A photo with its one-point KML, taken in photo mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    @After
    public void reset() {
        MainScreen.reset();
    }

    @Test
    public void shootSavesJpgWithOnePointKmlAndScansIt() {
        MainActivity a = MainScreen.open();
        // One swipe from x 100 to 300 moves to photo mode, where the shoot button is the one
        // shown.
        MainScreen.swipe(a, 100, 300);
        MainScreen.click(a, R.id.imageButtonShoot);
        // With no location yet, the photo is still saved and a toast says it has no GPS.
        assertEquals(a.getString(R.string.image_saved_no_gps), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        MainScreen.fix(a, 3);
        MainScreen.click(a, R.id.imageButtonShoot);
        // After fix 3 the shot has a location, so no toast is shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        File photo = new File(MainActivity.lastSaved);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        KMLFile kml = new KMLFile(photo.getPath() + ".kml", false, true);
        assertEquals(MainScreen.lat(3), kml.getStartPoint().latitude, 1e-9);
        assertEquals(MainScreen.lat(3), kml.getEndPoint().latitude, 1e-9);
        // A photo's KML holds a single point: start and end both carry fix 3's latitude, and the
        // route list is empty.
        assertEquals(0, kml.getRoute().size());
        try (Cursor row = a.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { photo.getPath() }, null)) {
            // Exactly one MediaStore row with this path shows the new photo was scanned into the
            // media database.
            assertEquals(1, row.getCount());
        }

        // the list opens it in the viewer with the camera's picture, of its default picture size
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With AsyncTasks run inline, the list's rows are loaded by the time get returns, so row 0
        // exists when it is clicked.
        FileListActivity files = Recordings.openList(a).get();
        files.getListView().performItemClick(files.getListView().getChildAt(0), 0, 0);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        Drawable picture = ((ImageView) viewer.findViewById(R.id.imageViewer)).getDrawable();
        assertArrayEquals(new int[] { 1280, 960 }, new int[] { picture.getIntrinsicWidth(), picture.getIntrinsicHeight() });
    }

    @Test
    public void shootWithLocationOffSavesThePhotoAndRestartsThePreview() {
        MainActivity a = MainScreen.open();
        MainScreen.swipe(a, 100, 300);
        LocationManager lm = (LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Every provider is disabled, so no fix can arrive before or during the shot.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        MainScreen.click(a, R.id.imageButtonShoot);
        assertEquals(a.getString(R.string.image_saved_no_gps), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(MainActivity.lastSaved + ".kml").exists());
        // The preview must be running again after the shot, even though saving went the
        // no-location way.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(a, "mCamera")).isPreviewing());
    }
}
