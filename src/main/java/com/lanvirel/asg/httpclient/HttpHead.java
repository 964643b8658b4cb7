/*
 * HEAD request; path and query parameters go straight to the base request.
 */
package com.lanvirel.asg.httpclient;

public class HttpHead extends HttpRequest {
	public HttpHead(String path, ParameterMap queryParams) {
		super(path, queryParams);
		this.httpMethod = HttpMethod.HEAD;
	}
}
