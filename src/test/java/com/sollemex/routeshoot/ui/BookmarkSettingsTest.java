/*
 * Robolectric tests open bookmark settings the way the settings screen does and check which
 * choices reach SharedPreferences and when. They then start a recording and see which bookmark
 * buttons MainActivity shows. The master switch is written on click, while slot titles are written
 * only when the bookmark activity pauses and stops. MainScreen opens MainActivity before each test
 * and resets afterwards.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.custom.BookmarkSettingsView;
import device.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Bookmark settings, opened from the settings screen's Bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSettingsTest {

    private static final int[] BUTTONS = { R.id.imageButtonBookmark1, R.id.imageButtonBookmark2,
            R.id.imageButtonBookmark3, R.id.imageButtonBookmark4, R.id.imageButtonBookmark5, R.id.imageButtonBookmark6 };

    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        main = MainScreen.open();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    @After
    public void tearDown() {
        MainScreen.reset();
    }

    /**
     * The Bookmarks click listener starts the bookmark activity, and that started intent is used
     * to build it.
     */
    private ActivityController<BookmarkSettingsActivity> open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference bookmarks = settings.findPreference(settings.getString(R.string.pref_key_bookmarks));
        bookmarks.getOnPreferenceClickListener().onPreferenceClick(bookmarks);
        return Robolectric.buildActivity(BookmarkSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    private static View part(BookmarkSettingsActivity a, int row, int child) {
        return ((BookmarkSettingsView) a.findViewById(row)).getChildAt(child); // 0 icon, 1 title, 2 box
    }

    private void record() {
        // A fix is given before Record is pressed; isRecording must then be true.
        Device.fix(main, 51.5, -0.1, 20, 3);
        main.findViewById(R.id.imageButtonRecord).performClick();
        assertTrue(MainActivity.isRecording);
    }

    @Test
    public void slotsStoredOnStopShowTheirButtonsWhileRecording() {
        ActivityController<BookmarkSettingsActivity> c = open();
        BookmarkSettingsActivity a = c.get();
        // Slot rows stay disabled until the master switch is on.
        assertFalse(part(a, R.id.bookmarkSettings2, 1).isEnabled());
        a.findViewById(R.id.cbBookmarks).performClick();
        assertTrue(prefs.getBoolean(a.getString(R.string.pref_key_bookmarks), false));
        assertTrue(part(a, R.id.bookmarkSettings2, 1).isEnabled());

        part(a, R.id.bookmarkSettings2, 2).performClick();
        part(a, R.id.bookmarkSettings4, 2).performClick();
        ((EditText) part(a, R.id.bookmarkSettings4, 1)).setText("Crossing");
        // The typed title is not stored yet; it reaches the preferences only when the activity is
        // paused and stopped.
        assertFalse(prefs.contains(a.getString(R.string.pref_key_bookmark_4_title)));
        c.pause().stop();
        assertEquals("Crossing", prefs.getString(a.getString(R.string.pref_key_bookmark_4_title), null));

        record();
        // Zero-based 1 and 3 are the ticked slots 2 and 4; every other button must be hidden.
        for (int i = 0; i < 6; i++)
            assertEquals("button " + (i + 1), i == 1 || i == 3, main.findViewById(BUTTONS[i]).getVisibility() == View.VISIBLE);
    }

    @Test
    public void masterSwitchOffIsStoredAtOnceAndHidesEveryButton() {
        // Master and slot 1 are seeded on, so the switch starts checked and slot 1's box enabled.
        prefs.edit().putBoolean(main.getString(R.string.pref_key_bookmarks), true)
                .putBoolean(main.getString(R.string.pref_key_bookmark_1_enabled), true).commit();
        ActivityController<BookmarkSettingsActivity> c = open();
        BookmarkSettingsActivity a = c.get();
        CheckedTextView master = a.findViewById(R.id.cbBookmarks);
        assertTrue(master.isChecked());
        assertTrue(part(a, R.id.bookmarkSettings1, 2).isEnabled());
        master.performClick();
        // Reading with default true proves that false was written at click time, before any pause.
        assertFalse(prefs.getBoolean(a.getString(R.string.pref_key_bookmarks), true));
        assertFalse(part(a, R.id.bookmarkSettings1, 2).isEnabled());
        // Turning the master off disables the slot box but keeps its tick, so the slot choice
        // survives.
        assertTrue(((CheckBox) part(a, R.id.bookmarkSettings1, 2)).isChecked());
        c.pause().stop();

        record();
        // With the master off, no button shows even though slot 1 is still ticked.
        for (int id : BUTTONS)
            assertTrue(main.findViewById(id).getVisibility() != View.VISIBLE);
    }
}
