/*
 * Lets the user give a recorded video a title and description, then sends the video, its route
 * file and those details to the configured server. Title and description are written back to the
 * route file on pause, on destroy and just before an upload starts. A tap on upload runs local
 * checks (network, size, stored credentials, host), then an asynchronous account check whose
 * callback re-enters onClickUpload with accountValid set for that one pass. The upload itself runs
 * on a separate thread through UploadVideo with a progress dialog. Its completion listener stores
 * the returned video ID, or "-1", in the route file and re-enables the button on the UI thread.
 */
package com.sollemex.routeshoot.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.io.Utils;
import com.sollemex.routeshoot.requests.soap.WebServiceRequestCompleteHandler;
import com.sollemex.routeshoot.tasks.RequestTaskCompleteListener;
import com.sollemex.routeshoot.tasks.composite.UploadVideo;
import com.sollemex.routeshoot.tasks.soap.RequestTaskWebServiceValidateUserRS;
import com.sollemex.routeshoot.util.Alerts;
import com.sollemex.routeshoot.util.Config;

import java.io.File;
import java.util.Hashtable;

public class ShareFileActivity extends Activity {
    private EditText mTitle;
    private EditText mDescription;
    private EditText mTags;
    private RadioButton mUnlistedButton;
    private ImageButton mUploadButton;
    /**
     * Path of the video from the intent; used for the details line, the size check, the MD5 and
     * the upload itself.
     */
    private String mVideoFilePath;
    /**
     * Route file that receives the title and description and, after an upload, the resulting video
     * ID.
     */
    private String mKMLFilePath;
    /**
     * Created anew for each upload in uploadVideo and shared by the cancel button and the upload
     * thread.
     */
    private UploadVideo uv;
    private ProgressDialog uploadProgressDialog;
    /**
     * True only while validateRouteShoot's success callback re-runs onClickUpload; it is reset
     * right after, so every new tap checks the account again.
     */
    private boolean accountValid = false;

