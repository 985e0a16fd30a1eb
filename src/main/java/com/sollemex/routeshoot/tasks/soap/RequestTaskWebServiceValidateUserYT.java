/*
 * Validates an email and password through RouteShootServiceSoap.ValidateUserYT on a background
 * thread while a spinner dialog covers the activity, then writes the returned string into an
 * optional TextView and passes it to an optional listener. Android runs onPreExecute,
 * doInBackground and onPostExecute in that order, so the dialog built in the first already exists
 * when the last dismisses it.
 */
package com.sollemex.routeshoot.tasks.soap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.requests.soap.RouteShootServiceSoap;
import com.sollemex.routeshoot.requests.soap.WebServiceRequestCompleteHandler;

public class RequestTaskWebServiceValidateUserYT extends AsyncTask<Object, Void, String> {
	private ProgressDialog mProgressDialog;
	private Activity mContext;
	private WebServiceRequestCompleteHandler mListener;
	private TextView mTarget;
	
	public RequestTaskWebServiceValidateUserYT(Activity ctx, WebServiceRequestCompleteHandler listener) {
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
		// params must hold a TextView or null, then the email and then the password as Strings; a
		// wrong type throws ClassCastException and fewer than three elements throws
		// ArrayIndexOutOfBoundsException. mTarget is stored here on the worker thread and read
		// later in onPostExecute.
		mTarget = (TextView)params[0];
		String email = (String)params[1];
		String password = (String)params[2];

		String result = RouteShootServiceSoap.ValidateUserYT(email, password);

		return result;
	}
	
	// onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null target or null listener only skips that step; the dialog is dismissed in either
        // case.
        if(mTarget != null)
        	mTarget.setText(result);
        mProgressDialog.dismiss();
        if(mListener != null)
        	mListener.onTaskComplete(result);
    }
	
}
