/*
 * Tests MainActivity's response to volume keys and to the buttons of its media session, for
 * recording, photos and bookmarks. MainScreen.open turns on the named settings, and MainScreen.fix
 * feeds sensor readings and a location before each action. Both helpers below idle the main looper
 * after each event, so work the activity posts runs before the assertions.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.util.MediaSessionCallback;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Volume keys (with key override) and the media session's buttons. */
@RunWith(RobolectricTestRunner.class)
public class KeysAndMediaSessionTest {

    @After
    public void reset() {
        MainScreen.reset();
    }

    @Test
    public void volumeDownRecordsOrShootsAndVolumeUpTakesBookmarkOne() {
        MainActivity a = MainScreen.open("pref_key_bookmarks", "pref_key_bookmark_1_enabled", "pref_key_media_keys");
        // A location fix before recording, so the route has a first point.
        MainScreen.fix(a, 0);
        // The return value shows the activity used the volume key instead of leaving it to the
        // system.
        assertTrue(press(a, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(MainActivity.isRecording);
        MainScreen.fix(a, 1);
        // With bookmarks, bookmark 1 and media keys switched on, volume up takes bookmark one.
        assertTrue(press(a, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(a.getString(R.string.static_bookmark_taken), ShadowToast.getTextOfLatestToast());
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(MainActivity.isRecording);
        // The saved route's sidecar has one point for bookmark 1.
        assertEquals(1, new KMLFile(MainActivity.lastSaved + ".kml", false, true).getBookmarkPoint(1).size());
        // After this swipe across the preview, the same key saves a .jpg.
        MainScreen.swipe(a, 100, 300);
        press(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(MainActivity.lastSaved.endsWith(".jpg"));
    }

    @Test
    public void mediaSessionPlayPauseRecordsNextAndPreviousBookmark() {
        MainActivity a = MainScreen.open("pref_key_bookmarks");
        // The callback the activity set on its media session, which a remote's buttons reach.
        MediaSession.Callback remote = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(a, "session"), "mCallback"), "mCallback");
        assertTrue(remote instanceof MediaSessionCallback);
        MainScreen.fix(a, 0);
        // Key down alone must not start recording.
        button(remote, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse("acts on release", MainActivity.isRecording);
        button(remote, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(MainActivity.isRecording);
        // Next takes a bookmark while recording.
        button(remote, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(a.getString(R.string.static_bookmark_taken), ShadowToast.getTextOfLatestToast());
        button(remote, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Previous leaves bookmark 1 in progress.
        assertTrue(MainActivity.bookmarkManager.isBookmarking(1));
        button(remote, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(MainActivity.isRecording);
    }

    private static boolean press(MainActivity a, int key) {
        // Returns whether the down event was consumed. The up is sent too, so the key is not left
        // held.
        boolean used = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        ShadowLooper.idleMainLooper();
        return used;
    }

    private static void button(MediaSession.Callback remote, int action, int key) {
        // Wraps the key event in an ACTION_MEDIA_BUTTON intent, the form in which the callback
        // receives a remote's buttons.
        remote.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        ShadowLooper.idleMainLooper();
    }
}
