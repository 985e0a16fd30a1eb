/*
 * Plays a recorded route video beside a map and an altitude/speed graph that follow playback, and
 * lets the user trim or share the clip. onCreate wires the video view and requests the map.
 * onMapReady installs a one-shot camera listener that loads the route file next to the video (its
 * path plus ".kml") into mKMLFile, draws the route, markers and bookmarks, and builds the graph.
 * Once the zoom ends, it starts the video and the once-a-second mUpdateMarker loop on mHandler,
 * which reads the video position to move the marker and the graph's position line. onPause stops
 * the video and clears the map, and onResume rebuilds both through onMapReady.
 */
package com.sollemex.routeshoot.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TableRow;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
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
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.map.Utilities;
import com.sollemex.routeshoot.ui.custom.SizedVideoView;
import com.sollemex.routeshoot.util.Alerts;
import com.sollemex.routeshoot.util.Config;
import com.sollemex.routeshoot.util.GraphViewData;
import com.sollemex.routeshoot.util.MergeVideos;

import java.io.File;
import java.util.List;

/**
 * Implements the player and map callbacks itself, so the video view's completion and error events
 * and the map's readiness all arrive on this activity.
 */
public class PlaybackActivity extends FragmentActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        OnMapReadyCallback {
    /**
     * Intent extra keys under which onClickShare passes the video path and the route file's path,
     * title and description to ShareFileActivity.
     */
    public static final String VIDEO_FILE_PATH = "VIDEO_FILE_PATH";
    public static final String KML_FILE_PATH = "KML_FILE_PATH";
    public static final String KML_FILE_TITLE = "KML_FILE_TITLE";
    public static final String KML_FILE_DESCRIPTION = "KML_FILE_DESCRIPTION";

