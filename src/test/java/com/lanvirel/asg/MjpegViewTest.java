/*
 * Robolectric tests of the MJPEG live view. open logs in through TestSupport.login, builds
 * DeviceListActivity, taps a device row and builds MjpegVideoViewActivity from the intent that the
 * tap starts. It keeps the controller, the activity and the surface view in fields for the test.
 * Tests then poll the view's current bitmap and its state value, the options menu and the
 * VhsServer request log. setUp resets DataController and marks external storage as mounted for the
 * snapshot test, and tearDown stops the view's thread before it stops the server.
 */
package com.lanvirel.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.actionbarsherlock.view.SubMenu;
import com.lanvirel.asg.mjpegclient.MjpegVideoSurfaceView;
import com.lanvirel.asg.mjpegclient.MjpegVideoViewActivity;
import com.lanvirel.asg.model.Device;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class MjpegViewTest {
    private VhsServer server;
    /**
     * Kept alongside live and video, and set only by open.
     */
    private ActivityController<MjpegVideoViewActivity> controller;
    private MjpegVideoViewActivity live;
    private MjpegVideoSurfaceView video;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDataController();
        // Marks external storage as mounted, so the snapshot test can write under
        // Environment.getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = VhsServer.start();
    }

    /** Logs in to a server of this version and opens the live view of the first device from the device list. */
    private void open(String version) throws Exception {
        open(version, 0);
    }

    private void open(String version, int deviceRow) throws Exception {
        // The version is set before the login, so the login and the device list both see it.
        server.setVersion(version);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, TestSupport.login("alice", "secret")).setup().get();
        // The row index follows the order of the device list, where row 3 on version 2.10 is
        // "Video 3 - Encoder".
        devices.onDeviceListItemClick(deviceRow);
        TestSupport.waitFor(() -> shadowOf(devices).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals(MjpegVideoViewActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MjpegVideoViewActivity.class, intent).setup();
        live = controller.get();
        // Used by the frame waits and the touch helper, and stopped in tearDown.
        video = (MjpegVideoSurfaceView) live.findViewById(R.id.video_surface_view);
    }

    @After
    public void tearDown() {
        // video stays null when a test fails before open finishes, and tearDown must still stop
        // the server.
        if (video != null) {
            video.stopThread();
        }
        server.stop();
    }

    private String activeResolution() {
        Device device = (Device) live.getIntent().getSerializableExtra("Device");
        // The resolution of the device's active stream profile, such as "640x480", is the size the
        // decoded frames are expected to have.
        return device.getStreamProfiles().get(device.getActiveStreamProfileId()).getResolution();
    }

    private void waitForFrameOfSize(String resolution) throws InterruptedException {
        TestSupport.waitFor(() -> {
            Bitmap frame = video.getCurrentBitmapImage();
            // A frame of 640 by 480 gives "640x480". The progress dialog must also be closed, so a
            // match means the stream is showing and not still loading.
            return frame != null && (frame.getWidth() + "x" + frame.getHeight()).equals(resolution)
                    && live.getSupportFragmentManager().findFragmentByTag("progressDialog") == null;
        }, 10000);
    }

    private boolean visible(int itemId) {
        return TestSupport.menuOf(live).findItem(itemId).isVisible();
    }

    /**
     * Builds one event with one pointer per point. Pointer ids run from 0 upward in argument
     * order, and every point is placed in this single event.
     */
    private void touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now. The arguments after coords set metaState,
        // buttonState, x and y precision of 1, deviceId, edgeFlags, source and flags.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void waitForRequest(String part) throws InterruptedException {
        // Passes once any logged request contains the fragment anywhere in its path or query.
        TestSupport.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains(part)), 10000);
    }

    @Test
    public void connectedDeviceShowsFramesAtTheStreamSize() throws Exception {
        open("2.10");
        waitForFrameOfSize(activeResolution());
        // A playing stream reports state 1; after a pause, state 0 is seen.
        assertEquals(1, video.getMjpegState());
    }

    @Test
    public void serverWithoutStreamProfilesPlaysTheBestLiveResolution() throws Exception {
        open("2.0");
        // Version 2.0 has no stream profiles, so the intent carries a plain Resolution extra, and
        // stream_profile.php is never requested.
        assertEquals("320x240", live.getIntent().getStringExtra("Resolution"));
        waitForFrameOfSize("320x240");
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("/stream_profile.php")));
    }

    @Test
    public void pauseAndPlayStopAndRestartTheStream() throws Exception {
        open("2.10");
        waitForFrameOfSize(activeResolution());
        assertTrue(visible(R.id.action_pause));
        TestSupport.select(live, R.id.action_pause);
        // The pause takes effect at once, because the state is checked without waiting.
        assertEquals(0, video.getMjpegState());
        assertTrue(visible(R.id.action_play));
        assertFalse(visible(R.id.action_pause));
        // Counts image.php requests before play, so exactly one new stream request can be expected
        // once play is selected.
        int streams = (int) server.requests().stream().filter(r -> r.startsWith("/image.php")).count();
        TestSupport.select(live, R.id.action_play);
        assertTrue(visible(R.id.action_pause));
        // The count must grow by exactly one, and the progress dialog shown for the restart must
        // close again.
        TestSupport.waitFor(() -> server.requests().stream().filter(r -> r.startsWith("/image.php")).count() == streams + 1
                && live.getSupportFragmentManager().findFragmentByTag("progressDialog") == null, 10000);
    }

    @Test
    public void streamProfileMenuSwitchesTheStream() throws Exception {
        open("2.10");
        waitForFrameOfSize(activeResolution());
        SubMenu profiles = TestSupport.menuOf(live).findItem(R.id.action_stream_profile).getSubMenu();
        assertEquals(2, profiles.size());
        com.actionbarsherlock.view.MenuItem other = null;
        for (int i = 0; i < profiles.size(); i++) {
            // Takes the unchecked item, which is the one profile that is not active because the
            // submenu holds exactly two.
            if (!profiles.getItem(i).isChecked()) {
                other = profiles.getItem(i);
            }
        }
        // The "Mobile" profile plays at 320x240; the other profile plays at 640x480.
        String target = other.getTitle().equals("Mobile") ? "320x240" : "640x480";
        live.onOptionsItemSelected(other);
        waitForFrameOfSize(target);
        // The new stream request names the resolution and its frame rate: 5 fps for 320x240 and 10
        // fps for 640x480.
        waitForRequest("resolution=" + target + "&fps=" + (target.equals("320x240") ? 5 : 10));
    }

    @Test
    public void swipesAndPinchesMoveThePtzCamera() throws Exception {
        open("2.10");
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
        // A drag of 200 to the right and 10 down is read as a rightward swipe only.
        touch(MotionEvent.ACTION_UP, new float[] {300, 110});
        waitForRequest("move=right");
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 300});
        // A drag of 5 to the right and 200 up is read as an upward swipe only.
        touch(MotionEvent.ACTION_UP, new float[] {105, 100});
        waitForRequest("move=up");
        touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
        // ORing 1 shifted by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going
        // down. The two fingers start 300 apart on each axis.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {100, 100}, new float[] {400, 400});
        // The fingers lift 50 apart on each axis, down from 300. Pinching in this way is expected
        // to request rzoom=-1000.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {200, 200}, new float[] {250, 250});
        touch(MotionEvent.ACTION_UP, new float[] {200, 200});
        waitForRequest("rzoom=-1000");
        touch(MotionEvent.ACTION_DOWN, new float[] {200, 200});
        // Here the fingers start only 20 apart and, on the next line, lift 300 apart. This spread
        // is expected to request rzoom=1000 even though no ACTION_UP follows.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {200, 200}, new float[] {220, 220});
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {100, 100}, new float[] {400, 400});
        waitForRequest("rzoom=1000");
        // The small off-axis drift in the two swipes must not have produced a second move in the
        // other direction.
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("move=left") || r.contains("move=down")));
    }

    @Test
    public void lightIsReadAtStartAndToggledFromTheMenu() throws Exception {
        // The light starts on, so the menu shows it only once the level read at start has come back.
        server.setLightLevel("00408C1A2B3C", 100);
        open("2.10");
        // Once the level of 100 has been read, only action_light_on is visible.
        TestSupport.waitFor(() -> visible(R.id.action_light_on) && !visible(R.id.action_light_off), 10000);
        TestSupport.select(live, R.id.action_light_on);
        // Selecting that item sets the server's level to 0, and the menu then offers
        // action_light_off, which sets it back to 100.
        TestSupport.waitFor(() -> server.lightLevel("00408C1A2B3C") == 0, 10000);
        TestSupport.waitFor(() -> visible(R.id.action_light_off), 10000);
        TestSupport.select(live, R.id.action_light_off);
        TestSupport.waitFor(() -> server.lightLevel("00408C1A2B3C") == 100, 10000);
    }

    @Test
    public void cameraWithoutALightShowsNoLightItems() throws Exception {
        // Row 3 on version 2.10 is the encoder's third video source, which has no light, so
        // neither light item is shown.
        open("2.10", 3);
        assertEquals("Video 3 - Encoder", live.getTitle().toString());
        assertFalse(visible(R.id.action_light_on) || visible(R.id.action_light_off));
    }

    @Test
    public void profileWithAFractionalFrameRateIsLeftOut() throws Exception {
        open("2.10", 3);
        // The first frame of this source comes at 352x288.
        waitForFrameOfSize("352x288");
        SubMenu profiles = TestSupport.menuOf(live).findItem(R.id.action_stream_profile).getSubMenu();
        // Two profiles are listed, because the source's profile with a fractional frame rate is
        // left out of the menu.
        assertEquals(2, profiles.size());
    }

    @Test
    public void snapshotIsSavedAsAJpeg() throws Exception {
        open("2.10");
        waitForFrameOfSize(activeResolution());
        TestSupport.select(live, R.id.action_camera);
        // The success message is shown in a dialog under the "errorDialog" tag, the same tag the
        // error dialogs use.
        TestSupport.waitFor(() -> live.getSupportFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
        assertEquals("Snapshot has been successfully saved to the photo gallery.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The snapshot goes into the "HVR Mobile" folder under external storage, which was empty
        // because storage state is set afresh in setUp.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "HVR Mobile").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        // The saved file is also handed to the media scanner, so it shows up in the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
    }

    @Test
    public void recordingsItemOpensTheDeviceRecordings() throws Exception {
        open("2.10");
        TestSupport.select(live, R.id.action_recordings);
        // The recordings item starts RecordingListActivity at once, so the intent is taken without
        // waiting.
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(RecordingListActivity.class.getName(), intent.getComponent().getClassName());
        // The device passed on is the one whose live view this is, which is row 0, "Front Door".
        assertEquals("Front Door", ((Device) intent.getSerializableExtra("Device")).getName());
    }

    @Test
    public void lostServerEndsInConnectionFailedWithTheDialogClosed() throws Exception {
        open("2.10");
        waitForFrameOfSize(activeResolution());
        // The stream is paused before the server stops, so the next play has to make a fresh
        // connection, and that connection fails.
        TestSupport.select(live, R.id.action_pause);
        server.stop();
        TestSupport.select(live, R.id.action_play);
        // A failed connection brings the state back to 0 and closes the progress dialog instead of
        // leaving it open.
        TestSupport.waitFor(() -> video.getMjpegState() == 0
                && live.getSupportFragmentManager().findFragmentByTag("progressDialog") == null, 10000);
        // The play item is offered again, so the user can retry.
        assertTrue(visible(R.id.action_play));
    }
}
