/*
 * Shows a live MJPEG stream from one device and drives it from the action bar and touch gestures.
 * onCreate works out resolution, frame rate and video source from the intent extras and the
 * device's stream profiles, then initVideo builds the stream URL and starts the surface view's
 * thread. Play/pause, profile switching and lifecycle changes all go through
 * stopThread/startThread. A profile switch sets mRestartStream so that the closed-connection
 * callback rebuilds the stream. Pan/tilt/zoom and light requests are sent through a new VHSApi
 * each time, and their replies come back through the listener callbacks this activity implements.
 */
package com.lanvirel.asg.mjpegclient;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lanvirel.asg.R;
import com.lanvirel.asg.RecordingListActivity;
import com.lanvirel.asg.api.VHSApi;
import com.lanvirel.asg.asynctasks.SaveSnapshotAsyncTask;
import com.lanvirel.asg.fragments.ErrorDialogFragment;
import com.lanvirel.asg.fragments.ProgressDialogFragment;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Device;
import com.lanvirel.asg.model.StreamProfile;
import com.lanvirel.asg.storage.SharedPrefs;
import com.lanvirel.asg.util.OnPanTiltZoomGestureListener;
import com.lanvirel.asg.util.Utils;

import java.io.File;

public class MjpegVideoViewActivity extends SherlockFragmentActivity implements VHSApi.OnPanTiltZoomListener,
		SaveSnapshotAsyncTask.OnSaveSnapshotListener, ErrorDialogFragment.OnErrorDialogListener,
		VHSApi.OnGetLightLedLevelListener, VHSApi.OnSetLightLedLevelListener,
		MjpegVideoSurfaceView.OnMjpegConnectionListener {
	private static final String TAG = MjpegVideoViewActivity.class.getSimpleName();
	/**
	 * Menu item id given to every stream profile entry in the submenu, so all profile picks land
	 * in one case of onOptionsItemSelected and are told apart by their titles.
	 */
	private final int CHANGE_STREAM_PROFILE = -1;
	private MjpegVideoSurfaceView mMjpegVideoSurfaceView;
	/**
	 * Activity-side stream state: -1 until the first pause, 0 after onPause, 1 once onResume has
	 * restarted the thread.
	 */
	private int mMjpegState;
	private boolean mFirstNavigationItemCallback;
	private String mUserName, mPassword, mMjpegUrl, mHost, mPort;
	private int mFrameRate, mWidth, mHeight;
	/**
	 * mRestartStream: when true, onMjpegConnectionClosed calls initVideo again. It is set only by
	 * a profile change and cleared by pause, back, recordings and onPause, so a deliberate stop
	 * never reconnects.
	 */
	private boolean mSsl, mIsStreamProfile, mRestartStream, mLightControl, mPtz;
	private Device mDevice;
	private String mVideoSource, mResolution;
	private StreamProfile mStreamProfile;
	private Handler mHandler;
	private SpinnerAdapterEncoders mSpinnerAdapterEncoders;
	private SaveSnapshotAsyncTask mSaveSnapshotAsyncTask;
	private FragmentManager mFragmentManager;
	private VHSApi mVHSApi;
	private SharedPrefs mSharedPrefs;
	/**
	 * Light levels sent to and read back from the device; mLightLedLevel holds one of them and
	 * chooses which light icon the menu shows.
	 */
	private static final int LIGHT_ON = 100;
	private static final int LIGHT_OFF = 0;
	private int mLightLedLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mjpeg_video_view);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mMjpegVideoSurfaceView = (MjpegVideoSurfaceView) findViewById(R.id.video_surface_view);
		mMjpegVideoSurfaceView.init(this);

		mHandler = new Handler();

		mFragmentManager = getSupportFragmentManager();

		mSharedPrefs = new SharedPrefs(this);

		// get intent extras
		if (getIntent().getExtras() != null) {
			mDevice = (Device) getIntent().getExtras().getSerializable("Device");
			mIsStreamProfile = getIntent().getExtras().getBoolean("IsStreamProfile");
			mResolution = getIntent().getExtras().getString("Resolution");

			setTitle(mDevice.getName());
		}

		// device supports stream profiles
		if (mIsStreamProfile) {

			// get stream profile parameters
			setStreamProfileParams(mDevice.getActiveStreamProfileId());
			// device supports resolutions
		} else {
			// Without stream profiles the extra must look like "WxH". For example, "640x480" gives
			// a width of 640 from the text before the "x" and a height of 480 from the text after
			// it.
			mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
			mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));
			// Fixed defaults for devices without stream profiles; with profiles,
			// setStreamProfileParams supplies these values instead.
			mFrameRate = 3;
			mVideoSource = "1";
		}

		// get login credentials
		mHost = DataController.getInstance(getApplicationContext()).getHost();
		// Credentials must be loaded before initVideo, which uses them to build the URL and open
		// the stream.
		mPort = DataController.getInstance(getApplicationContext()).getPort();
		mUserName = DataController.getInstance(getApplicationContext()).getUserName();
		mPassword = DataController.getInstance(getApplicationContext()).getPassword();
		mSsl = DataController.getInstance(getApplicationContext()).isSsl();

		// init video
		initVideo();

		// get cameras pan tilt zoom capabilities
		mLightControl = false;
		mPtz = false;

		// On the version-two server the PTZ and light flags come from the device's capabilities
		// object. Otherwise only PTZ is read, straight from the device, and light control stays
		// off.
		if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
			mPtz = mDevice.getCapabilities().isPtz();

			// get cameras light capabilities
			if (mDevice.getCapabilities().isLight()) {
				mLightControl = true;
				// get current leds light status
				getLightLevel(mDevice.getId());
			}

		} else {
			mPtz = mDevice.isPtz();
		}

		// video is ptz enable panning and tilting control
		if (mPtz)
			enablePanTiltZoom();

		// initialize MJPEG state (-1: not initialized, 0: paused, 1: playing)
		mMjpegState = -1;
	}

	@Override
	protected void onPause() {
		// Clearing mRestartStream before stopping keeps the close callback from reconnecting while
		// the activity is in the background.
		super.onPause();
		Log.d(TAG, "onPause");

		mRestartStream = false;

		mMjpegState = 0;
		mMjpegVideoSurfaceView.stopThread();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// resume the stream stopped in onPause
		if (!mRestartStream && mMjpegState == 0) {
			showProgressDialog("Connecting MJPEG...");
			mMjpegVideoSurfaceView.startThread();
			mMjpegState = 1;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d(TAG, "onCreateOptionsMenu");

		getSupportMenuInflater().inflate(R.menu.video_view, menu);

		// prepare stream profile submenu
		if (mIsStreamProfile) {
			menu.findItem(R.id.action_stream_profile).setVisible(true);
			SubMenu subMenu = menu.findItem(R.id.action_stream_profile).getSubMenu();
			subMenu.clear();

			// i counts only the jpeg profiles actually added, so getItem(i) addresses the item
			// just added, and i is also used as its order.
			int i = 0;
			for (StreamProfile streamProfile : mDevice.getStreamProfiles().values()) {
				if (streamProfile.getVideoCodec().equals("jpeg")) {
					subMenu.add(Menu.NONE, CHANGE_STREAM_PROFILE, i, streamProfile.getName());
					subMenu.getItem(i).setCheckable(true);

					if (streamProfile.getId().equals(mDevice.getActiveStreamProfileId())) {
						MenuItem menuItem = subMenu.getItem(i);
						menuItem.setChecked(true);
					}
					i++;
				}
			}
		} else {
			menu.findItem(R.id.action_stream_profile).setVisible(false);
		}

		// toggle light icons
		if (mLightControl) {
			// Any level other than LIGHT_ON or LIGHT_OFF changes neither icon.
			switch (mLightLedLevel) {
			case LIGHT_OFF:
				menu.findItem(R.id.action_light_off).setVisible(true);
				menu.findItem(R.id.action_light_on).setVisible(false);
				break;
			case LIGHT_ON:
				menu.findItem(R.id.action_light_on).setVisible(true);
				menu.findItem(R.id.action_light_off).setVisible(false);
				break;
			}
		}

		// toggle play pause icons
		switch (mMjpegVideoSurfaceView.getMjpegState()) {
		case 0:
			menu.findItem(R.id.action_play).setVisible(true);
			menu.findItem(R.id.action_pause).setVisible(false);
			break;
		case 1:
			menu.findItem(R.id.action_pause).setVisible(true);
			menu.findItem(R.id.action_play).setVisible(false);
			break;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Log.d(TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {
		// home
		case android.R.id.home:

			hideProgressDialog();

			mMjpegVideoSurfaceView.stopThread();

			this.finish();
			break;
		// Invalidating the menu makes onCreateOptionsMenu run again, which swaps the play and
		// pause icons.
		case R.id.action_play:
			mMjpegVideoSurfaceView.startThread();
			showProgressDialog("Connecting MJPEG...");
			supportInvalidateOptionsMenu();
			break;
		case R.id.action_pause:
			mMjpegVideoSurfaceView.stopThread();
			mRestartStream = false;
			supportInvalidateOptionsMenu();
			break;
		case R.id.action_recordings:
			// The stream is stopped before leaving. When the user comes back, onPause has set
			// state 0, so onResume reconnects.
			mMjpegVideoSurfaceView.stopThread();
			mRestartStream = false;
			startRecordingListActivity(mDevice);
			break;
		case R.id.action_camera:
			startSaveSnapshotAsyncTask(mMjpegVideoSurfaceView.getCurrentBitmapImage());
			break;
		// The picked profile is found by matching the item title against profile names, and the
		// first profile with that name wins. Nothing happens when the device has only one profile.
		case CHANGE_STREAM_PROFILE:
			if (mDevice.getStreamProfiles().size() > 1) {
				String streamProfileName = item.getTitle().toString();

				for (StreamProfile streamProfile : mDevice.getStreamProfiles().values()) {
					if (streamProfile.getName().equals(streamProfileName)) {
						mDevice.setActiveStreamProfileId(streamProfile.getId());

						setStreamProfileParams(mDevice.getActiveStreamProfileId());

						// mRestartStream must be set before stopThread, so that the close callback
						// rebuilds the URL with the new profile parameters and reconnects.
						mRestartStream = true;
						mMjpegVideoSurfaceView.stopThread();

						break;
					}
				}
			}
			break;
		// The visible icon shows the current state, so tapping "on" switches the light off and
		// tapping "off" switches it on.
		case R.id.action_light_on:
			setLightLevel(mDevice.getId(), LIGHT_OFF);
			break;
		case R.id.action_light_off:
			setLightLevel(mDevice.getId(), LIGHT_ON);
			break;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

		hideProgressDialog();

		mRestartStream = false;
		mMjpegVideoSurfaceView.stopThread();

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");

		// Both orientation cases are empty. Only the super call and the log line do anything here.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		}
	}

	// stream profiles
	private void setStreamProfileParams(String activeStreamProfileId) {
		Log.d(TAG, "setStreamProfileParams");

		// Throws if the id has no profile in the device's map. Frame rate and resolution are
		// parsed as numbers, so a resolution without an "x" or a non-numeric frame rate fails with
		// an exception.
		mStreamProfile = mDevice.getStreamProfiles().get(activeStreamProfileId);
		mVideoSource = mStreamProfile.getVideoSource();
		mResolution = mStreamProfile.getResolution();
		mFrameRate = Integer.parseInt(mStreamProfile.getFrameRate());
		mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
		mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));
	}

	private void initVideo() {
		Log.d(TAG, "initVideo");

		// The dialog stays up until onMjpegConnectionSuccessful or onMjpegConnectionFailed hides
		// it.
		showProgressDialog("Connecting MJPEG...");

		// build mjpeg url
		mMjpegUrl = Utils.buildMjpegUrl(mSsl, mHost, mPort, mDevice.getId(), mResolution, mFrameRate, DataController
				.getInstance(getApplicationContext()).getSessionId(), mVideoSource);

		mMjpegVideoSurfaceView.initVideo(mMjpegUrl, mUserName, mPassword, mWidth, mHeight);
		mMjpegVideoSurfaceView.startThread();
	}

	// pan tilt zoom
	private void enablePanTiltZoom() {
		Log.d(TAG, "enablePanTiltZoom");

		mMjpegVideoSurfaceView.setOnTouchListener(new OnPanTiltZoomGestureListener() {
			@Override
			public void onPanRight() {
				// The shared preference flips the mapping. When it is false, a swipe right moves
				// the camera left, and the same holds for the other three directions.
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=right" : "move=left");
			}

			@Override
			public void onPanLeft() {
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=left" : "move=right");
			}

			@Override
			public void onTiltDown() {
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=down" : "move=up");
			}

			@Override
			public void onTiltUp() {
				sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=up" : "move=down");
			}

			@Override
			public void onZoom() {
				// Zoom and pinch send opposite relative zoom steps of +1000 and -1000.
				sendPanTiltZoomCommand("rzoom=1000");
			}

			@Override
			public void onPinch() {
				sendPanTiltZoomCommand("rzoom=-1000");
			}
		});
	}

	private void sendPanTiltZoomCommand(String direction) {
		Log.d(TAG, "sendPanTiltZoomCommand");

		// Each command builds a new VHSApi with a 60 * 1000 = 60000 ms timeout and replaces
		// mVHSApi. The activity itself is passed in and implements VHSApi's listener interfaces.
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60 * 1000);
		mVHSApi.sendPanTiltZoomCommand(mDevice.getId(), direction, DataController
				.getInstance(getApplicationContext()).getSessionId());
	}

	// light leds
	private void getLightLevel(String deviceId) {
		Log.d(TAG, "getLightLevel");

		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60 * 1000);
		mVHSApi.getLightLedLevel(deviceId,
				DataController.getInstance(getApplicationContext()).getSessionId());
	}

	private void setLightLevel(String deviceId, int lightLedLevel) {
		Log.d(TAG, "setLightLevel");

		// The level is stored before the request is sent, so the icon flips when
		// onSetLightLevelComplete refreshes the menu, whatever the response status.
		mLightLedLevel = lightLedLevel;
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60 * 1000);
		mVHSApi.setLightLedLevel(deviceId, lightLedLevel,
				DataController.getInstance(getApplicationContext()).getSessionId());
	}

	// saved recordings
	private void startRecordingListActivity(Device device) {
		Log.d(TAG, "startRecordingListActivity");

		Intent intent = new Intent(getApplicationContext(), RecordingListActivity.class);
		intent.putExtra("Device", device);
		startActivity(intent);
	}

	// save camera snapshot
	private void startSaveSnapshotAsyncTask(Bitmap bitmap) {
		Log.d(TAG, "startSaveSnapshotAsyncTask");

		// The activity is passed as listener, and the outcome arrives in onSaveSnapshotSuccessful
		// or onSaveSnapshotFailed.
		mSaveSnapshotAsyncTask = new SaveSnapshotAsyncTask(this);
		mSaveSnapshotAsyncTask.execute(bitmap);
	}

	private void cancelSaveSnapshotAsyncTask() {
		Log.d(TAG, "cancelSaveSnapshotAsyncTask");

		runOnUiThread(new Runnable() {
			public void run() {
				// Cancelling only while RUNNING skips tasks that have already finished. The check
				// runs on the UI thread through runOnUiThread.
				if (mSaveSnapshotAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
					mSaveSnapshotAsyncTask.cancel(true);
			}
		});
	}

	private void showProgressDialog(String title) {
		Log.d(TAG, "showProgressDialog");

		// Any existing dialog with this tag is removed in the same transaction that shows the new
		// one, so at most one progress dialog is on screen.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance(title);
		newFragment.show(ft, "progressDialog");
	}

	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog");

		// mHandler was created on the UI thread in onCreate, so the removal runs there later, even
		// when this is called from a connection callback.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});
	}

	private void showErrorDialog(String title, String message) {
		Log.d(TAG, "showErrorDialog");

		// Same replace-then-show pattern as the progress dialog, under its own tag.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("errorDialog");
		if (prev != null) {
			ft.remove(prev);
		}

		ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(title, message);
		newFragment.show(ft, "errorDialog");
	}

	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog");

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("errorDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});
	}

	@Override
	public void onRequestFailed(String result, String message) {
		Log.d(TAG, "onRequestFailed");
	}

	@Override
	public void onSaveSnapshotSuccessful(String result, String message) {
		Log.d(TAG, "onSaveSnapshotSuccessful");

		// scan saved files
		Utils.scanFolder(this, new File(Environment.getExternalStorageDirectory(), "HVR Mobile"));
		
		cancelSaveSnapshotAsyncTask();

		// The error dialog also reports success, showing the result and message passed in by the
		// task.
		showErrorDialog(result, message);
	}

	@Override
	public void onSaveSnapshotFailed(String result, String message) {
		Log.d(TAG, "onSaveSnapshotFailed");

		cancelSaveSnapshotAsyncTask();

		showErrorDialog(result, message);
	}

	@Override
	public void onPanTiltZoomComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onPanTiltZoomComplete");
	}

	@Override
	public void onGetLightLevelComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onGetLightLevelComplete");

		// A missing or non-200 response leaves mLightLedLevel unchanged, which is still LIGHT_OFF
		// if no reply has arrived yet. The menu is refreshed either way.
		if (httpResponse != null && httpResponse.getStatus() == 200) {
			Log.i(TAG, httpResponse.getBodyAsString());

			// check current digital io level
			if (httpResponse.getBodyAsString().contains("level=0")) {
				mLightLedLevel = LIGHT_OFF;
			} else
				mLightLedLevel = LIGHT_ON;

		}

		supportInvalidateOptionsMenu();
	}

	@Override
	public void onSetLightLevelComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onSetLightLevelComplete");

		if (httpResponse != null && httpResponse.getStatus() == 200) {
			Log.i(TAG, httpResponse.getBodyAsString());
		}

		supportInvalidateOptionsMenu();
	}

	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");

		hideErrorDialog();
	}

	@Override
	public void onMjpegConnectionSuccessful() {
		Log.d(TAG, "onMjpegConnectionSuccessful");

		hideProgressDialog();
	}

	@Override
	public void onMjpegConnectionClosed() {
		Log.d(TAG, "onMjpegConnectionClosed");

		// Only a profile change sets mRestartStream, so only that kind of close reconnects.
		if (mRestartStream)
			initVideo();
	}

	@Override
	public void onMjpegConnectionFailed(String result, String message) {
		Log.d(TAG, "onMjpegConnectionFailed");

		hideProgressDialog();

		// After a failure the thread is stopped, and the stream restarts only through play or a
		// resume after a pause.
		mMjpegVideoSurfaceView.stopThread();
	}

	/**
	 * Adapter for string items that use the Sherlock spinner layouts.
	 */
	private class SpinnerAdapterEncoders extends ArrayAdapter<String> implements SpinnerAdapter {
		public SpinnerAdapterEncoders(Context ctx, String[] objects) {
			super(ctx, R.layout.sherlock_spinner_item, objects);

			setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getDropDownView(position, convertView, parent);

			// The drop-down row at the action bar's selected navigation index is highlighted in
			// light blue. Views can be recycled, and rows at other positions get no background set
			// here.
			if (position == getSupportActionBar().getSelectedNavigationIndex())
				view.setBackgroundResource(R.color.abs__holo_blue_light);

			return view;
		}
	}
}