    /**
     * Attached to the cancel and failure alerts, so closing them undoes the orientation request
     * and lets the screen lock again.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            //enable screen rotation
            unlockScreenRotation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_file);
        mVideoFilePath = getIntent().getStringExtra(ViewerActivity.VIDEO_FILE_PATH);
        mKMLFilePath = getIntent().getStringExtra(ViewerActivity.KML_FILE_PATH);
        mTitle = (EditText) findViewById(R.id.editTextTitle);
        // Only afterTextChanged acts, so the upload button follows every edit of the title.
        mTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateControls();
            }
        });
        mDescription = (EditText) findViewById(R.id.editTextDescription);
        mTags = (EditText) findViewById(R.id.editTextTags);
        mUploadButton = (ImageButton) findViewById(R.id.imageButtonUpload);
        mUploadButton.setEnabled(true);
        TextView videoFileDetails = (TextView) findViewById(R.id.textViewVideoDetails);
        // The size comes from Utils.getFileLengthMB and is printed with two decimals, so a value
        // of 12.3456 shows as 12.35 MB.
        videoFileDetails.setText(String.format("Video file - %s (%.2f MB)", new File(mVideoFilePath).getName(), Utils.getFileLengthMB(mVideoFilePath)));
        mUnlistedButton = (RadioButton) findViewById(R.id.radioButtonUnlisted);
        mTitle.setText(getIntent().getStringExtra(ViewerActivity.KML_FILE_TITLE));
        mDescription.setText(getIntent().getStringExtra(ViewerActivity.KML_FILE_DESCRIPTION));
        // Sets the button from the title just loaded, whether or not the watcher fired for it.
        updateControls();
    }

    @Override
    protected void onDestroy() {
        // Copies the final field values into the route file and into this activity's own intent
        // before teardown.
        KMLFile.setTitleAndDesc(mKMLFilePath, mTitle.getText().toString(), mDescription.getText().toString());
        getIntent().putExtra(ViewerActivity.KML_FILE_TITLE, mTitle.getText());
        getIntent().putExtra(ViewerActivity.KML_FILE_DESCRIPTION, mDescription.getText());
        super.onDestroy();
    }

    private void updateControls() {
        // Enabled exactly when the title has at least one character; the white icon marks the
        // enabled state and the plain icon the disabled one.
        mUploadButton.setEnabled(mTitle.getText().length() > 0);
        if (mTitle.getText().length() > 0) mUploadButton.setImageDrawable(this.getResources().getDrawable(R.drawable.av_upload_white));
        else mUploadButton.setImageDrawable(this.getResources().getDrawable(R.drawable.av_upload));
    }

    @Override
    protected void onPause() {
        // Saving here keeps edits if the user leaves the screen without uploading.
        KMLFile.setTitleAndDesc(mKMLFilePath, mTitle.getText().toString(), mDescription.getText().toString());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The button is disabled first and enabled again by each check that fails, so a second tap
     * cannot start a parallel upload while checks run.
     */
    public void onClickUpload(View v) {
        mUploadButton.setEnabled(false);
        if (!Config.isNetworkAvailable(this)) {
            Alerts.showAlertDialog(ShareFileActivity.this, R.string.network_unavailable, R.string.title_activity_share_video);
            mUploadButton.setEnabled(true);
            return;
        }

        //check size of file is < 2GB
        if (new File(mVideoFilePath).length() > 2000000000L) {
            Alerts.showAlertDialog(ShareFileActivity.this, R.string.video_too_big, R.string.video_too_big_title);
            mUploadButton.setEnabled(true);
            return;
        }

        //Check whether account details are entered
        if (!Config.checkCredentials()) {
            Alerts.showAlertDialog(ShareFileActivity.this, "Account details not entered", null);
            mUploadButton.setEnabled(true);
            return;
        }

        //Check if Host URL is entered
        if (Config.getHost() == null) {
            Alerts.showAlertDialog(ShareFileActivity.this, "Server url not entered", null);
            mUploadButton.setEnabled(true);
            return;
        }

        // The account check runs off the UI thread: validateRouteShoot starts it and returns false,
        // and its callback calls this method again once the account is verified, when
        // validateRouteShoot returns true.
        if (!validateRouteShoot()) {
            return;
        }

        // Runs before uploadVideo, whose thread reads the whole route file and sends its contents.
        KMLFile.setTitleAndDesc(mKMLFilePath, mTitle.getText().toString(), mDescription.getText().toString());

        //passed pre-validation, start uploading video
        uploadVideo();
    }

