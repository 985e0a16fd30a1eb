/*
 * Reads the app's settings from the default shared preferences of MainActivity.Context and derives
 * working values from them, such as storage paths, units, video size, frame rate and bit rate. It
 * also answers device questions about API level, network and free space. Each setting is read
 * afresh on every call, so a change takes effect on the next read. The only cached state is the
 * camera size list, which setSupportedVideoSizes fills before the resolution lists can show camera
 * sizes. MainActivity.Context must be set before any method here is used.
 */
package com.sollemex.routeshoot.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.RouteShootApp;
import com.sollemex.routeshoot.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings and device facts the app reads, from the default shared preferences of
 * MainActivity.Context.
 */
public class Config {

    /**
     * Filled by setSupportedVideoSizes; null until then.
     */
    private static List<Camera.Size> supportedVideoSizes;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.Context);
    }

    private static String res(int id) {
        return MainActivity.Context.getResources().getString(id);
    }

    /**
     * Keys are string resources, resolved to the stored key names before each lookup.
     */
    private static String getString(int keyId, String defValue) {
        return prefs().getString(res(keyId), defValue);
    }

    private static boolean getBoolean(int keyId, boolean defValue) {
        return prefs().getBoolean(res(keyId), defValue);
    }

    // Bookmarks

    private static final int[] BOOKMARK_ENABLED_KEYS = {
            R.string.pref_key_bookmark_1_enabled, R.string.pref_key_bookmark_2_enabled,
            R.string.pref_key_bookmark_3_enabled, R.string.pref_key_bookmark_4_enabled,
            R.string.pref_key_bookmark_5_enabled, R.string.pref_key_bookmark_6_enabled};

    /**
     * Indexed by slot - 1, like the enabled keys and the default titles.
     */
    private static final int[] BOOKMARK_TITLE_KEYS = {
            R.string.pref_key_bookmark_1_title, R.string.pref_key_bookmark_2_title,
            R.string.pref_key_bookmark_3_title, R.string.pref_key_bookmark_4_title,
            R.string.pref_key_bookmark_5_title, R.string.pref_key_bookmark_6_title};

    // Default titles of slots 1-6, as in BookmarkSettingsActivity.
    private static final String[] BOOKMARK_DEFAULT_TITLES = {
            "PointBM1", "LinearBM1", "PointBM2", "PointBM3", "LinearBM2", "LinearBM3"};

    // KML bookmark k (1-3 points, 4-6 lines) -> settings slot.
    private static final int[] BOOKMARK_SLOT = {0, 1, 3, 4, 2, 5, 6};

    public static boolean bookmarks() {
        return getBoolean(R.string.pref_key_bookmarks, false);
    }

    /** Slot 1-6 of the bookmark settings. */
    public static boolean isBookmarkEnabled(int slot) {
        // Slot 1 reads index 0; a slot outside 1-6 throws ArrayIndexOutOfBoundsException.
        return getBoolean(BOOKMARK_ENABLED_KEYS[slot - 1], false);
    }

    /** Title of KML bookmark k: 1-3 point bookmarks (slots 1, 3, 4), 4-6 lines (slots 2, 5, 6). */
    public static String getBookmarkTitle(int k) {
        // k is used directly as the table index, counting from 1. Example: k = 4, the first linear
        // bookmark, maps to slot 2, so the title key of slot 2 is read, with LinearBM1 as its
        // default.
        int slot = BOOKMARK_SLOT[k];
        return getString(BOOKMARK_TITLE_KEYS[slot - 1], BOOKMARK_DEFAULT_TITLES[slot - 1]);
    }

    // Storage

    public static String defaultVideoLocation() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    private static String videoLocation() {
        // With no location set, the primary external storage root is used.
        return getString(R.string.pref_key_video_location, defaultVideoLocation());
    }

    public static File getMovieFolder() {
        // Recordings go into a folder named after the app under the chosen location.
        return new File(videoLocation(), RouteShootApp.getAppName());
    }

    /**
     * which 2: storage root paths; which 1: their labels. Phone memory first, then any removable
     * card.
     */
    public static String[] getMemoryPaths(int which) {
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();
        // The primary storage always comes first, labelled Phone memory.
        paths.add(defaultVideoLocation());
        labels.add("Phone memory");

        ArrayList<String> cards = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = MainActivity.Context.getExternalFilesDirs(null);
            // Entry 0 is on primary storage, so the loop starts at 1 to take only other volumes;
            // null entries are volumes not available now.
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] != null) {
                    // The app's own folder on the card; its root is the part before /Android/.
                    String path = dirs[i].getPath();
                    int end = path.indexOf("/Android/");
                    cards.add(end > 0 ? path.substring(0, end) : path);
                }
            }
        }
        // The SECONDARY_STORAGE variable, when set, lists more roots joined by colons; empty
        // pieces are skipped.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                if (path.length() > 0) {
                    cards.add(path);
                }
            }
        }
        for (String card : cards) {
            // Duplicates and paths that do not exist are left out, so paths and labels keep the
            // same length and order.
            if (!paths.contains(card) && new File(card).exists()) {
                paths.add(card);
                // The first card is labelled SD card and later ones by their position: a third
                // root gets SD card 2.
                labels.add(paths.size() == 2 ? "SD card" : "SD card " + (paths.size() - 1));
            }
        }
        // Any value other than 1 returns the paths.
        ArrayList<String> result = which == 1 ? labels : paths;
        return result.toArray(new String[result.size()]);
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Available bytes at the chosen video location (0 when it cannot be read). */
    @SuppressWarnings("deprecation")
    public static long getSDCardFreeSpaceB() {
        try {
            StatFs stat = new StatFs(videoLocation());
            // The casts to long come before the multiply, so 1,000,000 blocks of 4096 bytes give
            // 4,096,000,000 rather than an overflowed int.
            return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot read, and 0 bytes is
            // reported then.
            return 0;
        }
    }

    public static String getSDCardFreeSpaceMBString() {
        // Locale.US keeps a dot as the decimal mark whatever the device locale.
        return String.format(Locale.US, Formats.MEGABYTES_TWO_PLACES,
                getSDCardFreeSpaceB() / (1024.0 * 1024.0));
    }

    // Portal

    /** The commercial URL setting, or null when blank. */
    public static String getHost() {
        // A value of only spaces counts as blank.
        String host = getString(R.string.pref_key_commercial_url, "").trim();
        return host.length() == 0 ? null : host;
    }

    public static boolean isCommercial() {
        return getHost() != null;
    }

    public static int getPortalID() {
        return 0;
    }

    public static boolean checkCredentials() {
        // Both the user ID and the password must be non-empty; no other check is made.
        return getString(R.string.pref_key_routeshoot_userid, "").length() > 0
                && getString(R.string.pref_key_routeshoot_password, "").length() > 0;
    }

    public static String getUsernameRSHex() {
        return Formats.ToHex(getString(R.string.pref_key_routeshoot_userid, ""));
    }

    public static String getPasswordRSHex() {
        return Formats.ToHex(getString(R.string.pref_key_routeshoot_password, ""));
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Map and HUD

    public static int getMapType() {
        // The setting is stored as text, so it is parsed; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getString(R.string.pref_key_map_type, "1"));
    }

    public static int getStatusVisibility() {
        // INVISIBLE rather than GONE keeps the HUD's space in the layout while it is hidden.
        return getBoolean(R.string.pref_key_show_statistics, true) ? View.VISIBLE : View.INVISIBLE;
    }

    public static boolean panMapWithVideo() {
        return getBoolean(R.string.pref_key_pan_map, true);
    }

    // Units

    /** Imperial when the speed units setting is mph; metric otherwise. */
    public static boolean isMetric() {
        // Any value other than exactly mph, the default included, counts as metric; the three unit
        // getters below follow from this.
        return !"mph".equals(getString(R.string.pref_key_speed_units,
                res(R.string.pref_default_speed_units)));
    }

    public static String getSpeedUnits() {
        return isMetric() ? "km/h" : "mph";
    }

    public static String getElevationUnits() {
        return isMetric() ? "m" : "ft";
    }

    public static String getDistanceUnits() {
        return isMetric() ? "km" : "miles";
    }

    // Camera and video

    public static boolean isApiPreHoneycomb() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isApiHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Keeps the camera's video sizes, or its preview sizes when it lists no video sizes. */
    public static void setSupportedVideoSizes(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        // getSupportedVideoSizes returns null when the camera has no separate video sizes, and
        // preview sizes serve then.
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        if (sizes == null) {
            sizes = params.getSupportedPreviewSizes();
        }
        supportedVideoSizes = sizes;
    }

    /** "WxH" per kept size; the default resolution alone when no camera sizes are known. */
    public static String[] getAvailableVideoResolutionEntryValues() {
        if (supportedVideoSizes == null || supportedVideoSizes.isEmpty()) {
            // Before setSupportedVideoSizes, or with an empty list, the choice is limited to the
            // default.
            return new String[]{res(R.string.pref_default_video_resolution)};
        }
        String[] values = new String[supportedVideoSizes.size()];
        for (int i = 0; i < values.length; i++) {
            Camera.Size size = supportedVideoSizes.get(i);
            values[i] = size.width + "x" + size.height;
        }
        return values;
    }

    /** "W x H" per kept size, in the same order as the entry values. */
    public static String[] getAvailableVideoResolutionEntries() {
        String[] values = getAvailableVideoResolutionEntryValues();
        String[] entries = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // 1280x720 becomes 1280 x 720; entries and values stay index-aligned for the list
            // setting.
            entries[i] = values[i].replace("x", " x ");
        }
        return entries;
    }

    private static String[] videoResolution() {
        // The value is split on x, so 1280x720 gives width 1280 and height 720; trim allows spaces
        // around the numbers.
        return getString(R.string.pref_key_video_resolution,
                res(R.string.pref_default_video_resolution)).split("x");
    }

    public static int getVideoWidth() {
        return Integer.parseInt(videoResolution()[0].trim());
    }

    public static int getVideoHeight() {
        return Integer.parseInt(videoResolution()[1].trim());
    }

    /** The FPS range setting "min,max" in camera units (fps * 1000). */
    public static int[] getVideoFps() {
        String[] range = getString(R.string.pref_key_fps, "30000,30000").split(",");
        // The default 30000,30000 gives a min and a max of 30 fps each.
        return new int[]{Integer.parseInt(range[0].trim()), Integer.parseInt(range[1].trim())};
    }

    /** A quarter of a bit per pixel per frame, at the chosen frame size and top frame rate. */
    public static int getVideoBitRate() {
        // Dividing by 1000 turns the top of the range into whole frames per second, and max keeps
        // it at least 1. Example: 1280 x 720 at 30 fps gives 921600 * 30 / 4 = 6912000 bits per
        // second.
        int fps = Math.max(1, getVideoFps()[1] / 1000);
        return getVideoWidth() * getVideoHeight() * fps / 4;
    }

    /**
     * The time limit setting in milliseconds; its value is a number of minutes, and 0 means no
     * limit (0).
     */
    public static int getMaximumVideoDuration() {
        // Example: 10 gives 10 * 60 * 1000 = 600000; 0 stays 0.
        return Integer.parseInt(getString(R.string.pref_key_time_limit, "0")) * 60 * 1000;
    }

    public static boolean getRecordAudio() {
        return getBoolean(R.string.pref_key_record_audio, true);
    }

    public static boolean overideMediaKeys() {
        return getBoolean(R.string.pref_key_media_keys, false);
    }

    public static boolean dimScreen() {
        return getBoolean(R.string.pref_key_dim_screen, false);
    }

    public static void keepScreenOn(Activity activity, boolean on) {
        if (on) {
            // FLAG_KEEP_SCREEN_ON stops the screen turning off while this activity's window is
            // visible.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** The billing key resource, left empty in the source. */
    public static String getLicenseKey() {
        return res(R.string.license_key);
    }
}
