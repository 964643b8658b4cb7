/*
 * Plays one device's live RTSP stream and offers menu controls for stream profile, pause and play,
 * snapshots, recordings and a light, plus swipe and pinch gestures for pan-tilt-zoom. Start-up
 * reads the device and stream settings from the intent and asks the server for the RTSP URL. The
 * reply feeds initVideo, and from there the surface view's state callbacks drive playback:
 * initialised leads to play, and playing hides the progress dialog. onRtspStateStopped tears the
 * view down and then reinitialises with the held URL, fetches a new URL, or finishes, chosen by
 * mFailedToDecode and mRestartStream, so callers that stop the stream set those flags first to
 * pick the outcome. mRtspState mirrors pause and play so the options menu and the lifecycle
 * methods agree, and each server request goes through a fresh VHSApi that reports back through the
 * listener methods this class implements.
 */
package com.lanvirel.asg.rtspclient;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lanvirel.asg.R;
import com.lanvirel.asg.RecordingListActivity;
import com.lanvirel.asg.api.VHSApi;
import com.lanvirel.asg.asynctasks.SaveSnapshotAsyncTask;
import com.lanvirel.asg.fragments.ErrorDialogFragment;
import com.lanvirel.asg.fragments.ProgressDialogFragment;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Device;
import com.lanvirel.asg.model.StreamProfile;
import com.lanvirel.asg.storage.SharedPrefs;
import com.lanvirel.asg.util.OnPanTiltZoomGestureListener;
import com.lanvirel.asg.util.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtspVideoViewActivity extends SherlockFragmentActivity implements VHSApi.OnPanTiltZoomListener, SaveSnapshotAsyncTask.OnSaveSnapshotListener, ErrorDialogFragment.OnErrorDialogListener, VHSApi.OnGetLightLedLevelListener, 
    VHSApi.OnSetLightLedLevelListener, RtspVideoSurfaceView.OnRtspStateListener, VHSApi.OnGetRtspUrlListener {
    
    /**
     * These are the levels sent to and read back from the light. onCreateOptionsMenu recognises
     * only these two values when choosing which light item to show.
     */
    private static final int LIGHT_OFF = 0;
    private static final int LIGHT_ON = 100;
    
    private static final String TAG = RtspVideoViewActivity.class.getSimpleName();
    
    private boolean mFirstNavigationItemCallback;
    
    private SharedPrefs mSharedPrefs;
    
    private FragmentManager mFragmentManager;

    private Handler mHandler;
    
    private VHSApi mVHSApi;

    private RtspVideoSurfaceView mRtspVideoSurfaceView;
    
    private Device mDevice;
    
    private StreamProfile mStreamProfile;
    
    /**
     * Taken from the intent. When true, the profile's settings and the profile submenu are used;
     * otherwise the plain "Resolution" extra is used with a fixed frame rate and video source.
     */
    private boolean mIsStreamProfile;
    
    private boolean mPtz;
    private boolean mLightControl;
    private int mLightLedLevel;
    
    /**
     * Set just before the stream is stopped for a profile change, so that onRtspStateStopped
     * fetches a new URL instead of finishing.
     */
    private boolean mRestartStream;
    /**
     * Playback state as this class tracks it: -1 until the first pause, 0 when paused, 1 when
     * playing. Only 0 shows the play menu item and lets onResume resume the stream.
     */
    private int mRtspState;
    private boolean mFailedToDecode;
    
    private boolean mSsl;
    private String mHost;
    private String mPort;
    private String mUserName;
    private String mPassword;

    /**
     * mRtspUrl and mLanRtspUrl are filled in by onGetRtspUrlComplete. mLan then picks which URL
     * and which credentials initVideo passes to the view.
     */
    private String mRtspUrl;
    private String mLanRtspUrl;
    private String mLanUserName;
    private String mLanPassword;
    private boolean mLan;
    
    private String mVideoSource;
    private String mVideoCodec;
    private String mResolution;
    private int mFrameRate;
    private int mWidth;
    private int mHeight;
    
    private SaveSnapshotAsyncTask mSaveSnapshotAsyncTask;
    
    /**
     * Every profile entry in the submenu shares this item id. onOptionsItemSelected tells the
     * entries apart by title, so if profile names repeat, the first matching profile wins.
     */
    private final int CHANGE_STREAM_PROFILE = -1;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtsp_video_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mRtspVideoSurfaceView = (RtspVideoSurfaceView) findViewById(R.id.video_surface_view);
        mRtspVideoSurfaceView.init(this);
        
        mHandler = new Handler();
        
        mFragmentManager = getSupportFragmentManager();
        
        mSharedPrefs = new SharedPrefs(this);

        if (getIntent().getExtras() != null) {
            mDevice = (Device) getIntent().getExtras().getSerializable("Device");
            mIsStreamProfile = getIntent().getExtras().getBoolean("IsStreamProfile");
            mResolution = getIntent().getExtras().getString("Resolution");

            setTitle(mDevice.getName());
        }

        if (mIsStreamProfile) {
            setStreamProfileParams(mDevice.getActiveStreamProfileId());
        }
        else {
            // Splits a "WxH" string at the first x; for example, "640x480" gives 640 and 480. A
            // string with no x makes substring throw.
            mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
            mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));
            // Fixed frame rate and video source for the path without a profile; getRtspUrl sends
            // them to servers older than 2.10.
            mFrameRate = 3;
            mVideoSource = "1";
            mRtspVideoSurfaceView.setSplashImage(mWidth, mHeight);
        }
        
        // Login host, port and credentials. The credentials also open the stream itself when no
        // LAN URL is returned.
        mHost = DataController.getInstance(getApplicationContext()).getHost();
        mPort = DataController.getInstance(getApplicationContext()).getPort();
        mUserName = DataController.getInstance(getApplicationContext()).getUserName();
        mPassword = DataController.getInstance(getApplicationContext()).getPassword();

        // Shows the progress dialog and starts the URL request; the flow continues in
        // onGetRtspUrlComplete.
        getRtspUrl();
        
        mLightControl = false;
        mPtz = false;
        // Newer servers report PTZ and light through the device's capabilities, while older ones
        // only give PTZ on the device. The light level is fetched so the menu can show the right
        // toggle.
        if (DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
            mPtz = mDevice.getCapabilities().isPtz();
            if (mDevice.getCapabilities().isLight()) {
                mLightControl = true;
                getLightLevel(mDevice.getId());
            }
        }
        else {
            mPtz = mDevice.isPtz();
        }
        if (mPtz)
            enablePanTiltZoom();
        
        // Starting at -1 keeps onResume, which runs right after onCreate, from calling resumePlay
        // before anything has played.
        mRtspState = -1;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        
        // Leaving the activity pauses the stream and sets the state to 0, so onResume resumes it
        // later. Clearing the restart flag means any stop that happens meanwhile finishes the
        // activity instead of fetching a URL again.
        mRestartStream = false;
        mRtspState = 0;
        mRtspVideoSurfaceView.pausePlay();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        
        // For example, if the user pressed pause (state 0) and then leaves and returns, playback
        // still resumes, because onPause also sets the state to 0.
        if (!mRestartStream && mRtspState == 0) {
            mRtspVideoSurfaceView.resumePlay();
            mRtspState = 1;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.d(TAG, "onCreateOptionsMenu");
        
        getSupportMenuInflater().inflate(R.menu.video_view, menu);

        // Only profiles with codec "h264" are listed, and itemPosition counts just those. Because
        // the submenu was cleared first, getItem(itemPosition) reaches the item that was just
        // added.
        if (mIsStreamProfile) {
            MenuItem streamProfileItem = menu.findItem(R.id.action_stream_profile);
            streamProfileItem.setVisible(true);
            SubMenu submenu = menu.findItem(R.id.action_stream_profile).getSubMenu();
            submenu.clear();
            int itemPosition = 0;
            for (StreamProfile streamProfile : mDevice.getStreamProfiles().values()) {
                if (streamProfile.getVideoCodec().equals("h264")) {
                    submenu.add(0, CHANGE_STREAM_PROFILE, itemPosition, streamProfile.getName());
                    submenu.getItem(itemPosition).setCheckable(true);
                    if (streamProfile.getId().equals(mDevice.getActiveStreamProfileId())) {
                        streamProfileItem = submenu.getItem(itemPosition);
                        streamProfileItem.setChecked(true);
                    }
                    itemPosition++;
                }
            }
        }
        else {
            menu.findItem(R.id.action_stream_profile).setVisible(false);
        }
        
        // The visible item names the current state, and selecting it switches to the other level.
        // With light control off, both items keep their inflated visibility.
        if (mLightControl) {
            switch (mLightLedLevel) {
                case LIGHT_OFF : {
                    menu.findItem(R.id.action_light_off).setVisible(true);
                    menu.findItem(R.id.action_light_on).setVisible(false);
                } break;
                
                case LIGHT_ON : {
                    menu.findItem(R.id.action_light_on).setVisible(true);
                    menu.findItem(R.id.action_light_off).setVisible(false);
                } break;
            }
        }
        
        // Both -1 and 1 show the pause item.
        if (mRtspState == 0) {
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_play).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_pause).setVisible(true);
            menu.findItem(R.id.action_play).setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Log.d(TAG, "onOptionsItemSelected");
        
        switch (item.getItemId()) {
            case android.R.id.home : {
                // Both flags are cleared so that the stop callback takes its finish branch.
                hideProgressDialog();
                mFailedToDecode = false;
                mRestartStream = false;
                mRtspVideoSurfaceView.stopPlay();
                finish();
            } break;
            
            case CHANGE_STREAM_PROFILE : {
                // The match is by display title because all profile items share one id.
                // setStreamProfileParams must run before the stop so that the fetch after the stop
                // uses the new profile.
                String streamProfileName = item.getTitle().toString();

                for (StreamProfile streamProfile : mDevice.getStreamProfiles().values()) {
                    if (streamProfile.getName().equals(streamProfileName)) {
                        mDevice.setActiveStreamProfileId(streamProfile.getId());
                        setStreamProfileParams(mDevice.getActiveStreamProfileId());
                        
                        // Stops the stream, onRtspStateStopped() will be called and getRtspUrl() will be called again
                        mRestartStream = true;
                        mRtspVideoSurfaceView.stopPlay();
                        break;
                    }
                }
            } break;
            
            case R.id.action_recordings : {
                // Pauses rather than stops the stream; onPause then sets the state to 0, so
                // onResume resumes it on return.
                mRtspVideoSurfaceView.pausePlay();
                mRestartStream = false;
                startRecordingListActivity(mDevice);
            } break;
            
            case R.id.action_camera : {
                // Saves whatever frame the view holds right now. The result arrives in
                // onSaveSnapshotSuccessful or onSaveSnapshotFailed.
                startSaveSnapshotAsyncTask(mRtspVideoSurfaceView.getCurrentBitmapImage());
            } break;
            
            case R.id.action_pause : {
                mRtspVideoSurfaceView.pausePlay();
                mRtspState = 0;
                // Rebuilding the menu lets onCreateOptionsMenu swap the pause and play items.
                supportInvalidateOptionsMenu();
            } break;
            
            case R.id.action_play : {
                mRtspVideoSurfaceView.resumePlay();
                mRtspState = 1;
                supportInvalidateOptionsMenu();
            } break;
            
            // The "off" item is shown while the light is off, so selecting it turns the light on;
            // the "on" item does the reverse.
            case R.id.action_light_off : {
                setLightLevel(mDevice.getId(), LIGHT_ON);
            } break;

            case R.id.action_light_on : {
                setLightLevel(mDevice.getId(), LIGHT_OFF);
            } break;
        }
        
        return true;
    }
    
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // Clearing both flags makes onRtspStateStopped take its finish branch.
        mFailedToDecode = false;
        mRestartStream = false;
        mRtspVideoSurfaceView.stopPlay();
        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        Log.d(TAG, "onConfigurationChanged");
        
        switch (newConfiguration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT : {
            } break;
            
            case Configuration.ORIENTATION_LANDSCAPE : {
            } break;
        }
    }

    @Override
    public void onRtspConnectionFailed(String errorTitle, String errorMessage) {
        Log.d(TAG, "onRtspConnectionFailed");

        // Any pending progress dialog is closed before the error is shown, so only the error
        // dialog remains.
        hideProgressDialog();
        showErrorDialog(errorTitle, errorMessage);
    }

    @Override
    public void onRtspStateInitialised() {
        Log.d(TAG, "onRtspStateInitialised");
        // Runs once the view is ready after initVideo, so play is only requested after
        // initialisation completes.
        mRtspVideoSurfaceView.play();
    }

    @Override
    public void onRtspStatePlaying() {
        Log.d(TAG, "onRtspStatePlaying");
        // Last step of each connect sequence: it closes the "Connecting RTSP..." dialog that
        // getRtspUrl opened.
        hideProgressDialog();
    }

    @Override
    public void onRtspFailedToDecode() {
        Log.d(TAG, "onRtspFailedToDecode");
        // The flag makes the stop callback reinitialise once with the URL already held instead of
        // finishing; that callback clears it.
        mFailedToDecode = true;
        mRtspVideoSurfaceView.stopPlay();
    }

    @Override
    public void onRtspStateStopped() {
        Log.d(TAG, "onRtspStateStopped");
        // The worker thread is stopped and the view's resources freed before any branch runs, so
        // initVideo or a new URL starts from a torn-down view.
        mRtspVideoSurfaceView.stopThread();
        mRtspVideoSurfaceView.dealloc();

        // The branch order matters. A decode failure reinitialises even if a profile change is
        // pending, the restart branch fetches the URL again, and any other stop, such as one after
        // onRtspStateBye, closes the activity.
        if (mFailedToDecode) {
            mFailedToDecode = false;
            initVideo(mLan);
        }
        else if (mRestartStream) {
            getRtspUrl();
        }
        else {
            hideProgressDialog();
            finish();
        }
    }
    
    @Override
    public void onRtspStateBye() {
        Log.d(TAG, "onRtspStateBye");

        // A server bye goes through the normal stop; with no flags set, onRtspStateStopped then
        // finishes the activity.
        mRtspVideoSurfaceView.stopPlay();
    }
    
    @Override
    public void onGetRtspUrlComplete(HttpResponse response) {
        Log.d(TAG, "onGetRtspUrlComplete");

        // Only a 200 reply from a version-two server is parsed. A null response, any other status,
        // or an older server leaves the progress dialog showing, and no stream starts.
        if (response != null) {
            if (response.getStatus() == 200 && DataController.getInstance(getApplicationContext()).isServerVersionTwo()) {
                try {
                    JSONObject json = new JSONObject(response.getBodyAsString());
                    
                    JSONObject jsonFeedback = json.getJSONObject("feedback");
                    JSONArray jsonFeedbackError = jsonFeedback.getJSONArray("error");
                    // The success test is that the first entry of feedback.error contains
                    // "ERR_NONE". An empty array makes getString throw, which lands in the catch
                    // below.
                    String feedbackError = jsonFeedbackError.getString(0);
                    if (feedbackError.contains("ERR_NONE")) {
                        JSONObject jsonDevices = json.getJSONObject("devices");
                        // The devices object is keyed by device id; a missing key throws
                        // JSONException.
                        JSONObject jsonDevice = jsonDevices.getJSONObject(mDevice.getId());
                        
                        mRtspUrl = jsonDevice.getString("rtsp_url");
                        // lan_rtsp_url is optional. When absent, getString throws and mLanRtspUrl
                        // stays null.
                        mLanRtspUrl = null;
                        try {
                            mLanRtspUrl = jsonDevice.getString("lan_rtsp_url");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mLan = false; // True if a LAN RTSP URL was returned
                        if (mLanRtspUrl != null) {
                            mLan = true;
                            // The LAN credentials are kept apart: only the LAN stream uses them,
                            // the server requests keep the login's.
                            JSONObject jsonLanCredentials = jsonDevice.getJSONObject("lan_credentials");
                            mLanUserName = jsonLanCredentials.getString("user");
                            mLanPassword = jsonLanCredentials.getString("pass");
                        }
                        
                        initVideo(mLan);
                    }
                    else {
                        hideProgressDialog();
                        String errorTitle = "Get Rtsp Url";
                        // Strips the array brackets and quotes from the message; for example,
                        // ["Camera offline"] becomes Camera offline.
                        String errorMessage = jsonFeedback.getString("message").replace("[\"", "").replace("\"]", "");
                        showErrorDialog(errorTitle, errorMessage);
                    }
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    hideProgressDialog();
                    showErrorDialog("Get Rtsp Url", jsonException.getMessage());
                }

            }
        }
    }
    
    @Override
    public void onRequestFailed(String errorTitle, String errorMessage) {
        Log.d(TAG, "onRequestFailed");
        // Shared failure path for every VHSApi request made here, including the URL, light and PTZ
        // calls.
        hideProgressDialog();
        showErrorDialog(errorTitle, errorMessage);
    }
    
    @Override
    public void onSaveSnapshotSuccessful(String title, String message) {
        Log.d(TAG, "onSaveSnapshotSuccessful");
        
        // Asks the media scanner to scan the saved snapshots so they show up in the gallery.
        Utils.scanFolder(this, new File(Environment.getExternalStorageDirectory(), "HVR Mobile"));
        
        // Cancels the task only if it is still running, then reuses the error dialog to show the
        // success message.
        cancelSaveSnapshotAsyncTask();
        showErrorDialog(title, message);
    }
    
    @Override
    public void onSaveSnapshotFailed(String errorTitle, String errorMessage) {
        Log.d(TAG, "onSaveSnapshotFailed");
        
        cancelSaveSnapshotAsyncTask();
        showErrorDialog(errorTitle, errorMessage);
    }
    
    @Override
    public void onPanTiltZoomComplete(HttpResponse response) {
        Log.d(TAG, "onPanTiltZoomComplete");
    }
    
    @Override
    public void onGetLightLevelComplete(HttpResponse response) {
        Log.d(TAG, "onGetLightLevelComplete");

        if (response != null) {
            if (response.getStatus() == 200) {
                Log.i(TAG, response.getBodyAsString());
                // Any body containing "level=0" counts as off, and any other 200 body counts as
                // on; for example, "level=100" contains no "level=0" and reads as on. Other
                // statuses leave the level unchanged but still rebuild the menu.
                if (response.getBodyAsString().contains("level=0")) {
                    mLightLedLevel = LIGHT_OFF;
                }
                else {
                    mLightLedLevel = LIGHT_ON;
                }
            }
        }
        
        supportInvalidateOptionsMenu();
    }
    
    @Override
    public void onSetLightLevelComplete(HttpResponse response) {
        Log.d(TAG, "onSetLightLevelComplete");

        // setLightLevel has already stored the requested level, so the rebuilt menu shows that
        // level whatever the response.
        if (response != null) {
            if (response.getStatus() == 200) {
                Log.i(TAG, response.getBodyAsString());
            }
        }
        supportInvalidateOptionsMenu();
    }
    
    @Override
    public void onOkErrorDialog() {
        Log.d(TAG, "onOkErrorDialog");
        hideErrorDialog();
    }
    
    private void setStreamProfileParams(final String id) {
        Log.d(TAG, "setStreamProfileParams");

        // Looks the profile up by id in the device's map. Its frame rate must parse as an integer
        // and its resolution must have the "WxH" form.
        mStreamProfile = mDevice.getStreamProfiles().get(id);
        mVideoSource = mStreamProfile.getVideoSource();
        mVideoCodec = mStreamProfile.getVideoCodec();
        mResolution = mStreamProfile.getResolution();
        mFrameRate = Integer.parseInt(mStreamProfile.getFrameRate());
        mWidth = Integer.parseInt(mResolution.substring(0, mResolution.indexOf("x")));
        mHeight = Integer.parseInt(mResolution.substring(mResolution.indexOf("x") + 1, mResolution.length()));
        // Sizes the splash image to the stream's resolution before any video arrives.
        mRtspVideoSurfaceView.setSplashImage(mWidth, mHeight);
    }
    
    private void getRtspUrl() {
        Log.d(TAG, "getRtspUrl");

        // The dialog stays open until onRtspStatePlaying, a failure callback or an error branch
        // hides it.
        showProgressDialog("Connecting RTSP...");
        
        // Each request builds its own VHSApi with this activity as the listener; the field holds
        // only the most recent one.
        mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60000);
        // Servers at version 2.10 identify the stream by profile id. Older version-two servers
        // instead receive codec "h264" with the resolution, frame rate and source.
        if (DataController.getInstance(getApplicationContext()).isServerVersionTwoTen()) {
            mVHSApi.getRtspUrlV210(mDevice.getId(), mStreamProfile.getId(), mVideoSource, "false", "false", DataController.getInstance(getApplicationContext()).getSessionId());
        }
        else {
            mVHSApi.getRtspUrlV2(mDevice.getId(), "h264", mResolution, mFrameRate, mVideoSource, "false", "false", DataController.getInstance(getApplicationContext()).getSessionId());
        }
    }
    
    private void enablePanTiltZoom() {
        Log.d(TAG, "enablePanTiltZoom");
        
        mRtspVideoSurfaceView.setOnTouchListener(new OnPanTiltZoomGestureListener() {
            @Override
            public void onPanRight() {
                // The preference flips every direction: when it is false, a swipe to the right
                // sends "move=left", and so on for each axis.
                sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=right" : "move=left");
            }

            @Override
            public void onPanLeft() {
                sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=left" : "move=right");
            }

            @Override
            public void onTiltDown() {
                sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=down" : "move=up");
            }

            @Override
            public void onTiltUp() {
                sendPanTiltZoomCommand(mSharedPrefs.isPtzMoveDirectionEqualsSwipeDirection() ? "move=up" : "move=down");
            }
            
            @Override
            public void onZoom() {
                // A zoom gesture sends rzoom=1000 and a pinch sends rzoom=-1000.
                sendPanTiltZoomCommand("rzoom=1000");
            }
            
            @Override
            public void onPinch() {
                sendPanTiltZoomCommand("rzoom=-1000");
            }
        });
    }
    
    private void sendPanTiltZoomCommand(final String command) {
        Log.d(TAG, "sendPanTiltZoomCommand");

        mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60000);
        mVHSApi.sendPanTiltZoomCommand(mDevice.getId(), command, DataController.getInstance(getApplicationContext()).getSessionId());
    }
    
    private void getLightLevel(String deviceId) {
        Log.d(TAG, "getLightLevel");

        mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60000);
        mVHSApi.getLightLedLevel(deviceId, DataController.getInstance(getApplicationContext()).getSessionId());
    }
    
    private void setLightLevel(final String deviceId, final int level) {
        Log.d(TAG, "setLightLevel");

        // The level is stored before the request so that the next menu rebuild shows the new state
        // without waiting for the reply.
        mLightLedLevel = level;
        mVHSApi = new VHSApi(this, mHost, mPort, mUserName, mPassword, 60000);
        mVHSApi.setLightLedLevel(deviceId, level, DataController.getInstance(getApplicationContext()).getSessionId());
    }

    private void startRecordingListActivity(final Device device) {
        Log.d(TAG, "startRecordingListActivity");

        Intent intent = new Intent(getApplicationContext(), RecordingListActivity.class);
        // Passes the device as a Serializable extra under "Device", the same key this activity
        // reads in onCreate.
        intent.putExtra("Device", device);
        startActivity(intent);
    }
    
    private void initVideo(boolean lan) {
        Log.d(TAG, "initVideo");

        // Uses the LAN URL with the LAN credentials when mLan is set, and otherwise the server's
        // URL with the login credentials. Width and height come from the current profile or from
        // the Resolution extra.
        mRtspVideoSurfaceView.initVideo(lan ? mLanRtspUrl : mRtspUrl, lan ? mLanUserName : mUserName,
                lan ? mLanPassword : mPassword, 0, mWidth, mHeight, false);
        // Starts the view's worker after initialisation; the view then reports back through
        // onRtspStateInitialised.
        mRtspVideoSurfaceView.startThread();
    }
    
    private void startSaveSnapshotAsyncTask(final Bitmap image) {
        Log.d(TAG, "startSaveSnapshotAsyncTask");
        mSaveSnapshotAsyncTask = new SaveSnapshotAsyncTask(this);
        mSaveSnapshotAsyncTask.execute(image);
    }
    
    private void cancelSaveSnapshotAsyncTask() {
        Log.d(TAG, "cancelSaveSnapshotAsyncTask");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status check and the cancel both run on the UI thread. A task that has
                // already finished is left alone.
                if (mSaveSnapshotAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mSaveSnapshotAsyncTask.cancel(true);
                }
            }
        });
    }
    
    private void showProgressDialog(final String status) {
        Log.d(TAG, "showProgressDialog");
        
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Any earlier dialog with the same tag is removed in the same transaction, so only one
        // progress dialog is attached; show commits the transaction.
        Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
        if (prev != null) {
            transaction.remove(prev);
        }

        ProgressDialogFragment.newInstance(status).show(transaction, "progressDialog");
    }
    
    private void hideProgressDialog() {
        Log.d(TAG, "hideProgressDialog");
        
        // Posted through the Handler created in onCreate, so the removal runs on that Handler's
        // looper whichever thread calls this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                Fragment prev = mFragmentManager.findFragmentByTag("progressDialog");
                // When no dialog is attached, the transaction is never committed and nothing
                // changes.
                if (prev != null) {
                    transaction.remove(prev).commit();
                }
            }
        });
    }
    
    private void showErrorDialog(final String errorTitle, final String errorMessage) {
        Log.d(TAG, "showErrorDialog");

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
        if (frag != null) {
            transaction.remove(frag);
        }
        
        ErrorDialogFragment.newInstance(errorTitle, errorMessage).show(transaction, "errorDialog");
    }
    
    private void hideErrorDialog() {
        Log.d(TAG, "hideErrorDialog");
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                Fragment frag = mFragmentManager.findFragmentByTag("errorDialog");
                if (frag != null) {
                    transaction.remove(frag).commit();
                }
            }
        });
    }
    
    /**
     * Spinner adapter whose dropdown highlights the row at the action bar's selected navigation
     * index.
     */
    private class SpinnerAdapterEncoders extends ArrayAdapter<String> implements SpinnerAdapter {
        public SpinnerAdapterEncoders(Context context, String[] objects) {
            super(context, R.layout.sherlock_spinner_item, objects);
            setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            if (position == getSupportActionBar().getSelectedNavigationIndex()) {
                view.setBackgroundResource(R.color.abs__holo_blue_light);
            }
            return view;
        }
    }
}
