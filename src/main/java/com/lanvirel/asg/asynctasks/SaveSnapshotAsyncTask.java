package com.lanvirel.asg.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class handles background processing in order to save to the photo 
 * gallery the snapshot taken at a live source.  This allows the main UI to continue 
 * while the data is being saved, whether successful, in error, or cancelled.
 */
public class SaveSnapshotAsyncTask extends AsyncTask<Bitmap, Void, Boolean> {
	private static final String TAG = SaveSnapshotAsyncTask.class.getSimpleName();

	private Activity mActivity;
	private OnSaveSnapshotListener mOnSaveSnapshotCallback;
	private String mMessage;
	
	/*
	 *  Constructor receives the Activity to use the saving with and
	 *  casts it to the OnSaveSnapshotListener interface to use the callbacks
	 *  specified in the interface.
	 */
	public SaveSnapshotAsyncTask(Activity activity) {
		mActivity = activity;

		try {
			mOnSaveSnapshotCallback = (OnSaveSnapshotListener) mActivity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSaveSnapshotListener");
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
	 * Saves the given bitmap as a JPEG file in the background, to limit
	 * overhead on the UI thread. Whether saving succeeded is returned
	 * to onPostExecute. 
	 */
	@Override
	protected Boolean doInBackground(Bitmap... image) {
		Log.d(TAG, "doInBackground");	
		
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_REMOVED)) { //determine if the media is removed
			mMessage = "Please ensure the SD card is inserted.";
			return false;
		}
		
		if (image[0] != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image[0].compress(Bitmap.CompressFormat.JPEG, 90, baos);
			byte[] imageData = baos.toByteArray();
			
			// get the external storage directory for the device
			File sdDirectory = Environment.getExternalStorageDirectory();
			
			// set the name of the desired directory for saving the snapshots
			String myDirectory = "/HVR Mobile";
			
			// create the path for the desired directory for saving the snapshots
			File imageDirectory = new File(sdDirectory.toString() + myDirectory);
			if (!imageDirectory.exists()) {
				imageDirectory.mkdir(); //create the folder
			}
			
			// set the formatter so we can set the date and time for the snapshot to the stored file name
			Date myDate = new Date();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
	        String myDateString = sdf.format(myDate);
	        
	        // remove the colons from the filename for compatibility
	        String fileName = myDateString.replace(":", "_");
	        
	        // create the Bitmap Options
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			
			// create the Bitmap for this particular snapshot
			Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			
			// create the path and the filename for this snapshot
			String path = imageDirectory.toString() + "/" + fileName + ".jpg";
			
	    	BufferedOutputStream bos = null;
	    	try {
	    		FileOutputStream fileOutputStream = new FileOutputStream(path);
	    		bos = new BufferedOutputStream(fileOutputStream);
        		myImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        		bos.flush();
	    		bos.close();
	    		mMessage = "Snapshot has been successfully saved to the photo gallery.";
	    		return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mMessage = "Snapshot has not been saved. " + e.getMessage();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				mMessage = "Snapshot has not been saved. " + e.getMessage();
				try {
					bos.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				return false;
			}
		}
        else {
        	mMessage = "Snapshot has not been saved. No image returned. Please try again.";
        	return false;
        }
	}		
	
	/**
	 * When saving the snapshot is complete, onPostExecute will return back 
	 * to the main thread to inform the activity if the save was successful.
	 */
	@Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Log.d(TAG, "onPostExecute");  

        if (success) {
    		// callback to the activity indicating that this task was completed successfully
        	mOnSaveSnapshotCallback.onSaveSnapshotSuccessful("Save Snapshot", mMessage);
        }
        else {
    		// callback to the activity indicating that this task was NOT completed successfully
        	mOnSaveSnapshotCallback.onSaveSnapshotFailed("Save Snapshot", mMessage);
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
    public interface OnSaveSnapshotListener {
    	/**
    	 * Callback used to inform the activity that saving the snapshot 
    	 * was successful. 
    	 */
    	public void onSaveSnapshotSuccessful(String title, String message);
 
    	/**
    	 * Callback used to inform the activity that saving the snapshot failed. 
    	 * @param title The title of the error.
    	 * @param message The reason for failure.
    	 */
    	public void onSaveSnapshotFailed(String title, String message);
    }
}
