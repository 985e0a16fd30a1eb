/*
 * Calls methods of the portal's RouteShoot SOAP web service with ksoap2. Subclasses name the
 * method in the constructor and put its arguments in mProperties. Execute then builds a SOAP 1.1
 * envelope, posts it to the service URL derived from the configured host, and returns the raw
 * response, or the string ERROR on an I/O or XML parse failure. The static methods send the same
 * kind of call directly with their own arguments instead of going through an instance.
 */
package com.sollemex.routeshoot.requests.soap;

import com.sollemex.routeshoot.util.Config;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseRequest {
	private static final String NAMESPACE="http://www.soapservice.example";
	private static final String SERVICE_URL_TEMPLATE="%s/DesktopModules/RouteShootModule/RouteShootService.asmx";
	private static final String ERROR="ERROR";
	
	private String mMethodName;
	/**
	 * Maps argument name to value; Hashtable rejects null values, so putting a null argument
	 * throws NullPointerException.
	 */
	protected Hashtable<String, Object> mProperties;

	public BaseRequest(String methodName){
		mProperties=new Hashtable<String, Object>();
		mMethodName=methodName;
	}
	
	protected Object execute(){
		try {
			SoapObject request = new SoapObject(NAMESPACE, mMethodName);
			
			// Hashtable iteration order is unspecified, so the order of arguments in the request
			// body is not fixed.
			for(Map.Entry<String, Object> property : mProperties.entrySet()){
				request.addProperty(property.getKey(), property.getValue());
			}
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			// Selects ksoap2's serialization for .NET services, matching the asmx endpoint.
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);
			
			String serviceUrl=getServiceUrl();
			HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl);


			httpTransport.debug = true;

			// The SOAP action is the namespace joined to the method name with a slash.
			httpTransport.call(NAMESPACE + "/" + mMethodName, envelope);

			return envelope.getResponse();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Subclasses test for a String result, so this marker reaches their callers unchanged.
		return ERROR;
	}
	
	private static String getServiceUrl() {
		String host = Config.getHost();
		if (host.regionMatches(true, 0, "http://", 0, 7)) {
			host = "https://" + host.substring(7);
		} else if (!host.startsWith("http")) {
			host = "https://" + host;
		}
		return String.format(SERVICE_URL_TEMPLATE, host);
	}
	
	public static String HelloWorld() {
		try {
			final String methodName = "HelloWorld";
			SoapObject request = new SoapObject(NAMESPACE, methodName);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			String serviceUrl=getServiceUrl();
			HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl);

			httpTransport.debug = true;

			httpTransport.call(NAMESPACE + "/" + methodName, envelope);

			return envelope.getResponse().toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return ERROR;
	}
	
	public static String ValidateUserYT(String username, String password) {
		try {
			final String methodName = "ValidateUserYT";
			SoapObject request = new SoapObject(NAMESPACE, methodName);
			request.addProperty("username", username);
			request.addProperty("password", password);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			String serviceUrl=getServiceUrl();
			HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl);

			httpTransport.debug = true;

			httpTransport.call(NAMESPACE + "/" + methodName, envelope);

			// Expects a SoapObject reply; any other reply type makes the cast throw
			// ClassCastException, which the catches here do not handle.
			return ((SoapObject)(envelope.getResponse())).getPropertyAsString("ErrType");

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return ERROR;
	}

	public static String ValidateUserRS(int portalId, String username, String password) {
		try {
			final String methodName = "ValidateUserRS";
			SoapObject request = new SoapObject(NAMESPACE, methodName);
			request.addProperty("portalID", portalId);	
			request.addProperty("username", username);
			request.addProperty("password", password);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			String serviceUrl=getServiceUrl();
			HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl);

			httpTransport.debug = true;

			httpTransport.call(NAMESPACE + "/" + methodName, envelope);

			return ((SoapObject)(envelope.getResponse())).getPropertyAsString("ErrType");

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return ERROR;
	}

}
