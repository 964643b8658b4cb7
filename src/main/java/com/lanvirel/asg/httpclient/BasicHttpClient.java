/*
 * HTTP client whose shorter constructors fall back to an empty base URL and a default
 * BasicRequestHandler.
 */
package com.lanvirel.asg.httpclient;

/**
 * Basic AbstractHttpClient subclass.
 */
public class BasicHttpClient extends AbstractHttpClient {
	public BasicHttpClient() {
		this("");
	}

	public BasicHttpClient(String baseUrl) {
		this(baseUrl, new BasicRequestHandler() {
		});
	}

	public BasicHttpClient(String baseUrl, RequestHandler requestHandler) {
		super(baseUrl, requestHandler);
	}

	static {
		// Runs once, when the class is loaded.
		ensureCookieManager();
	}
}
