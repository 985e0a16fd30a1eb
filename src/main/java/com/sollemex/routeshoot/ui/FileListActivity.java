/*
 * Lists recorded videos and JPEG images that have a matching KML route file, and lets the user
 * select, delete and upload them. LoadFilesTask queries MediaStore off the UI thread through
 * getVideoFiles, sorts the entries newest first, precomputes each VideoEntry's text and installs a
 * VideoEntryAdapter. Each row's text colour follows the entry's upload status, and its thumbnail
 * is loaded by a per-row AsyncTask. A long press turns on edit mode, which shows checkboxes;
 * ticking or unticking a box adds the entry to or removes it from the shared selectedItems list
 * that the popup menu actions read. onUploadClicked runs its checks, then starts a background
 * thread that uploads each selected entry through uploadVideo, requeues connection failures for
 * one retry pass and reports the counts on the UI thread.
 */
package com.sollemex.routeshoot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.io.KMLFileTidier;
import com.sollemex.routeshoot.io.Utils;
import com.sollemex.routeshoot.requests.soap.WebServiceRequestCompleteHandler;
import com.sollemex.routeshoot.tasks.composite.UploadVideo;
import com.sollemex.routeshoot.tasks.soap.RequestTaskWebServiceValidateUserRS;
import com.sollemex.routeshoot.ui.custom.FileSummaryView;
import com.sollemex.routeshoot.util.Alerts;
import com.sollemex.routeshoot.util.Config;
import com.sollemex.routeshoot.util.Conversion;
import com.sollemex.routeshoot.util.Formats;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The activity is its own PopupMenu item listener, so showMenu can register it directly.
 */
public class FileListActivity extends ListActivity implements MediaStore.Video.VideoColumns,PopupMenu.OnMenuItemClickListener {

	/**
	 * Intent extra keys: VIDEO_URI carries the file Uri to PlaybackActivity or ViewerActivity, and
	 * VIDEO_THUMBNAIL carries the entry's thumbnail Bitmap to PlaybackActivity.
	 */
	public static final String VIDEO_URI = "video_item";
	public static final String VIDEO_THUMBNAIL = "video_filepath";
	
	/**
	 * Shared by the checkbox listeners, the menu actions and the upload thread, which drains it
	 * each pass and refills it from failedVideos.
	 */
	public List<VideoEntry> selectedItems = new ArrayList<VideoEntry>();
	
	
	
	private VideoEntryAdapter mAdapter;
	private ListView mListView;
	
	private int mLongClickPosition = -1;
	private long mLongClickID = -1;
	private View mLongClickView = null;
	
	/**
	 * Set by onListItemClick and consumed by onResume, which refreshes that one row after the
	 * playback or viewer screen returns.
	 */
	private View mClickedView = null;
	private int mClickedPosition = -1;
	
	/**
	 * Read by getView to decide whether each row's checkbox is visible; delete, upload completion
	 * and close all set it back to false.
	 */
	private boolean editMode = false;
	/**
	 * Set by the progress dialog's cancel button or by a cancelled upload result; both the
	 * per-entry loop and the wait-for-connection loop stop when it is true.
	 */
	private boolean cancelled = false;
	private boolean connected = false;
	/**
	 * True only while validateRouteShoot's callback re-enters onUploadClicked, so each new upload
	 * request validates the account again.
	 */
	private boolean accountValid = false;
	/**
	 * Passed to result alerts, which need a dismiss listener; dismissing does nothing further.
	 */
	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

