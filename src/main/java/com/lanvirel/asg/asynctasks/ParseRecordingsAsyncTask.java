/*
 * Turns a JSON recordings reply into Recording entries added through DataController, on a
 * background thread, then reports back to the hosting activity. doInBackground takes the reply
 * first and the device name second, then walks the items under events. It copies each item's
 * times, frame data and type code into a Recording, formats its start time for display and adds it
 * with the event-search flag given to the constructor.
 */
package com.lanvirel.asg.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Recording;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseRecordingsAsyncTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = ParseRecordingsAsyncTask.class.getSimpleName();
    private Activity mActivity;
    private JSONObject mAllData;
    private JSONObject mEvents;
    private JSONObject mItems;
    private Iterator<?> mIterator;
    private JSONObject mItem;
    private String mDeviceName;
    private Recording mRecording;
    private Date mDate;
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * Passed unchanged to addRecording for every item of the reply.
     */
    private boolean mSearchEvent;

    /**
     * Callbacks the activity must implement to receive the parsing result
     *
     */
    public interface OnParseRecordingsListener {
        void onParseRecordingsComplete();
        void onParseRecordingsError(String title, String message);
    }
    private OnParseRecordingsListener mOnParseRecordingsCallback;


    public ParseRecordingsAsyncTask(Activity activity, boolean isEventSearch) {

        mActivity = activity;
        mSearchEvent = isEventSearch;

        try {

            mOnParseRecordingsCallback = (OnParseRecordingsListener)mActivity;

        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement OnParseRecordingsListener");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.d(TAG, "doInBackground");
        boolean parsingComplete = false;

        // A null or empty reply returns false without reading params[1]. Otherwise params[1] must
        // be present.
        if (params[0] != null && params[0].length() > 0) {

            try {

                mAllData = new JSONObject(params[0]);
                mDeviceName = params[1];
                mEvents = mAllData.getJSONObject("events");
                mItems = mEvents.getJSONObject("items");
                mIterator = mItems.keys();

                // loop through recordings
                while(mIterator.hasNext()) {

                    mItem = mItems.getJSONObject((String) mIterator.next());
                    mRecording = new Recording();

                    mRecording.setDeviceName(mDeviceName);
                    // Each of these keys is required. A missing one throws to the catch, which
                    // ends the parse with false while items already added stay added.
                    mRecording.setRecordingId(mItem.getString("id"));
                    mRecording.setStartTime(mItem.getString("starttime"));
                    mRecording.setEndTime(mItem.getString("endtime"));
                    mRecording.setFrames(mItem.getString("frames"));
                    mRecording.setFrameRate(mItem.getString("framerate"));


                    // Type text maps to a number: a gives 0, cr gives 1, and any other text gives
                    // 2.
                    if (mItem.getString("type").equals("a")){

                        mRecording.setType(0);

                    }else if (mItem.getString("type").equals("cr")){

                        mRecording.setType(1);

                    }else {

                        mRecording.setType(2);
                    }

                    // only servers that are not version two send format and server id
                    if (!DataController.getInstance(mActivity.getApplicationContext()).isServerVersionTwo()) {
                        mRecording.setFormat(mItem.getString("format"));
                        mRecording.setServerId(mItem.getString("serverid"));
                    }

                    // the start time is divided by 1000 before it is used as the Date value
                    long convertedDate = (Long.parseLong(mRecording.getStartTime()))/1000;

                    mDate = new Date(convertedDate);
                    // The pattern uses the default locale and time zone. The same recording can
                    // read 14:05:09 Mar 03 on one device and show a different time or month name
                    // on another.
                    mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss MMM dd");

                    // Display hours:minutes:seconds and date of VHS recording
                    mRecording.setDateTime(mSimpleDateFormat.format(mDate).trim());

                    DataController.getInstance(mActivity).addRecording(mSearchEvent, mRecording);
                }

                parsingComplete = true;

            } catch (JSONException e) {

                e.printStackTrace();
                parsingComplete = false;
            }
        }

        return parsingComplete;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute");

        if (result) {

            mOnParseRecordingsCallback.onParseRecordingsComplete();

        }
        else {
            // all error types are currently handled the same way
            mOnParseRecordingsCallback.onParseRecordingsError("Parse Recordings", "Failed. Please try again.");
        }
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
    }


}
