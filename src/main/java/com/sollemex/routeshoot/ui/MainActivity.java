package com.sollemex.routeshoot.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.ui.custom.CameraSurfaceView;
import com.sollemex.routeshoot.ui.custom.StatusView;
import com.sollemex.routeshoot.util.Alerts;
import com.sollemex.routeshoot.util.BluetoothLeService;
import com.sollemex.routeshoot.util.BookmarkManager;
import com.sollemex.routeshoot.util.Config;
import com.sollemex.routeshoot.util.Formats;
import com.sollemex.routeshoot.util.GPSListener;
import com.sollemex.routeshoot.util.MediaSessionCallback;
import com.sollemex.routeshoot.util.MergeVideos;
import com.sollemex.routeshoot.util.VideoHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.rtsp.RtspClient;

public class  MainActivity extends FragmentActivity implements SurfaceHolder.Callback, MediaStore.MediaColumns, SharedPreferences.OnSharedPreferenceChangeListener,Session.Callback,RtspClient.Callback,OnMapReadyCallback {

	public static Context Context;
	public static boolean isRecording;
	public static boolean bluetoothConnected = false;
	public static boolean active;
	public static String lastSaved;


	public Handler loopRecordingHandler;



	private static int vHieght, vWidth;
	public static Camera.Parameters camParams;

	private Camera mCamera;
	private CameraSurfaceView mPreview;
	private MediaRecorder mMediaRecorder;
	private SurfaceHolder mHolder;
	private String timeStamp;
	public static KMLFile mKMLFile;
	private int rotationHint = 0;
	private boolean previewRunning = false;
	private LocationManager mLocationManager = null;
	private boolean gpsEnabled = true;
	private boolean checkedBt = false;
	private OrientationEventListener mOrientationListener;

	private static SharedPreferences preferences;
	@SuppressWarnings("deprecation")
            private static Camera.AutoFocusMoveCallback myAFCb;
	private MediaSession session;

