/*
 * Supplies the default steps that AbstractHttpClient.doHttpMethod calls in order: open a
 * connection from a URL string, set the method and headers, write the body, then read the reply
 * fully into memory. The class is abstract but declares no abstract methods, so a client uses an
 * anonymous subclass, as AsyncHttpClient does, and overrides only the steps it needs.
 */
package com.lanvirel.asg.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HttpURLConnection steps; subclass it to change one.
 */
public abstract class BasicRequestHandler implements RequestHandler {

	@Override
	public HttpURLConnection openConnection(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	@Override
	public void prepareConnection(HttpURLConnection urlConnection, HttpMethod httpMethod, String contentType) throws IOException {
		urlConnection.setRequestMethod(httpMethod.name());
		// Output is enabled only for POST and PUT, the methods whose bodies getOutputStream must
		// accept.
		urlConnection.setDoOutput(httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT);
		if (contentType != null) {
			urlConnection.setRequestProperty("Content-Type", contentType);
		}
		urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
	}

	@Override
	public void writeStream(OutputStream out, byte[] content) throws IOException {
		try {
			out.write(content);
		} finally {
			// Closing the stream completes the body before doHttpMethod asks for the response
			// code.
			out.close();
		}
	}

	@Override
	public byte[] readStream(InputStream in) throws IOException {
		// getErrorStream can return null for an error reply without a body; an empty array keeps
		// the response body non-null.
		if (in == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
