/*
 * Robolectric tests of the RTSP live view. setUp turns on the "rtsp" preference, and with it set,
 * liveIntent asserts that a tap in the device list starts RtspVideoViewActivity. liveIntent and
 * open are separate steps, so a test can change the intent or stop the server between them.
 * Assertions count RTSP methods from server.rtsp().methods() alongside the HTTP request log, and
 * those counts add up over a whole test. waitForSessionEnd reads the private mSession field by
 * reflection, so one view's session is gone before the next view opens.
 */
package com.lanvirel.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lanvirel.asg.model.Device;
import com.lanvirel.asg.rtspclient.RtspVideoSurfaceView;
import com.lanvirel.asg.rtspclient.RtspVideoViewActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import vhsstub.VhsServer;

@RunWith(RobolectricTestRunner.class)
public class RtspViewTest {
    private VhsServer server;
    private RtspVideoViewActivity live;
    private RtspVideoSurfaceView video;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDataController();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Written before the login, so the device list opens the RTSP view instead of the MJPEG
        // one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rtsp", true).commit();
        server = VhsServer.start();
    }

    @After
    public void tearDown() {
        if (video != null) {
            video.stopThread();
        }
        server.stop();
    }

    /** The live view the device list opens for the first device of a server of this version. */
    private Intent liveIntent(String version) throws Exception {
        server.setVersion(version);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, TestSupport.login("alice", "secret")).setup().get();
        devices.onDeviceListItemClick(0);
        TestSupport.waitFor(() -> shadowOf(devices).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals(RtspVideoViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void open(Intent intent) {
        live = Robolectric.buildActivity(RtspVideoViewActivity.class, intent).setup().get();
        video = (RtspVideoSurfaceView) live.findViewById(R.id.video_surface_view);
    }

    private String activeResolution() {
        Device device = (Device) live.getIntent().getSerializableExtra("Device");
        return device.getStreamProfiles().get(device.getActiveStreamProfileId()).getResolution();
    }

    /** Waits until a frame was decoded (the progress dialog closes then) at this size. */
    private void waitForVideo(String resolution) throws InterruptedException {
        TestSupport.waitFor(() -> {
            Bitmap frame = video.getCurrentBitmapImage();
            // Polls with a limit of 20000, where the other waits use 10000.
            return live.getSupportFragmentManager().findFragmentByTag("progressDialog") == null
                    && (frame.getWidth() + "x" + frame.getHeight()).equals(resolution);
        }, 20000);
    }

    private long count(String method) {
        // The trailing space makes "PLAY" count only entries whose method is exactly PLAY.
        return server.rtsp().methods().stream().filter(m -> m.startsWith(method + " ")).count();
    }

    private void waitForCount(String method, long count) throws InterruptedException {
        TestSupport.waitFor(() -> count(method) == count, 10000);
    }

    /** Lets this screen hear its session end before the next one opens. */
    private void waitForSessionEnd() throws Exception {
        // The field is looked up once and made accessible, so the poll below can read it on each
        // pass.
        Field session = RtspVideoSurfaceView.class.getDeclaredField("mSession");
        session.setAccessible(true);
        TestSupport.waitFor(() -> {
            try {
                return session.get(video) == null;
            } catch (IllegalAccessException e) {
                // get throws a checked exception the lambda cannot declare, so it is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }, 10000);
    }

    @Test
    public void connectedDeviceDecodesTheStreamOnBothServerVersions() throws Exception {
        open(liveIntent("2.10"));
        waitForVideo(activeResolution());
        // Version 2.10 asks for the RTSP URL by stream profile id.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("get_rtsp_url&v=2&streamprofileid=")));
        live.onBackPressed();
        // The first view's session must end before the data is reset and a second view opens on
        // the same server.
        waitForSessionEnd();

        TestSupport.resetDataController();
        open(liveIntent("2.0"));
        waitForVideo("320x240");
        // Version 2.0 has no profiles, so the URL request names the device, the codec, the
        // resolution and 3 fps.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("get_rtsp_url&deviceid=00408C1A2B3C&videocodec=h264&resolution=320x240&fps=3")));
    }

    @Test
    public void pauseAndPlayPauseAndResumeTheStream() throws Exception {
        open(liveIntent("2.10"));
        waitForVideo(activeResolution());
        TestSupport.select(live, R.id.action_pause);
        // A pause from the menu sends one RTSP PAUSE.
        waitForCount("PAUSE", 1);
        assertTrue(TestSupport.menuOf(live).findItem(R.id.action_play).isVisible());
        TestSupport.select(live, R.id.action_play);
        // A count of two means the start's PLAY plus one more PLAY for the resume.
        waitForCount("PLAY", 2);
        assertTrue(TestSupport.menuOf(live).findItem(R.id.action_pause).isVisible());
    }

    @Test
    public void streamProfileMenuRestartsTheStreamWithTheOtherProfile() throws Exception {
        open(liveIntent("2.10"));
        waitForVideo(activeResolution());
        SubMenu profiles = TestSupport.menuOf(live).findItem(R.id.action_stream_profile).getSubMenu();
        // The submenu holds three profiles.
        assertEquals(3, profiles.size());
        // Takes whichever of the first two items is not checked, so the selection really changes
        // the profile.
        MenuItem other = profiles.getItem(0).isChecked() ? profiles.getItem(1) : profiles.getItem(0);
        String target = other.getTitle().equals("H264 Mobile") ? "320x240" : "640x480";
        live.onOptionsItemSelected(other);
        // One TEARDOWN and a second DESCRIBE show that the old session ended and a new one began
        // for the chosen profile.
        waitForCount("TEARDOWN", 1);
        waitForCount("DESCRIBE", 2);
        waitForVideo(target);
    }

    @Test
    public void profileWhoseSizeIsNotWholeMacroblocksIsDecoded() throws Exception {
        open(liveIntent("2.10"));
        waitForVideo(activeResolution());
        SubMenu profiles = TestSupport.menuOf(live).findItem(R.id.action_stream_profile).getSubMenu();
        for (int i = 0; i < profiles.size(); i++) {
            // A height of 600 is 37.5 rows of 16-pixel H.264 macroblocks, while 800 is exactly 50,
            // so this profile's frame is not whole macroblocks.
            if (profiles.getItem(i).getTitle().equals("H264 800x600")) {
                live.onOptionsItemSelected(profiles.getItem(i));
            }
        }
        waitForCount("DESCRIBE", 2);
        waitForVideo("800x600");
        // The top-left pixel must hold decoded picture data and not the dark gray value.
        assertNotEquals(Color.DKGRAY, video.getCurrentBitmapImage().getPixel(0, 0));
    }

    @Test
    public void refusedRtspUrlShowsTheServersMessage() throws Exception {
        Intent intent = liveIntent("2.0");
        // The server refuses this resolution, so the view shows the server's own message under the
        // "Get Rtsp Url" title.
        intent.putExtra("Resolution", "1280x720");
        open(intent);
        TestSupport.waitFor(() -> live.getSupportFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
        assertEquals("Get Rtsp Url", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Resolution 1280x720 not supported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unreachableServerShowsTheErrorWithTheDialogClosed() throws Exception {
        Intent intent = liveIntent("2.10");
        // The intent is taken while the server still runs, and the server stops before the view
        // starts its own requests.
        server.stop();
        open(intent);
        TestSupport.waitFor(() -> live.getSupportFragmentManager().findFragmentByTag("errorDialog") != null
                && live.getSupportFragmentManager().findFragmentByTag("progressDialog") == null, 10000);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Request Failed: "));
    }

    @Test
    public void backAndHomeTearTheSessionDownAndClose() throws Exception {
        Intent intent = liveIntent("2.10");
        open(intent);
        waitForVideo(activeResolution());
        live.onBackPressed();
        // Back sends TEARDOWN and finishes the activity.
        waitForCount("TEARDOWN", 1);
        assertTrue(live.isFinishing());
        waitForSessionEnd();

        // Reopens from the same intent once the first session has ended.
        open(intent);
        waitForVideo(activeResolution());
        live.onOptionsItemSelected(new ActionMenuItem(live, 0, android.R.id.home, 0, 0, "Home"));
        // The count reaches 2 because it includes the TEARDOWN sent by the back press.
        waitForCount("TEARDOWN", 2);
        assertTrue(live.isFinishing());
    }

    @Test
    public void byeFromTheCameraEndsTheSession() throws Exception {
        open(liveIntent("2.10"));
        waitForVideo(activeResolution());
        // A BYE sent by the server makes the view send TEARDOWN and finish.
        server.rtsp().sendBye();
        waitForCount("TEARDOWN", 1);
        TestSupport.waitFor(live::isFinishing, 10000);
    }

    @Test
    public void decodeFailureStartsTheStreamAgain() throws Exception {
        // One frame that fails to decode makes the view tear the session down and start it again,
        // which is the second DESCRIBE.
        server.rtsp().setBrokenFrames(1);
        open(liveIntent("2.10"));
        waitForCount("TEARDOWN", 1);
        waitForCount("DESCRIBE", 2);
        waitForVideo(activeResolution());

        // a later profile change fetches that profile's own address
        MenuItem mobile = null;
        SubMenu profiles = TestSupport.menuOf(live).findItem(R.id.action_stream_profile).getSubMenu();
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.getItem(i).getTitle().equals("H264 Mobile")) {
                mobile = profiles.getItem(i);
            }
        }
        live.onOptionsItemSelected(mobile);
        waitForCount("DESCRIBE", 3);
        waitForVideo("320x240");
        // Two URL requests, one at start and one for the new profile, set against three DESCRIBEs:
        // the restart after the decode failure reused the address it already had.
        assertEquals(2, server.requests().stream().filter(r -> r.contains("get_rtsp_url")).count());
    }

    @Test
    public void snapshotSavesTheDecodedFrameAndRecordingsPauses() throws Exception {
        open(liveIntent("2.10"));
        waitForVideo(activeResolution());
        TestSupport.select(live, R.id.action_camera);
        // The snapshot's confirmation also comes up under the "errorDialog" tag.
        TestSupport.waitFor(() -> live.getSupportFragmentManager().findFragmentByTag("errorDialog") != null, 10000);
        assertEquals("Save Snapshot", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "HVR Mobile").listFiles();
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        TestSupport.select(live, R.id.action_recordings);
        // The recordings item pauses the stream, which is one PAUSE, before it starts
        // RecordingListActivity.
        waitForCount("PAUSE", 1);
        assertEquals(RecordingListActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }
}
