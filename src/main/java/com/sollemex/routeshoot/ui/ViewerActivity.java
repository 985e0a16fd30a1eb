/*
 * Displays a stored item (the file at the intent's URI, decoded as a bitmap and rotated per its
 * EXIF tag) above a map of its recorded route, and opens ShareFileActivity for it. The route file
 * is always the item path with ".kml" appended. When Play services are available the map is
 * requested asynchronously; onMapReady installs a one-shot camera listener that loads the route,
 * draws the line, start, end and current markers, and fits the camera. mKMLFile is shared between
 * that drawing and onClickShare, which loads it itself if the route has not been drawn. onPause
 * clears the map and onResume requests it again, so the route is redrawn after each resume.
 */
package com.sollemex.routeshoot.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.ui.custom.SizedImageView;
import com.sollemex.routeshoot.util.Alerts;
import com.sollemex.routeshoot.util.Config;

public class ViewerActivity extends FragmentActivity implements OnMapReadyCallback {
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * From FileListActivity's extra; its path is the displayed file, the route file's base name
     * and the VIDEO_FILE_PATH passed on for sharing.
     */
    private Uri mPictureUri;
    /**
     * Replaced on each drawing pass after freeing the previous instance.
     */
    private KMLFile mKMLFile;
    /**
     * Intent extra keys read by ShareFileActivity.
     */
    public static final String VIDEO_FILE_PATH = "VIDEO_FILE_PATH";
    public static final String KML_FILE_PATH = "KML_FILE_PATH";
    public static final String KML_FILE_TITLE = "KML_FILE_TITLE";
    public static final String KML_FILE_DESCRIPTION = "KML_FILE_DESCRIPTION";
    private Marker mCurrentPointMarker;
    private Marker mStartMarker;
    private Marker mEndMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        mPictureUri = getIntent().getParcelableExtra(FileListActivity.VIDEO_URI);

        SizedImageView siv = (SizedImageView) findViewById(R.id.imageViewer);
        siv.setImageBitmap(BitmapFactory.decodeFile(mPictureUri.getPath()));
        try {
            ExifInterface exif = new ExifInterface(mPictureUri.getPath());
            // A missing tag yields ORIENTATION_UNDEFINED and, via the default case, no rotation;
            // the 270 case uses -90, which is the same angle.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    siv.setRotation(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    siv.setRotation(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    siv.setRotation(-90);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        // onResume, which follows onCreate, calls initMapView as well.
        if (mMap == null) {
            initMapView(mPictureUri);
        }
    }

    @Override
    protected void onDestroy() {
        if (mCurrentPointMarker != null) {
            mCurrentPointMarker = null;
        }
        if (mStartMarker != null) {
            mStartMarker = null;
        }
        if (mEndMarker != null) {
            mEndMarker = null;
        }
        super.onDestroy();
    }