	// Prerecord
	private boolean preRecording;
	private List<byte[]> preRecordBuffer;
	@SuppressWarnings("deprecation")
	Camera.PreviewCallback preRecordCb = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
		}
	};

	ImageButton shootButton;

	// Dash cam loop recording
	private boolean dashCam;
	private List<File> fileBuffer;
	private List<File> kmlBuffer;
	private int videoSegment;
	private int loopTime = 10000;
	public int preRecordTime = 40000;
	public int desiredSegments = 4;

	private float initalBrightness;

	public static BookmarkManager bookmarkManager = new BookmarkManager();

	public static final int REQUEST_ENABLE_BT = 3;

	// Stuff for the MD5 checksum etc
	public static String TAG = "MD5";
	public static String encrypted;
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	private static final String TEMP_FILE_PATH = "_routeshoot_tmp.mp4";

	private MapFragment mMapFragment;
	public static GoogleMap mMap;

	public static int mode = 1;
	private static int translation = 0; // variable to keep track of the
										// translation. See implementation in
										// animateMode() and changeView()

	public static BluetoothAdapter mBluetoothAdapter = null;

	public static StatusView mStatusView;

	private static DrawingView drawingView;

	private static ImageButton btnFileSystem;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private float mLastX, mLastY, mLastZ;

	public static Chronometer mTimeDisplay;

	private GPSListener locListener = new GPSListener();


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Context = this;


		// if we don't have permission, then ask for it
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Wait until permission is granted
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0);

		}else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			// Wait until permission is granted
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1);

		}
		else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {

			// Wait until permission is granted
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},5);

		}else {
			// Permission granted
			rsOnCreate();
		}

	}
	@SuppressLint("MissingPermission")
	private void rsOnCreate(){

		// Setup Surface view for recording
		mPreview = (CameraSurfaceView) findViewById(R.id.surfaceView1);
		mHolder = mPreview.getHolder();
		if (Config.isApiPreHoneycomb()) {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mHolder.addCallback(this);

		// Setup Drawing View for touch to focus
		drawingView = new DrawingView(this);
		RelativeLayout.LayoutParams drawLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		addContentView(drawingView, drawLayoutParams);

		// Initializing Chronometer View
		mTimeDisplay = (Chronometer) findViewById(R.id.chronometer1);

		// Setup the status bar display
		mStatusView = (StatusView) findViewById(R.id.statusView1);

		// Load google maps
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (status != ConnectionResult.SUCCESS){
			GooglePlayServicesUtil.getErrorDialog(status, this, 10).show();
		}else{
			mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);

			View mapview = mMapFragment.getView();
			mapview.setAlpha((float) (preferences.getInt(getResources().getString(R.string.pref_key_map_opacity), getResources().getInteger(R.integer.pref_default_map_opacity)) / 100.0));
			mMapFragment.getMapAsync(this);

			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// 1000 means 1 seconds. 1 means 1 meter
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locListener);
			loadPreferences();
			initMapView();
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
			mStatusView.reset();
		}

		// Reads the last camera settings the user had
		String flash = preferences.getString(Context.getResources().getString(R.string.pref_key_flash), "off");
		String focus = preferences.getString(Context.getResources().getString(R.string.pref_key_focus), "auto");
		boolean exposureLock = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_exposure_mode), false);
		int exposureMode = preferences.getInt(Context.getResources().getString(R.string.pref_key_exposure_level), 0);
		boolean enterpriseMode = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_enterprise), false);

		dashCam = preferences.getBoolean(
				Context.getResources().getString(R.string.pref_key_dashcam),
				false);

		lastSaved = preferences.getString(Context.getResources().getString(R.string.pref_key_last_saved), "");

		// An empty string stored in the preference stands for no saved file.
		if (lastSaved.equals("")) {
			lastSaved = null;
		}

		int static_bookmark_1_icon = preferences.getInt(Context.getResources().getString(R.string.pref_key_bookmark_1_icon), R.drawable.bm1);
		boolean static_bookmark_1_enabled = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_bookmark_1_enabled), false);
		String static_bookmark_1_title = preferences.getString(Context.getResources().getString(R.string.pref_key_bookmark_1_title), "pointBM1");

		int linear_bookmark_1_icon = preferences.getInt(Context.getResources().getString(R.string.pref_key_bookmark_1_icon), R.drawable.btn_linear_bookmark);
		boolean linear_bookmark_1_enabled = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_bookmark_1_enabled), false);
		String linear_bookmark_1_title = preferences.getString(Context.getResources().getString(R.string.pref_key_bookmark_1_title), "LinearBM");

		int static_bookmark_2_icon = preferences.getInt(Context.getResources().getString(R.string.pref_key_bookmark_3_icon), R.drawable.bm2);
		boolean static_bookmark_2_enabled = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_bookmark_3_enabled), false);
		String static_bookmark_2_title = preferences.getString(Context.getResources().getString(R.string.pref_key_bookmark_3_title), "pointBM2");

		int static_bookmark_3_icon = preferences.getInt(Context.getResources().getString(R.string.pref_key_bookmark_4_icon), R.drawable.bm3);
		boolean static_bookmark_3_enabled = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_bookmark_4_enabled), false);
		String static_bookmark_3_title = preferences.getString(Context.getResources().getString(R.string.pref_key_bookmark_4_title), "pointBM3");

		int linear_bookmark_2_icon = preferences.getInt(Context.getResources().getString(R.string.pref_key_bookmark_1_icon), R.drawable.btn_linear_bookmark_2);
		boolean linear_bookmark_2_enabled = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_bookmark_1_enabled), false);
		String linear_bookmark_2_title = preferences.getString(Context.getResources().getString(R.string.pref_key_bookmark_1_title), "LinearBM2");

		int linear_bookmark_3_icon = preferences.getInt(Context.getResources().getString(R.string.pref_key_bookmark_1_icon), R.drawable.btn_linear_bookmark_3);
		boolean linear_bookmark_3_enabled = preferences.getBoolean(Context.getResources().getString(R.string.pref_key_bookmark_1_enabled), false);
		String linear_bookmark_3_title = preferences.getString(Context.getResources().getString(R.string.pref_key_bookmark_1_title), "LinearBM3");

		String fps_range_string = preferences.getString(
				Context.getResources().getString(R.string.pref_key_fps),
				"30000,30000");

		boolean dim_screen = preferences.getBoolean(
				Context.getResources().getString(R.string.pref_key_dim_screen),
				false);

		// On the first start only, "/routeshoot" is added to a preset commercial URL. The
		// first-start flag is cleared straight after, so this never happens twice.
		if (preferences.getBoolean(
				Context.getResources().getString(R.string.pref_key_first_start), true)
				&& preferences.getString(Context.getResources().getString(R.string.pref_key_commercial_url), "").length() > 0) {
			String commercialURL = preferences.getString(getResources().getString(R.string.pref_key_commercial_url), "");
			String customURL = commercialURL + "/routeshoot";
			preferences.edit().putString(getResources().getString(R.string.pref_key_commercial_url), customURL).commit();
		}

		preferences.edit().putBoolean(getResources().getString(R.string.pref_key_first_start), false).commit();

		// Touch to focus callback
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			myAFCb = new Camera.AutoFocusMoveCallback() {

				@Override
				public void onAutoFocusMoving(boolean start, Camera camera) {
					// A fixed 120x120 box in the center of the preview shows that continuous
					// autofocus is moving. vWidth and vHieght are set once the camera opens.
					Rect focusAR = new Rect(
							(vWidth / 2) - 60, (vHieght / 2) - 60,
							(vWidth / 2) + 60, (vHieght / 2) + 60);

					if (start) {
						// start focus
						Log.i("AutoFocusCallback", "Focusing");
						Log.i("AutoFocusCallback", Integer.toString(camParams.getMaxNumFocusAreas()));

						drawingView.setHaveTouch(true, focusAR);
						drawingView.invalidate();
					} else {
						// stop focus
						Log.i("AutoFocusCallback", "Focused");
						drawingView.setHaveFocus(true);
						drawingView.invalidate();
						// Clears the focus box one second after focus settles, so it shows the
						// result for a short time.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									drawingView.setHaveTouch(false, null);
									drawingView.setHaveFocus(false);
									drawingView.invalidate();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 1000);
					}
				}
			};
		}

		// Accelerometer listener
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mSensorManager.registerListener(locListener,
				mAccelerometer ,
				SensorManager.SENSOR_DELAY_NORMAL);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Build the Media Session for Bluetooth Remote Control
			session = new MediaSession(Context, "TAG");
			session.setCallback(new MediaSessionCallback());
			session.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
					| MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
			session.setActive(true);
		}

		// Intialize Bluetooth
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		btnFileSystem = (ImageButton) findViewById(R.id.imageButtonFileSystem);
		created = true;
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults){
		switch(requestCode){

			case 0:{

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

					// Each granted permission starts the request for the next one. A denial closes
					// the app.
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1);
				}else{

					Toast.makeText(Context,"This App Requires GPS permissions to run",Toast.LENGTH_SHORT).show();

					this.finishAffinity();
				}

				break;
			}
			case 1:{

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},5);
				}else{

					Toast.makeText(Context,"This App Requires Camera permissions to run",Toast.LENGTH_SHORT).show();

					this.finishAffinity();
				}


				break;
			}
			case 2:{

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					recordClicked(null);
				}else{

					Toast.makeText(Context,"Write permission is needed to record a video",Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 3:{

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

					shootClicked(null);

				}else {
					Toast.makeText(Context,"Write permission is needed to take a photo",Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 4: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startActivity(new Intent(MainActivity.this, FileListActivity.class));

				}else{
					Toast.makeText(Context,"Read permission is needed view files",Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case 5:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

					// This is the last step of the permission chain. Setup is done by hand,
					// because onStart and onResume already returned early while created and
					// started were false.
					rsOnCreate();
					rsOnStart();
					rsOnResume();

					// Initialize the camera, check for exceptions
					try {
						mCamera = Camera.open();

					} catch (RuntimeException e) {
						e.printStackTrace();

					}
					// Checks for null meaning the device failed to open the
					// camera
					// (camera may be in use by another process or device policy
					// manager has disabled the camera)
					if (mCamera != null) {

						// Gets intial camera configuration before the user or
						// app changes it
						camParams = mCamera.getParameters();
						preRecordBuffer = new ArrayList<byte[]>();
						setUpCamera();
						// Gets the supported video sizes
						if (Config.isApiHoneycombOrLater()) {
							Config.setSupportedVideoSizes(mCamera);

						}
						vHieght = mPreview.getHeight();
						vWidth = mPreview.getWidth();

						// Set the default orientation
						onConfigurationChanged(null);
						try {
							mCamera.setPreviewDisplay(mPreview.getHolder());
							mCamera.startPreview();
							previewRunning = true;

						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// display a pop up telling the user, that the camera
						// has failed to open.
						Toast toast = Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.camera_not_available), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, -250, 0);
						toast.show();
						// goto MainMenu
						finish();

					}

				}else {
					Toast.makeText(Context,"This App Requires Microphone permissions to run",Toast.LENGTH_SHORT).show();
					this.finishAffinity();
				}

				break;
			}

			case 6:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

					Settings.System.putInt(Context.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 1);

				}else {
					Toast.makeText(Context,"Secure Settings permission is needed to change this setting inside the app",Toast.LENGTH_SHORT).show();
				}

				break;
			}

		}
	}



	/**
	 * Rotates the camera preview to match the current display rotation
	 * 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		try{

		int disRotation = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		// checks if the device is in landscape right or landscape left and
		// rotates the camera the respective orientation
		switch (disRotation) {

		case Surface.ROTATION_0:
			rotateCamera(0);
			break;
		case Surface.ROTATION_90:
			rotateCamera(90);
			break;
		// ROTATION_180 leaves the current camera rotation as it is.
		case Surface.ROTATION_180:
			break;
		case Surface.ROTATION_270:
			rotateCamera(270);
			break;
		}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Rotates the camera to the orientation in degrees passed to the function.
	 * 
	 * @param orientation
	 */
	private void rotateCamera(int orientation) {

		try {
			int cameraID = findRearFacingCameraID();

			// Get info about the camera id and init a holder
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraID, info);

			// Calculate the amount of rotation needed and set the preview
			// orientation
			int result = (info.orientation - orientation + 360) % 360;

			if (orientation != 0) {

				// This is the recorder hint for the next recording. With an orientation of 0 it is
				// simply the sensor orientation.
				rotationHint = Math.abs(orientation - info.orientation);
			} else {
				rotationHint = info.orientation;
			}
			// set the orientation of the preview during recording
			camParams.setRotation(result);

			// stop the preview to make camera parameter changes then start it
			// back again
			mCamera.stopPreview();

			mCamera.setParameters(camParams);

			// Changes both preview and UI orientation
			mCamera.setDisplayOrientation(result);
			mCamera.startPreview();

		} catch (Exception e) {

		}

	}

	/**
	 * Finds the the ID of a rear facing camera on the device
	 * 
	 * @return the ID of the first rear facing camera on the device,
	 *         note if there are multiple it returns the first
	 */
	private int findRearFacingCameraID() {
		int cameraID = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				cameraID = i;
				Log.d(TAG, "Camera found");
				break;
			}
		}
		return cameraID;
	}

	/**
	 * Called when the activity has been destroyed, after stop it is the
	 * onDestroy
	 * 
	 */
	@Override
	protected void onDestroy() {

		preferences.edit().putString(Context.getResources().getString(R.string.pref_key_last_saved), lastSaved).commit();

		// Removes the location listener; there is none when setup never ran.
		if (mLocationManager != null)
			mLocationManager.removeUpdates(locListener);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		if (session != null) {
			session.release();
		}

		// If prerecording stops the MediaRecorder object and
		// resets camera config

		if (preRecording) {


			// Loop recording stops here because its handler would otherwise keep starting new
			// segments after teardown. The partial temp clip is deleted.
			if (mCamera != null && ((MainActivity) Context).mMediaRecorder != null) {

				((MainActivity) Context).stopRecording();

				File tempFile = new File(Config.getMovieFolder().getPath(), TEMP_FILE_PATH);
				tempFile.delete();

			}

			loopRecordingHandler.removeCallbacks(loopRecording);

			// Empty the movie clip buffers
			fileBuffer = null;
			kmlBuffer = null;
			videoSegment = 0;
			preRecording = false;
		}

		// Releases the MediaRecorder object to the OS
		mMediaRecorder = null;

		// Close fields
		mLocationManager = null;
		mBluetoothAdapter = null;
		camParams = null;
		preferences = null;
		drawingView = null;
		myAFCb = null;

		try {
			if (BluetoothLeService.mDevice != null) {

				BluetoothLeService.mDevice = null;

			}
		} catch (Exception e) {
		}

		// Removes every buffered loop clip and then the Buffer folder itself. Nothing in the
		// buffer survives onDestroy.
		File tempFilePath = new File(Config.getMovieFolder() + File.separator
				+ "Buffer");

		// Delete any existing files in the Buffer file

		if (tempFilePath.isDirectory()) {
			String[] children = tempFilePath.list();
			for (int i = 0; i < children.length; i++) {
				new File(tempFilePath, children[i]).delete();
			}
		}
		tempFilePath.delete();

		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:

			MainActivity main = (MainActivity) MainActivity.Context;

			// If media key override is off, the volume keys behave as normal.
			if (!Config.overideMediaKeys()) {
				return false;
			}

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(Config.isBookmarkEnabled(1) && Config.bookmarks()) {

					ImageButton button = (ImageButton) main
							.findViewById(R.id.imageButtonBookmark1);
					onClickBookmark(button);

				}

			}

			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			if (!Config.overideMediaKeys()) {
				return false;
			}


			if(event.getAction()==KeyEvent.ACTION_DOWN) {

				MediaSessionCallback call = new MediaSessionCallback();
				call.clickRecord();

			}

			return true;

		// This is the headset hook key. It takes a static bookmark only on key down.
		case KeyEvent.KEYCODE_HEADSETHOOK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {

				MainActivity main1 = (MainActivity) MainActivity.Context;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (Config.isBookmarkEnabled(1) && Config.bookmarks()) {

						ImageButton button = (ImageButton) main1
								.findViewById(R.id.imageButtonBookmark1);
						onClickBookmark(button);

					}

				}

				return true;
			}

			return false;
	
	// The menu key is consumed and does nothing.
	case KeyEvent.KEYCODE_MENU:
		return true;

		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Method to initalize things for the map view
	 */
	@SuppressLint("NewApi")
	private void initMapView() {

		if (mMap == null) {
			return;
		}

		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				setMapSize();
				// The listener removes itself, so the map is sized only once, on its first camera
				// change.
				mMap.setOnCameraChangeListener(null);
			}
		});


		Criteria criteria = new Criteria();
		try {

			String provider = mLocationManager.getBestProvider(criteria, true);

			Location myLocation = mLocationManager
						.getLastKnownLocation(provider);
			if (myLocation != null) {
				CameraUpdate cameraPosition = CameraUpdateFactory
						.newLatLngZoom(new LatLng(myLocation.getLatitude(),
								myLocation.getLongitude()), 15);
				mMap.animateCamera(cameraPosition);
			}

		} catch (Exception e) {
		}
	}


	/**
	 * Sets the size of the map based off of the percentage in prefs.
	 *
	 */
	private void setMapSize() {

		try {
			int widthPercent = preferences.getInt(getResources().getString(R.string.pref_key_map_width), getResources().getInteger(R.integer.pref_default_map_width));
			// The map width is limited to 60% of the screen. For example, 50% of a 1080 px wide
			// screen is 540 px.
			widthPercent = Math.min(widthPercent, 60);
			int heightPercent = preferences.getInt(getResources().getString(R.string.pref_key_map_height), getResources().getInteger(R.integer.pref_default_map_height));
			RelativeLayout.LayoutParams paramsL = (RelativeLayout.LayoutParams) mMapFragment.getView().getLayoutParams();
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			double screenWidth = outMetrics.widthPixels;
			int width = (int) (screenWidth * widthPercent / 100.0);


			paramsL.width = width;
			double screenHeight = outMetrics.heightPixels;
			int height = (int) (screenHeight * heightPercent / 100.0);
			paramsL.height = height;
			mMapFragment.getView().setLayoutParams(paramsL);

			View mapview = mMapFragment.getView();
			int alpha = preferences.getInt(getResources().getString(R.string.pref_key_map_opacity), getResources().getInteger(R.integer.pref_default_map_opacity));
			mapview.setAlpha((float) (alpha / 100.0));

		} catch (NullPointerException e) {
			Log.i("mapSize", "error caught");
		}

	}

	/**
	 * Method to initialize things based off of the preferences
	 *
	 */
	private void loadPreferences() {
		mStatusView.setVisibility(Config.getStatusVisibility());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Starts the FileListActivity activity
	 * 
	 * @param v
	 */
	public void onClickFileSystem(View v) {

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},4);

		}else {
			startActivity(new Intent(MainActivity.this, FileListActivity.class));
		}
	}

	/**
	 * Returns a boolean check for if the camera has touch to focus by seeing if
	 * the focusMode is auto
	 * 
	 * @return true if the focus mode is auto other wise false
	 */
	public boolean touchToFocus() {
		if (camParams.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {

			return true;
		} else {

			return false;
		}

	}

	/**
	 * Returns true if the camera supports touch to focus (at least one focus
	 * region is supported)
	 * 
	 * @return boolean if auto focus region is supported. True if supported,
	 *         false if not
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean isTouchToFocusSupported() {

		return (camParams.getMaxNumFocusAreas() > 0);

	}

	/**
	 * Returns the current flash mode of the camera
	 * 
	 * 
	 * @return the current flash mode
	 */
	public static String getFlashMode() {
		
		return camParams.getFlashMode();
			
	}

	public boolean isFlashSupported() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
	}

	public static List<String> getSupportedFlash() {

		return camParams.getSupportedFlashModes();
	}

	/**
	 * Method sets the camera flash mode and saves it to the preferences
	 * 
	 * @param mode
	 *            The desired flash mode
	 */
	public static void setFlashMode(String mode) {

		camParams.setFlashMode(mode);
		preferences.edit().putString(Context.getResources().getString(R.string.pref_key_flash), mode).commit();

	}

	public static String getFocusMode() {
		
		return camParams.getFocusMode();


			
	}

	/**
	 * Method tries to set the camera focus mode. Checks that the focus mode is
	 * supported, then sets the focus value, the preference and the Autofocus
	 * callback handler.
	 * 
	 * @param focus
	 */
	@SuppressLint("NewApi")
	public static void setFocusMode(String focus) {

		// checks if the camera supports the selected focus mode

		if (getSupportedFocus().contains(focus)) {

			((MainActivity) Context).mCamera.cancelAutoFocus();
			camParams.setFocusMode(focus);
			preferences.edit().putString(Context.getResources().getString(R.string.pref_key_focus), focus).commit();

			if (!focus.equals("auto")) {
				drawingView.setHaveTouch(false, null);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					((MainActivity) Context).mCamera
							.setAutoFocusMoveCallback(myAFCb);

				}
			}

			drawingView.invalidate();

		} else {

			Alerts.showAlertDialog(Context, R.string.error_no_focus);

		}

		Log.i("FocusMode", camParams.getFocusMode());

	}

	/**
	 * Method tries to set the exposure mode by locking the exposure, note will
	 * not work 2.2 - 3.., simply defaults exposure to 0
	 * 
	 * @param lock
	 */
	@SuppressLint("NewApi")
	public static void setExposureLock(boolean lock) {

		// checks if the camera supports exposure locking
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// supported
			if (isExposureLockSupported()) {

				camParams.setAutoExposureLock(lock);
				preferences.edit()
						.putBoolean(Context.getResources().getString(R.string.pref_key_exposure_mode), lock)
						.commit();

			}

			// Turning the lock off also resets exposure compensation to 0.
			if (lock == false) {
				setExposureLevel(0);
			}

		} else {// not supported

			if (lock == false) {
				setExposureLevel(0);
			} else {
				Alerts.showAlertDialog(Context, R.string.error_no_exposure_lock);
			}
		}
	}

	public static String[] getSupportedExposureValues() {

		int minExposureValue = camParams.getMinExposureCompensation();
		int maxExposureValue = camParams.getMaxExposureCompensation();

		List<String> levels = new ArrayList<String>();

		// Lists each whole compensation step from min to max inclusive. A range of -3..3 gives
		// seven strings.
		for (int i = minExposureValue; i < maxExposureValue + 1; i++) {

			levels.add(Integer.toString(i));
		}

		return levels.toArray(new String[levels.size()]);

	}

	/**
	 * Returns true if the exposure lock is set for the camera
	 * 
	 * @return the state of exposure lock, true if the camera is in a locked
	 *         state, false otherwise
	 */
	@SuppressLint("NewApi")
	public static boolean getExposureLock() {
		return camParams.getAutoExposureLock();
	}

	/**
	 * Returns true if exposure lock is supported.
	 * 
	 * @return boolean if exposure lock is supported. true if it is, false otherwise
	 */
	@SuppressLint("NewApi")
	public static boolean isExposureLockSupported() {
		return camParams.isAutoExposureLockSupported();
	}

	/**
	 * Returns the current exposure level
	 * 
	 * @return the current exposure level
	 */
	public static int getExposureLevel() {

		return camParams.getExposureCompensation();

	}

	/**
	 * If possible will set the exposure level
	 * 
	 * @param level
	 *            the exposure to set the camera to note will check to make sure
	 *            the camera supports it
	 */
	public static void setExposureLevel(int level) {
		
		// Checks if the camera supports exposure compensation
		if ((camParams.getMaxExposureCompensation() > 0)) {

			// If passed exposure is within the supported exposure range will
			// set the exposure to that level
			if ((camParams.getMaxExposureCompensation() >= level)
					&& (camParams.getMinExposureCompensation() < 0)
					&& (camParams.getMinExposureCompensation() <= level)) {

				camParams.setExposureCompensation(level);
				((MainActivity) Context).mCamera.setParameters(camParams);
				// Saves current setting to preferences
				preferences.edit()
						.putInt(Context.getResources().getString(R.string.pref_key_exposure_level), level)
						.commit();
			}

		}

	}

	/**
	 * Sets the digital zoom level
	 * 
	 * @param level
	 *            The level to change the zoom by
	 */
	public static void setZoomLevel(int level) {
		Log.i("Zoom", Integer.toString(level));
		// Checks if the camera supports zoom
		if (camParams.isZoomSupported()) {

			// Gets the current zoom
			int curZoomMain = camParams.getZoom();
			Log.i("Zoom", "curZoomMain = " + Integer.toString(curZoomMain));

			// Calculates the newZoom
			int newZoomMain = curZoomMain + level;

			Log.i("Zoom", "newZoomMain = " + Integer.toString(newZoomMain));

			int maxZoomMain = camParams.getMaxZoom();
			Log.i("Zoom",
					"maxZoomMain = " + Integer.toString(maxZoomMain));

			// Zoom is clamped to the range 0..getMaxZoom(). A negative step at zoom 1 of -3 gives
			// -2, which becomes 0.
			if (newZoomMain > 0) {

				// Check if the newZoom is beyond the supported limit
				if (newZoomMain <= maxZoomMain) {
					camParams.setZoom(newZoomMain);
				} else {// The newZoom is > the supported limit set to the max
						// supported level
					camParams.setZoom(maxZoomMain);
				}

			} else {
				// The newZoom is < 0 or newZoom reached the lower limit, set
				// zoom to 0 aka no zoom
				camParams.setZoom(0);

			}
			try {
				((MainActivity) Context).mCamera.setParameters(camParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		mMap = googleMap;

		mMap.setMapType(Config.getMapType());

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

			return;
		}
		mMap.setMyLocationEnabled(true);

	}



	/**
	 * Method set and draws touch to focus
	 * 
	 * @param rect
	 *            Rect to draw the focus rectangle
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void touchFocus(final Rect rect) {

		if (touchToFocus()) {
			// Maps view pixels to the camera's focus area space of -1000..1000. With a view 1000
			// px wide, a left edge of 250 becomes 250*2000/1000-1000 = -500.
			Rect focusRect = new Rect(
					rect.left * 2000 / drawingView.getWidth() - 1000,
					rect.top * 2000 / drawingView.getHeight() - 1000,
					rect.right * 2000 / drawingView.getWidth() - 1000,
					rect.bottom * 2000 / drawingView.getHeight() - 1000);

			List<Camera.Area> focusList = new ArrayList<Camera.Area>();

			// A weight of 1000 is the largest the Camera.Area API accepts.
			focusList.add(new Camera.Area(focusRect, 1000));

			camParams.setFocusAreas(focusList);

			camParams.setMeteringAreas(focusList);

			try {
				mCamera.setParameters(camParams);
			} catch (Exception e) {
			}

			Camera.AutoFocusCallback focusCB = new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					Log.i("AutoFocusCallback", Boolean.toString(success));
					drawingView.setHaveFocus(true);
					drawingView.invalidate();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							drawingView.setHaveTouch(false, null);
							drawingView.setHaveFocus(false);
							drawingView.invalidate();
						}
					}, 1000);
				}
			};
			mCamera.autoFocus(focusCB);
			drawingView.setHaveTouch(true, rect);
			drawingView.invalidate();
		}
	}

	public static List<String> getSupportedFocus() {

		return camParams.getSupportedFocusModes();
	}

	public static String getExposureMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // supported
			if (getExposureLock() == true) {
				return "Manual";
			}
			return "Auto";
		} else {
			return "Auto";
		}

	}


	public void onClickFlash(View v) {

		if(camParams==null)camParams = mCamera.getParameters();
		startActivity(new Intent(MainActivity.this,QuickSettings.class));


	}

	/**
	 * Stops the loop recording, merges the buffered clips into a video and
	 * then restarts the loop recording.
	 * 
	 * @param v	 */
	boolean saving;

	public void onClickSave(View v) {
		if(!saving) {
			saving = true;

			if (active) {

				if (preRecording) {

					if (mCamera != null && mMediaRecorder != null) {

						try {// Sometimes the buffer recorder could be ready for
							// recording
							// but not recording yet, so if it can't stop, then
							// just
							// proceed.


							stopRecording();

							preRecording = false;

						}// end of try
						catch (RuntimeException e) {
							e.printStackTrace();
						}

					}

					loopRecordingHandler.removeCallbacks(loopRecording);

				}

				final ProgressDialog exportDialog = ProgressDialog.show(this,
						null, Context.getResources().getString(R.string.saving_video),
						true);
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						exportDialog.dismiss();
						saving = false;
						setThumbnail();

						// Starts the buffer prerecord immediately after
						// merging the videos
						loopRecordingHandler.postDelayed(loopRecording, 100);

					}
				};

				new Thread() {
					public void run() {
						try {
							// The merge runs off the UI thread. The handler is created on the UI
							// thread, so the dialog is dismissed there.
							MergeVideos.main(fileBuffer, kmlBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(0);
					}
				}.start();
			}
		}
		

	}

	/**
	 * Called when the shoot button is clicked.
	 * 
	 * If photoProcessing is not already occurring takes a picture
	 * 
	 * @param v
	 */
	public void onClickShoot(View v) {

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},3);

		}else{

			shootClicked(v);
		}
	}


	
	private void shootClicked(View v){
		if(!photo) {
			photo = true;
			// On this model the picture size is forced to 1920x1080 before capture.
			if(Build.MODEL.equals("SM-A500FU")){
				camParams.setPictureSize(1920,1080);
				mCamera.setParameters(camParams);
			}
			if(v!=null)shootButton = (ImageButton) v;
			else shootButton = (ImageButton)findViewById(R.id.imageButtonShoot);
			shootButton.setImageDrawable(getResources().getDrawable(R.drawable.btnphoto));
			mCamera.takePicture(null, null, mPictureCallback);
		}
	}

