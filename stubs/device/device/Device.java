/*
 * Device stand-in for Robolectric runs ("the host's part"): the phone the app runs on. It grants the
 * permissions as a user would, gives a back camera with flash, autofocus, zoom and exposure range,
 * mounted storage with free space, auto-rotate on, media decoding, the accelerometer, the camera,
 * flash, autofocus and Bluetooth LE features, the MediaStore provider and the media scanner. Its
 * media decoder reads each clip's own length from the file. It also feeds GPS fixes, stamped with
 * the device clock's time, and accelerometer events, and runs the preview surface's callbacks,
 * which a real screen would. The start command and every test share it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** The wall time at which the device clock started, as a GPS sets it. */
    private static long bootTime;

    private Device() {
    }

    /** Sets the phone up; permissions granted unless a test denies some afterwards. */
    public static void install(Application app) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        PackageManager pm = app.getPackageManager();
        for (String feature : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_CAMERA_AUTOFOCUS, PackageManager.FEATURE_BLUETOOTH_LE }) {
            shadowOf(pm).setSystemFeature(feature, true);
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        ShadowCamera.ShadowParameters sp = Shadow.extract(p);
        sp.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH);
        sp.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_INFINITY,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        sp.setMaxNumFocusAreas(1);
        sp.setMaxNumMeteringAreas(1);
        p.set("preview-size-values", "1920x1080,1280x720,640x480");
        p.set("video-size-values", "1920x1080,1280x720,640x480");
        p.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
        p.set("min-exposure-compensation", "-6");
        p.set("max-exposure-compensation", "6");
        p.set("exposure-compensation-step", "0.333");
        p.set("auto-exposure-lock-supported", "true");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        p.set("zoom-ratios", "100,120,140,160,180,200,220,240,260,280,300");
        p.set("zoom", "0");
        camera.setParameters(p);
        camera.release();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Preparation takes no time here, so prepareAsync completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs(ds), 0));
        bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        app.registerReceiver(new MediaScanner(), scan);
    }

    /** Runs the preview surface's callbacks, as the screen does once the activity shows. */
    public static void showSurfaces(Activity activity) {
        for (SurfaceView view : surfaces(activity.getWindow().getDecorView())) {
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(holder);
                // Every surface reports 1280x720 in format 0, whatever its laid-out size, where a
                // real screen passes the view's own.
                cb.surfaceChanged(holder, 0, 1280, 720);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static java.util.List<SurfaceView> surfaces(View v) {
        java.util.List<SurfaceView> found = new java.util.ArrayList<>();
        if (v instanceof SurfaceView) {
            found.add((SurfaceView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(surfaces(((ViewGroup) v).getChildAt(i)));
            }
        }
        return found;
    }

    /** The length of the clip a media player plays, read from the file; -1 for no clip. */
    private static int durationMs(DataSource source) {
        return durationMs(Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath());
    }

    /** The length of the clip in the file, as the decoder reads it; -1 for no clip. */
    public static int durationMs(String path) {
        try (IsoFile iso = new IsoFile(path)) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            return (int) (header.getDuration() * 1000 / header.getTimescale());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** A GPS fix taken now. */
    public static Location fix(Context context, double lat, double lon, double alt, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        // Every fix claims 5 m accuracy, where a real GPS varies it.
        l.setAccuracy(5);
        l.setTime(bootTime + SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
        return l;
    }

    /** An accelerometer reading. */
    public static void accelerate(Context context, float x, float y, float z) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z })
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
}
