package com.sollemex.routeshoot.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Merges loop clips and trims a clip, each with its KML.
 */
public class MergeVideos {

    public static void main(List<File> clips, List<File> kmls) throws IOException {
        // Filled in by its own issue (SPEC §2 util.MergeVideos).
    }

    public static void trimVideo(int startSec, int endSec, File clip, String name) {
        // Filled in by its own issue (SPEC §2 util.MergeVideos).
    }
}
