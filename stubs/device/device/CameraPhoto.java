/*
 * Device stand-in for Robolectric runs: the camera's still shot. Robolectric's Camera hands the
 * picture callback an empty array; this shadow of Camera (registered for every run in
 * robolectric.properties) hands the JPEG callback a real JPEG of the picture size set on the
 * camera, a plain image as a lens would give it. As a camera does, taking the shot stops the
 * preview.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraPhoto extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        // The JPEG callback is withheld from Robolectric so it gets only the encoded picture
        // below.
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(90, 140, 60));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
