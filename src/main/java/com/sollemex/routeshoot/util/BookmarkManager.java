package com.sollemex.routeshoot.util;

import android.location.Location;

import com.sollemex.routeshoot.io.KMLFile;

import java.util.ArrayList;

/**
 * Collects the bookmarks taken during one recording: point bookmarks 1-3 and linear bookmarks
 * 1-3, each linear bookmark being a list of segments of GPS points. They are written into the
 * recording's KML when it stops.
 */
public class BookmarkManager {

    /**
     * Two parallel lists: the point bookmark at index i has the number staticNumbers[i].
     */
    private final ArrayList<Location> staticLocations = new ArrayList<Location>();
    private final ArrayList<Integer> staticNumbers = new ArrayList<Integer>();

    // Index 1-3: linear bookmark n.
    private final boolean[] bookmarking = new boolean[4];
    /**
     * Index 0 of these arrays and lists is never read back, so n must be 1-3.
     */
    private final ArrayList<ArrayList<ArrayList<Location>>> segments = new ArrayList<ArrayList<ArrayList<Location>>>();
    private final ArrayList<ArrayList<Location>> openSegments = new ArrayList<ArrayList<Location>>();

    public BookmarkManager() {
        // One empty segment list and no open segment for each n.
        for (int i = 0; i < 4; i++) {
            segments.add(new ArrayList<ArrayList<Location>>());
            openSegments.add(null);
        }
    }

    /** Starts a new recording with no bookmarks. */
    public void initialize() {
        clear();
    }

    /** Drops every bookmark and turns all linear bookmarks off. */
    public void clear() {
        staticLocations.clear();
        staticNumbers.clear();
        for (int i = 0; i < 4; i++) {
            bookmarking[i] = false;
            segments.get(i).clear();
            openSegments.set(i, null);
        }
    }

    public boolean isBookmarking(int n) {
        return bookmarking[n];
    }

    public void setBookmarking(int n, boolean on) {
        bookmarking[n] = on;
    }

    public void addStaticBookmark(Location location, int n) {
        staticLocations.add(location);
        staticNumbers.add(n);
    }

    /** Appends a point to linear bookmark n's open segment, opening one when none is open. */
    public void addLinearBookmark(Location location, int n) {
        ArrayList<Location> segment = openSegments.get(n);
        if (segment == null) {
            segment = new ArrayList<Location>();
            segments.get(n).add(segment);
            openSegments.set(n, segment);
        }
        segment.add(location);
    }

    /** Closes linear bookmark n's open segment; its next point starts a new one. */
    public void stopLinearBookmark(int n) {
        openSegments.set(n, null);
    }

    public Integer[] currentlyBookmarkingList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Ascending order: with 1 and 3 on, this returns [1, 3].
        for (int n = 1; n <= 3; n++) {
            if (bookmarking[n]) {
                list.add(n);
            }
        }
        return list.toArray(new Integer[list.size()]);
    }

    /**
     * Point bookmark n goes to KML slot n; linear bookmark n to slot n + 3. Empty segments are
     * skipped.
     */
    public void writeBookmarksToKML(KMLFile kml) {
        // With no KML, the bookmarks stay collected and nothing is written.
        if (kml == null) {
            return;
        }
        // Point bookmarks are written first, in the order taken, then each line's segments in
        // order.
        for (int i = 0; i < staticLocations.size(); i++) {
            kml.addStaticBookmark(staticLocations.get(i), staticNumbers.get(i));
        }
        for (int n = 1; n <= 3; n++) {
            for (ArrayList<Location> segment : segments.get(n)) {
                if (segment.size() > 0) {
                    kml.addLinearBookmark(segment, n + 3);
                }
            }
        }
    }
}
