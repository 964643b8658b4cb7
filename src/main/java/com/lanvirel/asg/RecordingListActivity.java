/*
 * Lists one device's recordings page by page and downloads a chosen recording for viewing. Every
 * server call goes through a fresh VHSApi, whose answers come back through the listener methods
 * here, and those callbacks drive the flow. The flow runs from search, to optional count, to list,
 * to background parsing, to adapter refresh, then from item click, to optional size check and
 * alert, to background download. Paging state (page index, page count, total) and the current
 * search filters are fields shared by the menu, the title and each new search. Dialogs are tagged
 * fragments that are replaced on show and removed through posted runnables on hide.
 */
package com.lanvirel.asg;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.asg.api.VHSApi;
import com.lanvirel.asg.asynctasks.DownloadRecordingAsyncTask;
import com.lanvirel.asg.asynctasks.ParseRecordingsAsyncTask;
import com.lanvirel.asg.fragments.AlertDialogFragment;
import com.lanvirel.asg.fragments.ErrorDialogFragment;
import com.lanvirel.asg.fragments.ProgressDialogFragment;
import com.lanvirel.asg.fragments.RecordingListFragment;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Device;
import com.lanvirel.asg.model.Recording;
import com.lanvirel.asg.storage.SharedPrefs;
import com.lanvirel.asg.util.MediaScannerNotifier;
import com.lanvirel.asg.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single listener for the API, the two background tasks, the list fragment and the
 * dialogs, so each callback here runs one step of the flow and relies on fields set by earlier
 * steps.
 */
public class RecordingListActivity extends SherlockFragmentActivity implements RecordingListFragment.OnRecordingListItemClickListener, VHSApi.OnGetRecordingCountListener, VHSApi.OnListRecordingsListener, ParseRecordingsAsyncTask.OnParseRecordingsListener, VHSApi.OnGetRecordingSizeListener, DownloadRecordingAsyncTask.OnDownloadRecordingListener, AlertDialogFragment.OnAlertDialogListener, ErrorDialogFragment.OnErrorDialogListener {

