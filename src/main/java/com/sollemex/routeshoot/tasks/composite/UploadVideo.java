/*
 * Uploads a file as a multipart/form-data POST on a background thread, then registers the returned
 * video ID with a journal through a SOAP call. doInBackground writes a text part for each form
 * field and then the file part, streaming the file in 64 KB chunks while it updates a progress
 * dialog. It reads the server reply as the video ID and passes it to AddVideoToJournal. A
 * 60-second Timeout task, rescheduled after every chunk, reports "TimeOut" to the listener and
 * cancels the task if the upload stalls. Every path in doInBackground that returns a result string
 * also hands that string to the listener, unless the listener has been set to null.
 */
package com.sollemex.routeshoot.tasks.composite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.requests.soap.RouteShootServiceSoap;
import com.sollemex.routeshoot.tasks.RequestTaskCompleteListener;
import com.sollemex.routeshoot.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uploads a video as multipart form data. Each form field gets its own part;
 * the file part uses the name "binaryFile" and carries
 * filename="theNameOfTheFile.whatever".
 */

public class UploadVideo extends AsyncTask<Object, Integer, String>
{
	protected ProgressDialog mProgressDialog = null;
	protected Activity mContext;
	protected String mRedirectURL;

	private static final String CRLF = "\r\n";
	private static final String CHARSET = "UTF-8";
	private static final Integer PROGRESS_ADDING_TO_JOURNAL = -1;

	/**
	 * Receives the outcome; Timeout sets it to null after reporting a timeout, so the cancelled
	 * loop sends no second report.
	 */
	private RequestTaskCompleteListener mCompleteListener;
	private HttpURLConnection connection;
	private InputStream input;
	/**
	 * Set by the private cancel(); separate from AsyncTask's own isCancelled(), which Timeout's
	 * cancel(true) sets. The upload loop checks both.
	 */
	private boolean isCancelled = false;
	/**
	 * Raw response body, holding one or more integer IDs separated by semicolons once validation
	 * passes.
	 */
	private String mVideoID;

	public UploadVideo(ProgressDialog progressDialog)
	{
		super();
		mProgressDialog = progressDialog;
	}

