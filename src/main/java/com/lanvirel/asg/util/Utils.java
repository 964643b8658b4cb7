/*
 * Static helpers with no state. They compose http or https URLs from host, port and the format
 * templates in VHSApiDefinitions, encode text as Base64, and hand files to the media scanner. They
 * also produce the default search window, which ends now and starts seven days back. The window
 * comes as a date plus fixed start and end of day times for version one, or as epoch seconds for
 * version two. Recording-type query strings map to small indices, and a JSON check tells whether a
 * recordings answer holds items.
 */
package com.lanvirel.asg.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.util.Base64;
import android.view.Display;

import com.lanvirel.asg.api.VHSApiDefinitions;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * URL builders and the default search range. Dates are yyyy-MM-dd; version-one times are
 * HH:mm:ss, version-two times are seconds since 1970.
 */
public class Utils {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Query fragment that selects all three recording types. getRecordingTypeIndex compares
     * against this exact text.
     */
    public static final String RECORDING_TYPE_ALL = "type[]=a&type[]=mr&type[]=cr";
    /**
     * How far back the recordings list looks by default.
     */
    private static final long DEFAULT_RANGE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public static String buildBaseUrl(String host, String port, boolean ssl) {
        return (ssl ? "https://" : "http://") + host + ":" + port;
    }

    public static String base64Encode(String text) {
        // NO_WRAP keeps the encoded text on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String buildRecordingUrlV1(boolean ssl, String host, String port, String deviceId, String startTime, String sessionId) {
        return buildBaseUrl(host, port, ssl) + String.format(VHSApiDefinitions.VHS_GET_RECORDING_V1, deviceId, startTime, sessionId);
    }

    public static String buildRecordingUrlV2(boolean ssl, String host, String port, String recordingId, String sessionId) {
        return buildBaseUrl(host, port, ssl) + String.format(VHSApiDefinitions.VHS_GET_RECORDING_V2, recordingId, sessionId);
    }

    public static String buildMjpegUrl(boolean ssl, String host, String port, String deviceId, String resolution, int frameRate,
            String sessionId, String videoSource) {
        return buildBaseUrl(host, port, ssl) + String.format(VHSApiDefinitions.VHS_MOTION_JPEG, deviceId, resolution, frameRate,
                sessionId, videoSource, System.currentTimeMillis());
    }

    /**
     * Has the media scanner add every file of a folder, such as the saved snapshots.
     */
    public static void scanFolder(Context context, File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or unreadable. That case becomes an
        // empty path array instead of an exception.
        String[] paths = new String[files == null ? 0 : files.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files[i].getPath();
        }
        // A null mime-type array lets the scanner infer each type. A null callback means
        // completion is not reported.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static String getStartDateV1() {
        // This is the calendar date seven days ago. Paired with 00:00:00 and today's 23:59:59, it
        // spans from that midnight to the end of today, eight calendar days.
        return formatDate(System.currentTimeMillis() - DEFAULT_RANGE_MILLIS);
    }

    public static String getStopDateV1() {
        return formatDate(System.currentTimeMillis());
    }

    public static String getStartTimeV1() {
        return "00:00:00";
    }

    public static String getStopTimeV1() {
        return "23:59:59";
    }

    public static String getStartTimeV2() {
        // Subtracts first and then divides, truncating to whole seconds. For example, now at
        // 1000000000500 ms gives a stop of 1000000000 and a start of 999395200.
        return String.valueOf((System.currentTimeMillis() - DEFAULT_RANGE_MILLIS) / 1000);
    }

    public static String getStopTimeV2() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String formatDate(long millis) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // Locale.US keeps the digits ASCII on any device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * 0 for all types, 1 alarm, 2 scheduled, 3 manual.
     */
    public static int getRecordingTypeIndex(String recordingType) {
        // Null counts as all types. Any string other than the three compared here falls through to
        // 3.
        if (recordingType == null || recordingType.equals(RECORDING_TYPE_ALL)) {
            return 0;
        } else if (recordingType.equals("type[]=a")) {
            return 1;
        } else if (recordingType.equals("type[]=cr")) {
            return 2;
        }
        return 3;
    }

    /**
     * True when a recordings answer holds at least one item under events.items.
     */
    public static boolean isRecordings(String body) {
        try {
            // Any failure, such as text that is not JSON, missing events or items, or items that
            // are not an object, yields false instead of throwing.
            return new JSONObject(body).getJSONObject("events").getJSONObject("items").length() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
