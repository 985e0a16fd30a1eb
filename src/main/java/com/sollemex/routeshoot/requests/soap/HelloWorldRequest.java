/*
 * Calls the service's HelloWorld method and returns the reply's text, or ERROR on failure.
 */
package com.sollemex.routeshoot.requests.soap;

public class HelloWorldRequest extends BaseRequest{
	public HelloWorldRequest(){
		super("HelloWorld");
	}
	
	protected String execute(){
		return super.execute().toString();
	}
}
