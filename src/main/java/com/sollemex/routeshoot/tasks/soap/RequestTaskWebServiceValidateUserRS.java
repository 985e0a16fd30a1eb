package com.sollemex.routeshoot.tasks.soap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.requests.soap.RouteShootServiceSoap;
import com.sollemex.routeshoot.requests.soap.WebServiceRequestCompleteHandler;

/**
 * Runs a RouteShoot user validation call off the UI thread, showing a spinner while it waits.
 * Execute it with four params in order: a TextView (or null), an Integer portal ID, a username
 * String and a password String.
 */
public class RequestTaskWebServiceValidateUserRS extends AsyncTask<Object, Void, String> {
	private ProgressDialog mProgressDialog;
	private Activity mContext;
	private WebServiceRequestCompleteHandler mListener;
	private TextView mTarget;
	
	public RequestTaskWebServiceValidateUserRS(Activity ctx, WebServiceRequestCompleteHandler listener) {
		mContext = ctx;
		mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getText(R.string.progress_checking));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}
	
	@Override
	protected String doInBackground(Object... params) {
		// The target view is captured here but only touched in onPostExecute, which runs on the UI
		// thread.
		mTarget = (TextView)params[0];
		Integer portalId = (Integer)params[1];
		String username = (String)params[2];
		String password = (String)params[3];
		String result = RouteShootServiceSoap.ValidateUserRS(portalId, username, password);

		return result;
	}
	
	// onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null target is allowed; the result then reaches only the listener.
        if(mTarget != null)
        	mTarget.setText(result);
        mProgressDialog.dismiss();
        if(mListener != null)
        	mListener.onTaskComplete(result);
    }
	
}