	@Override
	@TargetApi(19)
	public String doInBackground(Object... params)
	{
		String urlString = "";
		Hashtable<String, Object> formFields = new Hashtable<String, Object>();
		File file = null;
		Integer portalId;
		String username = "";
		String password;
		String kml;
		String kmlFileName;
		String summary;
		URL url = null;
		Timer timer = null;
		PrintWriter writer = null;

		try
		{
			timer = new Timer();
			urlString = (String) params[0];
			url = new URL(urlString);
			formFields = (Hashtable<String, Object>) params[1];
			file = (File) params[2];
			portalId = (Integer) params[3];
			username = (String) params[4];
			password = (String) params[5];
			kml = (String) params[6];
			kmlFileName = (String) params[7];
			summary = (String) params[8];
			mCompleteListener = (RequestTaskCompleteListener) params[9];

			String boundary = Long.toHexString(System.currentTimeMillis());

			connection = (HttpURLConnection) url.openConnection();
			// Watchdog is armed before any byte is sent; if it fires, Timeout reports "TimeOut"
			// and cancels the task.
			timer.schedule(new Timeout(connection, mCompleteListener, this), 60000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			final String FINAL_BOUNDARY = "--" + boundary + "--" + CRLF;
			StringBuilder body = new StringBuilder();
			try
			{
				for (String fieldName : formFields.keySet())
				{
					body.append("--" + boundary);
					body.append("\r\n");
					body.append("Content-Disposition: form-data; name=\"" + fieldName + "\"");
					body.append("\r\n");
					body.append("Content-Type: text/plain; charset=" + CHARSET);
					body.append("\r\n");
					body.append("\r\n");
					body.append(formFields.get(fieldName).toString());
					body.append("\r\n");
				}
				body.append("--" + boundary);
				body.append("\r\n");
				body.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"" + file.getName() + "\"");
				body.append("\r\n");
				body.append("Content-Type: " + HttpURLConnection.guessContentTypeFromName(file.getName()));
				body.append("\r\n");
				body.append("Content-Transfer-Encoding: binary");
				body.append("\r\n");
				body.append("\r\n");
				// The declared length must equal the bytes written later: the headers built so
				// far, the raw file, the CRLF that ends the file part and the closing boundary.
				// For example, 300 header bytes, a 1,000,000-byte file, 2 bytes of CRLF and a
				// 17-byte closing boundary give 1,000,319.
				long contentLength = body.toString().getBytes().length + file.length() + CRLF.getBytes().length + FINAL_BOUNDARY.getBytes().length;
				connection.setFixedLengthStreamingMode(contentLength);

				OutputStream output = connection.getOutputStream();
				writer = new PrintWriter(new OutputStreamWriter(output, CHARSET), true);
				// Headers are encoded with getBytes() in the platform default charset, the same
				// encoding used when counting them above.
				output.write(body.toString().getBytes());
				input = null;

				try
				{
					input = new FileInputStream(file);
					// Progress is counted in whole megabytes for files over 10,000,000 bytes and
					// in bytes otherwise, which keeps it within int range. A 25,000,000-byte file
					// gives a maximum of 25, and after three full buffers (196,608 bytes) the
					// progress still shows 0.
					int progress = (int) ((file.length() > 10000000) ? file.length() / 1000000 : file.length());
					mProgressDialog.setMax(progress);
					byte[] buffer = new byte[65536];
					int length = 0;
					int uploadedData = 0;

					// The second condition lets the body run after end of file when AsyncTask's
					// cancel flag is set, so a cancel is reported as one instead of letting the
					// upload finish.
					while (((length = input.read(buffer)) > 0) || isCancelled())
					{
						if (!isCancelled && !isCancelled())
						{
							try
							{
								output.write(buffer, 0, length);
								uploadedData += length;
								progress = (file.length() > 10000000) ? uploadedData / 1000000 : uploadedData;
								mProgressDialog.setProgress(progress);
								// Restarting the timer after each chunk applies the 60-second
								// limit to each chunk, not to the whole upload.
								timer.cancel();
								timer = new Timer();
								timer.schedule(new Timeout(connection, mCompleteListener, this), 60000);
							} catch (Exception ex)
							{
								timer.cancel();
								cancel();
								if (mCompleteListener != null)
									mCompleteListener.OnComplete(this, ex.getMessage());

								return ex.getMessage();
							}
						} else
						{
							// Reached when either cancel flag is set; if Timeout caused it, the
							// listener is already null and only the return value carries the
							// message.
							timer.cancel();
							cancel();
							if (mCompleteListener != null)
								mCompleteListener.OnComplete(this, MainActivity.Context.getResources().getString(R.string.result_upload_cancelled));

							return MainActivity.Context.getResources().getString(R.string.result_upload_cancelled);
						}
					}
					output.flush();
				} finally
				{
					if (input != null)
					{
						try
						{
							input.close();
						} catch (IOException io)
						{
							Log.e(io.toString(), "io error");
						}
					}
				}
				// Ends the file part and closes the multipart body; both writes are counted in
				// contentLength above.
				output.write(CRLF.getBytes());
				output.write(FINAL_BOUNDARY.getBytes());
				output.flush();
				output.close();
				timer.cancel();
			} finally
			{
				if (writer != null)
					writer.close();
			}

			// Reading the input stream completes the request and waits for the reply, which is
			// collected one byte at a time with each byte cast to a char, so only single-byte text
			// comes through unchanged.
			InputStream response = connection.getInputStream();
			StringBuffer textFromResponse = new StringBuffer();
			int c = 0;

			while ((c = response.read()) != -1)
			{
				if (isCancelled())
				{
					cancel();
					break;
				}
				textFromResponse.append((char) c);
			}// while

			mVideoID = textFromResponse.toString();

			try
			{
				// "42" passes, while "0" or "-3" fail the positive check. "12;34" passes because
				// each piece parses. An empty reply splits into one empty string, whose parse
				// throws and becomes an UploadException.
				String[] listVideoID = mVideoID.split(";");
				if (listVideoID.length == 0)
					throw new UploadException("Upload error: videoID=" + mVideoID);
				else if (listVideoID.length == 1)
				{
					if (Integer.parseInt(mVideoID) <= 0)
						throw new UploadException("Upload error: " + mVideoID);
				} else
				{
					for (int i = 0; i < listVideoID.length; i++)
					{
						Integer.parseInt(listVideoID[i]);// just to check if it
															// is an integer
					}// for
				}// else
			} catch (NumberFormatException nfe)
			{
				throw new UploadException("Upload error: videoID=" + mVideoID);
			}
			mRedirectURL = connection.getHeaderField("Location");

			// Reached only after the ID checks pass; the SOAP result string becomes the task's
			// final result.
			String result = RouteShootServiceSoap.AddVideoToJournal(portalId, username, password, mVideoID, kml, kmlFileName, summary);

			if (mCompleteListener != null)
				mCompleteListener.OnComplete(this, result);

			return result;

		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			// Each handler stops the watchdog, closes the stream and connection through cancel(),
			// reports the exception message to the listener and returns it.
			timer.cancel();
			cancel();
			if (mCompleteListener != null)
				mCompleteListener.OnComplete(this, e.getMessage());

			return e.getMessage();
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
			timer.cancel();
			cancel();
			if (mCompleteListener != null)
				mCompleteListener.OnComplete(this, e.getMessage());

			return e.getMessage();
		} catch (IOException e)
		{
			e.printStackTrace();
			timer.cancel();
			cancel();
			if (mCompleteListener != null)
				mCompleteListener.OnComplete(this, e.getMessage());

			return e.getMessage();
		} catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
			timer.cancel();
			cancel();
			if (mCompleteListener != null)
				mCompleteListener.OnComplete(this, nfe.getMessage());

			return nfe.getMessage();
		} catch (UploadException ue)
		{
			ue.printStackTrace();
			timer.cancel();
			cancel();
			if (mCompleteListener != null)
				mCompleteListener.OnComplete(this, ue.getMessage());

			return ue.getMessage();
		}
	}

	/**
	 * Null until a response has been read; for replies with several IDs it holds the whole
	 * semicolon-separated text.
	 */
	public String getVideoID()
	{
		return mVideoID;
	}

	/**
	 * Can run more than once: closing input again is caught, and the disconnect is skipped once
	 * connection is null.
	 */
	private void cancel()
	{
		try
		{
			if (input != null)
				input.close();
		} catch (IOException io)
		{
			io.printStackTrace();
		}
		isCancelled = true;
		if (connection != null)
			connection.disconnect();
		connection = null;
	}

	@Override
	public void onPostExecute(String result)
	{
		// Error paths have already cleared the connection through cancel(); this disconnects the
		// one left open after a successful upload.
		if (connection != null)
		{
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Carries a message naming the bad reply and is caught at the end of doInBackground, where it
	 * is reported like the other failures.
	 */
	private class UploadException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public UploadException(String message)
		{
			super(message);
		}
	}

	class Timeout extends TimerTask
	{
		private HttpURLConnection _conn;
		private RequestTaskCompleteListener _listener;

		private UploadVideo _task;

		public Timeout(HttpURLConnection conn, RequestTaskCompleteListener listener, UploadVideo task)
		{
			this._conn = conn;
			this._listener = listener;
			this._task = task;
		}

		/**
		 * Runs on the timer thread, not the UI thread. The listener is told before the task is
		 * cancelled, and is then dropped so the cancelled upload loop does not tell it again.
		 */
		@Override
		public void run()
		{
			if (this._listener != null)
				this._listener.OnComplete(this._task, "TimeOut");
			_task.mCompleteListener = null;

			// Cancel the calling async task
			_task.cancel(true);
		}
	}
}
