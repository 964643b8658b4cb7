package com.lanvirel.asg.httpclient;

/**
 * This is a simple factory that makes DoHttpRequestTask objects.
 */
public class AsyncTaskFactory implements AsyncRequestExecutorFactory {

	@Override
	public AsyncRequestExecutor getAsyncRequestExecutor(AsyncHttpClient client, AsyncCallback callback) {
		return new DoHttpRequestTask(client, callback);
	}
}
