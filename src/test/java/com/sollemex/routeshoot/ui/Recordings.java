package com.sollemex.routeshoot.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import com.sollemex.routeshoot.io.KMLFile;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test data: a small media file with its KML written through KMLFile as the app writes it (one
 * sample a second, bookmarks before the end placemark), announced to the MediaStore stand-in by
 * the scan broadcast. MainActivity must have started (KMLFile reads bookmark titles through it).
 */
final class Recordings {

    /** Three fixes a second apart, 111 m each: {lat, lon, alt, speed}. */
    static final double[][] ROUTE = { { 51.5, -0.1, 20, 5 }, { 51.501, -0.1, 30, 10 }, { 51.502, -0.1, 25, 8 } };

    /**
     * Static helpers only.
     */
    private Recordings() {
    }

    /** A tiny real JPEG. */
    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 160x120 bitmap compressed at quality 80 gives a valid JPEG of a few hundred
        // bytes.
        Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** The file's MD5, Base64 as the app stores it. */
    static String md5(File file) throws Exception {
        // NO_WRAP keeps the line break out of the string, so it compares equal to the stored
        // value.
        return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())), Base64.NO_WRAP);
    }

    /** The MD5 the app's hashing thread stores for the file, once it has run; "" if none comes. */
    static String storedMd5(File file) throws InterruptedException {
        String stored = "";
        // Polls up to 50 times, 100 ms apart, about 5 s in all, and stops at the first non-empty
        // value under the file name plus "MD5".
        for (int wait = 0; wait < 50 && stored.isEmpty(); wait++) {
            Thread.sleep(100);
            stored = MainActivity.Context.getSharedPreferences("FileMd5", 0).getString(file.getName() + "MD5", "");
        }
        return stored;
    }

    /** Taps MainActivity's file button and opens the list it starts. */
    static ActivityController<FileListActivity> openList(MainActivity main) {
        main.onClickFileSystem(main.findViewById(com.sollemex.routeshoot.R.id.imageButtonFileSystem));
        ActivityController<FileListActivity> list =
                Robolectric.buildActivity(FileListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Lets the list load its entries before the caller taps one.
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** fixes: {lat, lon, alt, speed} one a second; with bookmarks, a pin at fix 1 and a line over fixes 1-2. */
    static File record(File media, byte[] content, long modified, double[][] fixes, boolean bookmarks)
            throws IOException {
        media.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(media)) {
            out.write(content);
        }
        KMLFile kml = new KMLFile(media.getPath() + ".kml");
        Location[] locations = new Location[fixes.length];
        for (int i = 0; i < fixes.length; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(fixes[i][0]);
            l.setLongitude(fixes[i][1]);
            l.setAltitude(fixes[i][2]);
            l.setSpeed((float) fixes[i][3]);
            // Fix i is stamped (n - i) seconds before modified; with 3 fixes that is -3 s, -2 s
            // and -1 s.
            l.setTime(modified - (fixes.length - i) * 1000L);
            locations[i] = l;
            kml.addPlaceMark(l, i, 0, 0, 9.8f);
        }
        if (bookmarks) {
            // The pin bookmark sits on fix 1 and the linear bookmark covers fixes 1 and 2.
            kml.addStaticBookmark(locations[1], 1);
            kml.addLinearBookmark(new ArrayList<>(Arrays.asList(locations[1], locations[2])), 4);
        }
        // Passes n - 1 but never less than 1: 3 fixes give 2, a single fix gives 1, not 0.
        kml.closeFile(Math.max(1, fixes.length - 1));
        // Set after all writes, since writing the file would move its modified time.
        media.setLastModified(modified);
        MainActivity.Context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(media)));
        // Delivers the scan broadcast so the file is in the MediaStore before it returns.
        ShadowLooper.idleMainLooper();
        return media;
    }
}
