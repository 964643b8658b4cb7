/*
 * Robolectric tests of the login flow. Each test saves one account, taps it in
 * AccountListActivity, and then either follows the DeviceListActivity intent to read the device
 * tab's rows or waits for the error dialog. A local VhsServer is started before each test and
 * stopped after it. Changing its version, its data file or whether it runs at all sends the app
 * down different login paths, and its log of request paths shows which endpoints were hit.
 * DataController is reached through getInstance and holds the host, session and devices the
 * assertions read, so it is reset before every login.
 */
package com.lanvirel.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.lanvirel.asg.fragments.DeviceListFragment;
import com.lanvirel.asg.model.Account;
import com.lanvirel.asg.model.DataController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private VhsServer server;
    /**
     * Set by tapAccount and read by deviceRows and errorMessage, so tapAccount must run before
     * either of them.
     */
    private AccountListActivity accounts;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the account is added, so the account tapAccount saves is the only
        // one in the list and sits at index 0.
        TestSupport.resetDataController();
        server = VhsServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Saves one account, opens the account list and taps it. */
    private void tapAccount(String user, String password) {
        DataController.getInstance(RuntimeEnvironment.getApplication()).addAccount(new Account("Test", user, password, "video.videohost.example"));
        accounts = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        // Row 0 is the account just saved, because the list was emptied by the reset in setUp.
        accounts.onAccountListItemClick(0);
        // Runs queued main-looper work so the tap's follow-up steps are processed before the test
        // starts polling.
        TestSupport.idle();
    }

    /** Waits for the device list to be started, opens it and returns the rows of its device tab. */
    private List<String> deviceRows() throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line can still take it.
        TestSupport.waitFor(() -> shadowOf(accounts).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(accounts).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), intent.getComponent().getClassName());
        TestSupport.idle();
        // By the time the device list is started, the login's progress dialog must already be
        // dismissed.
        assertNull(accounts.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        // The tag is the one FragmentPagerAdapter gives the page at position 0 of the pager, which
        // is the device tab.
        DeviceListFragment fragment = (DeviceListFragment) devices.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        ListAdapter adapter = fragment.getListAdapter();
        List<String> rows = new ArrayList<>();
        // The adapter gives only the row count, and the names come from DataController by index,
        // so the list and the model must agree in length.
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(DataController.getInstance(devices).getDeviceAtIndex(i).getName());
        }
        return rows;
    }

    private String errorMessage() throws InterruptedException {
        TestSupport.waitFor(() -> accounts.getSupportFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
        TestSupport.idle();
        assertNull(accounts.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        // Shows the message of the most recently built AlertDialog, which is the error dialog
        // found above.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginToVersionTwoTenListsDevicesWithEncoderSourcesSplit() throws Exception {
        tapAccount("alice", "secret");
        // A version 2.10 server lists its encoder once per video source, with names of the form
        // "Video N - Encoder", after the plain cameras.
        assertEquals(List.of("Front Door", "Garage", "Video 1 - Encoder", "Video 3 - Encoder"), deviceRows());
        DataController data = DataController.getInstance(accounts);
        assertTrue(data.isServerVersionTwo() && data.isServerVersionTwoTen());
        assertEquals("www.videohost.example", data.getHost());
        assertTrue(data.getSessionId().startsWith("PHPSESSID="));
        assertTrue(data.getDeviceForKey("Front Door").getCapabilities().isPtz());
    }

    @Test
    public void olderServersTakeTheirOwnPathsToTheDeviceList() throws Exception {
        server.setVersion("1.0");
        tapAccount("alice", "secret");
        assertEquals(List.of("Front Door", "Encoder", "Garage"), deviceRows());
        // Version 1.0 logs in through user_http_api.php and never asks for capabilities, so PTZ is
        // read from the device itself rather than from getCapabilities.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/user_http_api.php?action=login")));
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("device_action=capabilities")));
        assertTrue(DataController.getInstance(accounts).getDeviceForKey("Front Door").isPtz());

        // Clears the first login's host, session and devices before the second login on the same
        // server.
        TestSupport.resetDataController();
        server.setVersion("2.0");
        tapAccount("bob", "hunter2");
        // Version 2.0 splits encoder sources like 2.10 does, but isServerVersionTwoTen stays
        // false.
        assertEquals(List.of("Front Door", "Garage", "Video 1 - Encoder", "Video 3 - Encoder"), deviceRows());
        assertTrue(DataController.getInstance(accounts).isServerVersionTwo());
        assertTrue(!DataController.getInstance(accounts).isServerVersionTwoTen());
    }

    @Test
    public void unknownUserFallsBackToThePortalAndLogsIn() throws Exception {
        tapAccount("dave", "letmein");
        assertEquals(4, deviceRows().size());
        // The host stays the account's own host, and the request log shows the user was checked
        // through the verify-user-site RPC.
        assertEquals("video.videohost.example", DataController.getInstance(accounts).getHost());
        assertTrue(server.requests().contains("/rpc/verify+user+site/dave"));
    }

    @Test
    public void wrongPasswordEndsInTheErrorDialog() throws Exception {
        tapAccount("alice", "wrong");
        // A 401 from the server reaches the dialog word for word, and no DeviceListActivity is
        // started.
        assertEquals("Request Failed: 401 Unauthorized", errorMessage());
        assertNull(shadowOf(accounts).peekNextStartedActivity());
    }

    @Test
    public void passwordWithQueryDelimitersLogsIn() throws Exception {
        // The password holds an ampersand and a space, which would split or break a query string
        // unless the login encodes it.
        tapAccount("carol", "open&sesame 1");
        assertEquals(4, deviceRows().size());
    }

    @Test
    public void everyEncoderWithSeveralSourcesIsSplit() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/vhs-data.json")), StandardCharsets.UTF_8));
        // The toString round trip makes a separate copy of device 1, so only the copy gets the new
        // id and name, and the original entry stays in the list.
        data.getJSONArray("devices").put(new JSONObject(data.getJSONArray("devices").getJSONObject(1).toString())
                .put("id", "00408C7A8BAA").put("name", "Side Encoder"));
        Path file = Files.createTempFile("vhs-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The default server is stopped, and a new one is started on the edited data through the
        // vhs.data property.
        server.stop();
        System.setProperty("vhs.data", file.toString());
        try {
            server = VhsServer.start();
        } finally {
            // Cleared in finally even if start throws, so later tests start on the default data.
            System.clearProperty("vhs.data");
        }
        tapAccount("alice", "secret");
        // Both encoders have the same two sources, so each one yields two rows, in the order the
        // devices appear in the file.
        assertEquals(List.of("Front Door", "Garage", "Video 1 - Encoder", "Video 3 - Encoder", "Video 1 - Side Encoder",
                "Video 3 - Side Encoder"), deviceRows());
    }

    @Test
    public void versionReplyTooShortEndsInTheErrorDialog() throws Exception {
        // A version reply of "2" is too short to parse, so the login fails at its first step,
        // which gives the dialog the title "Get Version".
        server.setVersion("2");
        tapAccount("alice", "secret");
        assertTrue(errorMessage().startsWith("Request Failed: "));
        assertEquals("Get Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void unreachableServerEndsInTheErrorDialog() throws Exception {
        // With the server stopped, the first request fails, and the dialog again carries the "Get
        // Version" title.
        server.stop();
        tapAccount("alice", "secret");
        assertTrue(errorMessage().startsWith("Request Failed: "));
        assertEquals("Get Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
