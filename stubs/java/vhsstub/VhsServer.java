/*
 * Answers the app's HTTP requests from the data file and from state kept in memory: sessions,
 * light levels and recording flags. All of that state is lost when the process ends. Events are
 * made up from each device's count rather than stored. Recordings and media are zero bytes, and
 * live video is solid colour frames. Tests can set the version reported, set and read light
 * levels, read the requests received and reach the RTSP server.
 */
package vhsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in of the VHS server, which cannot be had here: it answers every request the app
 * sends (checkUser, version, login v1/v2, devices, capabilities, sources, stream profiles, light,
 * PTZ, recording start/stop, events list/retrieve/count, media, RTSP URL and the MJPEG stream),
 * each computed from the request and the data file stubs/vhs-data.json. It listens on port 80 of
 * the address www.videohost.example resolves to (stubs/hosts), with the camera streams'
 * stand-in (RtspServer) on port 8554. Not part of the app.
 */
public class VhsServer {
    private static final String[] TYPES = {"a", "cr", "mr"};
    public static final int RTSP_PORT = 8554;

    private final JSONObject data;
    private final HttpServer server;
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> lightLevels = new ConcurrentHashMap<>();
    private final Map<String, Boolean> recordingState = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String version;
    private RtspServer rtsp;

    public VhsServer(Path dataFile, InetAddress address, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        version = data.getString("version");
        for (JSONObject device : devices()) {
            lightLevels.put(device.getString("id"), device.optInt("lightLevel"));
        }
        server = HttpServer.create(new InetSocketAddress(address, port), 50);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "vhs-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server with stubs/vhs-data.json on port 80 of www.videohost.example's address.
     */
    public static VhsServer start() throws IOException, JSONException {
        Path dataFile = Paths.get(System.getProperty("vhs.data", "stubs/vhs-data.json"));
        InetAddress address = InetAddress.getByName("www.videohost.example");
        VhsServer vhs = new VhsServer(dataFile, address, 80);
        vhs.rtsp = new RtspServer(address, RTSP_PORT, vhs::checkPassword);
        vhs.server.start();
        return vhs;
    }

    public static void main(String[] args) throws IOException, JSONException {
        start();
        System.out.println("VHS stand-in listening on www.videohost.example:80");
    }

    public void stop() {
        if (rtsp != null) {
            rtsp.stop();
        }
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The version the server reports, such as "1.4", "2.0" or "2.10". */
    public void setVersion(String version) {
        this.version = version;
    }

    /** The camera streams' stand-in, on port RTSP_PORT of the same address. */
    public RtspServer rtsp() {
        return rtsp;
    }

    public int lightLevel(String deviceId) {
        return lightLevels.get(deviceId);
    }

    public void setLightLevel(String deviceId, int level) {
        lightLevels.put(deviceId, level);
    }

    /** Every request received so far, as path?query. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private boolean versionTwo() {
        return version.charAt(0) >= '2';
    }

    private List<JSONObject> devices() throws JSONException {
        return list("devices");
    }

    /** The objects of one array of the data file. */
    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject device(String id) throws JSONException {
        for (JSONObject device : devices()) {
            if (device.getString("id").equals(id)) {
                return device;
            }
        }
        return null;
    }

    private static final class Query {
        final Map<String, List<String>> values = new ConcurrentHashMap<>();

        Query(String raw) {
            if (raw == null) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                values.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }

        static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        String get(String name) {
            List<String> list = values.get(name);
            return list == null ? null : list.get(0);
        }

        List<String> all(String name) {
            return values.getOrDefault(name, Collections.emptyList());
        }
    }

    private static final class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(rawQuery == null ? path : path + "?" + rawQuery);
        Query query = new Query(rawQuery);
        try {
            // The portal comes only from the users entry of the data file. A user without a portal
            // entry gets 404.
            if (path.startsWith("/rpc/verify+user+site/")) {
                JSONObject user = data.getJSONObject("users").optJSONObject(Query.decode(path.substring(22)));
                if (user == null || !user.has("portal")) {
                    throw new Answer(404, "unknown user");
                }
                sendJson(exchange, new JSONObject().put("portal", user.getString("portal")));
            } else if (path.equals("/public.php") && "version".equals(query.get("public_action"))) {
                sendJson(exchange, new JSONObject().put("version", version));
            } else if (path.equals("/user.php") && versionTwo()) {
                sendJson(exchange, new JSONObject().put("session", login(exchange, query.get("USER"), query.get("PASS"), "name", "id")));
            } else if (path.equals("/user_http_api.php") && "login".equals(query.get("action")) && !versionTwo()) {
                sendJson(exchange, new JSONObject().put("session", login(exchange, query.get("u"), query.get("p"), "SESSION_NAME", "SESSION_ID")));
            } else if (path.equals("/user_http_api.php") && "logout".equals(query.get("action"))) {
                String session = checkSession(exchange, query);
                sessions.remove(session);
                sendJson(exchange, new JSONObject().put("result", "logged out"));
            } else if (path.equals("/device.php")) {
                checkSession(exchange, query);
                device(exchange, query);
            } else if (path.equals("/stream_profile.php")) {
                checkSession(exchange, query);
                streamProfiles(exchange, query);
            } else if (path.equals("/ptz.php")) {
                checkSession(exchange, query);
                JSONObject device = knownDevice(query.get("camera"));
                if (!device.getBoolean("ptz")) {
                    throw new Answer(400, "no PTZ on this camera");
                }
                // The PTZ command parameters are ignored. Any camera marked ptz gets a plain OK
                // and nothing moves, unlike a real camera, which would turn.
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/event.php")) {
                event(exchange, query);
            } else if (path.equals("/recording.php")) {
                checkSession(exchange, query);
                // The body is as many zero bytes as the event's size, not a playable MP4 as a real
                // recording would be.
                send(exchange, 200, "video/mp4", new byte[recording(query.get("cam"), query.get("time")).getInt("size")]);
            } else if (path.equals("/image.php")) {
                checkSession(exchange, query);
                mjpeg(exchange, query);
            } else {
                throw new Answer(404, "no such request");
            }
        } catch (Answer answer) {
            sendError(exchange, answer.status, answer.getMessage());
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            sendError(exchange, 400, String.valueOf(e.getMessage()));
        } catch (IOException e) {
            exchange.close();
        }
    }

    private JSONObject login(HttpExchange exchange, String user, String password, String nameKey, String idKey)
            throws Answer, JSONException {
        JSONObject account = user == null ? null : data.getJSONObject("users").optJSONObject(user);
        if (account == null || !account.getString("password").equals(password)) {
            throw new Answer(401, "wrong user name or password");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.add(id);
        // The session id is a random UUID without dashes. It is sent both in the JSON and as a
        // cookie, so checkSession accepts either.
        exchange.getResponseHeaders().add("Set-Cookie", data.getString("sessionName") + "=" + id + "; Path=/");
        return new JSONObject().put(nameKey, data.getString("sessionName")).put(idKey, id);
    }

    private boolean checkPassword(String user, String password) {
        try {
            JSONObject account = data.getJSONObject("users").optJSONObject(user);
            return account != null && account.getString("password").equals(password);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The session id from the query, or else from the cookie login set.
     */
    private String checkSession(HttpExchange exchange, Query query) throws Answer, JSONException {
        String session = query.get(data.getString("sessionName"));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (session == null && cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith(data.getString("sessionName") + "=")) {
                    session = part.trim().substring(data.getString("sessionName").length() + 1);
                }
            }
        }
        if (session == null || !sessions.contains(session)) {
            throw new Answer(401, "not logged in");
        }
        return session;
    }

    private JSONObject knownDevice(String id) throws Answer, JSONException {
        JSONObject device = device(id);
        if (device == null) {
            throw new Answer(404, "no such device");
        }
        return device;
    }

    private void device(HttpExchange exchange, Query query) throws IOException, Answer, JSONException {
        String action = String.valueOf(query.get("device_action"));
        JSONObject devices = new JSONObject();
        switch (action) {
        case "view":
            for (JSONObject device : devices()) {
                JSONObject parameters = new JSONObject();
                if (device.getInt("light") != 0) {
                    parameters.put("LightControl", new JSONObject().put("value", "1"));
                }
                if (device.getBoolean("ptz")) {
                    parameters.put("PTZ", new JSONObject().put("value", "1"));
                }
                devices.put(device.getString("id"), new JSONObject().put("id", device.getString("id"))
                        .put("name", device.getString("name")).put("type", device.getString("type"))
                        .put("states", new JSONObject().put("connected", String.valueOf(device.getBoolean("connected")))
                                .put("enabled", String.valueOf(device.getBoolean("enabled"))))
                        .put("parameters", parameters));
            }
            break;
        case "retrieve":
            for (JSONObject device : devices()) {
                devices.put(device.getString("id"), new JSONObject().put("id", device.getString("id"))
                        .put("name", device.getString("name"))
                        .put("connected", String.valueOf(device.getBoolean("connected")))
                        .put("enabled", String.valueOf(device.getBoolean("enabled"))));
            }
            break;
        case "capabilities":
            for (JSONObject device : devices()) {
                JSONObject videoSources = new JSONObject();
                JSONArray sources = device.getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    videoSources.put(String.valueOf(i + 1), new JSONObject()
                            .put("resolutions", new JSONObject().put("system", new JSONObject().put("live", device.getJSONArray("resolutions"))))
                            .put("ptz", new JSONObject().put("mechanical", device.getBoolean("ptz")).put("digital", false)));
                }
                devices.put(device.getString("id"), new JSONObject().put("id", device.getString("id"))
                        .put("type", device.getString("type"))
                        .put("video", new JSONObject().put("codecs", device.getJSONArray("codecs")).put("videosources", videoSources))
                        .put("light", new JSONArray().put(device.getInt("light"))));
            }
            break;
        case "retrieve_videosource":
            for (String id : query.all("deviceid[]")) {
                JSONObject videoSources = new JSONObject();
                JSONArray sources = knownDevice(id).getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    videoSources.put(String.valueOf(i + 1), sources.getJSONObject(i));
                }
                devices.put(id, new JSONObject().put("videosources", videoSources));
            }
            break;
        case "set_light_level":
            knownDevice(query.get("deviceid"));
            lightLevels.put(query.get("deviceid"), Integer.parseInt(query.get("level")));
            sendJson(exchange, new JSONObject().put("level", lightLevels.get(query.get("deviceid"))));
            return;
        case "get_light_level":
            knownDevice(query.get("deviceid"));
            send(exchange, 200, "text/plain", ("level=" + lightLevels.get(query.get("deviceid"))).getBytes(StandardCharsets.UTF_8));
            return;
        case "start_recording":
        case "stop_recording":
            knownDevice(query.get("deviceid"));
            // Only a flag is kept. Starting a recording adds no event, unlike a real server, where
            // a new recording would show up in the event list.
            recordingState.put(query.get("deviceid"), action.equals("start_recording"));
            sendJson(exchange, new JSONObject().put("recording", recordingState.get(query.get("deviceid"))));
            return;
        case "get_rtsp_url":
            rtspUrl(exchange, query);
            return;
        default:
            throw new Answer(400, "unknown device_action " + action);
        }
        sendJson(exchange, new JSONObject().put("devices", devices));
    }

