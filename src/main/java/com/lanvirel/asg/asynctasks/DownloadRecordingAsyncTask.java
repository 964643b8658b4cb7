/*
 * Downloads one recording from a URL into an .mp4 file on external storage on a background thread
 * and reports the outcome to the hosting activity. doInBackground takes the URL as its first
 * argument and the file name as its second. It stores either the target file or an error message
 * in fields, and onPostExecute reads those fields on the main thread to call the completion or the
 * failure callback.
 */
package com.lanvirel.asg.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadRecordingAsyncTask extends AsyncTask<String, Integer, Boolean>{

    private static final String TAG = DownloadRecordingAsyncTask.class.getSimpleName();
    private Activity mActivity;
    /**
     * Stays null when the failure comes from an exception without a message, and the failure
     * callback then receives null.
     */
    private String mMessage;
    private File mRecordingFilePath;

    /**
     * Callbacks the activity must implement to receive the download result
     *
     */
    public interface OnDownloadRecordingListener {
        void onDownloadRecordingComplete(String path);
        void onDownloadRecordingFailed(String title, String message);
    }
    private OnDownloadRecordingListener mOnDownloadRecordingCallback;


    public DownloadRecordingAsyncTask(Activity activity) {
        mActivity = activity;
        try {
            // Casting here makes a host that lacks the listener fail at construction, not later
            // when the result arrives.
            mOnDownloadRecordingCallback = (OnDownloadRecordingListener)mActivity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDownloadRecordingListener");
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute");
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        Log.d(TAG, "doInBackground");

        // Only the removed state stops the task here. Any other storage state is left to the file
        // operations below, and their exception message becomes the error text.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            mMessage = "Please ensure the SD card is inserted.";
            return false;
        }

        try {

            URL url = new URL(urls[0].trim());
            URLConnection conn = url.openConnection();

            File rootDirectory = Environment.getExternalStorageDirectory();

            // use root directory and add VHS Viewer directory path
            String rootDirVal = rootDirectory.toString();
            String vhsDir = "/VHS Viewer";
            File recordingFileDir = new File(rootDirVal + vhsDir);

            //If the directory does not exist create it
            if (!recordingFileDir.exists()) {
                // The result of mkdir is ignored. If the directory is still missing, opening the
                // output stream throws and the task reports failure.
                recordingFileDir.mkdir();
            }

            // A name argument of cam1_0800 gives <external storage>/VHS Viewer/cam1_0800.mp4, and
            // an existing file of that name is overwritten.
            mRecordingFilePath = new File(recordingFileDir.toString() +"/" + urls[1] + ".mp4");


            InputStream inputStream = conn.getInputStream();
            FileOutputStream fos = null;
            try {
                BufferedInputStream bis = new BufferedInputStream(inputStream, 23 * 1024);
                fos = new FileOutputStream(mRecordingFilePath);
                byte data[] = new byte[23 * 1024];
                int actual = 0;
                // The loop writes before it reads. The first pass writes zero bytes, each later
                // pass writes the chunk read on the pass before, and a read of -1 ends the loop
                // without a write. A 50 KB body therefore gives writes of 0, 23, 23 and 4 KB when
                // each read fills the buffer.
                while (actual != -1) {
                    fos.write(data, 0, actual);
                    actual = bis.read(data, 0, (23 * 1024));
                }
            } finally {
                // both streams are closed whether the copy ends or fails
                inputStream.close();
                if (fos != null) {
                    fos.close();
                }
            }
            return true;

        }catch (Exception e){

            e.printStackTrace();
            if (e != null && e.getMessage() != null) {
                mMessage = e.getMessage();
            }
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d(TAG, "onProgressUpdate");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Log.d(TAG, "onPostExecute");

        if (success) {
            mOnDownloadRecordingCallback.onDownloadRecordingComplete(mRecordingFilePath.toString());
        }
        else {
            mOnDownloadRecordingCallback.onDownloadRecordingFailed("Download Recording", mMessage);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask does not call onPostExecute after a cancel, so a cancelled download delivers
        // neither callback.
        Log.d(TAG, "onCancelled");
    }


}
