/*
 * Drives MainActivity through MainScreen and, after each horizontal swipe on the preview, checks
 * the mode index, which action button is visible and which of the three labels is highlighted. A
 * swipe from x 100 to 300 moves toward photo mode 0, and a swipe from 300 to 100 moves toward loop
 * mode 2. Loop mode is reachable only when open is given the loop recording preference key. The
 * second test also checks that a swipe does nothing while a video is recording.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import com.sollemex.routeshoot.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A swipe on the preview switches photo / video / loop mode. */
@RunWith(RobolectricTestRunner.class)
public class ModeSwipeTest {

    @After
    public void reset() {
        MainScreen.reset();
    }

    @Test
    public void swipesMovePhotoVideoLoopAndBack() {
        MainActivity a = MainScreen.open("pref_key_loop_recording");
        MainScreen.swipe(a, 100, 300);
        MainScreen.swipe(a, 100, 300);
        assertMode(a, 0, R.id.imageButtonShoot, R.id.lblCamera);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageButtonRecord).getVisibility());

        // Three swipes starting from mode 0 end on mode 2, so a swipe past the last mode leaves it
        // there instead of wrapping round.
        for (int i = 0; i < 3; i++) {
            MainScreen.swipe(a, 300, 100);
        }
        assertMode(a, 2, R.id.btnSave, R.id.lblDashCam);
        assertNotNull("loop recording runs", ReflectionHelpers.getField(a, "mMediaRecorder"));

        MainScreen.swipe(a, 100, 300);
        assertMode(a, 1, R.id.imageButtonRecord, R.id.lblRouteShoot);
        assertEquals(View.GONE, a.findViewById(R.id.btnSave).getVisibility());
        assertNull("loop recording stopped", ReflectionHelpers.getField(a, "mMediaRecorder"));
        // Back in video mode the record button records a video of its own.
        MainScreen.fix(a, 0);
        MainScreen.click(a, R.id.imageButtonRecord);
        MainScreen.fix(a, 1);
        MainScreen.click(a, R.id.imageButtonRecord);
        // A fix is supplied before the start click and before the stop click, and the saved name
        // must be iGV_ followed by fourteen digits, the same form as the names the playback tests
        // record.
        assertTrue(MainActivity.lastSaved.matches(".*/iGV_\\d{14}\\.mp4"));
    }

    @Test
    public void noLoopModeWithoutLoopRecordingAndNoSwitchWhileRecording() {
        MainActivity a = MainScreen.open();
        // Without the loop recording preference the loop label is hidden outright, not just left
        // white.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.lblDashCam).getVisibility());
        MainScreen.swipe(a, 300, 100);
        assertMode(a, 1, R.id.imageButtonRecord, R.id.lblRouteShoot);
        MainScreen.fix(a, 0);
        MainScreen.click(a, R.id.imageButtonRecord);
        // The record click started a video, so this swipe toward photo mode must leave the mode at
        // 1.
        MainScreen.swipe(a, 100, 300);
        assertMode(a, 1, R.id.imageButtonRecord, R.id.lblRouteShoot);
    }

    private static void assertMode(MainActivity a, int mode, int button, int label) {
        assertEquals(mode, MainActivity.mode);
        assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
        // Only the current mode's label may be drawn in rsBlue, and each of the other two must be
        // white.
        for (int id : new int[] { R.id.lblCamera, R.id.lblRouteShoot, R.id.lblDashCam }) {
            assertEquals(id == label ? a.getResources().getColor(R.color.rsBlue) : Color.WHITE,
                    ((TextView) a.findViewById(id)).getCurrentTextColor());
        }
    }
}
