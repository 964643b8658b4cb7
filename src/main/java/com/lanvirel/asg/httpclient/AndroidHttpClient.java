package com.lanvirel.asg.httpclient;

import android.os.Build;

/**
 * Basic AsyncHttpClient subclass for Android applications.
 */
public class AndroidHttpClient extends AsyncHttpClient {

	public AndroidHttpClient() {
		this("");
	}

	public AndroidHttpClient(String baseUrl) {
		super(new AsyncTaskFactory(), baseUrl);
	}

	public AndroidHttpClient(String baseUrl, RequestHandler requestHandler) {
		super(new AsyncTaskFactory(), baseUrl, requestHandler);
	}

	static {
		disableConnectionReuseIfNecessary();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			ensureCookieManager();
		}
	}

	/**
	 * Turn off connection reuse for Android versions older than Froyo.
	 */
	private static void disableConnectionReuseIfNecessary() {
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}
}
