package com.lanvirel.asg.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.StreamProfile;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles background processing in order to parse the StreamProfiles.  
 * This allows the main UI to continue while the data is being parsed, whether 
 * successful, in error, or cancelled.
 */
public class ParseStreamProfilesAsyncTask extends AsyncTask<String, Void, Boolean> {	
	private static final String TAG = ParseStreamProfilesAsyncTask.class.getSimpleName();

	private Activity mActivity;
	private OnParseStreamProfilesListener mOnParseStreamProfilesCallback;
	private StreamProfile mStreamProfile;
	private Iterator<?> mIterator;
	private JSONObject mJsonData;
	private JSONObject mJsonStreamProfiles;
	private JSONObject mJsonStreamProfile;
	private String mName;
	private String mId;
	private String mDeviceId;
	private String mVideoSource;
	private String mResolution;
	private String mFrameRate;
	private String mVideoCodec;
	private String mOverlay;
	private String mAudio;
	
	/*
	 *  Constructor receives the Activity to use the parsing with and
	 *  casts it to the OnParseStreamProfilesListener interface to use the callbacks
	 *  specified in the interface.
	 */
	public ParseStreamProfilesAsyncTask(Activity activity) {
		mActivity = activity;
		
		try {
			mOnParseStreamProfilesCallback = (OnParseStreamProfilesListener) mActivity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnParseStreamProfilesListener");
		}
	}
	
	/**
	 * Called before doInBackground is run.
	 */
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "onPreExecute");  
    }
	
	/**
	 * Parses the JSON data given in params[0] in the background, to limit
	 * overhead on the UI thread. params[1] is the key of the device the
	 * stream profiles belong to. Whether parsing succeeded is returned
	 * to onPostExecute.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		Log.d(TAG, "doInBackground");
		
		boolean parsingComplete = false;
		
		// clear all stream profiles for this device prior to adding new ones to ensure that we don't have duplicates
		DataController.getInstance(mActivity.getApplicationContext()).getDeviceForKey(params[1]).getStreamProfiles().clear();
		
		if (params[0] != null && params[0].length() > 0) {
			try {
				// get all data that needs to be parsed from params[0]
				mJsonData = new JSONObject(params[0]);
	 		
				// use mJsonData to get the JSON entry with string name of "stream_profiles"
				mJsonStreamProfiles = mJsonData.getJSONObject("stream_profiles"); 
	 		
				// get the mIterator for the JSON entry
				mIterator = mJsonStreamProfiles.keys();
	 		
				while(mIterator.hasNext()){
					mJsonStreamProfile = mJsonStreamProfiles.getJSONObject((String)mIterator.next());
	            
					// get all the data from mJsonStreamProfile for this Stream Profile 
					mId = mJsonStreamProfile.getString("id");
					mName = mJsonStreamProfile.getString("name");
					mDeviceId = mJsonStreamProfile.getString("deviceid");
					mVideoSource = mJsonStreamProfile.getString("videosource");
					mResolution = mJsonStreamProfile.getString("resolution");
					mFrameRate = mJsonStreamProfile.getString("framerate");
					mVideoCodec = mJsonStreamProfile.getString("videocodec");
					mOverlay = mJsonStreamProfile.getString("overlay");
					mAudio = mJsonStreamProfile.getString("audio");
	
					// create a new Object of type StreamProfile and set all the data from mJsonStreamProfile that we want to retain
					mStreamProfile = new StreamProfile(mId, mName, mDeviceId, mVideoSource, mResolution, mFrameRate, mVideoCodec, mOverlay, mAudio);
	            	
					// add the StreamProfile object for this profile to our list of StreamProfiles and associate it with the deviceId - only if the frameRate is a whole number <= 15 fps
					if (mFrameRate.matches("\\d{1,9}") && Integer.parseInt(mFrameRate) <= 15) {  
						DataController.getInstance(mActivity.getApplicationContext()).addStreamProfileToDevice(params[1], mId, mStreamProfile);
					}
				}
				parsingComplete = true;
			} 
			catch (JSONException e) {
				e.printStackTrace();
				parsingComplete = false;
			}
		}
	
		return parsingComplete;
	}	
	
	/**
	 * When parsing is complete, onPostExecute will return back to the main thread
	 * and callback to inform the activity if the parsing was successful.
	 */
	@Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Log.d(TAG, "onPostExecute");
        
        if (success) {
    		// callback to the activity indicating that this task was completed successfully
        	mOnParseStreamProfilesCallback.onParseStreamProfilesComplete();
        }
        else {
    		// callback to the activity indicating that this task was NOT completed successfully
        	mOnParseStreamProfilesCallback.onParseStreamProfilesError("Parse Stream Profiles", "Failed. Please try again.");
        }
    }
	
	/**
	 *  If cancel occurs, ensure that onCancelled is called properly.
	 */
    @Override
    protected void onCancelled() {
    	Log.d(TAG, "onCancelled");
    }
    
    /**
     * Interface used to provide the callbacks for whether the task was
     * completed successfully or if it resulted in an error.
     */
    public interface OnParseStreamProfilesListener {
    	/**
    	 * Callback used to indicate to the UI the parsing was successful.
    	 */
        public void onParseStreamProfilesComplete();

        /**
         * Callback used to indicate to the UI the parsing failed.
         * @param code The title of the error.
         * @param reasonForFailure The reason for failure.
         */
        public void onParseStreamProfilesError(String code, String reasonForFailure);
    }
}
