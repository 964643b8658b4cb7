/*
 * GET request; path and query parameters go straight to the base request.
 */
package com.lanvirel.asg.httpclient;

public class HttpGet extends HttpRequest {
	public HttpGet(String path, ParameterMap queryParams) {
		super(path, queryParams);
		this.httpMethod = HttpMethod.GET;
	}
}
