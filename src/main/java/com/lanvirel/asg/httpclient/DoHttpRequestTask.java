/*
 * Runs one request through the client's tryMany on a background thread, then hands the response to
 * the callback's onComplete, or any exception to onError by way of cancellation.
 */
package com.lanvirel.asg.httpclient;

import android.os.AsyncTask;

/**
 * Executes an HttpRequest on a background thread and reports the result
 * or the error to an AsyncCallback.
 */
public class DoHttpRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> implements
		AsyncRequestExecutor {

	private AsyncHttpClient client;
	private AsyncCallback callback;
	private Exception savedException;

	public DoHttpRequestTask(AsyncHttpClient httpClient, AsyncCallback callback) {
		this.client = httpClient;
		this.callback = callback;
	}

	@Override
	protected HttpResponse doInBackground(HttpRequest... httpRequests) {
		try {
			HttpRequest httpRequest;
			if (httpRequests == null || httpRequests.length <= 0) {
				throw new IllegalArgumentException("DoHttpRequestTask takes exactly one argument of type HttpRequest");
			} else {
				// Only the first request is executed; any further ones are ignored.
				httpRequest = httpRequests[0];
			}
			return client.tryMany(httpRequest);
		} catch (Exception e) {
			// The exception is stored before cancel(true) because a cancelled task gets
			// onCancelled instead of onPostExecute, and onCancelled passes it to onError.
			savedException = e;
			cancel(true);
			return null;
		}
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		callback.onComplete(result);
	}

	@Override
	protected void onCancelled() {
		callback.onError(savedException);
	}

	@Override
	public void execute(HttpRequest httpRequest) {
		super.execute(httpRequest);
	}
}
