/*
 * Device stand-in for Robolectric runs: the media scanner. On ACTION_MEDIA_SCANNER_SCAN_FILE for an
 * existing .mp4 or .jpg it adds the file to the MediaStore stand-in (once per path).
 */
package device;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;

/**
 * Adds a scanned file's row from its name, size and file times only; Android's scanner also reads
 * the file's metadata, but here no duration, width or height is filled.
 */
public class MediaScanner extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        File file = new File(intent.getData().getPath());
        String name = file.getName().toLowerCase();
        Uri table;
        String mime;
        if (name.endsWith(".mp4")) {
            table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mime = "video/mp4";
        } else if (name.endsWith(".jpg")) {
            table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mime = "image/jpeg";
        } else {
            return;
        }
        if (!file.exists()) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor known = resolver.query(table, new String[] { MediaStore.MediaColumns.DATA },
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() }, null)) {
            if (known != null && known.getCount() > 0) {
                return;
            }
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        v.put(MediaStore.MediaColumns.TITLE, file.getName());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        resolver.insert(table, v);
    }
}