    /**
     * The RTSP URL of a stream: by stream profile (v=2) or by codec, resolution and fps. A
     * disconnected device or a resolution it lacks is refused in the feedback.
     */
    private void rtspUrl(HttpExchange exchange, Query query) throws IOException, Answer, JSONException {
        JSONObject device = null;
        String resolution = query.get("resolution");
        String fps = query.get("fps");
        String profile = query.get("streamprofileid");
        if (profile != null) {
            for (JSONObject p : profiles()) {
                if (p.getString("id").equals(profile)) {
                    device = knownDevice(p.getString("deviceid"));
                    resolution = p.getString("resolution");
                    fps = p.getString("framerate");
                }
            }
            if (device == null) {
                throw new Answer(404, "no such stream profile");
            }
        } else {
            device = knownDevice(query.get("deviceid"));
        }
        JSONObject answer = new JSONObject();
        String error = !device.getBoolean("connected") ? "Device offline"
                : !device.getJSONArray("resolutions").toString().contains("\"" + resolution + "\"") ? "Resolution " + resolution + " not supported"
                : null;
        if (error != null) {
            answer.put("feedback", new JSONObject().put("error", new JSONArray().put("ERR_STREAM_UNAVAILABLE"))
                    .put("message", new JSONArray().put(error)));
        } else {
            answer.put("feedback", new JSONObject().put("error", new JSONArray().put("ERR_NONE")))
                    .put("devices", new JSONObject().put(device.getString("id"), new JSONObject().put("rtsp_url",
                            "rtsp://www.videohost.example:" + RTSP_PORT + "/" + device.getString("id") + "?resolution=" + resolution + "&fps=" + fps)));
        }
        sendJson(exchange, answer);
    }

