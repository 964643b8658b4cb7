/*
 * Keeps parameters in insertion order, and add returns the map so calls can chain. urlEncode
 * writes name=value pairs joined by &, with each part form-encoded in UTF-8; HttpRequest appends
 * the result to the path.
 */
package com.lanvirel.asg.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, in the order added, written as a query string or a form body.
 */
public class ParameterMap extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public ParameterMap add(String name, String value) {
		put(name, value);
		return this;
	}

	public String urlEncode() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				// A null value writes the name alone: add("flag", null).add("a", "b c") gives
				// "flag&a=b+c".
				if (entry.getValue() != null) {
					sb.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this is never reached in practice.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public byte[] urlEncodedBytes() {
		return urlEncode().getBytes(StandardCharsets.UTF_8);
	}
}
