package com.lanvirel.asg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.asg.model.DataController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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
