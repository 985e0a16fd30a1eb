package com.sollemex.routeshoot.util;

import android.content.SharedPreferences;

import com.sollemex.routeshoot.ui.MainActivity;

import java.io.File;

/**
 * Computes a video's MD5 off the UI thread and stores it under "<file name>MD5", the key that
 * MainActivity.checkMD5 reads.
 */
public class VideoHash extends Thread {
    private final File video;
    private final SharedPreferences saved;

    public VideoHash(File video, SharedPreferences saved) {
        this.video = video;
        this.saved = saved;
    }

    @Override
    public void run() {
        // Runs on this thread, not the UI thread.
        String md5 = MainActivity.calculateMD5(video);
        // No value is stored when no hash comes back, so an earlier one stays.
        if (md5 != null) {
            // commit writes at once; blocking is acceptable on this worker thread.
            saved.edit().putString(video.getName() + "MD5", md5).commit();
        }
    }
}
