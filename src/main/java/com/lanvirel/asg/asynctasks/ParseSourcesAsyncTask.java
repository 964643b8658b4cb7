package com.lanvirel.asg.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Sources;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles background processing in order to parse the Sources.  
 * This allows the main UI to continue while the data is being parsed, whether 
 * successful, in error, or cancelled.
 */
public class ParseSourcesAsyncTask extends AsyncTask<String, Void, Boolean> {	
	private static final String TAG = ParseSourcesAsyncTask.class.getSimpleName();

	private Activity mActivity;
	private OnParseSourcesListener mOnParseSourcesCallback;
	private Sources mSources;
	
	private Iterator<?> mIterator;
	private JSONObject mAllData;
	private JSONObject mDevices;
	private JSONObject mSingleDevice;
	private JSONObject mVideoSources;
	private JSONObject mVideoSource;
	
	/*
	 *  Constructor receives the Activity to use the parsing with and
	 *  casts it to the OnParseSourcesListener interface to use the callbacks
	 *  specified in the interface.
	 */
	public ParseSourcesAsyncTask(Activity activity) {
		mActivity = activity;
		
		try {
			mOnParseSourcesCallback = (OnParseSourcesListener) mActivity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnParseSourcesListener");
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
	 * overhead on the UI thread. Whether parsing succeeded is returned
	 * to onPostExecute.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		Log.d(TAG, "doInBackground");
		
		boolean parsingComplete = false;
		
		if (params[0] != null && params[0].length() > 0) {
			try {
				// get all data that needs to be parsed from params[0]	 		
				mAllData = new JSONObject(params[0]);
	 		
				// use mAllData to get the JSON entry with string name of "devices"
				mDevices = mAllData.getJSONObject("devices"); 
	 		
				// get the mIterator for the JSON entry
				mIterator = mDevices.keys();
	 		
				int index;
				String num;
				boolean enabled;
				boolean[] states;
	 		
				while(mIterator.hasNext()){
					String deviceId = (String)mIterator.next();
					Log.i(TAG, deviceId);
	 			   
	 			   // mSingleDevice will contain all the JSON entries related to the deviceID string
					mSingleDevice = mDevices.getJSONObject(deviceId);
	 			   
	 			   // set up a new Sources object for this device
					mSources = new Sources();
					mSources.setId(deviceId);
			        
					try {
						// get the JSON object and store in mVideoSources
						mVideoSources = mSingleDevice.getJSONObject("videosources");
						
						// initialize a boolean array for port encoder states
						states = new boolean[mVideoSources.length()];
			        
						// reset index for the boolean array
						index = 0;
			        
						// loop through mVideoSources and process data
						for (int i=1; i<=mVideoSources.length(); i++) {
							// gets the JSON value for the key corresponding to this port
							num = "" + i;
							mVideoSource = mVideoSources.getJSONObject(num);
			            	
							// get the boolean value corresponding to whether this port for this device is connected
							enabled = mVideoSource.getBoolean("connected");
							Log.i(TAG, "enabled = " + enabled);

							// if a source is connected, add it to the device's connected 
							// sources list and set its port connect status to true
							if (enabled) {
								mSources.getChannelNames().add(mVideoSource.getString("name"));
							}
							states[index] = enabled;
						
							// increment the index for the boolean array for this port number
							index++;
						}
						// set the port connection status array for this device
						mSources.setVideoEncoderStates(states);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// add the Sources object for this device to the overall Device object
					DataController.getInstance(mActivity.getApplicationContext()).setSourcesOnDevice(mSources);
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
        	mOnParseSourcesCallback.onParseSourcesComplete();
        }
        else {
    		// callback to the activity indicating that this task was NOT completed successfully
        	mOnParseSourcesCallback.onParseSourcesError("Parse Capabilities", "Failed. Please try again.");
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
    public interface OnParseSourcesListener {
    	/**
    	 * Callback used to indicate to the UI the parsing was successful.
    	 */
        public void onParseSourcesComplete();

        /**
    	 * Callback used to indicate to the UI the parsing failed.
    	 * @param code The title of the error.
    	 * @param reasonForFailure The reason for failure.
    	 */
        public void onParseSourcesError(String code, String reasonForFailure);
    }
}
