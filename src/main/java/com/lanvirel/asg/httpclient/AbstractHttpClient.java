package com.lanvirel.asg.httpclient;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP client over HttpURLConnection: a base URL, headers sent with every request, timeouts and
 * retries of requests that fail to connect. Calls here wait for the answer.
 */
public abstract class AbstractHttpClient {
	protected String baseUrl;
	protected RequestHandler requestHandler;
	protected final Map<String, String> requestHeaders = new LinkedHashMap<>();
	protected int connectionTimeout = 2000;
	protected int readTimeout = 8000;
	protected int maxRetries = 1;

	public AbstractHttpClient(String baseUrl, RequestHandler requestHandler) {
		this.baseUrl = baseUrl;
		this.requestHandler = requestHandler;
	}

	/**
	 * Keeps cookies between requests when no cookie handler is set yet.
	 */
	protected static void ensureCookieManager() {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}

	public void addHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public void setConnectionTimeout(int milliseconds) {
		connectionTimeout = milliseconds;
	}

	public void setReadTimeout(int milliseconds) {
		readTimeout = milliseconds;
	}

	public void setMaxRetries(int retries) {
		maxRetries = Math.max(1, retries);
	}

	public HttpResponse get(String path, ParameterMap params) {
		return execute(new HttpGet(path, params));
	}

	public HttpResponse post(String path, ParameterMap params) {
		return execute(new HttpPost(path, params));
	}

	/**
	 * The answer, whatever its status, or null when no answer came.
	 */
	public HttpResponse execute(HttpRequest httpRequest) {
		try {
			return attempt(httpRequest);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The answer of a request that succeeded; a connection failure or an error status throws.
	 */
	public HttpResponse tryMany(HttpRequest httpRequest) throws IOException {
		HttpResponse response = attempt(httpRequest);
		if (response.getStatus() >= 400) {
			throw new IOException(response.getStatus() + " " + response.getMessage());
		}
		return response;
	}

	private HttpResponse attempt(HttpRequest httpRequest) throws IOException {
		IOException lastError = null;
		for (int tries = 0; tries < maxRetries; tries++) {
			try {
				return doHttpMethod(httpRequest);
			} catch (IOException e) {
				lastError = e;
			}
		}
		throw lastError;
	}

	protected HttpResponse doHttpMethod(HttpRequest httpRequest) throws IOException {
		String url = baseUrl + httpRequest.getPath();
		HttpURLConnection urlConnection = requestHandler.openConnection(url);
		try {
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(readTimeout);
			for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
				urlConnection.setRequestProperty(header.getKey(), header.getValue());
			}
			requestHandler.prepareConnection(urlConnection, httpRequest.getHttpMethod(), httpRequest.getContentType());
			if (httpRequest.getContent() != null) {
				requestHandler.writeStream(urlConnection.getOutputStream(), httpRequest.getContent());
			}
			int status = urlConnection.getResponseCode();
			byte[] body = requestHandler.readStream(status >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream());
			return new HttpResponse(status, urlConnection.getResponseMessage(), body);
		} finally {
			urlConnection.disconnect();
		}
	}
}
