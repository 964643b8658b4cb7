/*
 * Carries what doHttpMethod read after the whole reply arrived, so a response is complete before
 * any caller sees it.
 */
package com.lanvirel.asg.httpclient;

import java.nio.charset.StandardCharsets;

/**
 * What came back: the status, its message and the body.
 */
public class HttpResponse {
	private final int status;
	private final String message;
	private final byte[] body;

	public HttpResponse(int status, String message, byte[] body) {
		this.status = status;
		this.message = message;
		this.body = body;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public byte[] getBody() {
		return body;
	}

	public String getBodyAsString() {
		// Decodes as UTF-8 whatever charset the server names; a null body gives null, and an empty
		// body gives an empty string.
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}
}
