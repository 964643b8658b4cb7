/*
 * Form for creating a new account or editing an existing one, chosen by the "Edit" intent extra.
 * In edit mode the fields are filled from the account at the passed index, and its original name
 * is kept so a save can update that entry even if the name was changed. Saving checks that all
 * three fields are non-blank, then adds or updates the account through DataController and closes
 * the screen; otherwise an error dialog is shown.
 */
package com.lanvirel.asg;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.asg.fragments.ErrorDialogFragment;
import com.lanvirel.asg.model.Account;
import com.lanvirel.asg.model.DataController;

public class AddAccountActivity extends SherlockFragmentActivity implements
		ErrorDialogFragment.OnErrorDialogListener {

	private static final String TAG = AddAccountActivity.class.getSimpleName();
	private Handler mHandler;
	private FragmentManager mFragmentManager;
	private EditText mAccountNameView;
	private EditText mUserNameView;
	private EditText mPasswordView;
	private Account mAccount;
	private boolean mEdit;
	private int mAccountIndex;
	/**
	 * Account name at the time editing began; updateAccount is keyed by it because the user may
	 * change the name field.
	 */
	private String mAccountToUpdate;

	/*
	 * Lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_add_account);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mHandler = new Handler();
		mFragmentManager = getSupportFragmentManager();
		mUserNameView = (EditText) findViewById(R.id.user_name);
		mPasswordView = (EditText) findViewById(R.id.password);
		mAccountNameView = (EditText) findViewById(R.id.account_name);

		mEdit = false;
		// Missing extras or Edit set to false mean add mode, leaving the fields empty and
		// mAccountIndex unused.
		if ((getIntent().getExtras() != null)
				&& (getIntent().getExtras().getBoolean("Edit"))) {
			setTitle("Edit Account");
			mEdit = true;
			mAccountIndex = getIntent().getExtras().getInt("AccountIndex");
			mAccount = DataController.getInstance(getApplicationContext())
					.getAccountAtIndex(mAccountIndex);
			mAccountToUpdate = mAccount.getAccountName();
			mUserNameView.setText(mAccount.getUserName());
			mPasswordView.setText(mAccount.getPassword());
			mAccountNameView.setText(mAccount.getAccountName());
		}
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
		getSupportMenuInflater().inflate(R.menu.add_account, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.dialog_save:
			if (isValidDetails()) {
				// Fields are trimmed before saving, and the fourth Account argument is the same
				// fixed host for new and edited accounts.
				mAccount = new Account(mAccountNameView.getText().toString()
						.trim(), mUserNameView.getText().toString().trim(),
						mPasswordView.getText().toString().trim(),
						"video.videohost.example");
				// Edit mode replaces the entry found under the original name; add mode appends a
				// new account.
				if (mEdit) {
					DataController.getInstance(getApplicationContext())
							.updateAccount(mAccountToUpdate, mAccount);
				} else {
					DataController.getInstance(getApplicationContext())
							.addAccount(mAccount);
				}
				finish();
			} else {
				showErrorDialog(mEdit ? "Edit Account" : "Add Account",
						"Failed. Please enter username, password and account name.");
			}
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
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirel.asg.fragments.ErrorDialogFragment.OnErrorDialogListener
	 * #onOkErrorDialog()
	 */
	@Override
	public void onOkErrorDialog() {
		Log.d(TAG, "onOkErrorDialog");
		hideErrorDialog();
	}

	/*
	 * Other methods
	 */

	private boolean isValidDetails() {
		Log.d(TAG, "isValidDetails");
		boolean valid = true;
		// Whitespace-only input counts as empty, e.g. "   " trims to length 0 and fails
		// validation.
		if ((mUserNameView.getText().toString().trim().length() == 0)
				|| (mPasswordView.getText().toString().trim().length() == 0)
				|| (mAccountNameView.getText().toString().trim().length() == 0)) {
			valid = false;
		}
		return valid;
	}

	private void showErrorDialog(String action, String errorMessage) {
		Log.d(TAG, "showErrorDialog");
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// An existing error dialog is removed in the same transaction so only one is shown.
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
		// Removal is posted to the main-thread handler and runs after the current callback
		// returns; nothing is committed if no dialog is found.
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
}
