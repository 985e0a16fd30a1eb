/*
 * Device stand-in for Robolectric runs: the camera's video recorder. Robolectric's MediaRecorder
 * writes no bytes; this shadow of MediaRecorder (register it with @Config(shadows =
 * CameraRecorder.class)) writes the recorder's output file when recording starts, as a camera
 * would, so the saved video exists and has content (length, MD5).
 */
package device;

import android.media.MediaRecorder;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class CameraRecorder extends ShadowMediaRecorder {

    /** Bytes the camera writes per recording. */
    public static int bytesPerRecording = 4096;

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (getOutputPath() == null) {
            return;
        }
        byte[] frame = ("frame of " + getVideoWidth() + "x" + getVideoHeight() + "\n").getBytes(StandardCharsets.US_ASCII);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            for (int n = 0; n < bytesPerRecording; n += frame.length) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException("camera cannot write " + getOutputPath(), e);
        }
    }
}
