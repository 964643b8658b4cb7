/*
 * PUT request with a body, either form-encoded from the parameters or supplied directly with its
 * own content type.
 */
package com.lanvirel.asg.httpclient;

public class HttpPut extends HttpRequest {

	public HttpPut(String path, ParameterMap queryParams) {
		// The base gets no parameters here; they are URL-encoded into the body below instead.
		super(path, null);
		this.httpMethod = HttpMethod.PUT;
		this.path = path;
		this.contentType = "application/x-www-form-urlencoded;charset=UTF-8";
		if (queryParams != null) {
			content = queryParams.urlEncodedBytes();
		}

	}

	public HttpPut(String path, ParameterMap queryParams, String contentType, byte[] content) {
		super(path, queryParams);
		this.httpMethod = HttpMethod.PUT;
		this.contentType = contentType;
		this.content = content;
	}
}
