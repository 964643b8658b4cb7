/*
 * Turns a JSON device-list reply into Device entries added through DataController, on a background
 * thread, and reports back to the hosting activity. The layout is chosen once per reply from
 * isServerVersionTwo. That branch reads name, id, connected and enabled directly from each entry
 * and skips ids starting with 00D0. The other branch also reads a type, skips NAS entries, takes
 * states from a nested object and looks for optional light and PTZ values under parameters. The
 * database adapter is opened before parsing and closed after it.
 */
package com.lanvirel.asg.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Device;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseDevicesAsyncTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = ParseDevicesAsyncTask.class.getSimpleName();
    private Activity mActivity;
    private JSONObject mAllData;
    private JSONObject mDevices;
    private Iterator<?> mIterator;
    /**
     * Per-device working values, overwritten on each pass of the loop.
     */
    private JSONObject mDevice;
    private String mName;
    private String mDeviceId;
    private String mType;
    private JSONObject mStates;
    private String mConnected;
    private String mEnabled;
    private JSONObject mControls;
    private JSONObject mLightControl;
    private String mLight;
    private JSONObject mPtzControl;
    private String mPtz;

    /**
     * Callbacks the activity must implement to receive the parsing result
     *
     */
    public interface OnParseDevicesListener {
        void onParseDevicesComplete();
        void onParseDevicesError(String title, String message);
}
    private OnParseDevicesListener mOnParseDevicesCallback;


    public ParseDevicesAsyncTask(Activity activity) {
        mActivity = activity;
        try {
            mOnParseDevicesCallback = (OnParseDevicesListener)mActivity;
        }catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement OnParseDevicesListener");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute");
    }

    @Override
    protected Boolean doInBackground(String... serverResponse) {
        Log.d(TAG, "doInBackground");
        boolean parsingComplete = false;

        DataController.getInstance(mActivity.getApplicationContext()).openDbAdapter();

        // A null or empty reply returns false, which leads to the Login error callback.
        if (serverResponse[0] != null && serverResponse[0].length() > 0) {
            try {

                mAllData = new JSONObject(serverResponse[0]);
                mDevices = mAllData.getJSONObject("devices");
                mIterator = mDevices.keys();

                if (DataController.getInstance(mActivity.getApplicationContext()).isServerVersionTwo()) {

                    while(mIterator.hasNext()){

                        mDevice = mDevices.getJSONObject((String) mIterator.next());

                        mName = mDevice.getString("name");
                        mDeviceId = mDevice.getString("id");
                        // A name that is empty or the text null falls back to the id, so a device
                        // with id CAM7 and no name is listed as CAM7.
                        if (mName.length() == 0 || mName.equals("") || mName.equals("null")) {
                            mName = mDeviceId;
                        }
                        // Both states are kept as the strings getString returns. A missing one
                        // throws to the outer catch and ends the parse with false.
                        mConnected = mDevice.getString("connected");
                        mEnabled = mDevice.getString("enabled");

                        // Only this branch filters on this id prefix, and matching devices are
                        // left out of the list.
                        if (!mDeviceId.startsWith("00D0")) {

                            DataController.getInstance(mActivity.getApplicationContext()).
                                    addDevice(new Device(mName, mDeviceId, mConnected, mEnabled, false, null));
                        }
                    }

                } else {

                    while (mIterator.hasNext()) {

                        mDevice = mDevices.getJSONObject((String) mIterator.next());

                        mName = mDevice.getString("name");
                        mDeviceId = mDevice.getString("id");
                        // type is required in this branch. An entry without it aborts the whole
                        // parse, though devices already added stay added.
                        mType = mDevice.getString("type");

                        if (mName.length() == 0 || mName.equals("") || mName.equals("null")) {
                            mName = mDeviceId;
                        }

                        // Don't add a NAS recorder to the list
                        if (!mType.equals("NAS")) {

                            mStates = mDevice.getJSONObject("states");
                            mConnected = mStates.getString("connected");
                            mEnabled = mStates.getString("enabled");

                            // don't carry over the values of the previous device
                            mLight = null;
                            mPtz = null;

                            // those devices that don't have lights or ptz throw an exception when you try to get them
                            try {

                                // Light and PTZ end in one of three states: the value text when
                                // the control exists, or null when parameters exists without that
                                // control. They are an empty string when parameters is missing or
                                // either control is malformed, because the catch overwrites both.
                                mControls = mDevice.getJSONObject("parameters");
                                // not all cameras have lights and not all have pan, tilt and zoom
                                if (mControls.has("LightControl")) {

                                    mLightControl = mControls.getJSONObject("LightControl");
                                    mLight = mLightControl.getString("value");
                                }

                                if (mControls.has("PTZ")) {

                                    mPtzControl = mControls.getJSONObject("PTZ");
                                    mPtz = mPtzControl.getString("value");
                                }

                            } catch (JSONException e) {

                                mLight = "";
                                mPtz = "";
                            }

                            // The device is added with whatever light and PTZ values the block
                            // above left, using the eight-argument form that only this branch
                            // uses.
                            DataController.getInstance(mActivity.getApplicationContext()).
                                    addDevice(new Device(mName, mDeviceId, mConnected, mEnabled, false, mLight, mPtz, false));
                        }
                    }
                }

                parsingComplete = true;

            } catch(JSONException e) {

                e.printStackTrace();
                parsingComplete = false;
            }
        }

        // Reached for an empty reply and after a caught JSONException alike.
        DataController.getInstance(mActivity.getApplicationContext()).closeDbAdapter();

        return parsingComplete;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute");

        if (result) {

            mOnParseDevicesCallback.onParseDevicesComplete();
        }
        else {

            // Every failure, whatever its cause, is reported under the title Login with the same
            // message.
            mOnParseDevicesCallback.onParseDevicesError("Login", "Failed. Please check your account and try again.");
        }
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
    }


}
