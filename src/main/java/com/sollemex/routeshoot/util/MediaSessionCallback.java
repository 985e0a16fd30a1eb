/*
 * Turns media-button presses from a media session into actions on the main activity. Next adds a
 * static bookmark, previous adds a linear bookmark, and play/pause or the headset hook triggers
 * the record control for the current mode. Each action first checks that the activity is active,
 * and the bookmark actions also require the bookmarks preference.
 */
package com.sollemex.routeshoot.util;

import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.MainActivity;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionCallback extends MediaSession.Callback{
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {

        Log.i("TAG", "GOT MEDIA EVENT -> "+mediaButtonIntent.getParcelableExtra (Intent.EXTRA_KEY_EVENT));

        KeyEvent ke = mediaButtonIntent.getParcelableExtra (Intent.EXTRA_KEY_EVENT);
        // Key-down events are consumed without acting, so each press acts once, on its key-up.
        if (ke.getAction()== KeyEvent.ACTION_DOWN)
            return true;

        switch (ke.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                addStaticBookmark();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                clickRecord();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                addLinearBookmark();
                return true;
            default:
                // Other keys go to the framework's default handling.
                return super.onMediaButtonEvent(mediaButtonIntent);
        }
    }


    @Override
    public void onPause() {
    }

    /**
     * Opens a fixed web address in whatever activity handles ACTION_VIEW.
     */
    public void goToURL() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.duckduckgo.com"));
        MainActivity.Context.startActivity(intent);
    }


    /**
     * Acts like a tap on the first bookmark button, passing that view so onClickBookmark can tell
     * which button fired.
     */
    public void addStaticBookmark(){
        if (MainActivity.active){
            //check if bookmarks are activated in settings
            boolean preferencesValue = PreferenceManager.getDefaultSharedPreferences(MainActivity.Context).getBoolean(
                    MainActivity.Context.getResources().getString(R.string.pref_key_bookmarks), false);
            // Bookmarks stay off unless the preference is set; its default is false.
            if(preferencesValue) {
                ((MainActivity)MainActivity.Context).onClickBookmark(((MainActivity)MainActivity.Context).findViewById(R.id.imageButtonBookmark1));
            }
        }
    }

    /**
     * Same as addStaticBookmark, but taps the second bookmark button.
     */
    public void addLinearBookmark(){
        if (MainActivity.active){
            //check if bookmarks are activated in settings
            boolean preferencesValue = PreferenceManager.getDefaultSharedPreferences(MainActivity.Context).getBoolean(
                    MainActivity.Context.getResources().getString(R.string.pref_key_bookmarks), false);
            if(preferencesValue) {
                ((MainActivity)MainActivity.Context).onClickBookmark(((MainActivity)MainActivity.Context).findViewById(R.id.imageButtonBookmark2));
            }
        }
    }

    public void clickRecord(){
        if (MainActivity.active){
            // Mode 0 shoots, 1 records and 2 saves, each passing a null view; any other mode does
            // nothing.
            switch (MainActivity.mode){
                case 0:
                    ((MainActivity)MainActivity.Context).onClickShoot(null);
                    break;
                case 1:
                    ((MainActivity)MainActivity.Context).onClickRecord(null);
                    break;
                case 2:
                    ((MainActivity)MainActivity.Context).onClickSave(null);
                    break;
            }
        }
    }
}
