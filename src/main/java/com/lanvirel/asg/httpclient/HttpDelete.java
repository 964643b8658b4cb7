/*
 * DELETE request; path and query parameters go straight to the base request.
 */
package com.lanvirel.asg.httpclient;

public class HttpDelete extends HttpRequest {

	public HttpDelete(String path, ParameterMap queryParams) {
		super(path, queryParams);
		this.httpMethod = HttpMethod.DELETE;
	}

}
