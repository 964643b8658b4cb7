package com.lanvirel.asg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the MJPEG and RTSP players share: the frame shown last (kept for snapshots), drawn scaled
 * on the surface while it exists, listener calls made on the main thread, and reading a text line
 * of a stream protocol.
 */
public abstract class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile Bitmap mCurrentBitmap;
	private volatile boolean mSurfaceReady;

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Bitmap getCurrentBitmapImage() {
		return mCurrentBitmap;
	}

	/**
	 * Keeps the frame as the current one and draws it.
	 */
	protected void showFrame(Bitmap bitmap) {
		mCurrentBitmap = bitmap;
		draw(bitmap);
	}

	protected void runOnMainThread(Runnable runnable) {
		mMainHandler.post(runnable);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mCurrentBitmap != null) {
			draw(mCurrentBitmap);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}

	private void draw(Bitmap bitmap) {
		if (!mSurfaceReady) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			canvas.drawColor(Color.BLACK);
			float scale = Math.min(canvas.getWidth() / (float) bitmap.getWidth(), canvas.getHeight() / (float) bitmap.getHeight());
			int width = (int) (bitmap.getWidth() * scale);
			int height = (int) (bitmap.getHeight() * scale);
			int left = (canvas.getWidth() - width) / 2;
			int top = (canvas.getHeight() - height) / 2;
			canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height), null);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * One line without its CR LF, or null at the end of the stream.
	 */
	protected static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				int end = sb.length();
				if (end > 0 && sb.charAt(end - 1) == '\r') {
					sb.setLength(end - 1);
				}
				return sb.toString();
			}
			sb.append((char) c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
