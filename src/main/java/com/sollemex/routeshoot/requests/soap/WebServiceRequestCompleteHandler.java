/*
 * Callback that receives a web service call's string result once finished.
 */
package com.sollemex.routeshoot.requests.soap;

public interface WebServiceRequestCompleteHandler{
	void onTaskComplete(String result);
}
