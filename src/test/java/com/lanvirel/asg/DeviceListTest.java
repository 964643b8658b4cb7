/*
 * Robolectric tests of the device list screen against a local VhsServer stub, logged in as alice.
 * The screen's two ViewPager pages hold device rows and the combined recordings list, and each
 * page is found by the tag FragmentPagerAdapter builds from the pager id and index. The tests
 * cover tab switching and the filter menu, newest-first ordering, recreation, a version 1.0
 * server, and the large-file confirmation. That confirmation leads to a download, a viewer start
 * and later deletion of the file. A final test checks the error dialog when the server is gone.
 */
package com.lanvirel.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.lanvirel.asg.fragments.DeviceListFragment;
import com.lanvirel.asg.fragments.RecordingListFragment;
import com.lanvirel.asg.model.Device;
import com.lanvirel.asg.model.Recording;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private VhsServer server;
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity devices;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDataController();
        // Marked mounted so the download code finds writable external storage. The tests then look
        // for files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stub is started before the activity because the recordings start loading as soon as
        // setup runs.
        server = VhsServer.start();
        controller = Robolectric.buildActivity(DeviceListActivity.class, TestSupport.login("alice", "secret")).setup();
        devices = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView page(int index) {
        // Uses the android:switcher:<pager id>:<index> tag. Index 0 is the device page and index 1
        // the recordings page.
        return ((android.support.v4.app.ListFragment) devices.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index)).getListView();
    }

    private List<Recording> shownRecordings() {
        List<Recording> shown = new ArrayList<>();
        // Reads the adapter on each pass, so this assumes the list does not change while it is
        // being copied.
        for (int i = 0; i < page(1).getAdapter().getCount(); i++) {
            shown.add((Recording) page(1).getAdapter().getItem(i));
        }
        return shown;
    }

    /** Waits until each device's recordings are in and the list is shown. */
    private List<Recording> allRecordings() throws InterruptedException {
        // Polls for up to 15 seconds until the recordings page has an adapter with exactly 107
        // rows, the count these tests expect from the stub.
        TestSupport.waitFor(() -> page(1).getAdapter() != null && page(1).getAdapter().getCount() == 107, 15000);
        return shownRecordings();
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private int indexOf(List<Recording> recordings, String id) {
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).getRecordingId().equals(id)) {
                return i;
            }
        }
        // Throws instead of returning -1, so a missing recording fails the test with its id.
        throw new AssertionError("no recording " + id);
    }

    private void setFileSizeWarning(boolean on) {
        // commit writes synchronously, so the value is stored before the following step reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("file_size_warning", on).commit();
    }

    @Test
    public void tabsRetitleAndDeviceRowsOpenWhatTheyShould() throws Exception {
        assertEquals("Devices", devices.getTitle().toString());
        // Selecting the recordings tab retitles the screen and fills the menu with All followed by
        // one entry per device.
        devices.getSupportActionBar().setSelectedNavigationItem(1);
        TestSupport.idle();
        assertEquals("Recordings", devices.getTitle().toString());
        Menu menu = TestSupport.menuOf(devices);
        List<String> filters = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            filters.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of("All", "Front Door", "Video 1 - Encoder", "Video 3 - Encoder"), filters);
        devices.getSupportActionBar().setSelectedNavigationItem(0);
        TestSupport.idle();
        assertEquals("Devices", devices.getTitle().toString());
        // Back on the device tab, the title returns and the menu is empty.
        assertEquals(0, TestSupport.menuOf(devices).size());

        ListView rows = page(0);
        // Tapping device row 1 must end in the Cannot Connect dialog. Row 0's recordings button
        // must open RecordingListActivity with that Device as a serializable extra.
        shadowOf(rows).performItemClick(1);
        TestSupport.idle();
        assertEquals("Cannot Connect", dialogTitle());

        rows.getAdapter().getView(0, null, rows).findViewById(R.id.device_recordings).performClick();
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals(RecordingListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Front Door", ((Device) intent.getSerializableExtra("Device")).getName());
    }

    @Test
    public void allRecordingsLoadNewestFirstAndFilterByDevice() throws Exception {
        List<Recording> all = allRecordings();
        for (int i = 1; i < all.size(); i++) {
            // Start times are numeric strings compared as longs, and each one is not later than
            // the one before.
            assertTrue(Long.parseLong(all.get(i - 1).getStartTime()) >= Long.parseLong(all.get(i).getStartTime()));
        }
        // The combined list holds recordings from four distinct device names.
        assertEquals(4, all.stream().map(Recording::getDeviceName).distinct().count());

        // With the warning off, the later item click downloads at once, with no confirmation
        // dialog.
        setFileSizeWarning(false);
        devices.getSupportActionBar().setSelectedNavigationItem(1);
        TestSupport.idle();
        Menu menu = TestSupport.menuOf(devices);
        // Menu item 3 is the Video 3 - Encoder filter, following the order checked in the first
        // test.
        devices.onOptionsItemSelected(menu.getItem(3));
        TestSupport.idle();
        assertEquals("Recordings - Video 3 - Encoder", devices.getTitle().toString());
        List<Recording> filtered = shownRecordings();
        assertEquals(2, filtered.size());
        assertEquals("Video 3 - Encoder", filtered.get(0).getDeviceName());
        shadowOf(page(1)).performItemClick(0);
        File file = new File(Environment.getExternalStorageDirectory(), "VHS Viewer/" + filtered.get(0).getRecordingId() + ".mp4");
        // The recording is saved in the VHS Viewer folder, named by its id with .mp4.
        TestSupport.waitFor(file::exists, 10000);
    }

    @Test
    public void recreatedScreenStillListsTheDevicesAndLoadsTheRecordings() throws Exception {
        allRecordings();
        // recreate destroys and rebuilds the activity. The new instance must still list four
        // devices and load the recordings again.
        controller.recreate();
        devices = controller.get();
        assertEquals(4, page(0).getAdapter().getCount());
        allRecordings();
    }

    @Test
    public void versionOneServerRecordingDownloads() throws Exception {
        allRecordings();
        // Starts over with a new controller and login against the stub switched to version 1.0.
        // That server must list 109 recordings and deliver recording 100000 in full, at 150000
        // bytes.
        TestSupport.resetDataController();
        server.setVersion("1.0");
        devices = Robolectric.buildActivity(DeviceListActivity.class, TestSupport.login("alice", "secret")).setup().get();
        setFileSizeWarning(false);
        TestSupport.waitFor(() -> page(1).getAdapter() != null && page(1).getAdapter().getCount() == 109, 15000);
        devices.onRecordingListItemClick(indexOf(shownRecordings(), "100000"));
        File file = new File(Environment.getExternalStorageDirectory(), "VHS Viewer/100000.mp4");
        TestSupport.waitFor(() -> file.length() == 150000, 10000);
    }

    @Test
    public void playingALargeRecordingAsksFirstThenDownloadsOpensAndDeletesIt() throws Exception {
        List<Recording> all = allRecordings();
        devices.onRecordingListItemClick(indexOf(all, "100001"));
        // Recording 100001 needs confirmation first, and the dialog fragment is tagged
        // alertDialog.
        TestSupport.waitFor(() -> devices.getSupportFragmentManager().findFragmentByTag("alertDialog") != null, 10000);
        assertEquals("Play recording", dialogTitle());
        // The negative answer cancels: neither the progress fragment nor the alert fragment may
        // remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNull(devices.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        assertNull(devices.getSupportFragmentManager().findFragmentByTag("alertDialog"));

        devices.onRecordingListItemClick(indexOf(all, "100001"));
        TestSupport.waitFor(() -> devices.getSupportFragmentManager().findFragmentByTag("alertDialog") != null, 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "VHS Viewer/100001.mp4");
        // Waits for any activity start. Its ACTION_VIEW video/mp4 intent matches what
        // MediaScannerNotifier starts once a scan completes.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
        assertEquals(12000000, file.length());
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // After the screen resumes, the downloaded file must be gone.
        controller.pause().resume();
        assertFalse(file.exists());

        // a small one downloads at once
        devices.onRecordingListItemClick(indexOf(all, "100002"));
        // Recording 100002 must download with no warning.
        TestSupport.waitFor(() -> new File(file.getParentFile(), "100002.mp4").exists(), 10000);
    }

    @Test
    public void failedDownloadShowsItsReason() throws Exception {
        List<Recording> all = allRecordings();
        setFileSizeWarning(false);
        // With the stub stopped, the download fails. An error dialog titled Download Recording
        // must replace the progress dialog.
        server.stop();
        devices.onRecordingListItemClick(indexOf(all, "100002"));
        TestSupport.waitFor(() -> devices.getSupportFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
        assertEquals("Download Recording", dialogTitle());
        assertNull(devices.getSupportFragmentManager().findFragmentByTag("progressDialog"));
    }
}
