package com.lanvirel.asg.httpclient;

/**
 * This interface is used as a factory to generate AsyncRequestExecutor objects
 */
public interface AsyncRequestExecutorFactory {
	AsyncRequestExecutor getAsyncRequestExecutor(AsyncHttpClient client, AsyncCallback callback);
}
