/*
 * A Robolectric test enables four of the six bookmark slots through MainScreen, records across six
 * numbered fixes while tapping bookmark buttons, then reads the saved video's KML. It checks
 * button visibility and tinting on screen. It then checks which fix positions were stored as point
 * bookmarks and which runs of fixes as linear ones.
 */
package com.sollemex.routeshoot.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Point and linear bookmarks taken while recording end up in the video's KML. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRecordingTest {

    @After
    public void reset() {
        MainScreen.reset();
    }

    @Test
    public void bookmarksWhileRecordingAreWrittenIntoKml() {
        MainActivity a = MainScreen.open("pref_key_bookmarks", "pref_key_bookmark_1_enabled",
                "pref_key_bookmark_2_enabled", "pref_key_bookmark_3_enabled", "pref_key_bookmark_5_enabled");
        int[] buttons = { R.id.imageButtonBookmark1, R.id.imageButtonBookmark2, R.id.imageButtonBookmark3,
                R.id.imageButtonBookmark4, R.id.imageButtonBookmark5, R.id.imageButtonBookmark6 };
        MainScreen.fix(a, 0);
        MainScreen.click(a, R.id.imageButtonRecord);
        // Only the enabled slots 1, 2, 3 and 5 show while recording.
        assertEquals("+++-+-", each(a, buttons, v -> v.getVisibility() == View.VISIBLE));

        MainScreen.fix(a, 1);
        MainScreen.click(a, buttons[0]);
        assertEquals(a.getString(R.string.static_bookmark_taken), ShadowToast.getTextOfLatestToast());
        MainScreen.click(a, buttons[1]);
        // Only the active linear bookmark on button 2 carries a colour filter; the tapped point
        // bookmark leaves none.
        assertEquals("-+----", each(a, buttons, v -> v.getBackground().getColorFilter() != null));
        MainScreen.fix(a, 2);
        MainScreen.click(a, buttons[2]);
        MainScreen.fix(a, 3);
        MainScreen.click(a, buttons[1]);
        MainScreen.click(a, buttons[4]);
        MainScreen.fix(a, 4);
        MainScreen.fix(a, 5);
        MainScreen.click(a, R.id.imageButtonRecord);
        assertEquals(View.INVISIBLE, a.findViewById(buttons[0]).getVisibility());

        KMLFile kml = new KMLFile(MainActivity.lastSaved + ".kml", false, true);
        assertEquals(asList(at(1)), kml.getBookmarkPoint(1));
        assertEquals(asList(at(2)), kml.getBookmarkPoint(2));
        assertEquals(asList(), kml.getBookmarkPoint(3));
        // A route holds the fixes that arrive while it is on: button 2 went on after fix 1 and off
        // after fix 3, giving fixes 2 and 3. Button 5 went on after fix 3 and was ended by the
        // stop after fix 5, giving 4 and 5.
        assertEquals(asList(asList(at(2), at(3))), kml.getBookmarkRoute(1));
        assertEquals(asList(asList(at(4), at(5))), kml.getBookmarkRoute(2));
        assertEquals(asList(), kml.getBookmarkRoute(3));
    }

    /** "+" for each button that passes, "-" for the others. */
    private static String each(MainActivity a, int[] buttons, Predicate<View> test) {
        String result = "";
        for (int id : buttons) {
            result += test.test(a.findViewById(id)) ? "+" : "-";
        }
        return result;
    }

    /**
     * Expected KML position of a numbered fix: MainScreen's latitude for it and longitude -1.0.
     */
    private static LatLng at(int fix) {
        return new LatLng(MainScreen.lat(fix), -1.0);
    }
}
