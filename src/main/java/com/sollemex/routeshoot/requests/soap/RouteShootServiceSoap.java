/*
 * Static entry points that each build one request object and run its execute, returning the reply
 * status or ERROR.
 */
package com.sollemex.routeshoot.requests.soap;

/**
 * Facade class which will act as the comms layer to Portal
 * 
 */

public final class RouteShootServiceSoap{

	public static String HelloWorld(){
		return new HelloWorldRequest().execute();
	}
	public static String ValidateUserRS(int portalId, String username, String password){
		return new ValidateUserRSRequest(portalId, username, password).execute();
	}
	public static String ValidateUserYT(String username, String password){
		// -1 fills the portal argument, which ValidateUserYTRequest does not send.
		return new ValidateUserYTRequest(-1, username, password).execute();
	}
	public static String AddVideoToJournal(int portalId, String username, String password, String videoId, String kml, String kmlFileName, String summary){
		return new AddVideoToJournalRequest(portalId, username, password, videoId, kml, kmlFileName, summary).execute();
	}

}