boolean photo = false;

	/**
	 * Saves the taken picture together with a KML file holding the last known
	 * location.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// The flag is cleared first, so another photo can be taken even if saving fails.
			photo = false;

			if (!pictureDir.exists() && !pictureDir.mkdirs()) {
				Log.d("PHOTO", "Can't create directory to save image.");
				return;
			}

			timeStamp = Formats.DATE_MEDIAFILE_NAME.format(new Date());
			String photoPath = pictureDir.getPath() + File.separator + timeStamp + ".jpg";
			File pictureFile = new File(photoPath);

			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}

				KMLFile photoKML = new KMLFile(photoPath + ".kml");
				Criteria criteria = new Criteria();
				String provider = mLocationManager.getBestProvider(criteria, true);
				// With location off there is no provider, and so no location.
				Location myLocation = provider == null ? null : mLocationManager.getLastKnownLocation(provider);
				if (myLocation != null) {
					photoKML.addPlaceMark(myLocation, 1, mLastX, mLastY, mLastZ);
				}
				photoKML.closeFile(1.0);

				scanMedia(photoPath);
				scanMedia(photoPath + ".kml");
				lastSaved = pictureFile.getAbsolutePath();
				setThumbnail();
				saveMD5(pictureFile);

				if (myLocation == null) {
					Toast.makeText(Context,
							getResources().getString(R.string.image_saved_no_gps),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.d("PHOTO", "File" + photoPath + "not saved: " + e.getMessage());
				Toast.makeText(Context,
						getResources().getString(R.string.image_not_saved),
						Toast.LENGTH_LONG).show();
			} finally {
				// takePicture stops the preview, so it must be started again for the next shot.
				mCamera.startPreview();
				shootButton.setImageResource(android.R.color.transparent);
			}
		}
	};

	/**
	 * Called when any button of the group of bookmark buttons are pressed.
	 * Checks the associate bookmarks to take and toggles linear bookmarks.
	 * 
	 * @param v
	 */
	public void onClickBookmark(View v) {

		if (isRecording) {// If the user is recording
			ImageButton bookmarkButtonLinear1 = (ImageButton) findViewById(R.id.imageButtonBookmark2); // 2
			ImageButton bookmarkButtonLinear2 = (ImageButton) findViewById(R.id.imageButtonBookmark5); // 5
			ImageButton bookmarkButtonLinear3 = (ImageButton) findViewById(R.id.imageButtonBookmark6); // 6
			Drawable bt0;
			Drawable bt1;
			Drawable bt2;

			switch (v.getId()) {

			case R.id.imageButtonBookmark1:
				// Acquires Location from GPS and stores it to a variable
				Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) { // The data will be null if there is no GPS
									// fix, or some data may be null if the radio
									// is turned off.

					// Adds the static bookmark name and the location to a list
					bookmarkManager.addStaticBookmark(loc, 1);

					// Notifies the static bookmark has been taken
					Toast toast = Toast.makeText(this, getResources().getString(R.string.static_bookmark_taken), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
					releasedWhenDone(MediaPlayer
					.create(getApplicationContext(), R.raw.static_bm))
					.start();
					// Start the bluetooth method if enabled

					if (bluetoothConnected) {
						// The LED codes are flashed, and then after 500 ms the recording and
						// bookmarking state is shown again.
						BluetoothLeService.controlLED(0);
						if (!bookmarkManager.isBookmarking(1)) {
							BluetoothLeService.controlLED(3);
						}

						Handler taskHandler = new Handler() {
						};

						Runnable taskToDo = new Runnable() {
							public void run() {
								BluetoothLeService.controlLED(1);
								if (bookmarkManager.isBookmarking(1)) {
									BluetoothLeService.controlLED(2);
								}

							}
						};
						taskHandler.postDelayed(taskToDo, 500);

					}
					// End of bluetooth activation

				} else {
					// no GPS
					Toast toast = Toast
							.makeText(
									this,
									getResources()
											.getString(R.string.no_gps),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}

				break;
			case R.id.imageButtonBookmark2: // 2
				releasedWhenDone(MediaPlayer.create(getApplicationContext(),
						R.raw.static_bm)).start();
				// Toggles the recording of a bookmark into the kml

				if (!bookmarkManager.isBookmarking(1)) { // 1
					// If the button isn't active
					bookmarkManager.setBookmarking(1, true);
					// Changes the button color

					bt0 = bookmarkButtonLinear1.getBackground();
					bt0.setColorFilter(new PorterDuffColorFilter(
							getResources().getColor(R.color.rsBlue),
							PorterDuff.Mode.SRC_ATOP));

					if (bluetoothConnected) {
						BluetoothLeService.controlLED(3);
					}

				} else {
					// If the button is active
					bookmarkManager.setBookmarking(1, false);

					Drawable d = bookmarkButtonLinear1.getBackground();
					bookmarkButtonLinear1.invalidateDrawable(d);
					d.clearColorFilter();
					bookmarkButtonLinear1
							.setBackgroundResource(R.drawable.custom_button);
					// Turns off the linear bookmark
					bookmarkManager.stopLinearBookmark(1);

					// Start the bluetooth method if enabled
					if (bluetoothConnected) {
						BluetoothLeService.controlLED(2);
					}
				}

				break;
			case R.id.imageButtonBookmark3: // 3
				Location locStatic = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (locStatic != null) {//

					bookmarkManager.addStaticBookmark(locStatic, 2);

					// Notifies the static bookmark has been taken
					Toast toast = Toast
							.makeText(
									this,
									getResources()
											.getString(R.string.static_bookmark_taken),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();

					releasedWhenDone(MediaPlayer
							.create(getApplicationContext(), R.raw.static_bm))
							.start();

				} else {
					// no GPS
					Toast toast = Toast
							.makeText(
									this,
									getResources()
											.getString(R.string.no_gps),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}

				break;
			case R.id.imageButtonBookmark4: // 4
				Location locStatic2 = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (locStatic2 != null) {//

					bookmarkManager.addStaticBookmark(locStatic2, 3);

					// Notifies the static bookmark has been taken
					Toast toast = Toast
							.makeText(
									this,
									getResources()
											.getString(R.string.static_bookmark_taken),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();

					releasedWhenDone(MediaPlayer
							.create(getApplicationContext(), R.raw.static_bm))
							.start();

				} else {
					// no GPS
					Toast toast = Toast
							.makeText(
									this,
									getResources()
											.getString(R.string.no_gps),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}
				break;
			case R.id.imageButtonBookmark5: // 5

				releasedWhenDone(MediaPlayer.create(getApplicationContext(),
						R.raw.static_bm)).start();

				if (!bookmarkManager.isBookmarking(2)) { // 2
					// If the button isn't active
					bookmarkManager.setBookmarking(2, true);
					// Changes the button color
					bt1 = bookmarkButtonLinear2.getBackground();
					bt1.setColorFilter(new PorterDuffColorFilter(
							getResources().getColor(R.color.rsBlue),
							PorterDuff.Mode.SRC_ATOP));

				} else {
					// If the button is active
					bookmarkManager.setBookmarking(2, false);

					Drawable d = bookmarkButtonLinear2.getBackground();
					bookmarkButtonLinear2.invalidateDrawable(d);
					d.clearColorFilter();
					bookmarkButtonLinear2
							.setBackgroundResource(R.drawable.custom_button);
					// Turns off the linear bookmark
					bookmarkManager.stopLinearBookmark(2);

				}

				break;

			case R.id.imageButtonBookmark6: // 6

				releasedWhenDone(MediaPlayer.create(getApplicationContext(),
						R.raw.static_bm)).start();
				// Toggles the recording of a bookmark into the kml
				if (!bookmarkManager.isBookmarking(3)) { // 3
					// If the button isn't active
					bookmarkManager.setBookmarking(3, true);
					// Changes the button color
					bt2 = bookmarkButtonLinear3.getBackground();
					bt2.setColorFilter(new PorterDuffColorFilter(
							getResources().getColor(R.color.rsBlue),
							PorterDuff.Mode.SRC_ATOP));
				} else {
					// If the button is active

					bookmarkManager.setBookmarking(3, false);

					Drawable d = bookmarkButtonLinear3.getBackground();
					bookmarkButtonLinear3.invalidateDrawable(d);
					d.clearColorFilter();
					bookmarkButtonLinear3
							.setBackgroundResource(R.drawable.custom_button);

					// Turns off the linear bookmark
					bookmarkManager.stopLinearBookmark(3);

				}

				break;
			}
		}
	}// end of bookmark thing

	/**
	 * Has the bookmark sound's player release itself once it has played, and returns it.
	 */
	private static MediaPlayer releasedWhenDone(MediaPlayer player) {
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		return player;
	}

	/**
	 * Called when the record button is pressed.
	 * 
	 * Records a video or stop recording based upon current recording state.
	 * 
	 * @param v

	 */
	@SuppressLint("NewApi")
	public void onClickRecord(View v) {

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);

		}else{

			recordClicked(v);
		}
	}


	@SuppressLint("NewApi")
	private void recordClicked(View v) {

		Log.i("PreRecord", Integer.toString(preRecordBuffer.size()));
		// Checks for presence of GPS
		if (!gpsEnabled) {
			Alerts.showAlertDialog(this, R.string.gps_unavailable);
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mCamera.enableShutterSound(true);
		}

		// If we are currently recording
		if (isRecording == true) {

			// Checks to see if the user has bookmarks running
			// if so then end them when they end recording.
			if (bookmarkManager.isBookmarking(1)) {
				onClickBookmark(findViewById(R.id.imageButtonBookmark2));
			}
			if (bookmarkManager.isBookmarking(2)) {
				onClickBookmark(findViewById(R.id.imageButtonBookmark5));
			}
			if (bookmarkManager.isBookmarking(3)) {
				onClickBookmark(findViewById(R.id.imageButtonBookmark6));
			}

			// User has finished recording video stops the recording
			stopRecording();
			setRecording(false);

			// Cancel the bluetooth methods if enabled
			if (bluetoothConnected) {

				BluetoothLeService.controlLED(0);

			}
			// End of bluetooth activation

		}// if they are not currently recording
		else {

			File videoLocation = new File(
					preferences
							.getString(
									Context.getResources()
											.getString(
													R.string.pref_key_video_location),
									Config.defaultVideoLocation()));

			// Checks if the media card is mounted
			if (!videoLocation.exists()) {

				Alerts.showAlertDialog(this, R.string.sd_card_not_mounted);

				return;

			} // Checks if the SD Card is available
			else if (!Config.isSDCardMounted()) {

				Alerts.showAlertDialog(this, R.string.sd_card_not_mounted);
				return;

			} // Checks if there is any free space on the SD Card
			else if (Config.getSDCardFreeSpaceB() == 0) {

				Alerts.showAlertDialog(this, R.string.video_info_disk_full);
				return;

			}

			/*
			 * checks if the gps fix is not old. if the last recorded gps fix is
			 * > 2 minutes old the user gets an error message
			 */
			long MAX_AGE_FIX = 1000 * 60 * 2;

			LocationManager locationManager = mLocationManager;

			String provider = locationManager.getBestProvider(new Criteria(),
					true);

			Location mylocation = locationManager
					.getLastKnownLocation(provider);

			// A null view means the call came from a remote, a key or an auto restart. In that
			// case the two-minute GPS fix age check is skipped.
			if ((mylocation != null && mylocation
					.getTime() >= (System.currentTimeMillis() - MAX_AGE_FIX))
					|| v == null) {
				// we have a recent fix

				if (!preRecording) {


					if (startRecording()) {

						drawingView.setHaveTouch(false, null);
						drawingView.invalidate();
						setRecording(true);

						// Starting actions if bluetooth is enabled
						if (bluetoothConnected) {
							BluetoothLeService.controlLED(1);
						}

					}
				} else {

					// While loop recording is running, pressing record keeps the current segment
					// and turns it into a normal recording. The loop is stopped and preRecording
					// is cleared, so stopRecording saves it as a full video.
					loopRecordingHandler.removeCallbacks(loopRecording);

					setRecording(true);
					preRecording = false;

					// Starting actions if bluetooth is enabled
					if (bluetoothConnected) {
						try {
							BluetoothLeService.controlLED(1);
						} catch (Exception e) {
						}
					}
					// End of bluetooth

				}


			} else {
				// create alertdialog with message if gps last fix is > 2 minutes
				final AlertDialog.Builder dialogGPS = new AlertDialog.Builder(Context);
				dialogGPS.setMessage(R.string.old_gps_lock).setPositiveButton(android.R.string.ok, null);

				// click on "Ignore", then starts recording
				DialogInterface.OnClickListener IGlistenerGPS = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();


						if (!preRecording) {


							if (startRecording()) {

								drawingView.setHaveTouch(false, null);
								drawingView.invalidate();
								setRecording(true);

								// Starting actions if bluetooth is enabled
								if (bluetoothConnected) {
									BluetoothLeService.controlLED(1);
								}

							}
						} else {

							loopRecordingHandler.removeCallbacks(loopRecording);

							setRecording(true);
							preRecording = false;

							// Starting actions if bluetooth is enabled
							if (bluetoothConnected) {
								try {
									BluetoothLeService.controlLED(1);
								} catch (Exception e) {
								}
							}
							// End of bluetooth

						}

						return;

					}
				};

				// click on "Wait" will cause the alert box to close
				// and actually the app to wait for a new gps fix
				DialogInterface.OnClickListener WTlistenerGPS = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						return;

					}
				};

				// set the alert
				dialogGPS.setPositiveButton("Ignore", IGlistenerGPS);
				dialogGPS.setNegativeButton("Wait", WTlistenerGPS);

				AlertDialog helpDialog = dialogGPS.create();
				// show up the alert dialog
				helpDialog.show();
			}


		}
	}// end of onClickRecord

	private void setRecording(boolean recording) {

		isRecording = recording;
		// holds on to the button panel View

		ImageButton folder = (ImageButton) findViewById(R.id.imageButtonFileSystem);
		ImageButton button = (ImageButton) findViewById(R.id.imageButtonRecord);
		ImageButton torch = (ImageButton) findViewById(R.id.imageButtonFlash);
		ImageButton bookmarkButton1 = (ImageButton) findViewById(R.id.imageButtonBookmark1);
		ImageButton bookmarkButtonStatic2 = (ImageButton) findViewById(R.id.imageButtonBookmark3);
		ImageButton bookmarkButtonStatic3 = (ImageButton) findViewById(R.id.imageButtonBookmark4);
		ImageButton bookmarkButtonLinear1 = (ImageButton) findViewById(R.id.imageButtonBookmark2); // 2
		ImageButton bookmarkButtonLinear2 = (ImageButton) findViewById(R.id.imageButtonBookmark5); // 5
		ImageButton bookmarkButtonLinear3 = (ImageButton) findViewById(R.id.imageButtonBookmark6); // 6
		TextView lblCamera = (TextView) findViewById(R.id.lblCamera);
		TextView lblDashCam = (TextView) findViewById(R.id.lblDashCam);
		RelativeLayout trans =(RelativeLayout)findViewById(R.id.underlay);
		WindowManager.LayoutParams paramsAttr = getWindow().getAttributes();

		if (isRecording) {


			// Change the color of the buttons for video recording
			if(Config.dimScreen()) {
				// The screen dims to 10/255 while recording. The old brightness is saved here and
				// restored when recording stops.
				initalBrightness = paramsAttr.screenBrightness;
				paramsAttr.screenBrightness = (float) (10.0 / 255.0);
				getWindow().setAttributes(paramsAttr);
			}

			trans.setBackgroundColor(getResources().getColor(R.color.underlayRed));

			folder.setVisibility(View.INVISIBLE );
			folder.setEnabled(false);

			if(preferences.getBoolean(getResources().getString(R.string.pref_key_loop_recording), false)) {
				lblDashCam.setVisibility(View.INVISIBLE);
			}
			lblCamera.setVisibility(View.INVISIBLE);



			torch.setEnabled(false);
			torch.setVisibility(View.INVISIBLE);

			button.setImageDrawable(getResources().getDrawable(R.drawable.av_stop));

			if (Config.bookmarks()) {
				// Change the bookmark icons  and make the buttons visible

				if(Config.isBookmarkEnabled(1)){
					bookmarkButton1
							.setImageDrawable(getResources().getDrawable(
									R.drawable.bm1));

					bookmarkButton1.setVisibility(View.VISIBLE);
					bookmarkButton1.setEnabled(true);
				}

				if(Config.isBookmarkEnabled(2)){
					bookmarkButtonLinear1
							.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_linear_bookmark));
					bookmarkButtonLinear1.setVisibility(View.VISIBLE);
					bookmarkButtonLinear1.setEnabled(true);
				}
				if(Config.isBookmarkEnabled(3)){
					bookmarkButtonStatic2
							.setImageDrawable(getResources().getDrawable(
									R.drawable.bm2));
					bookmarkButtonStatic2.setVisibility(View.VISIBLE);
					bookmarkButtonStatic2.setEnabled(true);
				}
				if(Config.isBookmarkEnabled(4)){
					bookmarkButtonStatic3
							.setImageDrawable(getResources().getDrawable(
									R.drawable.bm3));
					bookmarkButtonStatic3.setVisibility(View.VISIBLE);
					bookmarkButtonStatic3.setEnabled(true);
				}
				if(Config.isBookmarkEnabled(5)){
					bookmarkButtonLinear2
							.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_linear_bookmark_2));
					bookmarkButtonLinear2.setVisibility(View.VISIBLE);
					bookmarkButtonLinear2.setEnabled(true);
				}
				if(Config.isBookmarkEnabled(6)){
					bookmarkButtonLinear3
							.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_linear_bookmark_3));
					bookmarkButtonLinear3.setVisibility(View.VISIBLE);
					bookmarkButtonLinear3.setEnabled(true);
				}
				bookmarkManager.initialize();
			}
			mTimeDisplay.setVisibility(View.VISIBLE);

			timeStamp = Formats.DATE_MEDIAFILE_NAME.format(new Date());

			Config.keepScreenOn(this, true);

		} else {
			// Change the color of the buttons for video recording
			if(Config.dimScreen()){
				paramsAttr.screenBrightness = initalBrightness;
				getWindow().setAttributes(paramsAttr);
			}



			trans.setBackgroundColor(getResources().getColor(R.color.qsBackground));


			folder.setVisibility(View.VISIBLE);
			folder.setEnabled(true);
			if(preferences.getBoolean(getResources().getString(R.string.pref_key_loop_recording), false)) {
				lblDashCam.setVisibility(View.VISIBLE);
			}
			lblCamera.setVisibility(View.VISIBLE);

			torch.setVisibility(View.VISIBLE);
			torch.setEnabled(true);

			button.setImageDrawable(getResources().getDrawable(R.drawable.av_record));

			if (Config.bookmarks()) {
				if(Config.isBookmarkEnabled(1)){
					bookmarkButton1.setVisibility(View.INVISIBLE);
					bookmarkButton1.setEnabled(false);
				}

				if(Config.isBookmarkEnabled(2)){
					bookmarkButtonLinear1.setVisibility(View.INVISIBLE);
					bookmarkButtonLinear1.setEnabled(false);
				}
				if(Config.isBookmarkEnabled(3)){
					bookmarkButtonStatic2.setVisibility(View.INVISIBLE);
					bookmarkButtonStatic2.setEnabled(false);
				}
				if(Config.isBookmarkEnabled(4)){
					bookmarkButtonStatic3.setVisibility(View.INVISIBLE);
					bookmarkButtonStatic3.setEnabled(false);
				}
				if(Config.isBookmarkEnabled(5)){
					bookmarkButtonLinear2.setVisibility(View.INVISIBLE);
					bookmarkButtonLinear2.setEnabled(false);
				}
				if(Config.isBookmarkEnabled(6)){
					bookmarkButtonLinear3.setVisibility(View.INVISIBLE);
					bookmarkButtonLinear3.setEnabled(false);
				}
				bookmarkManager.clear();
			}

			if (mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				button.setEnabled(true);
				button.setImageDrawable(getResources().getDrawable(
						 R.drawable.av_record));
			} else {
				button.setEnabled(false);
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.av_record_disabled));
			}


			mTimeDisplay.setVisibility(View.INVISIBLE);

			Config.keepScreenOn(this, false);

		}
	}// end of setRecording

	/**
	 * Method to save the video from the temporary directory to the video
	 * directory
	 *
	 */

	private void saveOutputMediaFile() {
		File mediaStorageDir = Config.getMovieFolder();

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs() ) {
				return;
			}
		}
		// Create a media file name
		File video = new File(mediaStorageDir.getPath() + File.separator
				+ String.format("iGV_%s.mp4", timeStamp));

		File tempFile = new File(mediaStorageDir.getPath(), TEMP_FILE_PATH);
		tempFile.renameTo(video);
		lastSaved = video.getAbsolutePath();
		setThumbnail();

		try{
		// The Wi-Fi MAC address is encrypted with the file length as the key, and the result is
		// stored as a tag in the video's KML.
		encrypted = Encrypt(getMacAddress(), Long.toString(video.length()));
		Log.i(TAG, encrypted);}
		catch(Exception e){encrypted = null;e.printStackTrace();};
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, video.getPath());
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, video.lastModified() / 1000);
		v.put(MediaStore.MediaColumns.TITLE, video.getName());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, video.getName());
		v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		String mimeType = URLConnection.guessContentTypeFromName(video
				.getName());
		v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);

		File kmlFile = new File(mKMLFile.getFilePath());

		// The tag has to be written before the rename, because it is written to the KML file's
		// current path.
		KMLFile.setTag(kmlFile.getAbsolutePath(), encrypted);
		kmlFile.renameTo(new File(video.getPath() + ".kml"));

		scanMedia(video.getAbsolutePath());
		scanMedia(video.getPath() + ".kml");

		saveMD5(video);
	}

	/**
	 * Called when a surface is created, here the camera is opened and set up.
	 * 
	 * @param holder
	 *            the SurfaceHolder if the view creating the surface
	 */
	@Override
	@SuppressLint("NewApi")
	public void surfaceCreated(SurfaceHolder holder) {

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			// Wait until permission is granted
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1);

		}else {

			// Initialize the camera, check for exceptions
			try {
				mCamera = Camera.open();

			} catch (RuntimeException e) {
				e.printStackTrace();

			}
			// Checks for null meaning the device failed to open the camera
			// (camera may be in use by another process or device policy manager
			// has disabled the camera)
			if (mCamera != null) {

				// Gets intial camera configuration before the user or app
				// changes it
				camParams = mCamera.getParameters();
				preRecordBuffer = new ArrayList<byte[]>();
				setUpCamera();
				// Gets the supported video sizes
				if (Config.isApiHoneycombOrLater()) {
					Config.setSupportedVideoSizes(mCamera);

				}
				vHieght = mPreview.getHeight();
				vWidth = mPreview.getWidth();

				// Set the default orientation
				onConfigurationChanged(null);
			} else {
				// display a pop up telling the user, that the camera has failed
				// to open.
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.camera_not_available), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, -250, 0);
				toast.show();
				// goto MainMenu
				finish();

			}
		}
	}// end of surfaceCreated

	/**
	 * Called when the surface changes, restarts the camera preview on it.
	 * 
	 * @param holder
	 *            the SurfaceHolder if the view creating the surface
	 */

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mCamera == null) {
			return;
		}

		// The preview is stopped before it is attached to the new surface, then started again.
		if (previewRunning) {
			mCamera.stopPreview();
		}

		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			previewRunning = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the surface is destroyed, releases the camera
	 * 
	 * @param holder
	 *            the SurfaceHolder if the view creating the surface
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Until surfaceCreated opens it again there is no camera to use.
			mCamera = null;
		}
		previewRunning = false;
		// mMap is null when Play services was unavailable, so this line expects the map to have
		// loaded.
		mMap.clear();
	}// end of surfaceDestroyed

	/**
	 * Turns the video on.
	 * 
	 * @return true if the recording has started, otherwise false
	 */
	@SuppressLint("NewApi")
	public boolean startRecording() {
		int rotation = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		// Get info about the camera id and init a holder
		CameraInfo info = new CameraInfo();
		int cameraID = findRearFacingCameraID();
		Camera.getCameraInfo(cameraID, info);

		// Calculate the amount of rotation needed and set the preview
		// orientation
		int preview_result;
		// The Surface.ROTATION_* constants are 0 to 3, not degrees. The default branch mixes these
		// two scales, but it is reached only for values outside the four cases.
		switch (rotation) {
			case Surface.ROTATION_0:
				rotationHint = info.orientation;
				// The preview rotation is (sensor - display + 360) % 360. With a sensor of 90 at
				// ROTATION_270 this is (90-270+360)%360 = 180.
				preview_result = (info.orientation - 0 + 360) % 360;
				break;
			case Surface.ROTATION_90:
				rotationHint = Math.abs(90 - info.orientation);
				preview_result = (info.orientation - 90 + 360) % 360;
				break;
			case Surface.ROTATION_180:
				rotationHint = (info.orientation - 180 + 360) % 360;
				preview_result = (info.orientation - 180 + 360) % 360;
				break;
			case Surface.ROTATION_270:
				rotationHint = Math.abs(270 - info.orientation);
				preview_result = (info.orientation - 270 + 360) % 360;
				break;
			default:
				rotationHint = Math.abs(rotation - info.orientation);
				preview_result = (info.orientation - rotation + 360) % 360;
				break;
		}

		// set the orientation of the preview during recording
		camParams.setRotation(preview_result);
		mCamera.setParameters(camParams);

		// Changes both preview and UI orientation
		mCamera.setDisplayOrientation(preview_result);

		lockScreenRotation();

		// Turns on the flash for recording if the flash is enabled
		if (isFlashSupported()
				&& camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)
				&& camParams.getSupportedFlashModes().contains(
						Camera.Parameters.FLASH_MODE_TORCH)) {
			// The flash has no effect on video frames, so a flash mode of ON becomes the torch for
			// the length of the recording. stopRecording turns it back.
			camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

		}

		try {
			mMediaRecorder = new MediaRecorder();

			// Max Duration
			mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {

					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						// The list of active linear bookmarks is taken before stopRecording clears
						// them. After the auto restart they are reopened and the buttons
						// recolored.
						Integer[] bm = bookmarkManager
								.currentlyBookmarkingList();
						stopRecording();
						setRecording(false);

						// Start the bluetooth method if enabled
						if (bluetoothConnected) {
							BluetoothLeService.controlLED(0);

						}
						// End of bluetooth activation

						if(preferences.getBoolean(getResources().getString(R.string.pref_key_auto_restart_recording),false)){
							onClickRecord(null);
							Drawable bg ;

							for (Integer i : bm) {
								// Set the background for the appropriate
								// bookmark button
								switch (i) {

								case 1:
									bg = ((ImageButton) findViewById(R.id.imageButtonBookmark2))
											.getBackground();
									bookmarkManager.setBookmarking(1, true);
									break;
								case 2:
									bg = ((ImageButton) findViewById(R.id.imageButtonBookmark5))
											.getBackground();
									bookmarkManager.setBookmarking(2, true);
									break;
								case 3:
									bg = ((ImageButton) findViewById(R.id.imageButtonBookmark6))
											.getBackground();
									bookmarkManager.setBookmarking(3, true);
									break;
								default:
									bg = null;
									break;

								}

								if (bg != null) {
									bg.setColorFilter(new PorterDuffColorFilter(
											getResources().getColor(
													R.color.rsBlue),
											PorterDuff.Mode.SRC_ATOP));
								}
							}
						}




						Toast.makeText(MainActivity.this,
								R.string.video_info_max_duration_reached,
								Toast.LENGTH_LONG).show();



					} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {

						stopRecording();
						setRecording(false);

						// Start the bluetooth method if enabled
						if (bluetoothConnected) {
							BluetoothLeService.controlLED(0);
						}
						// End of bluetooth activation

						Toast.makeText(MainActivity.this, R.string.video_info_disk_full, Toast.LENGTH_LONG).show();

					} else {
						stopRecording();
						setRecording(false);

						// Start the bluetooth method if enabled
						if (bluetoothConnected) {
							BluetoothLeService.controlLED(0);
						}
						// End of bluetooth

						Toast.makeText(
								MainActivity.this,
								"A Problem With the Media Recorder has occurred. Info:"
										+ what + "," + extra, Toast.LENGTH_LONG)
								.show();
					}
				}

			});

			// OnErrorListener
			mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					stopRecording();
					setRecording(false);

					// Start the bluetooth method if enabled
					if (bluetoothConnected) {
						BluetoothLeService.controlLED(0);

					}
					// End of bluetooth activation

					String message = String.format(Locale.US, "%s %d %d",
							MainActivity.this.getResources().getString(R.string.video_error_unexpected), what, extra);
					Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}
			});

			// Turns on the flash for recording if the flash is enabled
			if (!preRecording
					&& isFlashSupported()
					&& camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)
					&& camParams.getSupportedFlashModes().contains(
							Camera.Parameters.FLASH_MODE_TORCH)) {
				camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}

			int[] previewRate = Config.getVideoFps();
			camParams.setPreviewFpsRange(previewRate[0], previewRate[1]);
			int previewRateBack[] = new int[2];
			camParams.getPreviewFpsRange(previewRateBack);

			mCamera.setParameters(camParams);



			// Step 1: Unlock and set camera to MediaRecorder
			mCamera.lock();
			mCamera.stopPreview();
			mCamera.unlock();

			mMediaRecorder.setCamera(mCamera);


			// Step 2: Set the audio and video source for the MediaRecorder
			if (Config.getRecordAudio()) {
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			}
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// Step 3: Set the output format and limits
			mMediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mMediaRecorder.setMaxDuration(Config.getMaximumVideoDuration());
			// The file size limit is the current free space, so filling the card raises
			// MAX_FILESIZE_REACHED and the recording stops.
			mMediaRecorder.setMaxFileSize(Config.getSDCardFreeSpaceB());

			// Checks and creates folder directories for videos
			if (!Config.getMovieFolder().exists()) {
				if (!Config.getMovieFolder().mkdir()) {
					Log.i("temp file", "can't write here");
					throw new IOException("can't write here");
				}
			}

			File tempFile = new File(Config.getMovieFolder(), TEMP_FILE_PATH);
			mMediaRecorder.setOutputFile(tempFile.getAbsolutePath());

			if (Config.getRecordAudio()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					mMediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				} else {
					mMediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				}
			}
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMediaRecorder.setVideoEncodingBitRate(Config.getVideoBitRate());

			mMediaRecorder.setVideoSize( Config.getVideoWidth(), Config.getVideoHeight());

			// Step 5: Set the preview output
			mMediaRecorder
					.setPreviewDisplay(mHolder.getSurface());

			// Defines the orientation of the media recorder
			mMediaRecorder.setOrientationHint(rotationHint);

			// Step 6: Prepare configured MediaRecorder
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mTimeDisplay.setBase(SystemClock.elapsedRealtime());
			mTimeDisplay.start();

			mKMLFile = new KMLFile(tempFile.getAbsolutePath() + ".kml");
			if (!mKMLFile.isValid()) {
				mKMLFile = null;
				throw new IOException("can't write the route");
			}

			return true;
		} catch (IllegalStateException e) {

            if (e.getStackTrace() != null) {
                e.printStackTrace();
            }

            if (e.getCause() != null && e.getCause().getStackTrace() != null) {
                e.getCause().printStackTrace();
            }


            // The rotation lock taken by lockScreenRotation is released on every failure path.
            // Otherwise the activity would stay fixed in one orientation.
            unlockScreenRotation();
            // The recorder is let go and the camera taken back with its preview.
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
            mCamera.startPreview();

            return false;
		} catch (IOException e) {
			e.printStackTrace();

			unlockScreenRotation();
			mMediaRecorder.release();
			mMediaRecorder = null;
			mCamera.lock();
			mCamera.startPreview();
			return false;
		} catch (RuntimeException e) {
			e.printStackTrace();
			unlockScreenRotation();
			// stopRecording does nothing when mMediaRecorder is null and always unlocks the
			// rotation, so calling it here is allowed even after a partial setup.
			try {
				stopRecording();
			} catch (Exception e1) {

			}
			return false;

		}
	}

	public  void stopRecording() {
		if (mMediaRecorder != null) {

			mTimeDisplay.stop();
			long recordingStop = SystemClock.elapsedRealtime();
			try {
				mMediaRecorder.stop();
			} catch (Exception e) {
			};
			mMediaRecorder.reset();
			mMediaRecorder.release();

			mMediaRecorder = null;
			// The camera was unlocked for MediaRecorder in startRecording. It has to be locked
			// again before the preview or any parameters can be used.
			mCamera.lock();
			mCamera.startPreview();

			// Turns off the flash light
			if (!preRecording
					&& isFlashSupported()
					&& camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(camParams);
				// The parameters are sent to the camera with the torch off. Afterwards the local
				// copy is set back to ON so the user's flash choice is kept for the next
				// recording.
				camParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}

			if (!preRecording) {
				if (Config.bookmarks()) {
					// Write the list of bookmarks to KML
					bookmarkManager.writeBookmarksToKML(mKMLFile);
				}
			}

			// Writing the KML file
			if (mKMLFile != null)
				mKMLFile.closeFile((recordingStop - mTimeDisplay.getBase()) / 1000.0);

			// Normal recordings are saved as named videos. Loop segments are renamed to
			// Buffer/iGV_<segment>.mp4 so onClickSave can merge them later.
			if (!preRecording) {
				saveOutputMediaFile();

			} else {// Implements Prerecording

				File vidBuffDir = new File(Config.getMovieFolder().getPath()
						+ File.separator + "Buffer");
				if (!vidBuffDir.exists()) {
					if (!vidBuffDir.mkdirs()) {
						return;
					}
				}
				File tempFile = new File(Config.getMovieFolder().getPath(),
						TEMP_FILE_PATH);

				File renamedFile = new File(Config
						.getMovieFolder().getPath()
						+ File.separator
						+ "Buffer"
						+ File.separator
						+ String.format("iGV_%s.mp4", videoSegment));
				tempFile.renameTo(renamedFile);

				File tmpKMLFile = new File(mKMLFile.getFilePath());

				File renamedKMLFile = new File(
						renamedFile.getAbsolutePath() + ".kml");

				tmpKMLFile.renameTo(renamedKMLFile);
				fileBuffer.add(renamedFile);
				kmlBuffer.add(renamedKMLFile);

				// Keeps at most desiredSegments + 1 clips: once videoSegment passes
				// desiredSegments each new segment drops the oldest clip and its KML. With
				// desiredSegments 4, the buffer grows to 5 clips and then stays at 5.
				if (videoSegment > desiredSegments) {
					try {
						File removeFile = fileBuffer.get(0)
								.getAbsoluteFile();
						removeFile.delete();
						fileBuffer.remove(0);

						removeFile = kmlBuffer.get(0)
								.getAbsoluteFile();
						removeFile.delete();
						kmlBuffer.remove(0);

					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}

				videoSegment++;
			}

			// No recording now: the GPS listener writes samples only while mKMLFile is set.
			mKMLFile = null;
			mStatusView.reset();

		}

		unlockScreenRotation();
	}// end of stopRecording

	@Override
	protected void onPause(){
		super.onPause();
		// Until rsOnStart has run, the camera, sensors and preferences it depends on may not be
		// set up.
		if(!started) return;
		rsOnPause();
	}
	private void rsOnPause(){

		// If currently recording then stop
		if (isRecording) {
			stopRecording();
			setRecording(false);
		}

		// Removes sensor listener
		mSensorManager.unregisterListener(locListener);

		if (preRecording) {

			loopRecordingHandler.removeCallbacks(loopRecording);

			if (mCamera != null && ((MainActivity) Context).mMediaRecorder != null) {

				((MainActivity) Context).stopRecording();

				File tempFile = new File(Config.getMovieFolder().getPath(),
						TEMP_FILE_PATH);
				tempFile.delete();

			}


			preRecording = false;
		}

		active = false;

}
	/**
	 * Restores the camera, the listeners and the current mode when the
	 * activity is resumed.
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!started) return;
		rsOnResume();
	}

	private void rsOnResume(){

		setThumbnail();
		setMapSize();


		// If the camera is not null this means a camera is available
		if (mCamera != null) {

			// check if the camera parameters are set if not setup the camera
			try {
				if (camParams != null) {

					// if the camera is set for exposure lock then "jiggle"
					// camera parameters to set correct autoExposureLock
					if (getExposureLock())
					{
						int exposure = getExposureLevel();

						setExposureLock(false);
						mCamera.setParameters(camParams);
						setExposureLock(true);

						setExposureLevel(exposure);

					}
					mCamera.setParameters(camParams);

				} else {

					// sets initial camera configuration before the user or app
					// changes it
					camParams = mCamera.getParameters();
					setUpCamera();
				}

			} catch (Exception e) {
				Log.i("camera", "something is wrong with the camera");
			}

		}

		// Registers the accelerometer listener

		mSensorManager.registerListener(locListener,
				mAccelerometer ,
				SensorManager.SENSOR_DELAY_NORMAL);

		TextView lblDashCam = (TextView) findViewById(R.id.lblDashCam);

		// Checks if the loop recording option is enabled if so then reads
		// the loop recording times
		if(preferences.getBoolean(getResources().getString(R.string.pref_key_loop_recording), false)){
			lblDashCam
			.setVisibility(View.VISIBLE);
			preRecordTime = preferences
					.getInt(getResources().getString(R.string.pref_key_dash_record_time),
							60) * 1000;

			desiredSegments = preferences.getInt(
					getResources().getString(R.string.pref_key_dash_segment_time), 4);

			// Each segment length is the total loop time split evenly. With the defaults of 60
			// seconds and 4 segments, preRecordTime is 60000 ms and loopTime is 15000 ms. A
			// desiredSegments of 0 would throw on this division.
			loopTime = preRecordTime / desiredSegments;

		}else{
			lblDashCam
					.setVisibility(View.INVISIBLE);
		}


		if (dashCam && !preRecording &&fileBuffer == null ) {

			//Created the temp files for dash cam


				fileBuffer = new ArrayList<File>();
				kmlBuffer = new ArrayList<File>();
				videoSegment = 0;



		}

		changeView(mode);

		// Changes translation for backwards movement (moving view down) for API
		// 12
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			animateMode(2);
		}

		mStatusView.setVisibility(Config.getStatusVisibility());

		// Make sure the rotation lock has been enabled

		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
			final AlertDialog.Builder rotation = new AlertDialog.Builder(
					Context);
			rotation.setMessage(R.string.rotation_lock_detected)
					.setPositiveButton(android.R.string.ok, null);

			DialogInterface.OnClickListener ENlistener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivityForResult(new Intent(
							Settings.ACTION_DISPLAY_SETTINGS), 0);
					dialog.dismiss();

					return;

				}
			};
			DialogInterface.OnClickListener HKlistener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					return;

				}
			};

			rotation.setPositiveButton("Enable", ENlistener);
			rotation.setNegativeButton("OK", HKlistener);

			AlertDialog helpDialog = rotation.create();
			helpDialog.show();
		}




		// Sets active status

		active = true;


	}

	@Override
	public void onStop() {
		super.onStop();


	}

	private Boolean created = false;
	private Boolean started = false;
	/**
	 * Method to connect to bluetooth device
	 * 
	 * Method will call startScan function and try to connect to the saved
	 * bluetooth device
	 */
	@Override
	public void onStart() {
		super.onStart();
		// created is set only at the end of rsOnCreate, so this waits until the permission chain
		// has finished.
		if(!created) return;
		rsOnStart();
	}

	public void rsOnStart() {

		// Checks if bluetooth is enabled
		Log.d("Bluetooth pref", Boolean.toString(preferences
				.getBoolean(getResources().getString(R.string.pref_bluetooth), false)));

		if (preferences.getBoolean(getResources().getString(R.string.pref_key_bluetooth), false)) {

			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

				// check for bluetooth 4
				if (getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE)) {
					// if not connected starts scanning process
					if (!BluetoothLeService.Connection) {

						if (BluetoothLeService.mDevice == null) {
							BluetoothLeService.startScan();

						} else {// not scanning, just connect

							BluetoothLeService.connect();

						}

					}
				} else {
					// doesnt have bluetooth4
					Toast.makeText(Context, R.string.bt4_not_supported, Toast.LENGTH_LONG).show();

				}

			} else if (!checkedBt) {

				// Prompt user to enable BT
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableBtIntent);

				checkedBt = true;

			}
		}

		if(dashCam) {
			// The loop handler is created only in dash cam mode. changeView(2) also creates one if
			// it is still null.
			loopRecordingHandler = new Handler();
		}
		active = true;
		started=true;
	}

	/**
	 * Enable or disable the camera record button. If the button is disabled,
	 * change the button icon to a video camera with a disabled look and state.
	 * 
	 * @param enabled
	 *            true if the button is to be enabled or false otherwise
	 */
	public void enableRecording(boolean enabled) {
		ImageButton recordButton = (ImageButton) findViewById(R.id.imageButtonRecord);

		recordButton.setEnabled(enabled);

		if (enabled) {
			recordButton.setImageDrawable(getResources().getDrawable(R.drawable.av_record));

		} else {
			recordButton.setImageDrawable(getResources().getDrawable(R.drawable.av_record_disabled));

		}

		gpsEnabled = enabled;
	}

	/**
	 * Locks the screen into the current orientation, normal or reversed
	 * landscape or portrait depending on the display rotation.
	 * 
	 */
	private void lockScreenRotation() {

		WindowManager wm = (WindowManager) Context
				.getSystemService(Context.WINDOW_SERVICE);
		int orientation = Context.getResources().getConfiguration().orientation;
		int rotation = wm.getDefaultDisplay().getRotation();
		int setTo;
		// Locks the screen to the current physical orientation, using the display rotation to
		// choose between the normal and reverse variant.
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (rotation == Surface.ROTATION_0
					|| rotation == Surface.ROTATION_90)
				setTo = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				setTo = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (rotation == Surface.ROTATION_0
					|| rotation == Surface.ROTATION_270)
				setTo = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				setTo = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		default:
			setTo = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		setRequestedOrientation(setTo);
	}

	/**
	 * Releases the screen rotation lock into letting the screen rotate as the
	 * user needs it too.
	 */
	@SuppressWarnings("deprecation")
	private void unlockScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	} // end of unlockScreenOrientation

	/**
	 * Method to update map preferences on the fly
	 * 
	 */
	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(getResources().getString(R.string.pref_key_show_statistics))) {
			boolean statisticsVisible = sharedPreferences.getBoolean(key, true);
			mStatusView.setVisibility((statisticsVisible ? View.VISIBLE : View.INVISIBLE));

		} else if (key.equals(getResources().getString(R.string.pref_key_map_type))) {
			// The map type is stored as a string. An unparsable value makes parseInt throw.
			int newMapType = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(GoogleMap.MAP_TYPE_NORMAL)));
			mMap.setMapType(newMapType);
		} else if (key.equals(getResources().getString(R.string.pref_key_speed_units))||
					(key.equals(getResources().getString(R.string.pref_key_hud_colour)))) {
			mStatusView.updateUnits();
		} else if (key.equals(getResources().getString(R.string.pref_key_map_opacity))) {
			// Nothing to update for the map opacity
		}

	}

	/**
	 * Method to set up the camera parameters
	 * 
	 * Method to set up the camera parameters. If a camera setting has
	 * previously been saved to shared preferences it is applied.
	 */
	@SuppressLint("NewApi")
	private void setUpCamera() {
		// Pull up the flash
		if (preferences.contains(getResources().getString(R.string.pref_key_flash))) {

			camParams
					.setFlashMode(preferences.getString(
							getResources().getString(R.string.pref_key_flash),
							Camera.Parameters.FLASH_MODE_OFF));

		}

		if (preferences.contains(getResources().getString(R.string.pref_key_focus))) {

			camParams
					.setFocusMode(preferences
							.getString(
									getResources().getString(
											R.string.pref_key_focus),
									Camera.Parameters.FOCUS_MODE_AUTO));

			if (preferences.getString(
					getResources().getString(R.string.pref_key_focus),
					Camera.Parameters.FOCUS_MODE_AUTO).equals("continuous-video")) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mCamera.setAutoFocusMoveCallback(myAFCb);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mCamera.enableShutterSound(false);
				}
			}
		}

		// Exposure Lock
		if (preferences.contains(getResources().getString(R.string.pref_key_exposure_mode))
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (preferences.getBoolean(
					getResources()
							.getString(R.string.pref_key_exposure_mode), false))
				camParams.setAutoExposureLock(true);
			else
				camParams.setAutoExposureLock(false);
		}

		// Exposure brightness
		if (preferences.contains(getResources().getString(R.string.pref_key_exposure_level))) {
			camParams.setExposureCompensation(preferences
					.getInt(getResources().getString(R.string.pref_key_exposure_level), 0));

		}

		camParams.setPreviewSize(Config.getVideoWidth(),  Config.getVideoHeight());


		// Resets camera parameters with new settings
		try {
			mCamera.setParameters(camParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method that updates the mediascanner to make the video show up in the
	 * gallery a soon as it is recorded
	 * 
	 * @param path
	 *            -- uri to media
	 */
	public void scanMedia(String path) {
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}

	/**
	 * Method that changes the current mode
	 * 
	 * Method that switches between photo, video and loop recording mode,
	 * showing the matching buttons and labels
	 * 
	 * @param m
	 *            the mode: 0 photo, 1 video, 2 loop recording
	 */
	@SuppressLint("NewApi")
	public void changeView(int m) {
		ImageButton recordButton = (ImageButton) findViewById(R.id.imageButtonRecord);
		ImageButton photoButton = (ImageButton) findViewById(R.id.imageButtonShoot);
		ImageButton saveButton = (ImageButton) findViewById(R.id.btnSave);
		ImageButton streamButton = (ImageButton) findViewById(R.id.imageButtonStream);

		StatusView statusView = (StatusView) findViewById(R.id.statusView1);
		TextView lblCamera = (TextView) findViewById(R.id.lblCamera);
		TextView lblDashCam = (TextView) findViewById(R.id.lblDashCam);
		TextView lblRouteShoot = (TextView) findViewById(R.id.lblRouteShoot);

		// Turns off the flash light
		if (mCamera != null && isFlashSupported()
				&& camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			try {
				camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(camParams);
				camParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		switch (m) {
		case 0: // photo mode

			recordButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.GONE);
			statusView.setVisibility(View.INVISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			streamButton.setVisibility(View.GONE);
			lblCamera.setTextColor(getResources()
					.getColor(R.color.rsBlue));
			lblDashCam.setTextColor(Color.WHITE);
			lblRouteShoot.setTextColor(Color.WHITE);

			// Stops loop recording
			if (preRecording) {

				loopRecordingHandler
						.removeCallbacks(loopRecording);

				if (mCamera != null && ((MainActivity) Context).mMediaRecorder != null) {

					((MainActivity) Context).stopRecording();

				}
				preRecording = false;

			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {// checks API for ICS compatibility
				// The mode labels slide 150 px for each step toward the new mode. The direction
				// depends on whether the new mode number is higher or lower than the current one.
				if (m > mode) {

					animateMode(1);

				} else if (mode > m) {

					animateMode(0);
				}

			}
			mode = 0;

			break;

		case 1: // video mode
			recordButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
			statusView.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.GONE);
			streamButton.setVisibility(View.GONE);
			lblCamera.setTextColor(Color.WHITE);
			lblDashCam.setTextColor(Color.WHITE);
			lblRouteShoot.setTextColor(getResources().getColor(R.color.rsBlue));
			// Stops loop recording
			if (preRecording) {

				loopRecordingHandler
						.removeCallbacks(loopRecording);

				if (mCamera != null && ((MainActivity) Context).mMediaRecorder != null) {

					((MainActivity) Context).stopRecording();

				}
				preRecording = false;

			}

			// Changes x position back (Moving to the right) for API 12
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {// checks API for ICS compatibility
				if (m > mode) {

					animateMode(1);

				} else if (mode > m) {

					animateMode(0);
				}

			}

			mode = 1;
			break;

		case 2: // pre record

			if (preferences
					.getBoolean(
							Context.getResources()
									.getString(
											R.string.pref_key_loop_recording),
							false)) {
				recordButton.setVisibility(View.INVISIBLE);
				photoButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				streamButton.setVisibility(View.GONE);
				statusView.setVisibility(View.INVISIBLE);
				lblCamera.setTextColor(Color.WHITE);
				lblDashCam.setTextColor(getResources().getColor(
						R.color.rsBlue));
				lblRouteShoot.setTextColor(Color.WHITE);


				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { // checks API for ICS compatibility
					if (m> mode) {
						animateMode(1);
					} else if (mode > m) {
						animateMode(0);
					}
				}

				mode = 2;

				if (loopRecordingHandler == null) {

					loopRecordingHandler = new Handler();

				}

				if (fileBuffer == null) {
					fileBuffer = new ArrayList<File>();
					kmlBuffer = new ArrayList<File>();
					videoSegment = 0;
				}

				// Starts the first segment straight away. The runnable then keeps scheduling
				// itself every loopTime ms.
				loopRecording.run();// start recording

			}

			break;
		}
	}

	@SuppressLint("NewApi")

	private void animateMode(int m) {
		TextView lblCamera = (TextView) findViewById(R.id.lblCamera);
		TextView lblDashCam = (TextView) findViewById(R.id.lblDashCam);
		TextView lblRouteShoot = (TextView) findViewById(R.id.lblRouteShoot);
		switch (m) {
		case 0: // Moving to the right
			Log.d("position", Float.toString(lblCamera.getX()));

			// translation keeps the total offset across calls. Case 2 only applies it again, for
			// example after resume.
			lblCamera.animate().translationX(translation + 150);
			lblDashCam.animate().translationX(translation + 150);
			lblRouteShoot.animate().translationX(translation + 150);

			translation = translation + 150; // updating new position

			break;
		case 1: // Moving to the left
			Log.d("position", Float.toString(lblCamera.getX()));

			lblCamera.animate().translationX(translation - 150);
			lblDashCam.animate().translationX(translation - 150);
			lblRouteShoot.animate().translationX(translation - 150);

			translation = translation - 150; // updating new position
			break;
		case 2:
			lblCamera.animate().translationX(translation);
			lblDashCam.animate().translationX(translation);
			lblRouteShoot.animate().translationX(translation);

			break;
		}
	}


	public void onClickSettings(View v) {
	}

	/**
     * Runnable task to prerecord
	 */
	Runnable loopRecording = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {

			// A segment that is still running must be stopped before the next one starts.
			// stopRecording moves the temp file into the Buffer folder while preRecording is still
			// true, and only after that is the flag cleared.
			if (((MainActivity) Context).preRecording) {

				if (((MainActivity) Context).mCamera != null && ((MainActivity) Context).mMediaRecorder != null) {

					try {// Sometimes the buffer recorder could be ready for
							// recording
							// but not recording yet, so if it can't stop, then
							// just
							// proceed.

						((MainActivity) Context).stopRecording();
						((MainActivity) Context).preRecording = false;

					}// end of try
					catch (RuntimeException e) {
						e.printStackTrace();
					}

				}

			}

			if (active) {
				if (((MainActivity) Context).mCamera != null) {


					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						try {
							mCamera.enableShutterSound(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					((MainActivity) Context).preRecording = true;

					((MainActivity) Context).startRecording();

				}

				// Reschedules itself, so loop recording continues until the callbacks are removed
				// or active becomes false. Every place that stops loop recording must call
				// removeCallbacks(loopRecording) first, or a pending run restarts it.
				loopRecordingHandler.postDelayed(loopRecording, loopTime);

			}
		}
	};

	/**
	 * Calculates the Base64 encoded MD5 digest of a file
	 * 
	 * @param file
	 * @return the digest, or null if the file could not be read
	 */
	public static String calculateMD5(File file) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception while getting digest", e);
			return null;
		}

		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception while getting FileInputStream", e);
			return null;
		}

		byte[] buffer = new byte[8192];
		int read;
		try {
			// Reads in 8 KB blocks until the end of the file. The Base64 digest has its newlines
			// removed so it can be compared as a plain string.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			return Base64.encodeToString(md5sum, Base64.DEFAULT).replace("\n", "");
		} catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception on closing MD5 input stream", e);
			}
		}
	}

	public static boolean checkMD5(File video) {
		String calculatedDigest = null;
		boolean checkStatus = true;
		if (preferences
				.getBoolean(Context.getResources().getString(R.string.pref_key_hash_video), false)) {
			calculatedDigest = calculateMD5(video);

			String videoName = video.getName();
			String key = videoName + "MD5";

			SharedPreferences saved = Context.getSharedPreferences("FileMd5",
					MODE_PRIVATE);
			String previouslyHash = saved.getString(key, "");

			// A file with no stored hash gets "", which never matches a real digest. If hashing is
			// turned off, the check always passes.
			if (previouslyHash.equals(calculatedDigest)) {
				// Same file
				checkStatus = true;
			} else {
				checkStatus = false;
			}
		}
		return checkStatus;
	}

	public static void setThumbnail() {
		if (lastSaved != null) {

			File check = new File(lastSaved);

			if (check.exists()) {

				Bitmap thumb;
				// Only .jpg paths are treated as photos. Any other saved path gets a video
				// thumbnail.
				if (lastSaved.endsWith(".jpg")) { // Photo
					thumb = ThumbnailUtils.extractThumbnail(
							BitmapFactory.decodeFile(lastSaved), 96, 96);
					try {
						ExifInterface exif = new ExifInterface(lastSaved);
						int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						Matrix matrix = new Matrix();
						if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
							matrix.postRotate(90);
						}
						else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
							matrix.postRotate(180);
						}
						else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
							matrix.postRotate(270);
						}
						// The thumbnail is rotated to match the EXIF orientation. If the EXIF read
						// fails, the unrotated thumbnail is used.
						thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
					} catch (Exception e) {
					}
					btnFileSystem.setImageBitmap(thumb);
				} else {
					btnFileSystem
							.setImageBitmap(ThumbnailUtils
									.createVideoThumbnail(lastSaved,
											MediaStore.Images.Thumbnails.MICRO_KIND));
				}

			} else {
				btnFileSystem.setImageDrawable(Context.getResources().getDrawable(R.drawable.collections_collection));
			}

		} else {
			btnFileSystem.setImageDrawable(Context.getResources().getDrawable(R.drawable.collections_collection));

		}
	}

	@SuppressLint("TrulyRandom")
	private static String Encrypt(String plainText, String key)
			throws Exception {

		Cipher cipher;

		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec skeySpec = null;

		// AES-128 needs a 16-byte key. Keys of 16 bytes or more are cut to 16, and shorter keys
		// are padded with 'X'. For example, "12345" becomes "12345XXXXXXXXXXX".
		byte[] keyBytes = new byte[16];
		byte[] b = key.getBytes("UTF-8");
		int len = b.length;
		if (len > keyBytes.length)
			len = keyBytes.length;

		if (len < keyBytes.length) {

			// Pads the key up to 16 characters
			while (key.length() < 16) {

				key = key + "X";
			}

			b = key.getBytes("UTF-8");
			len = b.length;

		}

		System.arraycopy(b, 0, keyBytes, 0, len);
		skeySpec = new SecretKeySpec(keyBytes, "AES");

		// CBC requires an IV of exactly 16 bytes.
		String iv = "noripsni!26%15Z#";// must be 16 bytes

		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF-8"));

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

		byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));

		return bytesToHex(encrypted);
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			// Each byte becomes two uppercase hex characters. For example, 0x3F gives '3' and 'F'.
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	@SuppressLint("DefaultLocale")
	private String getMacAddress() {

		WifiManager manager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = manager.getConnectionInfo();
		return info.getMacAddress().toUpperCase();

	}

	/**
	 * Start streaming when streaming is not in progress
	 * Stop streaming when streaming is in progress
	 */
	private void toggleStreaming() {
		if (!mClient.isStreaming()) {
			// The camera is released so the streaming session can take it. mClient is set only by
			// initRtspClient.
			mCamera.release();
			// start RTSP client
			mClient.startStream();
		} else {
			mClient.stopStream();
		}
	}

	//stream button
	private static RtspClient mClient;
	public void onClickStream(View v){
		toggleStreaming();
	}

	@Override
	public void onBitrateUpdate(long bitrate) {
	}

	private Session mSession;

	@Override
	public void onSessionError(int message, int streamType, Exception e) {
		if (e != null) {
			alertError(e.getMessage());
			e.printStackTrace();
		}
	}

	private void alertError(final String msg) {
		final String error = (msg == null) ? "Unknown error: " : msg;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onPreviewStarted() {

	}

	@Override
	public void onSessionConfigured() {

	}

	@Override
	public void onSessionStarted() {
	}

	@Override
	public void onSessionStopped() {
	}

	@Override
	public void onRtspUpdate(int message, Exception exception) {
		switch (message) {
			case RtspClient.ERROR_CONNECTION_FAILED:
			case RtspClient.ERROR_WRONG_CREDENTIALS:
				alertError(exception.getMessage());
				exception.printStackTrace();
				break;
		}
	}

	/**
	 * Task to start a hashing process using the {@link VideoHash} class
	 * 
	 * @param video
	 */
	public void saveMD5(File video) {
		if (preferences.getBoolean(getResources().getString(R.string.pref_key_hash_video), false)) {

			SharedPreferences saved = Context.getSharedPreferences("FileMd5",
					MODE_PRIVATE);

			VideoHash thread = new VideoHash(video, saved);
			thread.start();

		}

	}
	private void initRtspClient() {
		// General effect
		mSession = SessionBuilder.getInstance()
				.setContext(getApplicationContext())
				.setAudioEncoder(SessionBuilder.AUDIO_NONE)
				.setAudioQuality(new AudioQuality(8000, 16000))
				.setVideoEncoder(SessionBuilder.VIDEO_H264)
				.setSurfaceView(mPreview)
				.setPreviewOrientation(0)
				.setCallback(this)
				.build();

		// Configures the RTSP client
		mClient = new RtspClient();
		mClient.setSession(mSession);
		mClient.setCallback(this);
		mPreview.setAspectRatioMode(1);

		String password = "PASSWORD_PLACEHOLDER";
		String username = "streamuser";

		// Parses URI
		String uri = "rtsp://10.0.121.100:1935/live/android_test";
		Pattern uriPattern = Pattern.compile("rtsp://(.+):(\\d+)/(.+)");
		Matcher uriMatcher = uriPattern.matcher(uri);

		uriMatcher.find();

		String host = uriMatcher.group(1);
		String port = uriMatcher.group(2);
		String path = uriMatcher.group(3);

		// Initializes the client with the RTSP URL
		mClient.setCredentials(username, password);

		mClient.setServerAddress(host, Integer.parseInt(port));
		mClient.setStreamPath("/" + path);
	}


	/**
	 * Inner-class for the display allowing the user to see a rectangle for
	 * touches.
	 * 
	 */
	private class DrawingView extends View {

		boolean haveTouch = false;
		Rect touchArea;
		boolean haveFocus;
		Paint drawingPaint = new Paint();


		public DrawingView(Context context) {
			super(context);
			drawingPaint.setColor(Color.GREEN);
			drawingPaint.setStyle(Paint.Style.STROKE);
			drawingPaint.setStrokeWidth(2);
			haveTouch = false;

		}

		/**
		 * Method to set boolean for the touch rectangle
		 * <p>
         * Method to set boolean for the touch rectangle, if true will draw
         * touch rect if false will not
         *
		 * @param val  boolean to allow haveTouch to be set
		 * @param rect Rect to be assigned to this.touchArea
		 */
		public void setHaveTouch(boolean val, Rect rect) {
			haveTouch = val;
			touchArea = rect;
		}

		public void setHaveFocus(boolean hF) {
			haveFocus = hF;
		}

		/**
		 * Method to draw a rectangle over the view
		 * <p>
		 * Method to draw a rectangle over the view at an x and y position
		 *
		 * @param canvas Canvas to drawn on
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until a touch or focus area has been set. Setting a null area
			// clears the box.
			if (touchArea != null) {
				canvas.drawColor(Color.TRANSPARENT);

				if (haveTouch) {
					drawingPaint.setColor(Color.BLUE);
					canvas.drawRect(touchArea.left
							, touchArea.top
							, touchArea.right
							, touchArea.bottom, drawingPaint);

				}

				if (haveFocus) {
					drawingPaint.setColor(Color.GREEN);
					canvas.drawRect(touchArea.left, touchArea.top,
						touchArea.right, touchArea.bottom, drawingPaint);

				}
			}
		}

	}


}