    /**
     * Video location from the launching intent; its path is also used as a plain file path for the
     * route file, for trimming and for sharing.
     */
    private Uri mVideoUri;
    private SizedVideoView mVideoView;
    private BitmapDrawable mVideoThumb;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private Marker mCurrentPointMarker;
    private Marker mStartMarker;
    private Marker mEndMarker;
    /**
     * Route data loaded from the file beside the video, shared by the marker loop, the graph and
     * sharing; each rebuild of the map frees it and loads it again.
     */
    private KMLFile mKMLFile;
    /**
     * Created during construction on the main thread, so the mUpdateMarker loop posted to it runs
     * on that thread too.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog mProgressDialog;
    private Button mapButton;
    private Button graphButton;
    private Button trimButton;
    private TableRow mapRow;
    private TableRow graphRow;
    private TableRow trimRow;
    private RangeBar trimBar;
    /**
     * Last pin indices acted on by the trim bar; they start as the duration in milliseconds and 0,
     * then hold pin indices in seconds, so a pin is only re-seeked when its index changes.
     */
    private int lastRight;
    private int lastLeft;
    private TextView txtEnd;
    private TextView txtStart;
    private GraphView graphView;
    /**
     * Top of the graph's position line: the larger of the route's highest elevation and top speed,
     * so the line spans the height of both series.
     */
    private double max;
    private GraphViewSeries positionSeries;
    /**
     * Cleared when the route has no altitude samples; the marker loop then skips its graph
     * updates, since graphView and positionSeries are never built.
     */
    private boolean graph=true;

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        // This spinner is dismissed by the zoom callback in onMapReady once the route is on the
        // map.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.
                progress_loading_route));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Both the URI and the thumbnail bitmap come from FileListActivity's intent extras.
        mVideoUri = getIntent().getParcelableExtra(FileListActivity.VIDEO_URI);

        mVideoView = (SizedVideoView) findViewById(R.id.videoView1);
        Bitmap b = getIntent().getParcelableExtra(FileListActivity.VIDEO_THUMBNAIL);

        // The thumbnail is shown as the view's background until playback starts; startVideo and
        // the marker loop remove it, and stopVideo puts it back.
        mVideoThumb = new BitmapDrawable(getResources(), b);
        mVideoView.setBackgroundDrawable(mVideoThumb);

        // Setting the URI starts preparing the clip; the prepared listener below fires when that
        // is done.
        mVideoView.setVideoURI(mVideoUri);
        //Attach a media controller
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        // onCompletion has no body, so reaching the end triggers no action here, and the marker
        // loop keeps posting itself.
        mVideoView.setOnCompletionListener(this);

        //Show the spinner while the map loads
        mProgressDialog.show();
        //Initialize the map
        initMapView(mVideoUri);

        mapButton=(Button) findViewById(R.id.btnMap);
        graphButton=(Button) findViewById(R.id.btnGraph);
        trimButton = (Button) findViewById(R.id.btnTrim);
        mapRow=(TableRow)findViewById(R.id.tableRow2);
        graphRow=(TableRow)findViewById(R.id.tableRow3);
        trimRow = (TableRow) findViewById(R.id.tableRow4);
        trimBar = (RangeBar) findViewById(R.id.rangeBarTrim);
        txtEnd = (TextView) findViewById(R.id.txtEnd);

        txtStart = (TextView) findViewById(R.id.txtStart);

        // Runs once the player has read the clip; only then is its duration known, so the trim bar
        // is sized and wired here.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try{

                    // The RangeBar has one tick per second of video from 0 up to the clip's end, so
                    // a pin's index is a time in seconds. A 95,400 ms clip gives 97 ticks, 0 to 96,
                    // and the last one stands for the end.
                    trimBar.setTickCount((mp.getDuration() + 999) / 1000 + 1);
                }catch (Exception e){
                    // If sizing the bar fails, the trim tab is disabled and hidden, and the bar
                    // keeps a placeholder of five ticks.
                    trimBar.setTickCount(5);
                    trimButton.setEnabled(false);
                    trimButton.setTextColor(Color.BLACK);
                    trimButton.setVisibility(View.GONE);
                }
                // A tick height of zero means the per-second tick marks are not drawn.
                trimBar.setTickHeight(0);
                Log.i("Video Duration",Integer.toString(mVideoView.getDuration()));
                Log.i("Video Duration",Integer.toString(mp.getDuration()));
                int duration = mp.getDuration();
                // lastRight starts in milliseconds while pin indices are seconds, so for a 95,400
                // ms clip any first right index, at most 96, differs from it and is acted on.
                lastRight = duration;
                lastLeft = 0;
                trimBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                    @Override
                    public void onIndexChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex) {


                        try{
                            // Each pin is acted on only when its index differs from the last one
                            // used, so moving one pin does not re-seek to the other.
                            if (rightPinIndex != lastRight)
                            {
                                // Indices up to the clip's whole seconds seek to that second: for
                                // the 95,400 ms clip that is 0 to 95, so index 95 seeks to 95,000
                                // ms. The extra last tick, 96, only shows the full length,
                                // 0:01:35, and neither seeks nor updates lastRight.
                                if (rightPinIndex <= duration / 1000)
                                {
                                    txtEnd.setText(getTimeCode(rightPinIndex * 1000));
                                    mVideoView.seekTo(rightPinIndex * 1000);
                                    lastRight = rightPinIndex;
                                }
                                else
                                    txtEnd.setText(getTimeCode(duration));
                            }
                            // The left pin moves the video to its start second the same way, so
                            // the frame where the trim begins is shown; index 12 seeks to 12,000
                            // ms and shows 0:00:12.
                            if (leftPinIndex != lastLeft )
                            {
                                if (leftPinIndex >= 0)
                                {
                                    txtStart.setText(getTimeCode(leftPinIndex * 1000));
                                    mVideoView.seekTo(leftPinIndex * 1000);
                                    lastLeft = leftPinIndex;
                                }
                                else
                                    txtStart.setText(getTimeCode(0));
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }



                    }
                });
                // The labels start out covering the whole clip, from 0:00:00 to its full length.
                txtEnd.setText(getTimeCode(mp.getDuration()));
                txtStart.setText(getTimeCode(0));

            }
        });
    }
    /**
     * Formats milliseconds as hours, two-digit minutes and two-digit seconds, dropping the
     * fraction of a second. 3,725,400 ms gives 3725 s, h = 1, m = 62 - 60 = 2 and s = 3725 - 3600
     * - 120 = 5, so "1:02:05". Hours are neither padded nor capped.
     */
    public String getTimeCode(int duration){
        duration /= 1000;
        int h = duration/3600;
        int m = (duration/60 - h*60);
        int s = (duration - h*3600 - m*60);

        return String.format("%d:%02d:%02d", h,m,s);
    }



    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // The loop re-posts itself every second, so its pending post must be removed, or it would
        // run again after the activity is gone.
        mHandler.removeCallbacks(mUpdateMarker);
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

    /**
     * Initialize and display the map within the fragment.
     */
    private void initMapView(Uri uri) {
        // Without a usable Play services install, the library's own error dialog is shown and the
        // map is never requested, so onMapReady and the route loading do not run.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
                    this, requestCode);
            dialog.show();
        } else {
            // The map fragment is looked up in the inflated layout, so activity_playback must
            // contain mapviewPlayback.
            mMapFragment =
                    (SupportMapFragment) getSupportFragmentManager().
                            findFragmentById(R.id.mapviewPlayback);
            // getMapAsync calls back onMapReady on this activity once the map is ready.
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopPlayback releases the player, not just pauses it. Clearing the map removes the route
        // and markers; onResume opens the video again and rebuilds them through the camera listener.
        stopVideo();
        if (mMap != null) {
            mMap.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only once the route has been loaded was anything released by onPause.
        if (mMap != null && mKMLFile != null) {
            mVideoView.resume();
            onMapReady(mMap);
        }
    }

    private void startVideo() {
        // The thumbnail background is cleared so that it no longer covers the picture once
        // playback begins.
        mVideoView.setBackgroundDrawable(null);
        mVideoView.start();
    }

    private void stopVideo() {
        // Only a playing video is stopped and given its thumbnail back; a paused or unprepared one
        // is left as it is.
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            if (mVideoThumb != null) {
                mVideoView.setBackgroundDrawable(mVideoThumb);
            }
        }
    }

    /** Called when MediaPlayer has an error.
     *
     * @param mediaPlayer    The MediaPlayer that reported the error.
     * @param what           The type of error that has occurred:
     *                      MediaPlayer.MEDIA_ERROR_UNKNOWN
     *                      MediaPlayer.MEDIA_ERROR_SERVER_DIED
     * @param extra          An extra code, specific to the error. Typically
     *                      implementation dependent.
     * @return               True if the method handled the error, false if it didn't.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false reports the error as not handled, so the player's default error handling
        // goes on after the video is stopped.
        stopVideo();
        return false;
    }


    /**
     * Sharing needs stored credentials; without them, only an error alert is shown. The route
     * file's statistics decide whether ShareFileActivity opens at once or only after a
     * confirmation.
     */
    public void onClickShare(View v) {
        if (Config.checkCredentials()) {

            // mKMLFile is set by the map's first camera change; before that, or with no map, the
            // route file beside the video is loaded here for the path, title and description.
            if (mKMLFile == null) {
                mKMLFile = new KMLFile(mVideoUri.getPath() + ".kml", false, true);
            }
            // Statistics are looked up by the route file's path.
            final KMLFile.Statistics stats=KMLFile.getStats(mKMLFile.getFilePath());

            // A route not yet uploaded goes straight to sharing; an uploaded one asks first, with
            // OK and Cancel.
            if (stats.uploadStatus != KMLFile.Statistics.UploadStatus.UPLOADED) {
                Intent shareIntent = new Intent(this, ShareFileActivity.class);
                shareIntent.putExtra(VIDEO_FILE_PATH, mVideoUri.getPath());
                shareIntent.putExtra(KML_FILE_PATH, mKMLFile.getFilePath());
                shareIntent.putExtra(KML_FILE_TITLE, mKMLFile.getTitle());
                shareIntent.putExtra(KML_FILE_DESCRIPTION, mKMLFile.getDescription());
                startActivity(shareIntent);
            }else{

                AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackActivity.this);


                // OK closes the dialog, then builds the same four extras as the direct path.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent shareIntent = new Intent(PlaybackActivity.this, ShareFileActivity.class);
                        shareIntent.putExtra(VIDEO_FILE_PATH, mVideoUri.getPath());
                        shareIntent.putExtra(KML_FILE_PATH,mKMLFile.getFilePath());
                        shareIntent.putExtra(KML_FILE_TITLE, mKMLFile.getTitle());
                        shareIntent.putExtra(KML_FILE_DESCRIPTION, mKMLFile.getDescription());
                        startActivity(shareIntent);
                    }
                };
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                // Ask before sharing a video that was already uploaded
                builder.setMessage(R.string.video_already_uploaded);
                builder.setPositiveButton(android.R.string.ok, dialogClickListener);
                builder.setNegativeButton("Cancel",negativeListener);
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        } else {
            Alerts.showAlertDialog(this, R.string.error_no_credentials);
        }
    }

    /**
     * Runs every second on mHandler. It maps the playback position in whole seconds to a route
     * point, moves the current marker there, pans the map if needed and redraws the graph's
     * position line. The zoom callback in onMapReady starts it, as does closing the trim dialog;
     * onDestroy and the trim dialog remove it.
     */
    private Runnable mUpdateMarker = new Runnable() {
        public void run() {
            //Remove the thumbnail image once the video is playing
            if (mVideoView.isPlaying()) {
                mVideoView.setBackgroundDrawable(null);
            }
            if (mCurrentPointMarker != null) {
                // Whole seconds played select the placemark, so 12,800 ms reads placemark 12; a
                // null location leaves the marker where it was.
                int index=mVideoView.getCurrentPosition()/1000;
                LatLng location = mKMLFile.getPlacemarkLocation(index);

                if(location != null) {
                    //Update the current marker position on the map
                    mCurrentPointMarker.setPosition(location);
                    try {
                        // With panning on, the camera moves only when the point has left the
                        // visible region, so the map does not jump every second.
                        if (Config.panMapWithVideo()) {
                            //Move camera to the new point
                            if (!Utilities.isPointInView(location, mMap)) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
                            }
                        }
                    }catch(NullPointerException e){
                        e.printStackTrace();
                    }
                }
            }
            if(graph) {
                // Two points at the current second, one at 0 and one at max, with at most two
                // kept, draw the position as a vertical red line; at 12,800 ms it runs from (12,
                // 0) to (12, max).
                positionSeries.appendData(new GraphViewData(mVideoView.getCurrentPosition() / 1000, 0), false, 2);
                positionSeries.appendData(new GraphViewData(mVideoView.getCurrentPosition() / 1000, max), false, 2);
                graphView.invalidate();
                graphView.redrawAll();
            }
            // The loop re-posts itself with or without a graph.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Locks to portrait or landscape as the current configuration reports; an undefined
     * orientation leaves the request unchanged.
     */
    private void lockScreenRotation() {
        // Lock the screen orientation to the current one.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
    }

    private void unlockScreenRotation() {
        // Hands orientation back to the system, clearing any lock set by lockScreenRotation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    /**
     * Each of the three tab handlers shows one row, hides the other two, and colours its own
     * button blue and the others light grey; a button hidden by initGraph or by the trim setup
     * stays hidden.
     */
    public void onMapClick(View v){
        graphRow.setVisibility(View.GONE);
        trimRow.setVisibility(View.GONE);
        mapRow.setVisibility(View.VISIBLE);
        mapButton.setTextColor(getResources().getColor(R.color.rsBlue));
        graphButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
        trimButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
    }
    public void onGraphClick(View v){
        mapRow.setVisibility(View.GONE);
        trimRow.setVisibility(View.GONE);
        graphRow.setVisibility(View.VISIBLE);
        mapButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
        graphButton.setTextColor(getResources().getColor(R.color.rsBlue));
        trimButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
    }
    public void onTrimClick(View v){
        mapRow.setVisibility(View.GONE);
        graphRow.setVisibility(View.GONE);
        trimRow.setVisibility(View.VISIBLE);
        mapButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
        graphButton.setTextColor(getResources().getColor(R.color.btnLightGrey));
        trimButton.setTextColor(getResources().getColor(R.color.rsBlue));
    }

    /**
     * Builds the altitude and speed graph from mKMLFile, with x as the sample index, and puts it
     * in the graph row; without altitude samples, the graph tab is hidden and the marker loop's
     * graph updates are turned off through graph.
     */
    @SuppressLint("NewApi")
    public void initGraph(){
        List<Double> altArray = mKMLFile.getAltitudeArray();
        List<Double> spdArray = mKMLFile.getSpeedArray();
        if (altArray.size()>0){
            GraphViewData[] altData = new GraphViewData[altArray.size()];
            GraphViewData[] spdData = new GraphViewData[spdArray.size()];
            max = Math.max(mKMLFile.getMaxElevation(), mKMLFile.getMaxSpeed());
            Log.i("ALT", Integer.toString(altData.length));
            // Both lists are read up to the altitude count, so the speed list must hold at least
            // as many values; sample 5 becomes the points (5, altitude) and (5, speed).
            for (int i=0;i<altData.length;i++){
                altData[i]=new GraphViewData(i,altArray.get(i));
                spdData[i]=new GraphViewData(i,spdArray.get(i));
            }
            // The position series starts as a vertical line at x = 0 from 0 to max; the marker
            // loop moves it each second.
            positionSeries = new GraphViewSeries(
                    getResources().getString(R.string.position),
                    new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3),
                    new GraphViewData[]{
                            new GraphViewData(0, 0),
                            new GraphViewData(0, max)
                    });
            GraphViewSeries altSeries = new GraphViewSeries(
                    getResources().getString(R.string.altitude),
                    new GraphViewSeries.GraphViewSeriesStyle(Color.CYAN, 3),
                    altData);
            GraphViewSeries spdSeries = new GraphViewSeries(
                    getResources().getString(R.string.speed),
                    new GraphViewSeries.GraphViewSeriesStyle(Color.MAGENTA, 3),
                    spdData);
            graphView = new LineGraphView(this,
                    getResources().getString(R.string.altitude)+"/"+
                            getResources().getString(R.string.speed));
            graphView.addSeries(altSeries); // data

            graphView.addSeries(spdSeries); // data

            graphView.addSeries(positionSeries); // data

            // Only the first 100 x units show at first; scrolling and pinch scaling reach the
            // rest.
            graphView.setViewPort(0, 100);

            graphView.setScrollable(true);
            graphView.setScalable(true);
            graphView.setShowLegend(true);
            graphView.setLegendAlign(GraphView.LegendAlign.MIDDLE);
            graphView.getGraphViewStyle().setLegendWidth(200);


            LinearLayout layout = (LinearLayout) findViewById(R.id.graphPlayback);
            // A route rebuilt on resume replaces the graph added before.
            layout.removeAllViews();
            layout.addView(graphView);
        }else{
            // The graph button is disabled and hidden, so the graph tab cannot be opened for a
            // route without altitude data.
            graphButton.setEnabled(false);
            graphButton.setTextColor(Color.BLACK);
            graphButton.setVisibility(View.GONE);
            graph=false;
        }
    }

    public void onBtnTrimClick(View v){
        mProgressDialog.setMessage(getResources().getString(R.string.trimming_video));
        // The video is paused and the marker and graph updates are stopped while the user names
        // the trimmed file. The loop starts again when the dialog closes, by OK or Cancel.
        mVideoView.pause();
        mHandler.removeCallbacks(mUpdateMarker);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Removing before posting keeps a single pending copy of the loop, even if it was already
        // running.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacks(mUpdateMarker);
                mHandler.postDelayed(mUpdateMarker, 1000);
            }
        });

        alert.setTitle(getResources().getString(R.string.trimming));

        // Filters each insertion into the file name field: letters and digits pass unchanged, a
        // space anywhere replaces the whole insertion with "_", and any other character, the
        // underscore included, drops the whole insertion.
        InputFilter filterSC = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                // Characters are checked in order and the first one that is not a letter or digit
                // decides, so pasting "a b" yields "_" and pasting "a-b" yields nothing.
                for (int i = start; i < end; i++) {

                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        if (!Character.toString(source.charAt(i)).equals("_")
                                && Character.isSpaceChar(source.charAt(i))){
                            return "_";
                        }
                        return "";
                    }

                }


                // Null keeps the inserted text as typed.
                return null;

            }

        };

        // Set an EditText view to get user input
        final EditText txtFilename = new EditText(this);
        // The filter applies to typed and pasted text alike, before the text reaches the field.
        txtFilename.setFilters(new InputFilter[]{filterSC});
        txtFilename.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(txtFilename);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String filename = txtFilename.getText().toString();
                dialog.dismiss();
                // The trimming spinner stays up until the worker thread reports back.
                final ProgressDialog progressTrim=ProgressDialog.show(PlaybackActivity.this, null, getResources().getString(R.string.trimming_video), true);
                // Created here on the main thread, so the dismissal runs on the thread that owns
                // the dialog.
                final Handler hTrim = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        progressTrim.dismiss();
                    }
                };
                // Trimming runs off the main thread, so the screen keeps responding during the
                // file work.
                Thread t = new Thread() {
                    public void run() {
                        Log.i("video uri ", mVideoUri.getPath());
                        File clip = new File(mVideoUri.getPath());

                        // The pin indices go in as whole seconds of the clip, with the source file
                        // and the typed name, which holds only letters, digits and underscores and
                        // may be empty.
                        MergeVideos.trimVideo(trimBar.getLeftIndex(), trimBar.getRightIndex(), clip, filename);

                        // Sent once trimVideo returns, whatever it produced, to close the spinner.
                        hTrim.sendEmptyMessage(0);
                    }
                };
                t.start();

            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("TAG",resultCode+"-"+Integer.toString(requestCode));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Runs once from getMapAsync and again from onResume with the kept map; each run sets the
        // map type from Config and re-arms the one-shot camera listener that rebuilds the route.
        mMap=map;
        mMap.setMapType(Config.getMapType());
        mMap.setOnCameraChangeListener(
            new GoogleMap.OnCameraChangeListener()
            {
                @Override
                public void onCameraChange(CameraPosition position)
                {
                    // A route left over from an earlier build is freed before the file is read
                    // again.
                    if (mKMLFile!=null) {
                        mKMLFile.freeResources();
                        mKMLFile=null;
                    }
                    // The route file is found by appending ".kml" to the video's path, so
                    // /clips/run.mp4 gives /clips/run.mp4.kml.
                    mKMLFile = new KMLFile(mVideoUri.getPath() + ".kml", false, true);

                    //Display the route line
                    PolylineOptions routeOptions = new PolylineOptions();
                    // The main route is a single polyline, in the colour and width stored in the
                    // route file.
                    routeOptions.add(mKMLFile.getRoute().toArray(new LatLng[0]));
                    routeOptions.color(mKMLFile.getLineColour());
                    routeOptions.width(mKMLFile.getLineWidth());
                    mMap.addPolyline(routeOptions);

                    //Display the start marker
                    MarkerOptions startMarkerOptions = new MarkerOptions();
                    startMarkerOptions.position(mKMLFile.getStartPoint());
                    startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_pin)));
                    mStartMarker = mMap.addMarker(startMarkerOptions);

                    //Display the end marker
                    MarkerOptions endMarkerOptions = new MarkerOptions();
                    endMarkerOptions.position(mKMLFile.getEndPoint());
                    endMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_pin)));
                    mEndMarker = mMap.addMarker(endMarkerOptions);

                    //Initialize the current location marker
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_current)));
                    markerOptions.anchor(0.5f, 0.5f);
                    //Position the marker off screen. the synchronization thread will move it when the video plays
                    markerOptions.position(new LatLng(0,0));
                    // Setting mCurrentPointMarker is what lets the marker loop start moving it.
                    mCurrentPointMarker = mMap.addMarker(markerOptions);
                    //Display the bookmarks on the map
                    for (int i = 1; i < 4; ++i) {
                        // Bookmark sets 1 to 3 are each drawn if they hold points. All points of a
                        // set share one icon, chosen by the ending of its icon URL: a URL ending
                        // in "purple_pin.png" gives the purple pin, and an unmatched one the blue
                        // pin.
                        if (mKMLFile.getBookmarkPoint(i).size() > 0) {
                            MarkerOptions options = new MarkerOptions();
                            if (mKMLFile.getBookmarkIconURL(i).endsWith("turquoise_pin.png")) {
                                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.turquise_pin)));
                            } else if (mKMLFile.getBookmarkIconURL(i).endsWith("purple_pin.png")) {
                                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.purple_pin)));
                            } else if (mKMLFile.getBookmarkIconURL(i).endsWith("yellow_pin.png")) {
                                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.yellow_pin)));
                            } else {
                                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blue_pin)));
                            }
                            // One MarkerOptions is reused and moved to each point in turn; each
                            // addMarker call places a separate marker.
                            for (int j = 0; j < mKMLFile.getBookmarkPoint(i).size(); j++) {
                                options.position(mKMLFile.getBookmarkPoint(i).get(j));
                                mEndMarker = mMap.addMarker(options);
                            }
                        }
                    }
                    //Display bookmarked routes on the map
                    for (int j = 1; j < 4; ++j) {
                        if (mKMLFile.getBookmarkRoute(j).size() > 0) {
                            // Each bookmarked route in a set becomes its own polyline, with that
                            // set's colour and width.
                            for (int i = 0; i < mKMLFile.getBookmarkRoute(j).size(); i++) {
                                PolylineOptions rOptions = new PolylineOptions();
                                rOptions.color(mKMLFile.getBookmarkLineColor(j));
                                rOptions.width(mKMLFile.getBookmarkLineWidth(j));
                                rOptions.add(mKMLFile.getBookmarkRoute(j).get(i).toArray(new LatLng[0]));
                                mMap.addPolyline(rOptions);
                            }
                        }
                    }

                    //Zoom to the extents of the route
                    mMap.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(mKMLFile.getBounds(), 20),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    //Start the synchronization thread, once only
                                    mHandler.removeCallbacks(mUpdateMarker);
                                    mHandler.postDelayed(mUpdateMarker, 1000);
                                    try {
                                        mProgressDialog.dismiss();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    //Start the video
                                    startVideo();
                                }

                                @Override
                                public void onCancel() {
                                    // A zoom cut short, e.g. by the user touching the map, goes on
                                    // as a finished one: spinner dismissed, sync loop and video started
                                    onFinish();
                                }
                            });
                    // The listener removes itself here, so the route, markers and graph are built
                    // only on the first camera change after onMapReady (at start, and again on
                    // resume). Without this, every pan or zoom would reload the file and add
                    // duplicate lines and markers.
                    mMap.setOnCameraChangeListener(null);
                    // The graph is built after the map items, from the same freshly loaded file,
                    // and only on this first camera change.
                    initGraph();
                }
            }
        );
    }
}
