/*
 * Sends a video's KML track and summary to the portal's AddVideoToJournal SOAP method and reduces
 * the reply to a status string.
 */
package com.sollemex.routeshoot.requests.soap;

import org.ksoap2.serialization.SoapObject;

public class AddVideoToJournalRequest extends BaseRequest {

	public AddVideoToJournalRequest(int portalId, String username, String password, String videoId, String kml, String kmlFileName, String summary) {
		super("AddVideoToJournal");
		
		mProperties.put("portalID", portalId);	
		mProperties.put("username", username);
		mProperties.put("password", password);
		mProperties.put("videoID", videoId);
		mProperties.put("KML", kml);
		mProperties.put("KMLfilename", kmlFileName);
		mProperties.put("summary", summary);
	}

	/**
	 * The ERROR failure string passes through, a SoapObject reply yields its ErrType property, and
	 * any other reply type yields null.
	 */
	public String execute(){
		Object result = super.execute();
		if(result instanceof String)
			return result.toString();
		else if (result instanceof SoapObject)
			return ((SoapObject)result).getPropertyAsString("ErrType");
		else
			return null;
	}
}
