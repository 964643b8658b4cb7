package com.lanvirel.asg.httpclient;

/**
 * Basic interface for defining a callback that can be passed to an AsynchClient request
 */
public abstract class AsyncCallback {

	/**
	 * Callback method to implement to do stuff when request is completed.
	 *
	 * @param response an HttpResponse object containing the complete response.
	 */
	public abstract void onComplete(HttpResponse response);

	/**
	 * Callback method to implement in case of a request error.
	 *
	 * @param e Exception that occurred while trying to execute the request.
	 */
	public void onError(Exception e) {
		e.printStackTrace();
	}
}