		public void onDismiss(DialogInterface dialog) {
		}
	};
	/**
	 * Sum of the listed files' sizes in MB; updateFileSummary sets it, and each delete subtracts
	 * that file's size.
	 */
	private double mTotalFileSize;
	
	/**
	 * 1-based position of the entry being uploaded in the current pass, used only for the
	 * "Uploading Video n/total" message.
	 */
	private int uploadingVideo;
	private ProgressDialog uploadProgressDialog;
	/**
	 * Replaced with a fresh task for each entry, so the dialog's cancel button cancels whichever
	 * upload is running.
	 */
	private UploadVideo uv;
	/**
	 * successfulUploads and failedUploads are counted across both passes and read by the final
	 * summary; failedVideos collects first-pass connection failures for the retry pass.
	 */
	private int successfulUploads;
	private int failedUploads;
	private List<VideoEntry> failedVideos;
	/**
	 * Number of upload passes started; the value 2 marks the retry pass, in which failures are
	 * counted instead of requeued.
	 */
	private int attemptCount;
	private FileSummaryView mSummary;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);

		mListView = getListView();
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			 public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
			 handleItemLongClick(parent,view,position,id);
				// Returning true consumes the long press, so onListItemClick does not also fire
				// for it.
				return true;
			}});
		
		mSummary = (FileSummaryView) findViewById(R.id.textViewSummary);
		new LoadFilesTask(this).execute();
		
	}

	@Override
	protected void onResume() {

		if (mClickedView != null && mClickedPosition != AdapterView.INVALID_POSITION) {
			VideoEntry video = mAdapter.getItem(mClickedPosition);
			if (video != null) {
				video.reset();
				// Rebinds the remembered row view directly, then notifies the adapter so the list
				// redraws the other rows too.
				mAdapter.getView(mClickedPosition, mClickedView, mListView);
				mAdapter.notifyDataSetChanged();
			}
			mClickedPosition = AdapterView.INVALID_POSITION;
			mClickedView = null;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Enters edit mode and makes each entry's checkbox visible through the checkbox reference
	 * getView stored on it.
	 */
	private void handleItemLongClick(AdapterView<?> parent, View clickedView, int position, long id) {
		
		mLongClickView = clickedView;
		mLongClickPosition = position;
		mLongClickID = id;
		editMode=true;
		for (VideoEntry video : mAdapter.mList) {
			try{
				video.setSelectboxVisible(true);
			}catch(Exception e){
				// Entries that were never bound to a row have no checkbox reference, so
				// setSelectboxVisible throws; the fallback builds a row for that entry through
				// getView and shows its box.
				mAdapter.getView(mAdapter.getPosition(video), null, null).findViewById(R.id.cbkSelected).setVisibility(View.VISIBLE);
			}
		}
		((LinearLayout)findViewById(R.id.buttonBar)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The adapter's remove deletes the KML file and the MediaStore row; the media file itself is
	 * deleted here only for images. The size is read before removal because getFileSize measures
	 * the file on disk.
	 */
	private void deleteVideo(int position, long id) {
		VideoEntry video = (VideoEntry)mListView.getItemAtPosition(position);
		double fileLength = video.getFileSize();
		mAdapter.remove(video);
		mTotalFileSize -= fileLength;
		mSummary.removeFile(fileLength);
		if(!video.isVideo())new File(video.getPath()).delete();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (v == null || position == AdapterView.INVALID_POSITION || id == -1)
			return;

		super.onListItemClick(l, v, position, id);
		
		mClickedView = v;
		mClickedPosition = position;

		if(((VideoEntry)l.getItemAtPosition(position)).isVideo()){
			Intent intent = new Intent(this, PlaybackActivity.class);
			intent.putExtra(VIDEO_URI, ((VideoEntry)l.getItemAtPosition(position)).getUri());
			intent.putExtra(VIDEO_THUMBNAIL, ((VideoEntry)l.getItemAtPosition(position)).getThumbnail());
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, ViewerActivity.class);
			intent.putExtra(VIDEO_URI, ((VideoEntry)l.getItemAtPosition(position)).getUri());
			startActivity(intent);
		}

	}

	@SuppressWarnings("deprecation")
	private List<VideoEntry> getVideoFiles() {

		ArrayList<VideoEntry> fileList = new ArrayList<VideoEntry>();
		final String DATA = MediaStore.Video.Media.DATA;

		Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Video.Media.DISPLAY_NAME, DATA };

		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " desc ";

		Cursor cursor = getContentResolver().query(baseUri, projection, selection, selectionArgs, sortOrder);
		// A null cursor or an empty result adds nothing from this query, and the image query still
		// runs.
		if (cursor != null && cursor.moveToFirst()) {
			final int displayNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
			final int dataColumn = cursor.getColumnIndex(DATA);
			do {
				String filepath = cursor.getString(dataColumn);
				
				if (new File(filepath + ".kml").exists() && !filepath.contains("Buffer")) {
					fileList.add(new VideoEntry(cursor.getString(displayNameColumn), filepath, filepath + ".kml"));
				} 
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		 projection = new String[] { MediaStore.Images.Media.DISPLAY_NAME,DATA};
		 String sortOrderImages = MediaStore.Images.Media.DATE_MODIFIED + " desc ";

			Cursor cursorImages = getContentResolver().query(imageUri, projection, selection, selectionArgs, sortOrderImages);
			if (cursorImages != null && cursorImages.moveToFirst()) {
				final int displayNameColumn = cursorImages.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				final int dataColumn = cursorImages.getColumnIndex(DATA);
				do {
					String filepath = cursorImages.getString(dataColumn);
					// Image entries need only the KML sibling; the "Buffer" exclusion applies only
					// to videos.
					if (new File(filepath + ".kml").exists()) {
						fileList.add(new VideoEntry(cursorImages.getString(displayNameColumn), filepath, filepath + ".kml"));
					}
				} while (cursorImages.moveToNext());
			}
			if (cursorImages != null) cursorImages.close();
		return fileList;
	}

	
	/**
	 * Stacks the video frame under the video icon overlay, so video rows are marked apart from
	 * image rows.
	 */
	private Drawable videoThumb(Bitmap imageBitmap) {

		Drawable[] layers = new Drawable[2];
		layers[0] = new BitmapDrawable(imageBitmap);
		layers[1] = getResources().getDrawable(R.drawable.video_filelist_icon);

		return (new LayerDrawable(layers));
	}
	
	/**
	 * Asks for confirmation. Either button then leaves edit mode, clears the selection and resets
	 * the adapter, so every row is rebound with its checkbox hidden.
	 */
	public void onDeleteClicked(){
			
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				
				// set dialog message
				alertDialogBuilder.setMessage("Delete "+selectedItems.size()+" Videos?")
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							for (VideoEntry video : selectedItems) {
								// The size must be read before deletion because getFileSize reads
								// the file's current length on disk.
								double fileLength = video.getFileSize();
								mAdapter.remove(video);
								mTotalFileSize -= fileLength;
								mSummary.removeFile(fileLength);
								new File(video.getPath()).delete();
								File file = new File(video.getPath());
								// Drops the stored checksum, whose key is the file's name followed
								// by "MD5" in the "FileMd5" preferences.
								SharedPreferences settings = MainActivity.Context.getSharedPreferences("FileMd5",MODE_PRIVATE);
								settings.edit().remove(file.getName()+"MD5").apply();
							}
							selectedItems.clear();
							mAdapter.notifyDataSetChanged();
							selectedItems.clear();
							editMode = false;
							mListView.setAdapter(mAdapter);
							mListView.invalidateViews();
							mListView.invalidate();
							((LinearLayout)findViewById(R.id.buttonBar)).setVisibility(View.GONE);
							
						}
					  })
					.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							selectedItems.clear();
							mAdapter.notifyDataSetChanged();
							selectedItems.clear();
							editMode = false;
							mListView.setAdapter(mAdapter);
							mListView.invalidateViews();
							mListView.invalidate();
							((LinearLayout)findViewById(R.id.buttonBar)).setVisibility(View.GONE);
						}
					});
	
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
	
					// show it
					alertDialog.show();
		
	}
	
	public void onUploadClicked(){
		cancelled = false;
		
		// Checks run cheapest first; the account check last, because it waits on a network request:
		// validateRouteShoot starts it and returns false, and its callback calls this method again
		// once the account is verified, when validateRouteShoot returns true.
		if(!Config.checkCredentials()){
			Alerts.showAlertDialog(FileListActivity.this, "Account details not entered", null);
			return;
		}
		if(Config.getHost() == null) {
			Alerts.showAlertDialog(FileListActivity.this, "Server url not entered", null);
			return;
		}
		
		if(!Config.isNetworkAvailable(FileListActivity.this)){
			Alerts.showAlertDialog(FileListActivity.this, R.string.network_unavailable, R.string.title_activity_settings);
			return;
		}
		
		if(!validateRouteShoot()){
			return;
		}
		for (VideoEntry video : selectedItems) {
			// getFileSize returns MB, so this rejects any selected file above 2000 MB.
			if(video.getFileSize()>2000){
				Alerts.showAlertDialog(FileListActivity.this, "A file selected is larger than 2gb, please use the web uploader", null);
				return;
			}
		}
		
		// Keeps the screen on for the whole upload; the summary step on the UI thread turns it off
		// again.
		Config.keepScreenOn(this, true);
		failedUploads = 0;
		failedVideos = new ArrayList<VideoEntry>();
		successfulUploads=0;
		uploadProgressDialog = new ProgressDialog(FileListActivity.this);
		uploadProgressDialog.setMessage(getResources().getString(R.string.uploading_videos));
		uploadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MainActivity.Context.getResources().getString(android.R.string.cancel),  new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				uv.cancel(true);
				cancelled=true;
			}
		});
		uploadProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Swallowing the back key means the dialog closes only through its cancel button
		        // or when the uploads end.
		        if (keyCode == KeyEvent.KEYCODE_BACK)
		            return true;// Disable the back key
		        return false;
		    }
		});
		uploadProgressDialog.setIndeterminate(false);
		uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uploadProgressDialog.setCanceledOnTouchOutside(false);
		try{
		uploadProgressDialog.show();
		
		}catch(Exception e){
			
		}
			// Uploads run on this plain thread because uploadVideo blocks on each task's result;
			// UI updates are posted back through runOnUiThread.
			new Thread(){
		public void run() {
			
			
			
			String usernameHex = Config.getUsernameRSHex();
			String passwordHex = Config.getPasswordRSHex();
			
			// One form is reused for every entry, and uploadVideo overwrites its "md5" value per
			// file.
			Hashtable formData = new Hashtable();
			formData.put("un", usernameHex);
			formData.put("pwd", passwordHex);
			formData.put("p", String.valueOf(Config.getPortalID()));
			attemptCount=0;
			// Each pass uploads the current selection. First-pass connection failures are requeued
			// through failedVideos, while second-pass failures are only counted, so at most two
			// passes run.
			while(selectedItems.size()>0){
				uploadingVideo=1;
				attemptCount++;
				for (VideoEntry video : selectedItems) {
					if(cancelled)break;
					runOnUiThread(new Runnable() {
						
						public void run() {
							uploadProgressDialog.setMessage("Uploading Video "+uploadingVideo+"/"+selectedItems.size()+(attemptCount>1?" Retry "+(attemptCount-1):""));
							
						}
					});
					uv = new UploadVideo(uploadProgressDialog);
					// Network availability is rechecked before each entry; when it is gone, an
					// alert is shown and the pass ends, and entries not yet reached are not added
					// to failedVideos.
					if (Config.isNetworkAvailable(FileListActivity.this)){
					uploadVideo(video,formData,usernameHex,passwordHex);
					uv = null;}
					else{
						runOnUiThread(new Runnable() {
							
							public void run() {
								Alerts.showAlertDialog(FileListActivity.this, R.string.network_unavailable, R.string.title_activity_settings);
								
							}
						});
						break;
					}
				}
				//Clear the contents of the selection
				selectedItems.clear(); 
				//Add the contents of the failedVideos list to the selection
				selectedItems.addAll(failedVideos); 
				//Clear failedVideos for the next loop
				failedVideos.clear(); 
			}

			uploadProgressDialog.dismiss();

			// Restores the list and picks the result message from the counters. For example, 4
			// successes, no failures and attemptCount 2 give "4 videos have uploaded. Retried 1
			// time".
			runOnUiThread(new Runnable() {				
				public void run() {

					mAdapter.notifyDataSetChanged();
					editMode = false;

					mListView.setAdapter(mAdapter);
					((LinearLayout)findViewById(R.id.buttonBar)).setVisibility(View.GONE);
					
					Config.keepScreenOn(FileListActivity.this, false);
					
					if(failedUploads>0){
						if(successfulUploads > 0)
							Alerts.showAlertDialog(FileListActivity.this,  String.format("%d %s \n%d %s", successfulUploads,successfulUploads>1?"videos have uploaded.":" video has uploaded",failedUploads, failedUploads>1?"videos have failed to upload.":" video failed to upload"), null);
						else
							Alerts.showAlertDialog(FileListActivity.this, String.format("%d %s", failedUploads, failedUploads>1?"videos have failed to upload.":" video failed to upload"), null);
					} else if(attemptCount>1) {
						Alerts.showAlertDialog(FileListActivity.this, String.format("%d %s %d %s", successfulUploads, successfulUploads>1?"videos have uploaded. Retried ":" video has uploaded. Retried ",attemptCount-1,attemptCount>2?" times":" time"), null);
					} else {
						Alerts.showAlertDialog(FileListActivity.this, String.format("%d %s", successfulUploads, successfulUploads>1?"videos have uploaded.":" video has uploaded"), null);
					}
					// Resets shared state for the next upload, once the summary has read it.
					selectedItems.clear();failedVideos.clear();failedUploads =0;
				}
				
			});
		}}.start();
		
	}


	/**
	 * Runs on the upload thread and blocks until one entry's upload finishes. It then records the
	 * outcome in the counters, the KML file's stored ID and the entry's upload status, and
	 * increments uploadingVideo at the end.
	 */
	private void uploadVideo(VideoEntry video,Hashtable formData, String username, String password){
		String title = video.mDisplayName;
		VideoEntry entry = video;
		// The KML file's name without its folder, as the share screen sends it.
		String filename = entry.mKMLFileName.substring(entry.mKMLFileName.lastIndexOf("/")+1);
		String kmlFileName = entry.mKMLFileName;
		
		// When checkMD5 returns false, the entry is skipped without being counted or requeued, and
		// uploadingVideo is not advanced.
		if(!MainActivity.checkMD5(new File(entry.mPath))) return;
		
		formData.put("md5", MainActivity.calculateMD5(new File(entry.mPath)));
		try {
			File videoFile = new File(entry.mPath); 
			String kmlFile = Utils.readFile(kmlFileName);
			String urlDomain = Config.getHost();
			
			String upload;	
			String url;
			if(urlDomain.startsWith("http")){
				url = String.format("%s/rspro/uv",urlDomain );
			}else{
				urlDomain = "https://"+urlDomain;
				url = String.format("%s/rspro/uv",urlDomain);
			}
			//Set up the connection and send data
			upload = uv.execute(url,formData,videoFile, Config.getPortalID(),username,password,kmlFile, filename, title,null).get();
			// On "OK", the server's video ID is written into the KML file and the in-memory status
			// turns green for the next bind.
			if(upload.equals("OK")){
				successfulUploads++;
				KMLFile.setID(kmlFileName, uv.getVideoID());
				uploadProgressDialog.setProgress(0);
				entry.setUploaded(KMLFile.Statistics.UploadStatus.UPLOADED);
			}else if(upload.equals(getResources().getString(R.string.result_upload_cancelled))){
				// The cancelled-result string ends all remaining uploads through the cancelled
				// flag, and the entry is marked INCOMPLETE.
				KMLFile.setID(kmlFileName, "-1");
				cancelled=true;
				uploadProgressDialog.dismiss();
				entry.setUploaded(KMLFile.Statistics.UploadStatus.INCOMPLETE);
				runOnUiThread(new Runnable(){

					public void run() {
						Alerts.showAlertDialog(FileListActivity.this, R.string.result_upload_cancelled,   mDismissListener);
					}});
			}else {
				// Messages matching these connection errors are treated as transient: requeued on
				// the first pass, counted as failed on the retry pass.
				if(upload.contains("Unable to resolve host")||upload.contains("failed to connect")||upload.contains("Socket closed")||upload.contains("ETIMEDOUT")||upload.contains("ECONNRESET")||upload.contains("TimeOut")||upload.contains("EPIPE")){
					if(attemptCount>1){
						failedUploads++;
						KMLFile.setID(kmlFileName, "-1");
					}
					else failedVideos.add(entry);
					uploadProgressDialog.setProgress(0);
					runOnUiThread(new Runnable() {
			
						public void run() {
							uploadProgressDialog.setMessage("Lost Connection" );
			
						}
					});
					// Polls until the server host answers, stopping if the user cancels. Each
					// round can take up to the 10 s connect timeout plus a 10 s sleep.
					while(!isInternetAvailable()){
						Log.d("UPLOAD", "Waiting for Connection");
						if(cancelled)return;
					Thread.sleep(10000);}
				}else{
					KMLFile.setID(kmlFileName, "-1");
					runOnUiThread(new Runnable() {
						public void run() {Alerts.showAlertDialog(FileListActivity.this, upload, mDismissListener);
						}});
					// Non-connection errors are shown to the user and follow the same first-pass
					// requeue or second-pass count rule.
					if(attemptCount>1){
						failedUploads++;
						KMLFile.setID(kmlFileName, "-1");
					}else 
						failedVideos.add(entry);
				}	
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}catch (CancellationException e){
			e.printStackTrace();
			KMLFile.setID(kmlFileName, "-1");
			cancelled=true;
			uploadProgressDialog.dismiss();
			entry.setUploaded(KMLFile.Statistics.UploadStatus.INCOMPLETE);
			runOnUiThread(new Runnable(){
	
				public void run() {
					Alerts.showAlertDialog(FileListActivity.this, R.string.result_upload_cancelled,   mDismissListener);
				}});
		}
		// Rebinds the rows on the UI thread so the text colour reflects the new upload status;
		// uploadingVideo then drives the "n/total" message.
		runOnUiThread(new Runnable() {
			public void run() {mAdapter.notifyDataSetChanged();
			}});
		uploadingVideo++;
	}
	
	

	/**
	 * Orders entries by file modification time, oldest first; LoadFilesTask reverses the sorted
	 * list to show newest first.
	 */
	public class fileComparator implements Comparator<VideoEntry> {
		public int compare(VideoEntry left, VideoEntry right) {
			return left.mDateModified.compareTo(right.mDateModified);
		}
	}

	/**
	 * ArrayAdapter keeps the list it is given rather than a copy, so removals through the adapter
	 * also appear in mList, which other methods iterate.
	 */
	public class VideoEntryAdapter extends ArrayAdapter<VideoEntry> {

		int resource;
		List<VideoEntry> mList;

		public VideoEntryAdapter(Context context, int layoutResource, List<VideoEntry> objects) {
			super(context, layoutResource, objects);
			resource = layoutResource;
			mList = objects;
		}

		/**
		 * Reuses recycled rows through ViewHolder and rebinds text, colour, checkbox state and
		 * thumbnail for the entry at this position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder viewHolder;
			final VideoEntry entry = getItem(position);

			if (convertView == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				row = inflater.inflate(R.layout.listitem_video, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) row.findViewById(R.id.txtVideoName);
				viewHolder.detailsView = (TextView) row.findViewById(R.id.txtVideoFileDetails);
				viewHolder.statsView = (TextView) row.findViewById(R.id.txtVideoFileStats);
				viewHolder.thumbNailView = (ImageView) row.findViewById(R.id.imageViewDistance);
				viewHolder.cbkSelected = (CheckBox) row.findViewById(R.id.cbkSelected);				
				row.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) row.getTag();
			}
			// Marks whose thumbnail the row shows, so a task for an entry the row no longer shows
			// leaves it alone.
			viewHolder.thumbNailView.setTag(entry);
			// The listener is replaced on every bind, so a recycled checkbox always updates the
			// selection for the entry it currently shows.
			viewHolder.cbkSelected.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					if(((CheckBox)v).isChecked()){
						selectedItems.add(entry);
					}else{
						selectedItems.remove(entry);
					}
				}});
			
			viewHolder.detailsView.setText(entry.getFileDetails());
			viewHolder.statsView.setText(entry.getFileStats());
			viewHolder.nameView.setText(entry.mDisplayName);
			
			if(editMode){
				viewHolder.cbkSelected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.cbkSelected.setVisibility(View.GONE);
			}
			
			if(selectedItems.contains(entry))viewHolder.cbkSelected.setChecked(true);
			else viewHolder.cbkSelected.setChecked(false);
			
			// Stores this row's checkbox on the entry so the selection menu and edit mode can
			// change it without going through the list.
			entry.cbkItemSelected = viewHolder.cbkSelected;
			int textColour;
			// Green means uploaded, red means incomplete, and any other status, including null,
			// gives grey.
			switch(entry.isUploaded()){
			case UPLOADED:
				textColour=getResources().getColor(R.color.listitem_video_green);
				break;
			case INCOMPLETE:
				textColour=getResources().getColor(R.color.listitem_video_red);
				break;
			default:
				textColour=getResources().getColor(R.color.listitem_video_grey);
			}

			viewHolder.detailsView.setTextColor(textColour);
			viewHolder.statsView.setTextColor(textColour);

			// Thumbnails load off the UI thread. getThumbnail caches the bitmap on the entry, so
			// later binds of the same entry return quickly.
			if (entry.isVideo()) {
				AsyncTask<ViewHolder, Void, Drawable> task = new AsyncTask<ViewHolder, Void, Drawable>() {

					private ViewHolder v;

					@Override
					protected Drawable doInBackground(ViewHolder... params) {
						v = params[0];
						return videoThumb(entry.getThumbnail());
					}

					@Override
					protected void onPostExecute(Drawable result) {
						super.onPostExecute(result);
						// The tag check drops a result whose row has since been rebound to a
						// different entry.
						if (v.thumbNailView.getTag() == entry) v.thumbNailView.setImageDrawable(result);
					}
				};
				task.execute(viewHolder);
			} else {
				AsyncTask<ViewHolder, Void, Bitmap> task = new AsyncTask<ViewHolder, Void, Bitmap>() {

					private ViewHolder v;

					@Override
					protected Bitmap doInBackground(ViewHolder... params) {
						v = params[0];
						return entry.getThumbnail();
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						if (v.thumbNailView.getTag() == entry) v.thumbNailView.setImageBitmap(result);
					}
				};
				task.execute(viewHolder);
			}

			return row;

		}

		
		/**
		 * Deletes the KML file and removes the MediaStore video row whose data path matches before
		 * removing the entry from the list; callers delete the media file themselves.
		 */
		@Override
		public void remove(VideoEntry entry) {
			
			File kmlFile = new File(entry.mKMLFileName);
			kmlFile.delete();
			
			final String DATA_COLUMN = MediaStore.Video.Media.DATA;			
			getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.format("%s=?", DATA_COLUMN), new String[] { entry.mPath });
			
			super.remove(entry);
		}
		
		
	}

	static class ViewHolder {
		private CheckBox cbkSelected;
		private TextView nameView;
		private TextView detailsView;
		private TextView statsView;
		private ImageView thumbNailView;
	}

	/**
	 * One listed file and its cached display data, most of it filled lazily from the KML file by
	 * loadKMLFile.
	 */
	public class VideoEntry {
		
		public VideoEntry(String displayName, String path, String kmlFileName) {
			try{
			// A name whose part between the first underscore and the dot is a 14-digit
			// yyyyMMddHHmmss stamp is shown as day-month-year and time. Any other name throws here
			// and is kept unchanged, and loadKMLFile may later replace it with the KML title.
			String toParse = displayName.split("_")[1].split("\\.")[0];
			Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(toParse);
			this.mDisplayName = new SimpleDateFormat("dd-MM-yyy HH:mm:ss").format(date);
			}
			catch(Exception e){
				e.printStackTrace();
				this.mDisplayName=displayName;
			}
			
			this.mPath = path;
			this.mKMLFileName = kmlFileName;

			mDateModified = new Date((new File(path)).lastModified());
		}

		/**
		 * Forces getFileDetails and the KML-backed getters to reload on next use; the cached
		 * thumbnail is kept.
		 */
		public void reset() {
			mFileDetails = null;
			mDuration = null;
			mKMLFileLoaded = false;
		}

		private Uri getUri() {
			return Uri.fromFile(new File(mPath));
		}

		private String getPath() {
			return mPath;
		}
		
		/**
		 * Builds and caches the modification time, the duration for non-jpg files and the size in
		 * MB. A duration of at least 3,600,000 ms (one hour) switches to the long format, so
		 * 5,400,000 ms uses FILE_DURATION_LONG.
		 */
		private String getFileDetails() {
			if (mFileDetails == null) {
				StringBuffer sb = new StringBuffer();
				File file = new File(mPath);
				Date date = new Date(file.lastModified());
				
				sb.append( Formats.FILE_TIME.format(date));
				if(!mPath.endsWith("jpg")){
				if (mDuration == null && !mKMLFileLoaded) { // load the file to obtain file details (duration)
					loadKMLFile();
				}
				SimpleDateFormat sdfDuration = Formats.FILE_DURATION;;
				if(mDuration >= 1000*60*60 )sdfDuration= Formats.FILE_DURATION_LONG;
				sb.append(" dur ").append(sdfDuration.format(new Date(mDuration)));
				}
				
				sb.append("  ").append(Formats.FILE_SIZE.format(Utils.getFileLengthMB(mPath)));

				mFileDetails = sb.toString();
			}
			return mFileDetails;
		}
		
		/**
		 * Values are already converted to the user's units by loadKMLFile; images show only
		 * altitude.
		 */
		private String getFileStats(){
			if(!mKMLFileLoaded){
				loadKMLFile();
			}
			if(!mPath.endsWith("jpg")){
				return String.format(Locale.US, "Max Speed:%.2f%s  Max Alt:%.2f%s  Dist:%.2f%s", mMaxSpeed,Config.getSpeedUnits(),mMaxElevation,Config.getElevationUnits(),mDistance,Config.getDistanceUnits());
			}else{
				return String.format(Locale.US, "Altitude: %.2f%s",mMaxElevation,Config.getElevationUnits());
			}
		}
		
		/**
		 * Returns the status from the KML file, or the in-memory value set by setUploaded after an
		 * upload in this session.
		 */
		private KMLFile.Statistics.UploadStatus isUploaded(){
			if(!mKMLFileLoaded){
				loadKMLFile();
			}
			return mUploaded;
		}


		private Double mMaxSpeed = null;
		private Double mMaxElevation = null;
		private Long mDuration = null;
		private Double mDistance = null;
		private KMLFile.Statistics.UploadStatus mUploaded = null;

		/**
		 * Only a path ending in lowercase "jpg" counts as an image; any other file, including
		 * ".JPG", is treated as a video.
		 */
		public boolean isVideo() {
			if(mPath.endsWith("jpg")){
				return false;
			}
			return true;
		}
		
		/**
		 * Computed once and cached. JPEGs are decoded, cropped to 96x96 and rotated by their EXIF
		 * orientation, and an EXIF failure leaves the crop unrotated. Videos use the platform
		 * micro thumbnail.
		 */
		public Bitmap getThumbnail() {
			if (mThumbnail == null) {
				if(mPath.endsWith("jpg")){
					mThumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mPath), 96, 96);
					try{
					ExifInterface exif = new ExifInterface(mPath);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					int rotationAngle = 0;
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAngle);
					mThumbnail = Bitmap.createBitmap(mThumbnail, 0, 0, mThumbnail.getWidth(), mThumbnail.getHeight(), matrix, true);	
					}catch( Exception e){
						
					}
				}else{
					mThumbnail =  ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MICRO_KIND);
				}
			}
			
			return mThumbnail;
		}

		private String mDisplayName;
		private String mPath;
		private String mKMLFileName;
		
		private boolean mKMLFileLoaded = false;
		private Bitmap mThumbnail = null;
		private String mFileDetails = null;
		private Date mDateModified = null;
		private CheckBox cbkItemSelected = null;
		private boolean selected = false;

		/**
		 * Measures the file on disk each call, so it must be read before the file is deleted.
		 */
		public double getFileSize(){
			return Utils.getFileLengthMB(mPath);
		}
		
		/**
		 * Copies the KML statistics, turns elapsed seconds into milliseconds (90.5 becomes
		 * 90,500), takes the KML title when present and converts to the configured units. Metric
		 * keeps the elevation in metres and divides the distance by 1000 (12,500 m becomes 12.5
		 * km); imperial converts speed, elevation and distance.
		 */
		private void loadKMLFile() {
			KMLFile.Statistics stats = KMLFile.getStats(mKMLFileName);

			mMaxElevation = stats.maxElevation;
			mMaxSpeed = stats.maxSpeed;
			mUploaded=stats.uploadStatus;
			mDuration = (long) (stats.elapsedTime * 1000);
			mDistance = stats.elapsedDistance;
			String names = KMLFile.getTitleAndDesc(mKMLFileName);
			if(names != null)
				mDisplayName = names; 
			if (Config.isMetric()) {
				mMaxSpeed = Conversion.metresPerSecToKiloPerHour(mMaxSpeed);
				mDistance /= 1000;
			} else {
				mMaxSpeed = Conversion.metresPerSecToMilesPerHour(mMaxSpeed);
				mMaxElevation = Conversion.metresToFeet(mMaxElevation);
				mDistance = Conversion.metresToMiles(mDistance);
			}
			
			mKMLFileLoaded = true;
		}
		
		/**
		 * Requires that getView has stored a checkbox on this entry; handleItemLongClick covers
		 * entries that were never bound.
		 */
		public void setSelectboxVisible(boolean visible){
			if(visible)cbkItemSelected.setVisibility(View.VISIBLE);
			else cbkItemSelected.setVisibility(View.GONE);
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public void setUploaded(KMLFile.Statistics.UploadStatus uploaded){
			this.mUploaded = uploaded;
		}
	}
	
	/**
	 * Shows a spinner while the list is built. The background step queries, sorts and precomputes
	 * each entry's stats and details so the first binds avoid reading KML files. It also runs
	 * KMLFileTidier.removeOrphanedFiles and creates the adapter, which onPostExecute installs
	 * before filling the summary.
	 */
	public class LoadFilesTask extends AsyncTask<Void, Void, Void> {

		private Activity mContext;
		private ProgressDialog mDialog;
		private List<VideoEntry> mFiles;

		public LoadFilesTask(Activity context) {
			mContext = context;
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(getResources().getString(R.string.progress_building_list));
			mDialog.setIndeterminate(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mDialog != null) {
					mDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			mFiles = getVideoFiles();
			Collections.sort(mFiles, new fileComparator());
			Collections.reverse(mFiles);
			for (VideoEntry video : mFiles) {
				video.getFileStats();
				video.getFileDetails();
			}
			KMLFileTidier.removeOrphanedFiles();
			mAdapter = new VideoEntryAdapter(mContext, R.layout.listitem_video, mFiles);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			setListAdapter(mAdapter);
			updateFileSummary();
			
			mDialog.dismiss();
			
		}

		private void updateFileSummary() {
			mTotalFileSize = getTotalFileSize();
			mSummary.setValues(mFiles.size(), mTotalFileSize);
		}
		
		/**
		 * Sums each entry's size in MB as read from disk at load time.
		 */
		private double getTotalFileSize() {
			double result = 0;
			for (final VideoEntry video : mFiles) {
				result += Utils.getFileLengthMB(video.mPath);
			}
			return result;
		}
	}


	/**
	 * Leaves edit mode without changing any files; resetting the adapter rebinds the rows so the
	 * checkboxes hide.
	 */
	public void onBtnCloseClicked(View v) {
		//Restore the file list
		mListView.setAdapter(mAdapter);
		mListView.invalidateViews();
		mListView.invalidate();
		selectedItems.clear();
		editMode = false;
		((LinearLayout)findViewById(R.id.buttonBar)).setVisibility(View.GONE);
	}
	
	public void showMenu(View v){
		PopupMenu popup = new PopupMenu(this, v);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.selection_actions, popup.getMenu());
	    popup.setOnMenuItemClickListener(this);
	    popup.show();
	}
	
	/**
	 * Routes the selection menu's items to the upload, select, clear and delete actions.
	 */
	public boolean onMenuItemClick(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_upload:
	        	onUploadClicked();
	            return true;
	        case R.id.menu_select_uploaded:
	        	selectUploaded();
	            return true;
	        case R.id.menu_select_remaining:
	        	selectUnuploaded();
	            return true;
	        case R.id.menu_clear_selections:
	        	clearSelected();
	        	break;
	        case R.id.menu_delete:
	        	onDeleteClicked();
	            return true;
	        default:
	            break;
	    }
	    return false;
	}
	
	/**
	 * Adds each entry whose status is UPLOADED and ticks its stored checkbox; selectUnuploaded
	 * does the same for every other status.
	 */
	public void selectUploaded(){
		for (VideoEntry video : mAdapter.mList) {
			if(video.isUploaded() == KMLFile.Statistics.UploadStatus.UPLOADED){
				selectedItems.add(video);
				video.cbkItemSelected.setChecked(true);
			}
			
		}
	}
	public void selectUnuploaded(){
		for (VideoEntry video : mAdapter.mList) {
			if(video.isUploaded() != KMLFile.Statistics.UploadStatus.UPLOADED){
				selectedItems.add(video);
				video.cbkItemSelected.setChecked(true);
			}
		}
	}
	/**
	 * Unticks each selected entry's stored checkbox, then empties the selection.
	 */
	private void clearSelected(){
		for (VideoEntry video : selectedItems) {
			video.cbkItemSelected.setChecked(false);
		}
		selectedItems.clear();
	}

	/**
	 * Returns true only inside the re-entrant call from its own callback. Otherwise it starts the
	 * web-service check and returns false, so the caller stops and the callback resumes the
	 * upload.
	 */
	protected boolean validateRouteShoot() {
		if(accountValid)return true;
		RequestTaskWebServiceValidateUserRS validate = new RequestTaskWebServiceValidateUserRS(FileListActivity.this, new WebServiceRequestCompleteHandler(){

			@Override
			public void onTaskComplete(String result) {
				// The user may have left the list while the check ran.
				if(isFinishing())return;
				// Only the exact result "OK" counts as valid; the upload then starts again.
				if(result.equals("OK")){
					accountValid = true;
					onUploadClicked();
					accountValid = false;
				}else Alerts.showAlertDialog(FileListActivity.this, "Failed to verify user account", null);
			}});

		validate.execute(null,Config.getPortalID(),Config.getUsernameRSHex(),Config.getPasswordRSHex());
		return false;
	
}
	
	/**
	 * Opens a TCP connection to a fixed host on port 8080 with a 10 s timeout and treats any
	 * exception as offline. It blocks, and it is called from the upload thread.
	 */
	public boolean isInternetAvailable() {
	    try {
	    	SocketAddress sockaddr = new InetSocketAddress("uploads.example", 8080);
	    	Socket sock = new Socket();
	    	int timeoutMs = 10000;   // 10 seconds
	    	sock.connect(sockaddr, timeoutMs);
	    	sock.close();
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
}
