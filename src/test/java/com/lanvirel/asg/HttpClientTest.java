/*
 * Tests against the VhsServer stub for the HTTP clients and for VHSApi calls the screens never
 * make. BasicHttpClient must return a response for any status and null when the server is gone.
 * MyHttpClient must get and post, track the status code and release connections after refused
 * answers. VHSApi must start and stop recording, send a raw post, log out, and refuse a call after
 * logout. CallerActivity records each listener callback as a line of text in arrival order.
 */
package com.lanvirel.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvirel.asg.api.VHSApi;
import com.lanvirel.asg.httpclient.BasicHttpClient;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.httpclient.MyHttpClient;
import com.lanvirel.asg.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vhsstub.VhsServer;

/**
 * The public calls no screen makes: VHSApi's logout, recording start and stop and post, and the
 * synchronous clients.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Base URL every client here is pointed at while the stub runs. VERSION asks the public
     * version call for a JSON answer.
     */
    private static final String BASE = "http://www.videohost.example:80";
    private static final String VERSION = "/public.php?public_action=version&api=JSON";
    private VhsServer server;

    /** A screen that hears the answers of the calls no app screen makes. */
    public static class CallerActivity extends Activity implements VHSApi.OnLogoutListener,
            VHSApi.OnStartRecordingListener, VHSApi.OnStopRecordingListener {
        /**
         * Callback results in arrival order. The tests poll its size and then compare its
         * contents.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onLogoutComplete(HttpResponse response) {
            heard.add("logout " + response.getBodyAsString());
        }

        @Override
        public void onStartRecordingComplete(HttpResponse response) {
            heard.add("start " + response.getBodyAsString());
        }

        @Override
        public void onStopRecordingComplete(HttpResponse response) {
            heard.add("stop " + response.getBodyAsString());
        }

        @Override
        public void onRequestFailed(String requestName, String reason) {
            // Failures arrive as the request name plus the reason, for example "Start Recording:
            // Request Failed: 401 Unauthorized".
            heard.add(requestName + ": " + reason);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = VhsServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void basicHttpClientAnswersAtOnceWithAnyStatus() throws Exception {
        BasicHttpClient client = new BasicHttpClient(BASE);
        HttpResponse version = client.get("/public.php", new ParameterMap().add("public_action", "version"));
        assertEquals(200, version.getStatus());
        assertEquals("2.10", new JSONObject(version.getBodyAsString()).getString("version"));
        // A wrong password gives a 401 response object, not an exception or null.
        assertEquals(401, client.get("/user.php?user_action=login&api=JSON&USER=alice&PASS=bad", null).getStatus());
        server.stop();
        // With the server down, the client returns null instead of throwing.
        assertNull(client.get(VERSION, null));
    }

    @Test
    public void myHttpClientGetsAndPosts() throws Exception {
        MyHttpClient client = new MyHttpClient("alice", "secret");
        assertTrue(client.doGetRequest(BASE + VERSION).contains("2.10"));
        assertEquals(200, client.getStatusCode());
        assertTrue(client.doPostRequest(BASE + VERSION, "a=1").contains("2.10"));
        // A non-success status gives a null body, while getStatusCode still holds the code.
        assertNull(client.doGetRequest(BASE + "/nothing.php"));
        assertEquals(404, client.getStatusCode());
        // Refused GETs and POSTs are each sent twice. If their connections were not given back,
        // the next request below would have none left.
        assertNull(client.doGetRequest(BASE + "/nothing.php"));
        assertNull(client.doPostRequest(BASE + "/nothing.php", "a=1"));
        assertNull(client.doPostRequest(BASE + "/nothing.php", "a=1"));
        // refused answers give their connections back: the next request is not left waiting for one
        Future<String> next = Executors.newSingleThreadExecutor().submit(() -> client.doGetRequest(BASE + VERSION));
        assertTrue(next.get(10, TimeUnit.SECONDS).contains("2.10"));
        client.closeConnection();
    }

    @Test
    public void vhsApiRecordsPostsAndLogsOut() throws Exception {
        JSONObject session = new JSONObject(new BasicHttpClient(BASE)
                .get("/user.php?user_action=login&api=JSON&USER=alice&PASS=secret", null).getBodyAsString()).getJSONObject("session");
        // The session id is sent as name=id, the form appended to the recording requests.
        String sessionId = session.getString("name") + "=" + session.getString("id");
        CallerActivity caller = Robolectric.buildActivity(CallerActivity.class).setup().get();

        // two calls on one VHSApi before the first answer: each answer reaches its own listener
        VHSApi api = new VHSApi(caller, "www.videohost.example", "80", "alice", "secret", 5000);
        // Both calls go out before either answer arrives. The expected list puts start's answer
        // first.
        api.startRecording("00408C1A2B3C", sessionId);
        api.stopRecording("00408C1A2B3C", sessionId);
        TestSupport.waitFor(() -> caller.heard.size() == 2, 10000);
        assertEquals(List.of("start {\"recording\":true}", "stop {\"recording\":false}"), caller.heard);

        new VHSApi(caller, "www.videohost.example", "80", "alice", "secret", 5000)
                .doPostRequest("/device.php?device_action=start_recording&deviceid=00408C1A2B3C&api=JSON&" + sessionId, null);
        // The raw post repeats the start_recording request, so the stub must have seen it twice:
        // once from startRecording and once from this post.
        TestSupport.waitFor(() -> server.requests().stream().filter(r -> r.contains("start_recording")).count() == 2, 10000);

        // logout sends no session id: the cookie login set names it
        new VHSApi(caller, "www.videohost.example", "80", "alice", "secret", 5000).logout();
        TestSupport.waitFor(() -> caller.heard.size() == 3, 10000);
        assertEquals("logout {\"result\":\"logged out\"}", caller.heard.get(2));
        // After logout, the same session id is refused with 401. The refusal is reported through
        // onRequestFailed under the name Start Recording.
        new VHSApi(caller, "www.videohost.example", "80", "alice", "secret", 5000).startRecording("00408C1A2B3C", sessionId);
        TestSupport.waitFor(() -> caller.heard.size() == 4, 10000);
        assertEquals("Start Recording: Request Failed: 401 Unauthorized", caller.heard.get(3));
    }
}
