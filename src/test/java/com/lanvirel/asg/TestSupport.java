package com.lanvirel.asg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.asg.model.Account;
import com.lanvirel.asg.model.DataController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a fresh DataController per test, the ActionBarSherlock menu of an
 * activity, and waiting for background work while the main looper runs.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void resetDataController() throws Exception {
        Field instance = DataController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void resetDataControllerQuietly() {
        try {
            resetDataController();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Menu menuOf(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        if (activity instanceof com.actionbarsherlock.app.SherlockFragmentActivity) {
            ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).onCreateOptionsMenu(menu);
        } else {
            ((com.actionbarsherlock.app.SherlockActivity) activity).onCreateOptionsMenu(menu);
        }
        return menu;
    }

    static void select(Activity activity, int itemId) {
        MenuItem item = menuOf(activity).findItem(itemId);
        ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).onOptionsItemSelected(item);
        idle();
    }

    /**
     * Saves an account, taps it on the account list and waits for the device list to be started;
     * returns that intent.
     */
    static Intent login(String user, String password) throws Exception {
        DataController.getInstance(RuntimeEnvironment.getApplication()).addAccount(new Account("Test", user, password, "video.videohost.example"));
        AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        accounts.onAccountListItemClick(0);
        waitFor(() -> shadowOf(accounts).peekNextStartedActivity() != null, 10000);
        return shadowOf(accounts).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, or fails after the time given.
     */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
