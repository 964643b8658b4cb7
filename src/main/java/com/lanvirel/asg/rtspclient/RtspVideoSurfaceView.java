package com.lanvirel.asg.rtspclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The RTSP player's view. Its RTSP client is not written yet: starting it reports a failed
 * connection.
 */
public class RtspVideoSurfaceView extends SurfaceView {

	public interface OnRtspStateListener {
		void onRtspConnectionFailed(String errorTitle, String errorMessage);

		void onRtspStateInitialised();

		void onRtspStatePlaying();

		void onRtspFailedToDecode();

		void onRtspStateStopped();

		void onRtspStateBye();
	}

	private OnRtspStateListener mListener;
	private Bitmap mCurrentBitmap;

	public RtspVideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(OnRtspStateListener listener) {
		mListener = listener;
	}

	public void setSplashImage(int width, int height) {
		mCurrentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public void initVideo(String url, String userName, String password, int port, int width, int height, boolean audio) {
	}

	public void startThread() {
		mListener.onRtspConnectionFailed("RTSP", "RTSP playback is not available.");
	}

	public void stopThread() {
	}

	public void play() {
	}

	public void pausePlay() {
	}

	public void resumePlay() {
	}

	public void stopPlay() {
	}

	public void dealloc() {
	}

	public Bitmap getCurrentBitmapImage() {
		return mCurrentBitmap;
	}
}
