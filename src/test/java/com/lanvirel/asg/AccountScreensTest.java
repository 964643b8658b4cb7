/*
 * Robolectric tests of the account screens: the account list, the add and edit form it launches,
 * settings, and the no-network path. Each test starts from a reset data controller and a freshly
 * set-up AccountListActivity. Helpers pick a menu item, capture the intent the list started, build
 * the target activity from that intent and fill its fields. They then pause and resume the list so
 * it shows the saved changes. Dialogs are read through ShadowAlertDialog's latest dialog.
 */
package com.lanvirel.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListView;


import com.lanvirel.asg.fragments.AccountListFragment;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.storage.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private ActivityController<AccountListActivity> controller;
    private AccountListActivity accounts;

    @Before
    public void setUp() throws Exception {
        // DataController is reached through a static getInstance, so without this reset, accounts
        // from an earlier test would show up here.
        TestSupport.resetDataController();
        controller = Robolectric.buildActivity(AccountListActivity.class).setup();
        accounts = controller.get();
    }

    private ListView list() {
        // Looks the fragment up by its layout id on every call, so the list is still found after
        // the activity pauses and resumes.
        return ((AccountListFragment) accounts.getSupportFragmentManager().findFragmentById(R.id.account_list_fragment)).getListView();
    }

    private String row(int index) {
        return list().getAdapter().getItem(index).toString();
    }

    /** Opens AddAccountActivity from the intent the list started, fills it in and saves. */
    private AddAccountActivity saveForm(Intent intent, String name, String user, String password) {
        // Built from the list's own intent, so extras such as the edit flag reach the form exactly
        // as the app passes them.
        AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.account_name)).setText(name);
        ((EditText) form.findViewById(R.id.user_name)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        TestSupport.select(form, R.id.dialog_save);
        return form;
    }

    private void addAccount(String name, String user, String password) {
        TestSupport.select(accounts, R.id.add_account);
        Intent intent = shadowOf(accounts).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), intent.getComponent().getClassName());
        // A finishing form shows that the save was accepted. A refused save leaves the form open,
        // as the empty-field test checks.
        assertTrue(saveForm(intent, name, user, password).isFinishing());
        // Pause then resume runs the list's lifecycle callbacks so it shows the newly saved
        // account.
        controller.pause().resume();
    }

    private AlertDialog longPress(int index) {
        // Calls the long-click listener directly, with the index as both position and id. In these
        // tests, item 0 of the returned menu edits and item 1 deletes.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, index, index);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startListsSavedAccountsEvenAfterRestart() {
        assertEquals(0, list().getAdapter().getCount());
        addAccount("Home", "alice", "secret");
        // Resets the controller with the quiet variant. The fresh activity must still list one
        // row, so the account has to come back from stored data and not from the earlier instance.
        TestSupport.resetDataControllerQuietly();
        AccountListActivity again = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        ListView listView = ((AccountListFragment) again.getSupportFragmentManager().findFragmentById(R.id.account_list_fragment)).getListView();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Home", listView.getAdapter().getItem(0));
    }

    @Test
    public void addAccountShowsItAndAnEmptyFieldIsRefused() {
        addAccount("Office", "bob", "pw");
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Office", row(0));

        TestSupport.select(accounts, R.id.add_account);
        // An empty user name must be refused: the form stays open, the error message appears, and
        // the account count stays at one.
        AddAccountActivity form = saveForm(shadowOf(accounts).getNextStartedActivity(), "Empty", "", "pw");
        assertFalse(form.isFinishing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed. Please enter username, password and account name.", shadowOf(error).getMessage().toString());
        assertEquals(1, DataController.getInstance(form).getAccounts().size());
    }

    @Test
    public void editAccountOpensFilledFormAndSavesNewValues() {
        addAccount("Office", "bob", "pw");
        shadowOf(longPress(0)).clickOnItem(0);
        Intent intent = shadowOf(accounts).getNextStartedActivity();
        // The edit path is marked by a boolean Edit extra, and the form opens filled from the
        // stored account.
        assertTrue(intent.getBooleanExtra("Edit", false));
        AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class, intent).setup().get();
        assertEquals("bob", ((EditText) form.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Office", ((EditText) form.findViewById(R.id.account_name)).getText().toString());
        // This first form instance only checks the filled values. It is finished, and a second one
        // built from the same intent does the save.
        form.finish();
        saveForm(intent, "Office 2", "carol", "pw2");
        controller.pause().resume();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Office 2", row(0));
        // Still one account after the edit, so saving in edit mode replaces the entry instead of
        // adding one.
        assertEquals("carol", DataController.getInstance(accounts).getAccountAtIndex(0).getUserName());
    }

    @Test
    public void deleteAccountAsksFirstAndCancelKeepsIt() {
        addAccount("One", "u1", "p1");
        addAccount("Two", "u2", "p2");
        // Item 1 of the long-press menu asks for confirmation first. Its negative button must
        // leave both accounts in place.
        shadowOf(longPress(0)).clickOnItem(1);
        TestSupport.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(2, list().getAdapter().getCount());

        shadowOf(longPress(0)).clickOnItem(1);
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, list().getAdapter().getCount());
        // Deleting row 0 leaves "Two", so the selected row was removed and not the last one.
        assertEquals("Two", row(0));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsSavesWhatSharedPrefsReads() {
        TestSupport.select(accounts, R.id.settings);
        Intent intent = shadowOf(accounts).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // This SharedPrefs is made before the checkboxes change and still reports the new values
        // afterwards. The settings keys must therefore match what it reads, and it must read on
        // each call.
        SharedPrefs prefs = new SharedPrefs(settings);
        // Defaults before any change: the file size warning is on, RTSP is off, and the PTZ
        // direction equals the swipe direction.
        assertTrue(prefs.isFileSizeWarning());
        assertFalse(prefs.isRtsp());
        assertTrue(prefs.isPtzMoveDirectionEqualsSwipeDirection());
        ((CheckBoxPreference) settings.findPreference("file_size_warning")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("rtsp")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("ptz_move_direction_equals_swipe_direction")).setChecked(false);
        assertFalse(prefs.isFileSizeWarning());
        assertTrue(prefs.isRtsp());
        assertFalse(prefs.isPtzMoveDirectionEqualsSwipeDirection());
    }

    @Test
    public void tappingAnAccountWithoutNetworkShowsTheError() {
        addAccount("Home", "alice", "secret");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list().performItemClick(null, 0, 0);
        TestSupport.idle();
        // The tap must stop at the network check, with no progress dialog left behind, and the
        // no-connection message must appear.
        assertNull(accounts.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        assertEquals("No Internet or WIFI connection available.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
