/*
 * Opens SettingsActivity the way a user would, from the flash button through QuickSettings'
 * More..., and checks what the preferences show and what they change. The first test reads each
 * summary and checks loop recording to enable its two time settings. It then changes speed units,
 * HUD colour and map type and looks for them on MainActivity's status view and map. The second
 * test stores a video location that does not exist and expects settings to put back the external
 * storage path and show an alert.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.ListView;
import android.widget.TextView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.util.Config;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, opened from quick settings' More... */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private MainActivity main;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        main = MainScreen.open();
    }

    private void openSettings() {
        main.findViewById(R.id.imageButtonFlash).performClick();
        QuickSettings qs = Robolectric.buildActivity(QuickSettings.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) qs.findViewById(R.id.lstQuickSettings)).performItemClick(null, 3, 3); // More...
        Intent next = shadowOf(qs).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(int key) {
        // Finds the preference by the string behind its resource key and casts it to whatever type
        // the caller assigns it to; a wrong type fails with ClassCastException at the assignment.
        return (T) settings.findPreference(settings.getString(key));
    }

    private String summary(int key) {
        // String.valueOf turns a missing summary into the text null, so such a summary fails the
        // equality checks instead of throwing.
        return String.valueOf(pref(key).getSummary());
    }

    @Test
    public void everyPreferenceShowsItsValueAndChangesReachHudAndMap() {
        openSettings();
        ListPreference res = pref(R.string.pref_key_video_resolution);
        assertArrayEquals(new CharSequence[] { "1920x1080", "1280x720", "640x480" }, res.getEntryValues());
        // The summary shows the chosen value with spaces around the x, unlike the entry value
        // 640x480.
        assertEquals("640 x 480", summary(R.string.pref_key_video_resolution));
        ListPreference fps = pref(R.string.pref_key_fps);
        assertArrayEquals(new CharSequence[] { "15000,30000", "30000,30000" }, fps.getEntryValues());
        // The entry values are fps ranges, and the summary shows the entry for the chosen range.
        assertArrayEquals(new CharSequence[] { "30 VBR", "30" }, fps.getEntries());
        assertEquals("30", summary(R.string.pref_key_fps));
        // Only the leading number of the time limit summary is checked, not the unit text after
        // it.
        assertTrue(summary(R.string.pref_key_time_limit).startsWith("0 "));
        ListPreference location = pref(R.string.pref_key_video_location);
        assertArrayEquals(Config.getMemoryPaths(1), location.getEntries());
        assertEquals("Phone memory", summary(R.string.pref_key_video_location));
        assertEquals("2048.00 MB", summary(R.string.pref_key_disk_free_space));
        assertEquals("White", summary(R.string.pref_key_hud_colour));
        assertEquals("km/h", summary(R.string.pref_key_speed_units));
        assertEquals("Normal", summary(R.string.pref_key_map_type));
        assertEquals(settings.getString(R.string.pref_summary_map_opacity), summary(R.string.pref_key_map_opacity));
        assertEquals("1.0", summary(R.string.pref_key_version));
        assertEquals("Northfield Media Ltd.", summary(R.string.pref_key_author));

        // The dash record and segment times stay disabled until loop recording is checked, and
        // checking it enables both at once.
        assertFalse(pref(R.string.pref_key_dash_record_time).isEnabled());
        assertFalse(pref(R.string.pref_key_dash_segment_time).isEnabled());
        ((TwoStatePreference) pref(R.string.pref_key_loop_recording)).setChecked(true);
        assertTrue(pref(R.string.pref_key_dash_record_time).isEnabled());
        assertTrue(pref(R.string.pref_key_dash_segment_time).isEnabled());

        ((ListPreference) pref(R.string.pref_key_speed_units)).setValue("mph");
        ((ListPreference) pref(R.string.pref_key_hud_colour)).setValue("Yellow");
        ((ListPreference) pref(R.string.pref_key_map_type)).setValue("3");
        // Each summary follows its new value, and map type value 3 is shown as Terrain.
        assertEquals("mph", summary(R.string.pref_key_speed_units));
        assertEquals("Yellow", summary(R.string.pref_key_hud_colour));
        assertEquals("Terrain", summary(R.string.pref_key_map_type));
        // The changes reach MainActivity without reopening it: child 0 of the status view is the
        // speed, now in mph and drawn in yellow, and the map's type becomes 3.
        TextView speed = (TextView) MainActivity.mStatusView.getChildAt(0);
        assertTrue(speed.getText().toString().endsWith(" mph"));
        assertEquals(Color.YELLOW, speed.getCurrentTextColor());
        assertEquals(3, (int) ReflectionHelpers.getField(MainActivity.mMap, "mMapType"));
    }

    @Test
    public void storedLocationThatIsGoneRevertsToPhoneMemoryWithAlert() {
        String key = main.getString(R.string.pref_key_video_location);
        // commit writes the path synchronously, so SettingsActivity reads it when it opens.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(key, "/mnt/gone").commit();
        openSettings();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.storage_reverted), shadowOf(alert).getMessage().toString());
        assertEquals("Phone memory", summary(R.string.pref_key_video_location));
        // The stored value is replaced as well as the summary, with the external storage
        // directory's path.
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                PreferenceManager.getDefaultSharedPreferences(main).getString(key, null));
    }
}
