/*
 * Checks a username and password for a portal through the ValidateUserRS method; execute returns
 * the reply's ErrType, ERROR on failure, or null for any other reply type.
 */
package com.sollemex.routeshoot.requests.soap;

import org.ksoap2.serialization.SoapObject;

public class ValidateUserRSRequest extends BaseRequest {

	public ValidateUserRSRequest(int portalId, String username, String password) {
		super("ValidateUserRS");
		mProperties.put("portalID", portalId);	
		mProperties.put("username", username);
		mProperties.put("password", password);
	}

	protected String execute(){
		Object result = super.execute();
		if(result instanceof String)
			return result.toString();
		else if (result instanceof SoapObject)
			return ((SoapObject)result).getPropertyAsString("ErrType");
		else
			return null;
	}
}
