/*
 * Base for requests addressed by URL: each holds a handler name, an operation name and a query
 * table that subclasses fill, and builds an http URL from the configured host.
 */
package com.sollemex.routeshoot.requests;

import android.net.Uri;

import com.sollemex.routeshoot.util.Config;

import java.util.Hashtable;

public abstract class RequestBase {
	protected  static final String RSHANDLER="rs";
	protected  static final String RSHANDLERPRO="rspro";
	
	protected  static final String PARAM_USERID="u";
	protected  static final String PARAM_USERNAME="un"; 
	protected  static final String PARAM_PASSWORD="pwd";
	protected  static final String PARAM_PORTALID="p"; 
	protected  static final String PARAM_MODULEID="m";

	protected String mOperation, mHandler;
	/**
	 * Hashtable rejects null keys and values, so every entry has a value to stringify.
	 */
	protected Hashtable<String, Object> mQuery;

	/**
	 * Base class constructor.
	 * 
	 * @param handlerName
	 *            The name of the handler.
	 * @param name
	 *            The name of the request.
	 */
	public RequestBase(String handlerName, String name) {
		mQuery = new Hashtable<String, Object>();
		mHandler = handlerName;
		mOperation = name;
	}

	/**
	 * The path is handler/operation, e.g. rs/Foo. Query parameters come from mQuery in Hashtable
	 * iteration order, which is unspecified, and hasQuery false leaves them all out.
	 */
	protected String buildUrl(boolean hasQuery) {
		Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.scheme("http").authority(Config.getHost());
		uriBuilder.path(String.format("%s/%s", mHandler, mOperation));

		if (hasQuery) {
			for (String key : mQuery.keySet()) {
				Object value = mQuery.get(key);
				uriBuilder.appendQueryParameter(key, value.toString());
			}
		}
		
		return uriBuilder.build().toString();
	}

	protected String buildUrl() {
		return buildUrl(true);
	}
}
