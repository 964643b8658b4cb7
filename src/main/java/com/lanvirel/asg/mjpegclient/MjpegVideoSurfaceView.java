/*
 * Streams MJPEG over HTTP on a background StreamThread and passes each decoded frame to
 * VideoSurfaceView.showFrame. The caller calls init with a listener, then initVideo with the URL,
 * optional credentials and size, before startThread. stopThread ends the stream by shutting down
 * the HTTP connection manager, so a blocked read throws. Listener callbacks are posted through
 * runOnMainThread, and mMjpegState is volatile because the stream thread writes it on failure
 * while the UI thread reads it.
 */
package com.lanvirel.asg.mjpegclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvirel.asg.httpclient.MyHttpClient;
import com.lanvirel.asg.util.VideoSurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Plays a motion JPEG stream (multipart/x-mixed-replace): a thread reads each JPEG part, decodes
 * it and draws it scaled on the surface, keeping the last frame for snapshots.
 */
public class MjpegVideoSurfaceView extends VideoSurfaceView {
	private static final String TAG = MjpegVideoSurfaceView.class.getSimpleName();

	public interface OnMjpegConnectionListener {
		void onMjpegConnectionSuccessful();

		void onMjpegConnectionClosed();

		void onMjpegConnectionFailed(String result, String message);
	}

	private OnMjpegConnectionListener mListener;
	private String mUrl, mUserName, mPassword;
	private int mWidth, mHeight;
	/**
	 * 1 once startThread has begun a stream; set back to 0 by stopThread or by a failure while the
	 * thread was still meant to run.
	 */
	private volatile int mMjpegState;
	private StreamThread mThread;

	public MjpegVideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(OnMjpegConnectionListener listener) {
		mListener = listener;
		getHolder().addCallback(this);
	}

	public void initVideo(String url, String userName, String password, int width, int height) {
		mUrl = url;
		mUserName = userName;
		mPassword = password;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * 0 stopped, 1 playing.
	 */
	public int getMjpegState() {
		return mMjpegState;
	}

	/**
	 * Synchronized with stopThread so the two never act on mThread at once; while a thread is
	 * alive, a second call does nothing.
	 */
	public synchronized void startThread() {
		if (mThread == null || !mThread.isAlive()) {
			mThread = new StreamThread();
			mMjpegState = 1;
			mThread.start();
		}
	}

	/**
	 * Does not wait for the old thread to end, so a startThread right after this may begin a new
	 * stream while the old one is still winding down.
	 */
	public synchronized void stopThread() {
		mMjpegState = 0;
		if (mThread != null) {
			mThread.finish();
			mThread = null;
		}
	}

	private class StreamThread extends Thread {
		/**
		 * Volatile because finish clears it from another thread while run's loop reads it.
		 */
		private volatile boolean mRunning = true;
		private DefaultHttpClient mHttpClient;

		/**
		 * interrupt alone does not wake a blocking socket read; shutting down the connection
		 * manager closes the connection, so readFrame throws and run leaves its loop.
		 */
		void finish() {
			mRunning = false;
			interrupt();
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		public void run() {
			boolean connected = false;
			try {
				// Each thread gets a new client. Credentials are set only when both user name and
				// password are given, and AuthScope.ANY offers them to any host and realm.
				mHttpClient = MyHttpClient.getDefaultHttpClient();
				if (mUserName != null && mPassword != null) {
					mHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(mUserName, mPassword));
				}
				org.apache.http.HttpResponse response = mHttpClient.execute(new HttpGet(mUrl));
				int status = response.getStatusLine().getStatusCode();
				// A non-200 status goes to the catch below, which reports a failure if the thread
				// is still meant to run.
				if (status != 200) {
					throw new IOException("HTTP " + status + " " + response.getStatusLine().getReasonPhrase());
				}
				// DataInputStream supplies readFully for parts that state their length; the buffer
				// is 64 KiB.
				DataInputStream in = new DataInputStream(new BufferedInputStream(response.getEntity().getContent(), 64 * 1024));
				while (mRunning) {
					byte[] jpeg = readFrame(in);
					// Null means the stream ended, so the loop exits and onMjpegConnectionClosed
					// is posted.
					if (jpeg == null) {
						break;
					}
					Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
					// A part that does not decode is skipped, and the stream goes on.
					if (bitmap == null) {
						continue;
					}
					showFrame(bitmap);
					// Success is reported once, after the first frame has been decoded and shown
					// rather than on the 200 status.
					if (!connected) {
						connected = true;
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								mListener.onMjpegConnectionSuccessful();
							}
						});
					}
				}
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mListener.onMjpegConnectionClosed();
					}
				});
			} catch (final Exception e) {
				Log.w(TAG, "stream ended: " + e);
				// An exception after finish is the expected effect of the shutdown, so it is
				// reported as closed rather than failed.
				if (!mRunning) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							mListener.onMjpegConnectionClosed();
						}
					});
				} else {
					mMjpegState = 0;
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// The listener receives "MJPEG" as the result, and a fixed text when
							// the exception carries no message.
							mListener.onMjpegConnectionFailed("MJPEG", e.getMessage() == null ? "Connection failed." : e.getMessage());
						}
					});
				}
			} finally {
				// Releases the connection on every way out of run, including a normal end of the
				// stream.
				mHttpClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * Reads one part: its headers up to a blank line, then Content-Length bytes, or up to the
		 * JPEG end marker when no length is given. Null at the end of the stream.
		 */
		private byte[] readFrame(DataInputStream in) throws IOException {
			int length = -1;
			String line;
			// Stays false through blank lines before the headers, such as the CRLF after the
			// previous part's bytes, so only a blank line after at least one non-empty line ends
			// the headers; a boundary line like "--frame" counts as such a line but has no colon.
			boolean inHeaders = false;
			while ((line = readLine(in)) != null) {
				if (line.isEmpty()) {
					if (inHeaders) {
						break;
					}
					continue;
				}
				inHeaders = true;
				int colon = line.indexOf(':');
				// For "Content-Length: 14523", length becomes 14523; the name is matched
				// case-insensitively. A value that is not a number throws NumberFormatException,
				// which run reports like any other error.
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			// The loop ended on a null line rather than the break, so the stream ran out before a
			// part body.
			if (line == null) {
				return null;
			}
			// A length of 0 yields an empty array, which decodes to null and is skipped by run.
			if (length >= 0) {
				byte[] jpeg = new byte[length];
				in.readFully(jpeg);
				return jpeg;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int previous = -1, current;
			while ((current = in.read()) != -1) {
				out.write(current);
				// 0xFF 0xD9 is the JPEG end-of-image marker and is kept in the frame; whatever
				// follows it, such as CRLF and the next boundary, is read as header lines by the
				// next call.
				if (previous == 0xFF && current == 0xD9) {
					return out.toByteArray();
				}
				previous = current;
			}
			return null;
		}
	}
}
