/*
 * Lists saved accounts and, when one is tapped, signs into the video host server through a chain
 * of steps before opening the device list. Each step is a VHSApi request or a parse task, and its
 * completion callback starts the next step: check user, get version, login, list devices, then
 * capabilities and possibly sources for version-two servers only. Host, version flags, session id
 * and the device map live in the DataController singleton, which later steps read back. mAccount,
 * mAccountIndex and mVHSApi are set by the tap and relied on by every callback after it. A
 * progress dialog covers the chain and is removed when the chain ends or reports an error.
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
import com.lanvirel.asg.asynctasks.ParseCapabilitiesAsyncTask;
import com.lanvirel.asg.asynctasks.ParseDevicesAsyncTask;
import com.lanvirel.asg.asynctasks.ParseSourcesAsyncTask;
import com.lanvirel.asg.fragments.AccountListFragment;
import com.lanvirel.asg.fragments.AlertDialogFragment;
import com.lanvirel.asg.fragments.ErrorDialogFragment;
import com.lanvirel.asg.fragments.ProgressDialogFragment;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.model.Account;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Device;
import com.lanvirel.asg.model.Sources;
import com.lanvirel.asg.util.Constants;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountListActivity extends SherlockFragmentActivity implements
		AccountListFragment.OnAccountListItemClickListener,
		AccountListFragment.OnAccountListItemLongClickListener,
		AlertDialogFragment.OnAlertDialogListener,
		ErrorDialogFragment.OnErrorDialogListener,
		VHSApi.OnGetVersionListener, VHSApi.OnLoginListener,
		VHSApi.OnListDevicesListener,
		ParseDevicesAsyncTask.OnParseDevicesListener,
		VHSApi.OnGetCapabilitiesListener,
		ParseCapabilitiesAsyncTask.OnParseCapabilitiesListener,
		VHSApi.OnGetSourcesListener,
		ParseSourcesAsyncTask.OnParseSourcesListener,
		VHSApi.OnCheckUserListener {

	private static final String TAG = AccountListActivity.class.getSimpleName();
	private Handler mHandler;
	private FragmentManager mFragmentManager;
	private AccountListFragment mAccountListFragment;
	private ParseDevicesAsyncTask mParseDevicesAsyncTask;
	private ParseCapabilitiesAsyncTask mParseCapabilitiesAsyncTask;
	private ParseSourcesAsyncTask mParseSourcesAsyncTask;
	private Account mAccount;
	/**
	 * Replaced once the portal host is known, either from the check-user response or the fallback
	 * in onRequestFailed, so every later request in the chain goes to that host.
	 */
	private VHSApi mVHSApi;
	/**
	 * Index of the account last tapped, edited or marked for deletion; onPositiveButtonAlertDialog
	 * and startDeviceListActivity read it back later, so it must be set before either runs.
	 */
	private int mAccountIndex;

	/*
	 * Lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_account_list);
		mHandler = new Handler();
		mFragmentManager = getSupportFragmentManager();
		mAccountListFragment = (AccountListFragment) mFragmentManager
				.findFragmentById(R.id.account_list_fragment);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Reloading on every resume picks up accounts added, edited or deleted in
		// AddAccountActivity when this activity returns to the front.
		setAccountListFragmentAdapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/*
	 * Methods dealing with menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		getSupportMenuInflater().inflate(R.menu.account_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.add_account:
			startActivity(new Intent(this, AddAccountActivity.class));
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed");
	}

	/*
	 * Methods dealing with listeners
	 */

	@Override
	public void onAccountListItemClick(int index) {
		Log.d(TAG, "onAccountListItemClick");
		// Without a network the chain never starts and only an error dialog is shown.
		if (DataController.getInstance(getApplicationContext())
				.isNetworkAvailable()) {
			showProgressDialog("Loading...");
			mAccountIndex = index;
			mAccount = DataController.getInstance(getApplicationContext())
					.getAccountAtIndex(mAccountIndex);
			// The first request goes to a fixed host; only the check-user step learns which portal
			// host the account belongs to.
			mVHSApi = new VHSApi(this, "www.videohost.example", "80",
					mAccount.getUserName(), mAccount.getPassword(), 60000);
			mVHSApi.checkUser(mAccount.getUserName());
		} else {
			showErrorDialog("Account Login",
					"No Internet or WIFI connection available.");
		}
	}

	@Override
	public void onAccountListItemEdit(int index) {
		Log.d(TAG, "onAccountListItemEdit");
		mAccountIndex = index;
		Intent intent = new Intent(getApplicationContext(),
				AddAccountActivity.class);
		intent.putExtra("Edit", true);
		intent.putExtra("AccountIndex", mAccountIndex);
		startActivity(intent);
	}

	@Override
	public void onAccountListItemDelete(int index) {
		Log.d(TAG, "onAccountListItemDelete");
		mAccountIndex = index;
		// Deletion waits for confirmation; mAccountIndex carries the chosen row to
		// onPositiveButtonAlertDialog.
		showAlertDialog("Delete?", "This account will be deleted.", "Delete",
				"Cancel");
	}

	@Override
	public void onPositiveButtonAlertDialog() {
		Log.d(TAG, "onPositiveButtonAlertDialog");
		hideAlertDialog();
		// Accounts are deleted by name, looked up from the stored index, and the list is then
		// reloaded so the removed row disappears.
		DataController
				.getInstance(getApplicationContext())
				.deleteAccount(
						DataController
								.getInstance(getApplicationContext())
								.getAccountAtIndex(mAccountIndex)
								.getAccountName());
		setAccountListFragmentAdapter();
	}

	@Override
	public void onNegativeButtonAlertDialog() {
		Log.d(TAG, "onNegativeButtonAlertDialog");
		hideAlertDialog();
	}

	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");
		hideErrorDialog();
	}

	@Override
	public void onCheckUserComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onCheckUserComplete");
		// Only a 200 response continues the chain from here.
		if ((httpResponse != null) && (httpResponse.getStatus() == 200)) {
			try {
				// The body must carry a portal field; a parse failure is routed to onRequestFailed
				// as Check User, which falls back to the default portal instead of stopping.
				JSONObject jsonObject = new JSONObject(
						httpResponse.getBodyAsString());
				String portal = jsonObject.getString("portal");
				DataController.getInstance(getApplicationContext()).setHost(portal);
				// The client is rebuilt so the version request and every request after it go to
				// the returned portal.
				mVHSApi = new VHSApi(this, portal, "80",
						mAccount.getUserName(), mAccount.getPassword(), 60000);
				mVHSApi.getVersion();
			} catch (Exception e) {
				e.printStackTrace();
				onRequestFailed("Check User", e.getMessage());
			}
		}
	}

	@Override
	public void onGetVersionComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onGetVersionComplete");
		if ((httpResponse != null) && (httpResponse.getStatus() == 200)) {
			try {
				JSONObject jsonObject = new JSONObject(
						httpResponse.getBodyAsString());
				// The version is read as characters 0 and 2, so "2.1" gives major '2' and minor
				// '1'; single digit characters compare in the same order as the numbers.
				String versionString = jsonObject.getString("version");
				char major = versionString.charAt(0);
				char minor = versionString.charAt(2);
				Log.i(TAG, "Major " + major);
				Log.i(TAG, "Minor " + minor);
				// Both flags are reset first so values from an earlier account do not carry over.
				// Worked: "1.9" leaves both false, "2.0" sets only ServerVersionTwo, and "2.1" or
				// "3.0" sets both.
				DataController.getInstance(getApplicationContext())
						.setServerVersionTwo(false);
				DataController.getInstance(getApplicationContext())
						.setServerVersionTwoTen(false);
				if (major >= '2') {
					DataController.getInstance(getApplicationContext())
							.setServerVersionTwo(true);
				}
				if (major > '2' || (major == '2' && minor >= '1')) {
					DataController.getInstance(getApplicationContext())
							.setServerVersionTwoTen(true);
				}
				// The login request takes the version-two flag that was just set above.
				mVHSApi.login(mAccount.getUserName(), mAccount.getPassword(),
						DataController.getInstance(getApplicationContext())
								.isServerVersionTwo());
			} catch (Exception e) {
				e.printStackTrace();
				onRequestFailed("Get Version", "Request Failed: " + e.getMessage());
			}
		}
	}

	@Override
	public void onLoginComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onLoginComplete");
		if ((httpResponse != null) && (httpResponse.getStatus() == 200)) {
			try {
				JSONObject jsonObject = new JSONObject(
						httpResponse.getBodyAsString());
				JSONObject jsonSessionData = jsonObject
						.getJSONObject("session");
				// Version-two servers name the session fields name and id, older ones SESSION_NAME
				// and SESSION_ID; either way they are joined as name=id, so name "sid" and id
				// "abc" give "sid=abc".
				String name = DataController.getInstance(
						getApplicationContext()).isServerVersionTwo() ?
						jsonSessionData.getString("name")
						: jsonSessionData.getString("SESSION_NAME");
				String id = DataController.getInstance(getApplicationContext())
						.isServerVersionTwo() ?
						jsonSessionData.getString("id")
						: jsonSessionData.getString("SESSION_ID");
				String sessionID = String.format("%s=%s", name, id);
				// Stored so the capability and source requests can send the same session id.
				DataController.getInstance(getApplicationContext()).setSessionId(
						sessionID);
				mVHSApi.listDevices(sessionID,
						DataController.getInstance(getApplicationContext())
								.isServerVersionTwo());
			} catch (Exception e) {
				e.printStackTrace();
				onRequestFailed("Login", "Request Failed: " + e.getMessage());
			}
		}
	}

	@Override
	public void onListDevicesComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onListDevicesComplete");
		if ((httpResponse != null) && (httpResponse.getStatus() == 200)) {
			// Parsing runs in a ParseDevicesAsyncTask; the chain resumes in onParseDevicesComplete
			// or onParseDevicesError.
			startParseDevicesAsyncTask(httpResponse.getBodyAsString());
		}
	}

	@Override
	public void onParseDevicesComplete() {
		Log.d(TAG, "onParseDevicesComplete");
		cancelParseDevicesAsyncTask();
		// Only version-two servers fetch capabilities; older ones go straight to the device list.
		if (DataController.getInstance(getApplicationContext())
				.isServerVersionTwo()) {
			mVHSApi.getCapabilities(DataController
					.getInstance(getApplicationContext()).getSessionId());
		} else {
			hideProgressDialog();
			startDeviceListActivity();
		}
	}

	@Override
	public void onParseDevicesError(String action, String errorMessage) {
		Log.d(TAG, "onParseDevicesError");
		cancelParseDevicesAsyncTask();
		hideProgressDialog();
		showErrorDialog(action, errorMessage);
	}

	@Override
	public void onGetCapabilitiesComplete(HttpResponse httpResponse) {
		Log.d(TAG, "onGetCapabilitiesComplete");
		if ((httpResponse != null) && (httpResponse.getStatus() == 200)) {
			startParseCapabilitiesAsyncTask(httpResponse.getBodyAsString());
		}
	}

	@Override
	public void onParseCapabilitiesComplete() {
		Log.d(TAG, "onParseCapabilitiesComplete");
		cancelParseCapabilitiesAsyncTask();
		// Builds a query fragment naming every device with more than one source, e.g. ids 7 and 9
		// give "&deviceid[]=7&deviceid[]=9".
		StringBuilder encoders = new StringBuilder();
		boolean foundEncoders = false;
		for (int i = 0; i < DataController
				.getInstance(getApplicationContext()).getDevices()
				.size(); i++) {
			Device device = DataController
					.getInstance(getApplicationContext()).getDeviceAtIndex(
							i);
			if (device.getCapabilities().getNumberOfSources() > 1) {
				String encoderID = "&deviceid[]=" + device.getId();
				encoders.append(encoderID);
				foundEncoders = true;
			}
		}
		// Sources are requested only when at least one such device exists; otherwise the chain
		// ends here.
		if (foundEncoders) {
			mVHSApi.getSources(encoders.toString(), DataController
					.getInstance(getApplicationContext()).getSessionId());
		} else {
			hideProgressDialog();
			startDeviceListActivity();
		}
	}

	@Override
	public void onParseCapabilitiesError(String action, String errorMessage) {
		Log.d(TAG, "onParseCapabilitiesError");
		cancelParseCapabilitiesAsyncTask();
		hideProgressDialog();
		showErrorDialog(action, errorMessage);
	}

	@Override
	public void onGetSourcesComplete(HttpResponse httpResponse,
			org.apache.http.HttpResponse apacheResponse) {
		Log.d(TAG, "onGetSourcesComplete");
		if ((httpResponse != null) && (httpResponse.getStatus() == 200)) {
			startParseSourcesAsyncTask(httpResponse.getBodyAsString());
		}
	}

	@Override
	public void onParseSourcesComplete() {
		cancelParseSourcesAsyncTask();
		// Each device with sources is split into one clone per enabled video encoder channel;
		// deviceNames records the original devices so they can be dropped.
		ArrayList<Device> clonedDevices = new ArrayList<Device>();
		ArrayList<String> deviceNames = new ArrayList<String>();
		for (int i = 0; i < DataController
				.getInstance(getApplicationContext()).getDevices()
				.size(); i++) {
			Device device = DataController
					.getInstance(getApplicationContext()).getDeviceAtIndex(
							i);
			Sources src = device.getSources();
			if (src != null) {
				deviceNames.add(device.getName());
				Log.d(TAG, "device sources not null");
				boolean[] channelStates = device.getSources()
						.getVideoEncoderStates();
				if (channelStates.length > 0) {
					// j is one-based because it labels the clone, while the array is zero-based,
					// hence the j - 1 index.
					for (int j = 1; j <= channelStates.length; j++) {
						if (channelStates[j - 1]) {
							clonedDevices.add(device.clone(device,
									String.valueOf(j)));
						}
					}
				}
			}
		}
		// The map is rewritten only when more than one clone exists in total. Example: states
		// [true, false, true] on one device give clones "1" and "3", so the entries keyed by the
		// recorded names are removed through keySet and both clones added; a single enabled
		// channel leaves the map unchanged.
		if (clonedDevices.size() > 1) {
			DataController.getInstance(getApplicationContext()).getDevices()
					.keySet().removeAll(deviceNames);
			for (Device clonedDevice : clonedDevices) {
				DataController.getInstance(getApplicationContext())
						.addDevice(clonedDevice);
			}
		}
		hideProgressDialog();
		// Reached whether or not the device map was rewritten above.
		startDeviceListActivity();
	}

	@Override
	public void onParseSourcesError(String action, String errorMessage) {
		Log.d(TAG, "onParseSourcesError");
		cancelParseSourcesAsyncTask();
		hideProgressDialog();
		showErrorDialog(action, errorMessage);
	}

	@Override
	public void onRequestFailed(String action, String errorMessage) {
		Log.d(TAG, "onRequestFailed");
		// A failed check-user step does not end the chain: the host falls back to
		// Constants.HVR_PORTAL and the chain continues with the version request. Any other action
		// ends the chain with an error dialog.
		if (action.equalsIgnoreCase("Check User")) {
			DataController.getInstance(getApplicationContext()).setHost(
					Constants.HVR_PORTAL);
			mVHSApi = new VHSApi(this, Constants.HVR_PORTAL, "80",
					mAccount.getUserName(), mAccount.getPassword(), 60000);
			mVHSApi.getVersion();
		} else {
			hideProgressDialog();
			showErrorDialog(action, errorMessage);
		}
	}

	/*
	 * Other methods
	 */

	private void setAccountListFragmentAdapter() {
		Log.d(TAG, "setAccountListFragmentAdapter");
		// Reloads the account list in DataController before the fragment rebuilds its adapter from
		// it.
		DataController.getInstance(getApplicationContext()).loadAccounts();
		mAccountListFragment.setListAdapter();
	}

	private void startDeviceListActivity() {
		Log.d(TAG, "startDeviceListActivity");
		// Reads the account again by index and copies port "80", user name and password into
		// DataController before the device list activity is started.
		mAccount = DataController.getInstance(getApplicationContext())
				.getAccountAtIndex(mAccountIndex);
		String port = "80";
		DataController.getInstance(getApplicationContext()).setPort(port);
		DataController.getInstance(getApplicationContext()).setUserName(
				mAccount.getUserName());
		DataController.getInstance(getApplicationContext()).setPassword(
				mAccount.getPassword());
		Intent intent = new Intent(getApplicationContext(),
				DeviceListActivity.class);
		startActivity(intent);
	}

	private void startParseDevicesAsyncTask(String data) {
		Log.d(TAG, "startParseDevicesAsyncTask");
		mParseDevicesAsyncTask = new ParseDevicesAsyncTask(this);
		mParseDevicesAsyncTask.execute(data);
	}

	private void cancelParseDevicesAsyncTask() {
		Log.d(TAG, "cancelParseDevicesAsyncTask");
		// Cancellation is posted to the main thread and applies only if the task is still RUNNING;
		// a task that has already finished is left alone.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if ((mParseDevicesAsyncTask != null)
						&& (mParseDevicesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
					mParseDevicesAsyncTask.cancel(true);
				}

			}
		});
	}

	private void startParseCapabilitiesAsyncTask(String data) {
		Log.d(TAG, "startParseCapabilitiesAsyncTask");
		mParseCapabilitiesAsyncTask = new ParseCapabilitiesAsyncTask(this);
		mParseCapabilitiesAsyncTask.execute(data);
	}

	private void cancelParseCapabilitiesAsyncTask() {
		Log.d(TAG, "cancelParseCapabilitiesAsyncTask");
		// Same posted, RUNNING-only cancellation as for the devices task.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if ((mParseCapabilitiesAsyncTask != null)
						&& (mParseCapabilitiesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
					mParseCapabilitiesAsyncTask.cancel(true);
				}
			}
		});
	}

	private void startParseSourcesAsyncTask(String data) {
		Log.d(TAG, "startParseSourcesAsyncTask");
		mParseSourcesAsyncTask = new ParseSourcesAsyncTask(this);
		mParseSourcesAsyncTask.execute(data);
	}

	private void cancelParseSourcesAsyncTask() {
		Log.d(TAG, "cancelParseSourcesAsyncTask");
		// Same posted, RUNNING-only cancellation as for the devices task.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if ((mParseSourcesAsyncTask != null)
						&& (mParseSourcesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
					mParseSourcesAsyncTask.cancel(true);
				}
			}
		});
	}

	private void showProgressDialog(String message) {
		Log.d(TAG, "showProgressDialog");
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Any dialog already under this tag is removed in the same transaction, so repeated calls
		// leave one progress dialog; show commits the transaction.
		Fragment frag = mFragmentManager.findFragmentByTag("progressDialog");
		if (frag != null) {
			ft.remove(frag);
		}

		ProgressDialogFragment progressDialog = ProgressDialogFragment
				.newInstance(message);
		progressDialog.show(ft, "progressDialog");
	}

	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog");
		// Removal is posted to the handler, so it runs after the current callback returns; if no
		// dialog is found nothing is committed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager
						.beginTransaction();
				Fragment frag = mFragmentManager
						.findFragmentByTag("progressDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}
		});
	}

	private void showErrorDialog(String action, String errorMessage) {
		Log.d(TAG, "showErrorDialog");
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Replacing any earlier error dialog in the same transaction keeps only one on screen.
		Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
		if (frag != null) {
			ft.remove(frag);
		}
		ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(
				action, errorMessage);
		errorDialog.show(ft, "errorDialog");
	}

	private void hideErrorDialog() {
		Log.d(TAG, "hideErrorDialog");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager
						.beginTransaction();
				Fragment frag = mFragmentManager
						.findFragmentByTag("errorDialog");
				if (frag != null) {
					ft.remove(frag).commit();
				}
			}
		});
	}

	private void showAlertDialog(String title, String message,
			String positiveButton, String negativeButton) {
		Log.d(TAG, "showAlertDialog");
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Replacing any earlier alert in the same transaction keeps only one confirmation on
		// screen.
		Fragment prev = mFragmentManager.findFragmentByTag("alertDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
				title, message, positiveButton, negativeButton);
		alertDialog.show(ft, "alertDialog");
	}

	private void hideAlertDialog() {
		Log.d(TAG, "hideAlertDialog");
		// Posted like the other hide methods, so the alert is removed after the button callback
		// returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = mFragmentManager
						.beginTransaction();
				Fragment prev = mFragmentManager
						.findFragmentByTag("alertDialog");
				if (prev != null) {
					ft.remove(prev).commit();
				}
			}
		});
	}
}