    //Perform Upload Video
    private void uploadVideo() {
        //Don't allow screen to lock, start uploading video, show progress dialog
        Config.keepScreenOn(ShareFileActivity.this, true);
        // A new dialog per upload; it is handed to UploadVideo and later dismissed by the
        // completion listener.
        uploadProgressDialog = new ProgressDialog(ShareFileActivity.this);
        uploadProgressDialog.setMessage(getResources().getString(R.string.progress_uploading));
        uv = new UploadVideo(uploadProgressDialog);
        // Asks the task to cancel with argument false; the listener below handles a result equal
        // to the cancelled string.
        uploadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MainActivity.Context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                uv.cancel(false);
            }
        });
        // Returning true for the back key consumes it, so back cannot close the dialog during an
        // upload; other keys pass on.
        uploadProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // A determinate horizontal bar that a touch outside the dialog cannot close.
        uploadProgressDialog.setIndeterminate(false);
        uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadProgressDialog.setCanceledOnTouchOutside(false);
        // If showing fails, the exception is dropped and the upload still starts.
        try {
            uploadProgressDialog.show();
        } catch (Exception e) {
        }

        //Asynchronous call to upload video to server
        Thread uploadThread = new Thread() {
            @Override
            public void run() {
                String usernameRSHex = Config.getUsernameRSHex();
                String passwordRSHex = Config.getPasswordRSHex();
                // A title of "Ride" with description "Hill loop" is sent as "Ride - Hill loop"; an
                // empty description gives "Ride - ".
                String title = String.format("%s - %s", mTitle.getText().toString(), mDescription.getText().toString());
                String kmlFileName = new File(mKMLFilePath).getName();

                // Request parameters: hex-encoded credentials, the portal number and the video's
                // MD5.
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("un", usernameRSHex);
                params.put("pwd", passwordRSHex);
                params.put("p", String.valueOf(Config.getPortalID()));
                params.put("md5", MainActivity.calculateMD5(new File(mVideoFilePath)));
                String host = Config.getHost();
                if (!host.startsWith("http")) host = "https://" + host;
                // The arguments are positional; the inline notes give the field each one fills.
                uv.execute(
                        host + "/rspro/uv",
                        params,
                        new File(mVideoFilePath),
                        //Number of Portal to which the video is uploaded to
                        Config.getPortalID(),
                        //un
                        usernameRSHex,
                        //pwd
                        passwordRSHex,
                        //kml
                        Utils.readFile(mKMLFilePath),
                        //kmlfn
                        kmlFileName,
                        //s
                        title,
                        new RequestTaskCompleteListener() {
                            @Override
                            public void OnComplete(Object object, String result) {
                                // When HTTP response is returned, the
                                // caller is informed.
                                if (object instanceof UploadVideo) {
                                    UploadVideo upv = (UploadVideo) object;
                                    if (result.equals("OK")) {
                                        // On success the server's video ID is stored in the route
                                        // file before the success alert is shown.
                                        KMLFile.setID(mKMLFilePath, upv.getVideoID());
                                        uploadProgressDialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Alerts.showAlertDialog(ShareFileActivity.this, R.string.result_upload_successful);
                                                //Allow screen to lock
                                                Config.keepScreenOn(ShareFileActivity.this, false);
                                                mUploadButton.setEnabled(true);
                                            }
                                        });
                                    } else if (result.equals(getResources().getString(R.string.result_upload_cancelled))) {
                                        // Cancelled and failed uploads both store "-1" as the ID;
                                        // their alerts use mDismissListener.
                                        KMLFile.setID(mKMLFilePath, "-1");
                                        uploadProgressDialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Alerts.showAlertDialog(ShareFileActivity.this, R.string.result_upload_cancelled, mDismissListener);
                                                //Allow screen to lock
                                                Config.keepScreenOn(ShareFileActivity.this, false);
                                                mUploadButton.setEnabled(true);
                                            }
                                        });
                                    } else {
                                        KMLFile.setID(mKMLFilePath, "-1");
                                        uploadProgressDialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The raw result is appended to the failure text, so
                                                // a result of "timeout" appears after the failed
                                                // message and a colon.
                                                Alerts.showAlertDialog(ShareFileActivity.this, getResources().getString(R.string.result_upload_failed) + ": " + result, mDismissListener);
                                                //Allow screen to lock
                                                Config.keepScreenOn(ShareFileActivity.this, false);
                                                mUploadButton.setEnabled(true);
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        };
        uploadThread.start();
    }

    /**
     * Returns true only while the callback of a check that returned exactly "OK" calls
     * onClickUpload again; otherwise starts the check and returns false.
     */
    protected boolean validateRouteShoot() {
        if (accountValid) return true;
        // The handler runs when the account request finishes and decides whether the upload
        // continues.
        RequestTaskWebServiceValidateUserRS req = new RequestTaskWebServiceValidateUserRS(this, new WebServiceRequestCompleteHandler() {
            @Override
            public void onTaskComplete(String result) {
                // The user may have left the screen while the check ran.
                if (isFinishing()) return;
                // Only an exact "OK" counts as verified.
                if (result.equals("OK")) {
                    accountValid = true;
                    // The re-entry reruns the network, size, credential and host checks; this
                    // method then returns true and the upload starts.
                    onClickUpload(mUploadButton);
                    accountValid = false;
                } else {
                    Alerts.showAlertDialog(ShareFileActivity.this, "Failed to verify user account", null);
                    // onClickUpload disabled the button, so a failed check must enable it again.
                    mUploadButton.setEnabled(true);
                }
            }
        });
        // Sends the portal number and hex-encoded credentials; the method returns before the
        // result arrives.
        req.execute(null, Config.getPortalID(), Config.getUsernameRSHex(), Config.getPasswordRSHex());
        return false;
    }

    /**
     * Only portrait and landscape are handled; any other orientation value leaves the request
     * unchanged.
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
        // Restores free rotation and also clears keep-screen-on; reached through mDismissListener.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        //Allow screen to lock
        Config.keepScreenOn(ShareFileActivity.this, false);
    }
}
