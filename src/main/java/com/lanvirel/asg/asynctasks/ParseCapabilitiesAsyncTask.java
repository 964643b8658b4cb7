/*
 * Turns a JSON capabilities reply into Capabilities records stored through DataController, on a
 * background thread, and reports back to the hosting activity. Every entry under devices gets a
 * new Capabilities with id and type. Only camera entries are filled further, with codecs, the
 * first light value, encoder details, the live resolutions of video source 1 and a PTZ flag, and
 * then stored. The database adapter is opened before parsing and closed after it, and
 * onPostExecute turns the boolean result into the completion or the error callback.
 */
package com.lanvirel.asg.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.asg.model.Capabilities;
import com.lanvirel.asg.model.DataController;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseCapabilitiesAsyncTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = ParseCapabilitiesAsyncTask.class.getSimpleName();
    private Activity mActivity;
    private JSONObject mAllData;
    private JSONObject mDevices;
    /**
     * These fields hold the device being parsed and are overwritten on every loop pass, so they
     * carry no meaning from one device to the next.
     */
    private Iterator<?> mIterator;
    private JSONObject mSingleDevice;
    private Capabilities mCapabilities;
    private JSONObject mVideo;
    private JSONArray mCodecs;
    private JSONArray mLight;
    private JSONObject mVideoSources;
    private JSONObject mVideoSourceProperties;
    private JSONObject mResolutions;
    private JSONObject mSystem;
    private JSONArray mLiveResolutions;
    private JSONObject mPtzProperties;

    /**
     * Callbacks the activity must implement to receive the parsing result
     *
     */
    public interface OnParseCapabilitiesListener {
        void onParseCapabilitiesComplete();
        void onParseCapabilitiesError(String title, String message);
    }
    private OnParseCapabilitiesListener mOnParseCapabilitiesCallback;


    public ParseCapabilitiesAsyncTask(Activity activity) {
        mActivity = activity;
        try {
            mOnParseCapabilitiesCallback = (OnParseCapabilitiesListener)mActivity;
        }catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement OnParseCapabilitiesListener");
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

        // The adapter stays open for the whole parse. The close at the end is reached both for an
        // empty reply and after a caught JSONException.
        DataController.getInstance(mActivity.getApplicationContext()).openDbAdapter();

        // A null or empty reply skips parsing and returns false, which leads to the error
        // callback.
        if (serverResponse[0] != null && serverResponse[0].length() > 0) {
            try {

                mAllData = new JSONObject(serverResponse[0]);
                mDevices = mAllData.getJSONObject("devices");
                mIterator = mDevices.keys();

                while(mIterator.hasNext()) {

                    mSingleDevice = mDevices.getJSONObject((String) mIterator.next());
                    mCapabilities = new Capabilities();

                    mCapabilities.setId(mSingleDevice.getString("id"));
                    mCapabilities.setType(mSingleDevice.getString("type"));

                    // Devices of any other type are built but never stored.
                    if (mCapabilities.getType().equals("camera")) {

                        // A missing video, codecs or light field throws a JSONException to the
                        // outer catch. That ends the whole parse with false, while cameras already
                        // stored stay stored.
                        mVideo = mSingleDevice.getJSONObject("video");
                        mCodecs = mVideo.getJSONArray("codecs");
                        for (int i = 0; i < mCodecs.length(); i++) {

                            mCapabilities.getCodecs().add(mCodecs.getString(i));
                            Log.i(TAG, "codec added: " + mCapabilities.getCodecs().get(i));
                        }

                        mLight = mSingleDevice.getJSONArray("light");
                        // only the first light entry is used
                        if (mLight.length() > 0) {

                            // Only index 0 is read, so a light array of [40, 60] stores 40. A
                            // non-numeric first entry throws to the outer catch.
                            mCapabilities.setLightValue(mLight.getInt(0));
                            Log.i(TAG, "light: " + mCapabilities.getLightValue());
                        }

                        // a camera without video sources still keeps its light value
                        try {

                            // This inner block catches any Exception, so a gap here is only logged
                            // and values set before the gap remain. A reply with resolutions but
                            // no ptz object keeps its live resolutions and leaves the PTZ flag at
                            // its default.
                            mVideoSources = mVideo.getJSONObject("videosources");

                            // a video encoder has more than 1 video source
                            if (mVideoSources.length() > 1) {

                                mCapabilities.setVideoEncoder(true);
                                mCapabilities.setNumberOfSources(mVideoSources.length());
                                Log.i(TAG, "is video encoder");
                            }

                            // Only the source keyed "1" is read for resolutions and PTZ, even when
                            // the encoder has several.
                            mVideoSourceProperties = mVideoSources.getJSONObject("1");
                            mResolutions = mVideoSourceProperties.getJSONObject("resolutions");
                            mSystem = mResolutions.getJSONObject("system");
                            mLiveResolutions = mSystem.getJSONArray("live");

                            for (int i = 0; i < mLiveResolutions.length(); i++) {

                                mCapabilities.getLiveResolutions().add(mLiveResolutions.getString(i));
                            }

                            mPtzProperties = mVideoSourceProperties.getJSONObject("ptz");
                            boolean mechanical = mPtzProperties.getBoolean("mechanical");
                            boolean digital = mPtzProperties.getBoolean("digital");

                            // Either kind of PTZ sets the flag, but both booleans must be present,
                            // because a missing one throws before this test.
                            if (mechanical || digital) {

                                mCapabilities.setPtz(true);
                                Log.i(TAG, "is ptz");
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        // The record is stored even when the inner block stopped early, with
                        // whatever fields were set before that point.
                        DataController.getInstance(mActivity.getApplicationContext()).setCapabilities(mCapabilities);
                    }
                }

                parsingComplete = true;

            } catch(JSONException e) {

                e.printStackTrace();
                parsingComplete = false;
            }
        }

        DataController.getInstance(mActivity.getApplicationContext()).closeDbAdapter();

        return parsingComplete;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute");

        if (result) {

            mOnParseCapabilitiesCallback.onParseCapabilitiesComplete();

        }
        else {

            // The error text is fixed and does not depend on what failed.
            mOnParseCapabilitiesCallback.onParseCapabilitiesError("Parse Capabilities", "Failed. Please try again.");
        }
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
    }


}
