package com.lanvirel.asg.httpclient;

/**
 * Interface to abstract the implementation of the HTTP request execution.
 */
public interface AsyncRequestExecutor {
	void execute(HttpRequest httpRequest);
}
