/*
 * Device stand-in for Robolectric runs: what the camera writes while a MediaRecorder records.
 * Robolectric's MediaRecorder writes no bytes, so this copies a real clip into the file the
 * started recorder records to, as the camera would during that recording.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class SegmentFilm {

    private SegmentFilm() {
    }

    /** Fills the recorder's output file with the clip. */
    public static void shoot(MediaRecorder recorder, File clip) throws IOException {
        Files.copy(clip.toPath(), new File(shadowOf(recorder).getOutputPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