	private static final String TAG = RecordingListActivity.class.getSimpleName();
	/**
	 * Matches the request started from the search action with its result in onActivityResult.
	 */
	private static final int SEARCH_RECORDINGS_REQUEST_CODE = 1;
	/**
	 * The number of recordings per page, used for the page count.
	 */
	private final int PAGE_LIMIT = 100;
	/**
	 * Replaced by a new instance on each request, so only the newest request's object is kept
	 * here.
	 */
	private VHSApi mVHSApi;
	/**
	 * This activity's own handler and fragment manager, set in onCreate.
	 */
	private Handler mHandler;
	private FragmentManager mFragmentManager;
	private RecordingListFragment mRecordingListFragment;
	private Device mDevice;
	/**
	 * Set after a download finishes and cleared by a new item click, so onResume deletes only the
	 * file from the latest completed download.
	 */
	private boolean mDeleteRecording;
	/**
	 * True only between a successful search result and the next onPause, so onResume shows the
	 * loading dialog for that new search.
	 */
	private boolean mActivityResultNewSearch;
	/**
	 * One-based page number. Together with mTotalNumberOfPages it decides which arrow items the
	 * menu shows.
	 */
	private int mPageIndex;
	private int mTotalNumberOfPages;
	/**
	 * Stays 0 until a count response arrives, and the count is only requested after a search
	 * returns. While it is 0 the paging arrows stay hidden.
	 */
	private int mTotalRecordings;
	private String mStartDate;
	private String mStopDate;
	private String mStartTime;
	private String mStopTime;
	private String mType;
	private String mHost;
	private String mPort;
	private String mUserName;
	private String mPassword;
	private boolean mSsl;
	/**
	 * Built on item click and read later by the size callback and the alert's Yes button, so it
	 * must stay unchanged between those steps.
	 */
	private String mRecordingUrl;
	private String mRecordingFilePath;
	private SharedPrefs mSharedPrefs;
	private DownloadRecordingAsyncTask mDownloadRecordingAsyncTask;
	private ParseRecordingsAsyncTask mParseRecordingsAsyncTask;
	/**
	 * The recording picked by the last click. The download paths use its id as the file name
	 * argument.
	 */
	private Recording mRecording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_recording_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mHandler = new Handler();
		mFragmentManager = getSupportFragmentManager();
		mSharedPrefs = new SharedPrefs(this);
		// startSearch below dereferences mDevice, so the launching intent is expected to carry a
		// serializable Device under the key "Device".
		if (getIntent().getExtras() != null) {
			mDevice = (Device)getIntent().getExtras().getSerializable("Device");
			setTitle(mDevice.getName());
		}
		mRecordingListFragment = (RecordingListFragment) mFragmentManager.findFragmentById(R.id.recording_list_fragment);
		// The first load always starts at page 1 of 1 with the default dates, times and all
		// recording types.
		mPageIndex = 1;
		mTotalNumberOfPages = 1;
		mHost = DataController.getInstance(getApplicationContext()).getHost();
		mPort = DataController.getInstance(getApplicationContext()).getPort();
		mUserName = DataController.getInstance(getApplicationContext()).getUserName();
		mPassword = DataController.getInstance(getApplicationContext()).getPassword();
		mSsl = DataController.getInstance(getApplicationContext()).isSsl();
		mStartDate = Utils.getStartDateV1();
		mStopDate = Utils.getStopDateV1();
		mStartTime = Utils.getStartTimeV2();
		mStopTime = Utils.getStopTimeV2();
		mType = Utils.RECORDING_TYPE_ALL;
		startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getPage());
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Clearing this means a later resume without a new search result does not reopen the
		// loading dialog.
		mActivityResultNewSearch = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// onActivityResult runs before onResume, so a search returning OK has already set this
		// flag by the time this check runs.
		if (mActivityResultNewSearch) {
			showProgressDialog("Loading...");
		}
		// The downloaded file is removed when the activity comes back to the front, so the local
		// copy lives only until the next resume.
		if (mDeleteRecording) {
			deleteRecordingFromFile(mRecordingFilePath);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		switch (requestCode) {
		case SEARCH_RECORDINGS_REQUEST_CODE:
			switch (resultCode) {
			case RESULT_OK:
				// Each new search resets paging to page 1 of 1 with a zero total, so stale arrows
				// vanish until the new count arrives.
				mActivityResultNewSearch = true;
				mPageIndex = 1;
				mTotalNumberOfPages = 1;
				mTotalRecordings = 0;
				mStartDate = data.getExtras().getString("StartDate");
				mStopDate = data.getExtras().getString("EndDate");
				mStartTime = data.getExtras().getString("StartTime");
				mStopTime = data.getExtras().getString("EndTime");
				mType = data.getExtras().getString("RecordingType");
				// The count and list requests run independently. Either callback may update the
				// title first, and the count callback's update carries the real total.
				if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
					getRecordingCount(mDevice.getId(), DataController.getInstance(getApplicationContext()).getSessionId(), mStartTime, mStopTime);
				}
				startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getPage());
				break;
			case RESULT_CANCELED:
				mActivityResultNewSearch = false;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		getSupportMenuInflater().inflate(R.menu.recording_list, menu);
		// Arrows show only when the total exceeds one page. For example, 250 recordings on page 2
		// of 3 show both arrows, while exactly 100 recordings show neither.
		if (mTotalRecordings > PAGE_LIMIT) {
			if (mPageIndex < mTotalNumberOfPages) {
				menu.findItem(R.id.action_navigation_next).setVisible(true);
			}
			if (mPageIndex > 1) {
				menu.findItem(R.id.action_navigation_previous).setVisible(true);
			}
		} else {
			menu.findItem(R.id.action_navigation_next).setVisible(false);
			menu.findItem(R.id.action_navigation_previous).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_navigation_previous:
			// The page bounds are not rechecked here. They rely on onCreateOptionsMenu hiding the
			// arrow that would leave the range.
			mPageIndex--;
			startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getPage());
			break;
		case R.id.action_navigation_next:
			mPageIndex++;
			startSearch(mType, mStartDate, mStopDate, mStartTime, mStopTime, getPage());
			break;
		case R.id.action_search:
			// The search screen's result is handled in onActivityResult under this request code.
			startActivityForResult(new Intent(getApplicationContext(), SearchRecordingActivity.class), SEARCH_RECORDINGS_REQUEST_CODE); 
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed");
	}

	@Override
	public void onRecordingListItemClick(int index) {
		Log.d(TAG, "onRecordingListItemClick");
		if (DataController.getInstance(getApplicationContext()).isNetworkAvailable()) {
			// Cleared before the new download so an older file path is not deleted on resume while
			// this one is loading.
			mDeleteRecording = false;
			showProgressDialog("Loading...");
			mRecording = mDevice.getRecordingAtIndex(index);
			if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
				// Both download paths below use the URL built here for the server's version.
				mRecordingUrl = Utils.buildRecordingUrlV2(mSsl, mHost, mPort, mRecording.getRecordingId(), DataController.getInstance(getApplicationContext()).getSessionId());
			} else {
				mRecordingUrl = Utils.buildRecordingUrlV1(mSsl, mHost, mPort, mDevice.getId(), mRecording.getStartTime(), DataController.getInstance(getApplicationContext()).getSessionId());
			}
			// With the warning on, the download waits for onGetRecordingSizeComplete, which may
			// ask the user first. Without it, the download starts at once.
			if (mSharedPrefs.isFileSizeWarning()) {
				mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60000);
				mVHSApi.getRecordingSize(mRecording.getRecordingId(), DataController.getInstance(getApplicationContext()).getSessionId());
			} else {
				startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
			}
		} else {
			showErrorDialog("View Recording", "No Internet or WIFI connection available.");
		}
	}

	@Override
	public void onGetRecordingCountComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onGetRecordingCountComplete");
		// Reset before parsing. A null or non-200 response leaves the total at 0 and does not
		// update the title.
		mTotalRecordings = 0;
		if (httpResponse != null) {
			int status = httpResponse.getStatus();
			try {
				if (status == 200) {
					JSONObject jsonData = new JSONObject(httpResponse.getBodyAsString());
					if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
						JSONObject events = jsonData.getJSONObject("events");
						JSONObject statistics = events.getJSONObject("statistics");
						JSONObject filtered = statistics.getJSONObject("filtered");
						JSONObject totals = filtered.getJSONObject(mDevice.getName());
						// Counts are only added for devices that are not video encoders, so for
						// encoders the total stays 0 and one page is shown.
						if (!mDevice.getCapabilities().isVideoEncoder()) {
							String alarmEvents;
							try {
								// Each missing key falls back to "0", so absent categories add
								// nothing instead of failing the whole count.
								alarmEvents = totals.getString("a");
							} catch (JSONException e) {
								e.printStackTrace();
								alarmEvents = "0";
							}
							String scheduledEvents;
							try {
								scheduledEvents = totals.getString("cr");
							} catch (JSONException e) {
								e.printStackTrace();
								scheduledEvents = "0";
							}
							String manualEvents;
							try {
								manualEvents = totals.getString("mr");
							} catch (JSONException e) {
								e.printStackTrace();
								manualEvents = "0";
							}
							// Index 0 sums all three categories, and 1 to 3 pick one each. For
							// example, a=5, cr=10 and mr=2 give 17 for index 0 and 10 for index 2.
							switch (Utils.getRecordingTypeIndex(mType)) {
							case 0:
								mTotalRecordings += Integer.parseInt(alarmEvents);
								mTotalRecordings += Integer.parseInt(scheduledEvents);
								mTotalRecordings += Integer.parseInt(manualEvents);
								break;
							case 1:
								mTotalRecordings += Integer.parseInt(alarmEvents);
								break;  
							case 2:
								mTotalRecordings += Integer.parseInt(scheduledEvents);
								break;
							case 3:
								mTotalRecordings += Integer.parseInt(manualEvents);
								break;
							}
						}
					}
					// A non-numeric count or a missing nested object throws into the outer catch,
					// so this log line and the title update are skipped. Any sums added before the
					// throw remain.
					Log.i(TAG, "total recordings " + mTotalRecordings);
					updatePagingTitle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onListRecordingsComplete(HttpResponse httpResponse, String deviceName) {
		Log.d(TAG, "onListRecordingsComplete");
		updatePagingTitle();
		hideProgressDialog();
		// The device's stored list is emptied before the response is checked, so a failed request
		// leaves no old recordings in the shared model.
		DataController.getInstance(getApplicationContext()).getDeviceForKey(deviceName).getRecordings().clear();
		if (httpResponse != null) {
			if (httpResponse.getStatus() == 200) {
				// When the body holds no recordings, the adapter is rebound straight away to the
				// now-empty list, skipping the parse task.
				if (Utils.isRecordings(httpResponse.getBodyAsString())) {
					startParseRecordingsAsyncTask(httpResponse.getBodyAsString(), deviceName, true);
				} else {
					mRecordingListFragment.setListAdapterForDevice(deviceName);
				}
			}
		}
	}

	@Override
	public void onParseRecordingsComplete() {
		Log.d(TAG, "onParseRecordingsComplete");
		cancelParseRecordingsAsyncTask();
		// mDevice is refetched from the shared model so that index lookups on click use the
		// freshly parsed recordings.
		mDevice = DataController.getInstance(getApplicationContext()).getDeviceForKey(mDevice.getName());
		mRecordingListFragment.setListAdapterForDevice(mDevice.getName());
	}

	@Override
	public void onParseRecordingsError(String title, String message) {
		Log.d(TAG, "onParseRecordingsError");
		showErrorDialog(title, message);
	}

	@Override
	public void onGetRecordingSizeComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onGetRecordingSizeComplete");
		if (httpResponse != null) {
			if (httpResponse.getStatus() == 200) {
				// The size comes from the length of the fetched body in bytes, which is divided by
				// 1000 below.
				long contentLength = httpResponse.getBody().length;
				if (contentLength != -1) {
					contentLength = contentLength / 1000; // Convert to Kilobytes
					Log.i(TAG, "Content Length Kilobytes " + contentLength);
					// For example, 12,000,000 bytes become 12000 kilobytes, which is at least
					// 10240, so the alert is shown. At 5,000,000 bytes (5000) the download starts
					// directly.
					if (contentLength >= 10240) {
						showAlertDialog("Play recording", "Video file is greater than 10 Megabytes and may take a little time to download, do you wish to continue?", "Yes", "No");
					} else {
						startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
					}
				}
			}
		}
	}

	@Override
	public void onDownloadRecordingComplete(String recordingFilePath) {
		Log.d(TAG, "onDownloadRecordingComplete");
		hideProgressDialog();
		// The cancel runs later from the handler and only acts if the task still reports RUNNING.
		cancelDownloadRecordingAsyncTask();
		// Update file system with new file
		new MediaScannerNotifier(getApplicationContext(), recordingFilePath, null);
		// The path is kept so onResume can delete this file once the activity returns to the
		// front.
		mRecordingFilePath = recordingFilePath;
		mDeleteRecording = true;
	}

	@Override
	public void onDownloadRecordingFailed(String title, String message) {
		Log.d(TAG, "onDownloadRecordingFailed");
		hideProgressDialog();
		cancelDownloadRecordingAsyncTask();
		showErrorDialog(title, message);
	}

	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");
		hideErrorDialog();
	}

	@Override
	public void onPositiveButtonAlertDialog() {
		Log.d(TAG, "onPositiveButtonAlertDialog");
		hideAlertDialog();
		startDownloadRecordingAsyncTask(mRecordingUrl, mRecording.getRecordingId());
	}

	@Override
	public void onNegativeButtonAlertDialog() {
		Log.d(TAG, "onNegativeButtonAlertDialog");
		// Declining ends the click flow, so the loading dialog opened on click is closed as well.
		hideProgressDialog();
		hideAlertDialog();
	}

	@Override
	public void onRequestFailed(String title, String message) {
		Log.d(TAG, "onRequestFailed");
		hideProgressDialog();
		showErrorDialog(title, message);
	}

	private void updatePagingTitle() {
		Log.d(TAG, "updatePagingTitle");
		// Ceiling division with a floor of one page. For example, 250 gives 2 + 1 = 3 pages, 200
		// gives 2, and 0 gives 0, which the next check raises to 1.
		mTotalNumberOfPages = (mTotalRecordings % PAGE_LIMIT == 0) ? mTotalRecordings / PAGE_LIMIT : (mTotalRecordings / PAGE_LIMIT) + 1;
		if (mTotalNumberOfPages == 0) {
			mTotalNumberOfPages = 1;
		}
		setTitle("Recordings - Page " + mPageIndex + " of " + mTotalNumberOfPages);
		// Rebuilds the menu so the arrow visibility matches the new page count.
		supportInvalidateOptionsMenu();
	}

	/**
	 * The page number, as listRecordings takes it: it pages older servers by number and turns it
	 * into the version-two offset, (page - 1) * PAGE_LIMIT.
	 */
	private int getPage() {
		Log.d(TAG, "getPage");
		return mPageIndex;
	}

	private void getRecordingCount(String deviceId, String sessionId, String startTime, String stopTime) {
		Log.d(TAG, "getRecordingCount");
		// Its answer arrives in onGetRecordingCountComplete.
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60000);
		mVHSApi.getRecordingCount(deviceId, sessionId, startTime, stopTime);
	}

	private void startSearch(String recordingType, String startDate, String stopDate, String startTime, String stopTime, int page) {
		Log.d(TAG, "startSearch");
		showProgressDialog("Loading...");
		mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60000);
		// The video-encoder flag is false when capabilities are null. The camera number must parse
		// as an integer or parseInt throws before any request is made.
		mVHSApi.listRecordings(mDevice.getName(), mDevice.getCapabilities() != null && mDevice.getCapabilities().isVideoEncoder(), mDevice.getId(), DataController.getInstance(getApplicationContext()).getSessionId(), recordingType, startDate, stopDate, startTime, stopTime, DataController.getInstance(getApplicationContext()).isServerVersionTwo(), page, Integer.parseInt(mDevice.getCameraNumber()));
	}

	private void startParseRecordingsAsyncTask(String responseString, String deviceName, boolean isSearchEvent) {
		Log.d(TAG, "startParseRecordingsAsyncTask");
		mParseRecordingsAsyncTask = new ParseRecordingsAsyncTask(this, isSearchEvent);
		mParseRecordingsAsyncTask.execute(responseString, deviceName);
	}

	private void cancelParseRecordingsAsyncTask() {
		Log.d(TAG, "cancelParseRecordingsAsyncTask");
		// Posted to the handler so the status check and cancel run after the current callback
		// returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only a running task is cancelled. A task that has already finished is left
				// alone.
				if (mParseRecordingsAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mParseRecordingsAsyncTask.cancel(true);
				}
			}
		});
	}

	private void startDownloadRecordingAsyncTask(String recordingUrl, String fileName) {
		Log.d(TAG, "startDownloadRecordingAsyncTask");
		mDownloadRecordingAsyncTask = new DownloadRecordingAsyncTask(this);
		mDownloadRecordingAsyncTask.execute(recordingUrl, fileName);
	}

	private void cancelDownloadRecordingAsyncTask() {
		Log.d(TAG, "cancelDownloadRecordingAsyncTask");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadRecordingAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mDownloadRecordingAsyncTask.cancel(true);
				}
			}
		});
	}

	private void showProgressDialog(String message) {
		Log.d(TAG, "showProgressDialog");
		// DialogFragment.show() will take care of adding the fragment in a transaction. We also want to remove any currently showing dialog, 
		// so make our own transaction and take care of that here.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Any dialog already showing under this tag is removed in the same transaction that shows
		// the new one, so at most one progress dialog exists.
		Fragment frag = mFragmentManager.findFragmentByTag("progressDialog");
		if (frag != null) {
			ft.remove(frag);
		}
		ProgressDialogFragment.newInstance(message).show(ft, "progressDialog");
	}

	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog");
		// Posting defers the removal until after the current callback. If no dialog with the tag
		// exists at that time, nothing is committed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment frag = mFragmentManager.findFragmentByTag("progressDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}
		});
	}

	private void showErrorDialog(String title, String message) {
		Log.d(TAG, "showErrorDialog");
		// DialogFragment.show() will take care of adding the fragment in a transaction. We also want to remove any currently showing dialog, 
		// so make our own transaction and take care of that here.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
		if (frag != null) {
			ft.remove(frag);
		}
		ErrorDialogFragment.newInstance(title, message).show(ft, "errorDialog");
	}

	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}
		});
	}

	private void showAlertDialog(String title, String message, String positiveButton, String negativeButton) {
		Log.d(TAG, "showAlertDialog");
		// Same replace-then-show pattern as the progress and error dialogs, under its own tag.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		AlertDialogFragment.newInstance(title, message, positiveButton, negativeButton).show(ft, "alertDialog");
	}

	private void hideAlertDialog() {
		Log.d(TAG, "hideAlertDialog");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});
	}

	public void deleteRecordingFromFile(String filePath) {
		Log.d(TAG, "deleteRecordingFromFile");
		// new File throws NullPointerException on a null path. A file that no longer exists is
		// skipped silently.
		File file = new File(filePath);
		if (file != null && file.exists()) {
			file.delete();
			Log.i(TAG, "Recording deleted");
		}
	}
}
