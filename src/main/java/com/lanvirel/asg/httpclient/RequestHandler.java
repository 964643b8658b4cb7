package com.lanvirel.asg.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The steps of one HTTP exchange, so that a client can change any of them.
 */
public interface RequestHandler {
	HttpURLConnection openConnection(String url) throws IOException;

	void prepareConnection(HttpURLConnection urlConnection, HttpMethod httpMethod, String contentType) throws IOException;

	void writeStream(OutputStream out, byte[] content) throws IOException;

	byte[] readStream(InputStream in) throws IOException;
}