    private void initMapView(final Uri fileUri) {
        int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // Without Play services only the error dialog (request code 10) is shown and no map is
        // requested.
        if (googlePlayStatus != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, this, 10).show();
        } else {
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapviewPlayback);
            // The map is delivered to onMapReady on this activity.
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMap != null) {
            // Removes the route line and markers; onResume requests the map again, and the
            // listener set in onMapReady draws them anew.
            mMap.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initMapView(mPictureUri);
    }

    public void onClickShare(View v) {
        // check if user credentials are saved
        if (!Config.checkCredentials()) {
            Alerts.showAlertDialog(ViewerActivity.this, R.string.error_no_credentials);
        } else {
            // mKMLFile is set once the route has been drawn; before that, or with no map, the
            // route file beside the item is loaded here.
            if (mKMLFile == null) {
                // Same constructor arguments as the map drawing, so both paths read the same route
                // file.
                mKMLFile = new KMLFile(mPictureUri.getPath() + ".kml", false, true);
            }
            // Upload status is read from the file by path each time, so an upload done in
            // ShareFileActivity shows up on the next tap.
            KMLFile.Statistics stats = KMLFile.getStats(mKMLFile.getFilePath());
            // A route not yet uploaded opens the share screen at once; an uploaded one first asks
            // for confirmation.
            if (stats.uploadStatus != KMLFile.Statistics.UploadStatus.UPLOADED) {
                Intent i = new Intent(ViewerActivity.this, ShareFileActivity.class);
                i.putExtra(VIDEO_FILE_PATH, mPictureUri.getPath());
                i.putExtra(KML_FILE_PATH, mKMLFile.getFilePath());
                i.putExtra(KML_FILE_TITLE, mKMLFile.getTitle());
                i.putExtra(KML_FILE_DESCRIPTION, mKMLFile.getDescription());
                startActivity(i);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(ViewerActivity.this, ShareFileActivity.class);
                        i.putExtra(VIDEO_FILE_PATH, mPictureUri.getPath());
                        i.putExtra(KML_FILE_PATH, mKMLFile.getFilePath());
                        i.putExtra(KML_FILE_TITLE, mKMLFile.getTitle());
                        i.putExtra(KML_FILE_DESCRIPTION, mKMLFile.getDescription());
                        startActivity(i);
                    }
                };

                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // OK starts the share screen with the same extras as the direct path; Cancel only
                // closes the dialog.
                builder.setMessage(R.string.video_already_uploaded).setPositiveButton(android.R.string.ok, dialogClickListener);
                builder.setNegativeButton("Cancel", negativeListener);
                builder.create().show();
            }
        }
    }

    /**
     * Fixes the requested orientation to the current one so the screen
     * does not rotate.
     */
    private void lockScreenRotation() {
        // Stop the screen orientation changing during an event
        switch (this.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }


    private void unlockScreenRotation() {
        // Returns orientation choice to the system.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Map type comes from Config on every delivery of the map.
        mMap.setMapType(Config.getMapType());

        //Draw the route on the first camera change, then stop listening
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Display polyline, markers
                if (mKMLFile != null) {
                    mKMLFile.freeResources();
                    mKMLFile = null;
                }

                mKMLFile = new KMLFile(mPictureUri.getPath() + ".kml", false, true);
                PolylineOptions polylineOptions = new PolylineOptions();
                // Route points are converted to an array for the polyline; colour and width come
                // from the route file.
                polylineOptions.add(mKMLFile.getRoute().toArray(new LatLng[0]));
                polylineOptions.color(mKMLFile.getLineColour());
                polylineOptions.width(mKMLFile.getLineWidth());

                mMap.addPolyline(polylineOptions);

                //Add marker for starting point
                MarkerOptions startMarker = new MarkerOptions();
                startMarker.position(mKMLFile.getStartPoint());
                Bitmap bitmapGreenMarker = BitmapFactory.decodeResource(getResources(),
                        R.drawable.green_pin);
                startMarker.icon(BitmapDescriptorFactory.fromBitmap(bitmapGreenMarker));
                mStartMarker = mMap.addMarker(startMarker);

                //Add marker for ending point
                MarkerOptions endMarker = new MarkerOptions();
                endMarker.position(mKMLFile.getEndPoint());
                Bitmap bitmapRedMarker = BitmapFactory.decodeResource(getResources(),
                        R.drawable.red_pin);
                endMarker.icon(BitmapDescriptorFactory.fromBitmap(bitmapRedMarker));
                mEndMarker = mMap.addMarker(endMarker);

                //Add marker for the current point
                MarkerOptions currentMarker = new MarkerOptions();
                Bitmap bitmapRedMarkerCurrent = BitmapFactory.decodeResource(getResources(), R.drawable.marker_current);
                currentMarker.icon(BitmapDescriptorFactory.fromBitmap(bitmapRedMarkerCurrent));

                //Center the marker image on the lat/lng
                currentMarker.anchor(0.5f, 0.5f);
                // Placed at latitude 0, longitude 0 and centred on that point by the anchor above.
                currentMarker.position(new LatLng(0, 0));
                mCurrentPointMarker = mMap.addMarker(currentMarker);

                // Fits the route's bounds with 20 pixels of padding; both animation callbacks do
                // nothing.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mKMLFile.getBounds(), 20), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
                // Removing the listener stops later camera moves, including this animation, from
                // drawing the route again; the next drawing needs a fresh onMapReady.
                mMap.setOnCameraChangeListener(null);
            }
        });
    }
}
