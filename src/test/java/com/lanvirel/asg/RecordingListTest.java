/*
 * Robolectric tests of the recording list and the search form. setUp resets DataController, marks
 * storage as mounted, starts VhsServer and opens the first device's recordings from the device
 * list. The shown field holds the last adapter seen, so waitForRows can tell a fresh result from
 * the list already on screen. search drives SearchRecordingActivity through the intent started for
 * a result and feeds the form's result back with receiveResult. Tests then check the rows, the
 * paged title, the navigation menu items, the server request log and the files downloaded to
 * external storage.
 */
package com.lanvirel.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Recording;
import com.lanvirel.asg.util.Utils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {
    private VhsServer server;
    private RecordingListActivity recordings;
    /**
     * Starts as null and is set by each waitForRows, so every call needs a new adapter instance.
     */
    private ListAdapter shown;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDataController();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = VhsServer.start();
        openRecordings();
    }

    /** Logs in, and opens the first device's recordings from the device list. */
    private void openRecordings() throws Exception {
        Intent intent = TestSupport.login("alice", "secret");
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        // The recording item of row 0 starts RecordingListActivity, and that intent is taken at
        // once, before any wait.
        devices.onDeviceRecordingItemClick(0);
        recordings = Robolectric.buildActivity(RecordingListActivity.class, shadowOf(devices).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView list() {
        return ((android.support.v4.app.ListFragment) recordings.getSupportFragmentManager()
                .findFragmentById(R.id.recording_list_fragment)).getListView();
    }

    /** Waits for the list to be shown anew, from a finished search, with this many rows. */
    private void waitForRows(int count) throws InterruptedException {
        // Demands a different adapter instance, so a repeat of an equal count passes only after
        // the list has really been set again.
        TestSupport.waitFor(() -> list().getAdapter() != null && list().getAdapter() != shown && list().getAdapter().getCount() == count, 10000);
        shown = list().getAdapter();
    }

    private boolean visible(int itemId) {
        return TestSupport.menuOf(recordings).findItem(itemId).isVisible();
    }

    /** Opens the search screen from the menu, picks a type and hands its result back. */
    private Intent search(int type) {
        TestSupport.select(recordings, R.id.action_search);
        // The intent was started for a result, so the list's result path runs when receiveResult
        // hands the form's data back below.
        Intent intent = shadowOf(recordings).getNextStartedActivityForResult().intent;
        assertEquals(SearchRecordingActivity.class.getName(), intent.getComponent().getClassName());
        SearchRecordingActivity form = Robolectric.buildActivity(SearchRecordingActivity.class, intent).setup().get();
        ((Spinner) form.findViewById(R.id.recording_type)).setSelection(type);
        form.findViewById(R.id.search).performClick();
        // A valid form finishes itself with RESULT_OK and its criteria in the result intent.
        assertTrue(form.isFinishing());
        Intent data = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(recordings).receiveResult(intent, Activity.RESULT_OK, data);
        return data;
    }

    @Test
    public void listsTheDeviceAndPagesThroughASearch() throws Exception {
        // Before any search, the device's own listing fills one page of 100 rows.
        waitForRows(100);
        assertEquals("Recordings - Page 1 of 1", recordings.getTitle().toString());
        assertFalse(visible(R.id.action_navigation_next));

        Intent data = search(0);
        // The default search ends at Utils.getStopDateV1, and its RecordingType maps back to
        // spinner index 0.
        assertEquals(Utils.getStopDateV1(), data.getStringExtra("EndDate"));
        assertEquals(0, Utils.getRecordingTypeIndex(data.getStringExtra("RecordingType")));
        waitForRows(100);
        // "1 of 2" with 30 rows on page 2 means 130 matches at 100 rows per page.
        TestSupport.waitFor(() -> recordings.getTitle().toString().equals("Recordings - Page 1 of 2"), 10000);
        assertTrue(visible(R.id.action_navigation_next));
        assertFalse(visible(R.id.action_navigation_previous));

        TestSupport.select(recordings, R.id.action_navigation_next);
        waitForRows(30);
        assertEquals("Recordings - Page 2 of 2", recordings.getTitle().toString());
        // Page 2 is fetched with offset 100 and the same limit of 100.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("offset=100&limit=100")));
        assertTrue(visible(R.id.action_navigation_previous));
        assertFalse(visible(R.id.action_navigation_next));

        TestSupport.select(recordings, R.id.action_navigation_previous);
        waitForRows(100);
        assertEquals("Recordings - Page 1 of 2", recordings.getTitle().toString());
    }

    @Test
    public void searchByTypeCountsAndListsOnlyThatType() throws Exception {
        waitForRows(100);
        Intent data = search(1);
        // Spinner index 1 becomes the query fragment "type[]=a".
        assertEquals("type[]=a", data.getStringExtra("RecordingType"));
        // The search yields 44 matches, fewer than one page, so the title shows page 1 of 1.
        waitForRows(44);
        TestSupport.waitFor(() -> recordings.getTitle().toString().equals("Recordings - Page 1 of 1"), 10000);
        for (int i = 0; i < 44; i++) {
            // Every row of the result has type value 0.
            assertEquals(0, ((Recording) list().getAdapter().getItem(i)).getType());
        }
    }

    @Test
    public void searchFormRefusesABadTimeAndBackCancels() {
        SearchRecordingActivity form = Robolectric.buildActivity(SearchRecordingActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.start_time)).setText("25:99");
        form.findViewById(R.id.search).performClick();
        assertFalse(form.isFinishing());
        form.onBackPressed();
        assertTrue(form.isFinishing());
        // Back after a refused search closes the form with RESULT_CANCELED and no data.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void tappingARecordingDownloadsIt() throws Exception {
        waitForRows(100);
        // With file_size_warning off, the tap goes on to the download without any further input
        // from the test.
        PreferenceManager.getDefaultSharedPreferences(recordings).edit().putBoolean("file_size_warning", false).commit();
        shadowOf(list()).performItemClick(0);
        Recording first = DataController.getInstance(recordings).getDeviceForKey("Front Door").getRecordingAtIndex(0);
        // Downloads are saved as "VHS Viewer/<recording id>.mp4" under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "VHS Viewer/" + first.getRecordingId() + ".mp4");
        TestSupport.waitFor(file::exists, 10000);
    }

    @Test
    public void tappingARecordingOfAVersionOneServerDownloadsIt() throws Exception {
        waitForRows(100);
        // Drops the version 2.10 login so that the reopened list logs in again against version
        // 1.0.
        TestSupport.resetDataController();
        server.setVersion("1.0");
        openRecordings();
        waitForRows(100);
        PreferenceManager.getDefaultSharedPreferences(recordings).edit().putBoolean("file_size_warning", false).commit();
        shadowOf(list()).performItemClick(0);
        Recording first = DataController.getInstance(recordings).getDeviceForKey("Front Door").getRecordingAtIndex(0);
        File file = new File(Environment.getExternalStorageDirectory(), "VHS Viewer/" + first.getRecordingId() + ".mp4");
        // The wait is for the full expected length, not just for the file to exist, so the
        // download must finish.
        TestSupport.waitFor(() -> file.length() == 150000, 10000);
        // Version 1 fetches a recording through recording.php, by camera and the recording's start
        // time.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/recording.php?cam=00408C1A2B3C&time=" + first.getStartTime())));
    }
}
