package com.lanvirel.asg.httpclient;

/**
 * An HTTP client whose requests run in the background and answer through an AsyncCallback: a
 * success with the response, a connection failure or an error status with onError.
 */
public abstract class AsyncHttpClient extends AbstractHttpClient {
	protected final AsyncRequestExecutorFactory execFactory;

	public AsyncHttpClient(AsyncRequestExecutorFactory factory, String baseUrl) {
		this(factory, baseUrl, new BasicRequestHandler() {
		});
	}

	public AsyncHttpClient(AsyncRequestExecutorFactory factory, String baseUrl, RequestHandler requestHandler) {
		super(baseUrl, requestHandler);
		this.execFactory = factory;
	}

	public void get(String path, ParameterMap params, AsyncCallback callback) {
		executeAsync(new HttpGet(path, params), callback);
	}

	public void post(String path, ParameterMap params, AsyncCallback callback) {
		executeAsync(new HttpPost(path, params), callback);
	}

	public void executeAsync(HttpRequest httpRequest, AsyncCallback callback) {
		execFactory.getAsyncRequestExecutor(this, callback).execute(httpRequest);
	}
}
