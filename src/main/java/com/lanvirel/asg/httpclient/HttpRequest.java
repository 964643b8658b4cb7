package com.lanvirel.asg.httpclient;

/**
 * One request: its method, the path with its query, and for POST and PUT the body.
 */
public abstract class HttpRequest {
	protected String path = "";
	protected HttpMethod httpMethod;
	protected String contentType;
	protected byte[] content;

	public HttpRequest(String path, ParameterMap params) {
		if (path != null) {
			this.path = path;
		}
		if (params != null && !params.isEmpty()) {
			this.path += (this.path.contains("?") ? "&" : "?") + params.urlEncode();
		}
	}

	public String getPath() {
		return path;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getContent() {
		return content;
	}
}
