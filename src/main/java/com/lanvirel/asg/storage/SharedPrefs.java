/*
 * Wraps the app's default SharedPreferences with typed getters for three boolean settings, each
 * falling back to a fixed default when its key was never saved.
 */
package com.lanvirel.asg.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the values the settings screen (res/xml/preferences.xml) saves; the defaults match it.
 */
public class SharedPrefs {
    public static final String KEY_FILE_SIZE_WARNING = "file_size_warning";
    public static final String KEY_RTSP = "rtsp";
    public static final String KEY_PTZ_MOVE_DIRECTION_EQUALS_SWIPE_DIRECTION = "ptz_move_direction_equals_swipe_direction";

    private final SharedPreferences mSharedPreferences;

    public SharedPrefs(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isFileSizeWarning() {
        // Reads the stored value on each call, so a change saved by the settings screen shows up
        // without a new instance; a non-boolean value under the key throws ClassCastException.
        return mSharedPreferences.getBoolean(KEY_FILE_SIZE_WARNING, true);
    }

    public boolean isRtsp() {
        return mSharedPreferences.getBoolean(KEY_RTSP, false);
    }

    public boolean isPtzMoveDirectionEqualsSwipeDirection() {
        return mSharedPreferences.getBoolean(KEY_PTZ_MOVE_DIRECTION_EQUALS_SWIPE_DIRECTION, true);
    }
}
