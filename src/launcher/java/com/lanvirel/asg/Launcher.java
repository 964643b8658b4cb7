/*
 * Runs the app once, outside the test suite, as a JUnit test so that RobolectricTestRunner can set
 * up the Android environment first. main hands the class to JUnitCore, which calls start. start
 * brings up VhsServer and builds AccountListActivity through its full setup. It then drains the
 * main looper and prints the title, the options menu items and every account row before stopping
 * the server.
 */
package com.lanvirel.asg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.lanvirel.asg.fragments.AccountListFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vhsstub.VhsServer;

/**
 * Starts the app as its launcher would: the server stand-in first, then AccountListActivity under
 * Robolectric (the Android host here), and prints what the screen shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Failures are printed as stack traces, and the exit status is 0 when the test passed and
        // 1 otherwise.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        VhsServer server = VhsServer.start();
        System.out.println("VHS stand-in listening on www.videohost.example:80");
        AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        // Runs whatever setup posted to the main looper, so the title and list are read only after
        // that work has finished.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getTitle());
        // A bare MenuBuilder lets onCreateOptionsMenu be called directly, without an action bar
        // asking for it.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        ListView list = ((AccountListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.account_list_fragment)).getListView();
        System.out.println("Accounts: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        server.stop();
    }
}
