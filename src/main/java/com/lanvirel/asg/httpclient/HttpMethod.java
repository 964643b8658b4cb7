/*
 * The request methods; each constant's name is sent as the HTTP method.
 */
package com.lanvirel.asg.httpclient;

public enum HttpMethod {
	GET, POST, PUT, DELETE, HEAD
}
