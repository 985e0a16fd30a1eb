/*
 * Checks a username and password through the ValidateUserYT method, reducing the reply like the
 * other requests to ErrType, ERROR, or null.
 */
package com.sollemex.routeshoot.requests.soap;

import org.ksoap2.serialization.SoapObject;

public class ValidateUserYTRequest extends BaseRequest {

	public ValidateUserYTRequest(int portalId, String username, String password) {
		super("ValidateUserYT");
		
		// portalId is not sent with this request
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
