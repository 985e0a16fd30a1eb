/*
 * Device stand-in for Robolectric runs: the camera's video recorder. Robolectric's MediaRecorder
 * writes no bytes; this shadow of MediaRecorder (registered for every run in
 * robolectric.properties) writes a real clip into the recorder's output file when recording
 * starts, as the camera would, and reports the limits set on it to the app's OnInfoListener:
 * MAX_DURATION_REACHED once the set duration has passed on the device clock, and
 * MAX_FILESIZE_REACHED when the file it wrote is larger than the set size.
 */
package device;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class CameraRecorder extends ShadowMediaRecorder {

    /** The clip the camera films in each recording started from now on. */
    public static File clip = new File("src/test/resources/clips/clip6.mp4");

    @RealObject
    private MediaRecorder recorder;
    private final Handler events = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (getOutputPath() == null) {
            return;
        }
        File output = new File(getOutputPath());
        try {
            Files.copy(clip.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("camera cannot write " + output, e);
        }
        if (getMaxDuration() > 0) {
            events.postDelayed(() -> report(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED), getMaxDuration());
        }
        // Both limits only notify; unlike MediaRecorder, which stops at a limit, recording goes
        // on, and size is checked once against the whole clip.
        if (getMaxFileSize() > 0 && output.length() > getMaxFileSize()) {
            events.post(() -> report(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED));
        }
    }

    private void report(int what) {
        if (getInfoListener() != null) {
            getInfoListener().onInfo(recorder, what, 0);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        events.removeCallbacksAndMessages(null);
        super.stop();
    }

    @Implementation
    @Override
    protected void reset() {
        events.removeCallbacksAndMessages(null);
        super.reset();
    }

    @Implementation
    @Override
    protected void release() {
        events.removeCallbacksAndMessages(null);
        super.release();
    }
}