    private List<JSONObject> profiles() throws JSONException {
        return list("streamProfiles");
    }

    private void streamProfiles(HttpExchange exchange, Query query) throws IOException, Answer, JSONException {
        String deviceId = knownDevice(query.get("deviceid")).getString("id");
        JSONObject profiles = new JSONObject();
        for (JSONObject profile : profiles()) {
            if (profile.getString("deviceid").equals(deviceId)) {
                profiles.put(profile.getString("id"), new JSONObject(profile.toString()).put("overlay", "none").put("audio", "false"));
            }
        }
        sendJson(exchange, new JSONObject().put("stream_profiles", profiles));
    }

    /**
     * The events of one device: one an hour back from the server's start, types in turn a, cr,
     * mr, and for an encoder its sources in turn.
     */
    private List<JSONObject> events(JSONObject device) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONObject spec = device.getJSONObject("events");
        int sources = Math.max(1, device.getJSONArray("sources").length());
        int deviceIndex = devices().indexOf(device) + 1;
        for (int i = 0; i < spec.getInt("count"); i++) {
            long start = startSeconds - (i + 1) * 3600L;
            // For example, the first event of the second device has id 200000 and starts one hour
            // before the server started. Its times are microseconds, and every event lasts 60
            // seconds with 600 frames at 10 fps.
            list.add(new JSONObject().put("id", String.valueOf(deviceIndex * 100000 + i))
                    .put("starttime", String.valueOf(start * 1000000L)).put("endtime", String.valueOf((start + 60) * 1000000L))
                    .put("frames", "600").put("framerate", "10").put("type", TYPES[i % 3]).put("format", "mp4").put("serverid", "1")
                    .put("videosource", String.valueOf(i % sources + 1))
                    .put("size", i == spec.optInt("big", -1) ? spec.getInt("bigSize") : spec.optInt("size", 100000)));
        }
        return list;
    }

    /** A version-one recording: the event of camera cam that starts at time. */
    private JSONObject recording(String cam, String time) throws Answer, JSONException {
        for (JSONObject event : events(knownDevice(cam))) {
            if (event.getString("starttime").equals(time)) {
                return event;
            }
        }
        throw new Answer(404, "no such recording");
    }

    private JSONObject findEvent(String id) throws Answer, JSONException {
        for (JSONObject device : devices()) {
            for (JSONObject event : events(device)) {
                if (event.getString("id").equals(id)) {
                    return event;
                }
            }
        }
        throw new Answer(404, "no such event");
    }

    private static long seconds(String date, String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        try {
            return format.parse(date + " " + time).getTime() / 1000;
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad date or time: " + date + " " + time);
        }
    }

    private List<JSONObject> filtered(JSONObject device, String channel, List<String> types, long from, long to) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject event : events(device)) {
            long start = Long.parseLong(event.getString("starttime")) / 1000000L;
            if ((channel == null || channel.equals(event.getString("videosource")))
                    && (types.isEmpty() || types.contains(event.getString("type"))) && start >= from && start <= to) {
                list.add(event);
            }
        }
        return list;
    }

    private void event(HttpExchange exchange, Query query) throws IOException, Answer, JSONException {
        checkSession(exchange, query);
        String action = String.valueOf(query.get("event_action"));
        List<JSONObject> events;
        switch (action) {
        case "list": {
            JSONObject device = knownDevice(query.get("deviceid"));
            int pageSize = Integer.parseInt(query.get("page_size"));
            int page = Integer.parseInt(query.get("page"));
            events = filtered(device, null, query.all("type[]"), seconds(query.get("startdate"), query.get("starttime")),
                    seconds(query.get("stopdate"), query.get("stoptime")));
            // Pages count from 1. A page past the end gives an empty list rather than an error;
            // for example, page 3 of 5 events with page size 2 holds one event.
            events = events.subList(Math.min(events.size(), (page - 1) * pageSize), Math.min(events.size(), page * pageSize));
            break;
        }
        case "retrieve": {
            String deviceId = query.get("deviceid[]");
            String channel = null;
            if (deviceId == null) {
                String[] source = query.get("device_videosource[]").split(":");
                deviceId = source[0];
                channel = source[1];
            }
            events = filtered(knownDevice(deviceId), channel, query.all("type[]"), Long.parseLong(query.get("starttime")),
                    Long.parseLong(query.get("stoptime")));
            int offset = Integer.parseInt(query.get("offset"));
            int limit = Integer.parseInt(query.get("limit"));
            events = events.subList(Math.min(events.size(), offset), Math.min(events.size(), offset + limit));
            break;
        }
        case "count": {
            JSONObject device = knownDevice(query.get("deviceid[]"));
            JSONObject totals = new JSONObject();
            for (String type : TYPES) {
                totals.put(type, String.valueOf(filtered(device, null, List.of(type), Long.parseLong(query.get("starttime")),
                        Long.parseLong(query.get("stoptime"))).size()));
            }
            sendJson(exchange, new JSONObject().put("events", new JSONObject().put("statistics",
                    new JSONObject().put("filtered", new JSONObject().put(device.getString("name"), totals)))));
            return;
        }
        case "get_media":
            // The media is zero bytes of the event's size, not a real recording.
            send(exchange, 200, "video/mp4", new byte[findEvent(query.get("eventid")).getInt("size")]);
            return;
        default:
            throw new Answer(400, "unknown event_action " + action);
        }
        JSONObject items = new JSONObject();
        for (JSONObject event : events) {
            JSONObject item = new JSONObject(event.toString());
            item.remove("size");
            items.put(event.getString("id"), item);
        }
        sendJson(exchange, new JSONObject().put("events", new JSONObject().put("items", items)));
    }

    /**
     * A motion JPEG stream at the requested size and rate: solid frames whose colour changes,
     * until the client goes away.
     */
    private void mjpeg(HttpExchange exchange, Query query) throws IOException, Answer, JSONException {
        knownDevice(query.get("cam"));
        String[] size = query.get("resolution").split("x");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        long delay = 1000L / Math.max(1, Integer.parseInt(query.get("fps")));
        exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int frame = 0; ; frame++) {
                // Each frame is a solid colour stepping through 12 hues, not a camera picture. The
                // stream only ends when writing fails or the thread is interrupted.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.getHSBColor((frame % 12) / 12f, 0.8f, 0.9f));
                graphics.fillRect(0, 0, width, height);
                graphics.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                jpeg.writeTo(out);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void sendJson(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        sendJson(exchange, 200, body);
    }

    private void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException, JSONException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json", ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
