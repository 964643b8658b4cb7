package com.lanvirel.asg.api;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.lanvirel.asg.httpclient.AndroidHttpClient;
import com.lanvirel.asg.httpclient.AsyncCallback;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.httpclient.ParameterMap;
import com.lanvirel.asg.util.Utils;

public class VHSApi {

	private static final String TAG = VHSApi.class.getSimpleName();
	
	private Activity mActivity;
	private OnGetVersionListener mOnGetVersionCallback;
	private OnLoginListener mOnLoginCallback;
	private OnLogoutListener mOnLogoutCallback;
	private OnListDevicesListener mOnListDevicesCallback;
	private OnGetCapabilitiesListener mOnGetCapabilitiesCallback;
	private OnGetSourcesListener mOnGetSourcesCallback;
	private OnGetStreamProfilesListener mOnGetStreamProfilesCallback;
	private OnPanTiltZoomListener mOnPanTiltZoomCallback;
	private OnStartRecordingListener mOnStartRecordingCallback;
	private OnStopRecordingListener mOnStopRecordingCallback;
	private OnListRecordingsListener mOnListRecordingsCallback;
	private OnGetRtspUrlListener mOnGetRtspUrlCallback;
	private OnSetLightLedLevelListener mOnSetLightLedLevelCallback;
	private OnGetLightLedLevelListener mOnGetLightLedLevelCallback;
	private OnGetRecordingCountListener mOnGetRecordingCountCallback;
	private OnGetRecordingSizeListener mOnGetRecordingSizeCallback;
	private OnCheckUserListener mOnCheckUserCallback;

	
	private int mCallback;
	private String mPath;
	private String mDeviceName;
	
	private AndroidHttpClient mHttpClient;
	
	private String mHost;
	private String mPort;
	private String mUserName;
	private String mPassword;
	private int mTimeout;
	private boolean mSSL;

	public interface OnGetVersionListener {
		public void onGetVersionComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnLoginListener {	
		public void onLoginComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnLogoutListener {
		public void onLogoutComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnListDevicesListener {
		public void onListDevicesComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnGetCapabilitiesListener {
		public void onGetCapabilitiesComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnGetSourcesListener {
		public void onGetSourcesComplete(HttpResponse response, org.apache.http.HttpResponse response2);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnGetStreamProfilesListener {
		public void onGetStreamProfilesComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnPanTiltZoomListener {
		public void onPanTiltZoomComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnStartRecordingListener {
		public void onStartRecordingComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnStopRecordingListener {
		public void onStopRecordingComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnListRecordingsListener {
		public void onListRecordingsComplete(HttpResponse response, String deviceName);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnGetRtspUrlListener {
		public void onGetRtspUrlComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnSetLightLedLevelListener {
		public void onSetLightLevelComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnGetLightLedLevelListener {
		public void onGetLightLevelComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnGetRecordingCountListener {
		public void onGetRecordingCountComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnGetRecordingSizeListener {
		public void onGetRecordingSizeComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public interface OnCheckUserListener {
		public void onCheckUserComplete(HttpResponse response);
		public void onRequestFailed(String requestName, String reason);
	}
	
	public VHSApi(Activity context, String host, String port, String username, String password, int timeout) {
		this.mActivity = context;
		this.mHost = host;
		this.mPort = port;
		this.mUserName = username;
		this.mPassword = password;
		this.mTimeout = timeout;
		init();
	}
	
	/**
	 * Initialise AndroidHttpClient
	 */
	private void init() {
		Log.d(TAG, "init");

		String url = Utils.buildBaseUrl(mHost, mPort, mSSL);
		mHttpClient = new AndroidHttpClient(url);
        mHttpClient.setConnectionTimeout(mTimeout);
        mHttpClient.setReadTimeout(mTimeout);
        mHttpClient.setMaxRetries(2);
        mHttpClient.addHeader("Authorization", "Basic " + Utils.base64Encode(mUserName + ":" + mPassword));
	}
	
	/**
	 * Perform an Async HTTP Get request.
	 * 
	 * @param path
	 * @param params
	 */
	public void doGetRequest(String path, ParameterMap params) {
		Log.d(TAG, "doGetRequest");
		
		// the request's own callback and device name, as a later call on this VHSApi replaces them
		final int callback = mCallback;
		final String deviceName = mDeviceName;
		mHttpClient.get(path, params, new AsyncCallback() {
			
            @Override
            public void onComplete(HttpResponse response) {
            	Log.d(TAG, "onComplete");
            	
                switch (callback) {
                case 1:
                	mOnGetVersionCallback.onGetVersionComplete(response);
                	break;
                case 2:
                  	mOnLoginCallback.onLoginComplete(response);
                	break;
                case 3:
                  	mOnLogoutCallback.onLogoutComplete(response);
                	break;
                case 5:
                  	mOnListDevicesCallback.onListDevicesComplete(response);
                	break;
                case 6:
                  	mOnGetCapabilitiesCallback.onGetCapabilitiesComplete(response);
                	break;
                case 7:
                  	mOnGetStreamProfilesCallback.onGetStreamProfilesComplete(response);
                	break;
                case 8:
                	mOnSetLightLedLevelCallback.onSetLightLevelComplete(response);
                	break;
                case 9:
                	mOnGetLightLedLevelCallback.onGetLightLevelComplete(response);
                	break;
                case 10:
                	mOnPanTiltZoomCallback.onPanTiltZoomComplete(response);
                	break;
                case 12:
                	mOnStartRecordingCallback.onStartRecordingComplete(response);
                	break;
                case 13:
                	mOnStopRecordingCallback.onStopRecordingComplete(response);
                	break;
                case 14:
                	mOnListRecordingsCallback.onListRecordingsComplete(response, deviceName);
                	break;
                case 16:
                	mOnGetRecordingCountCallback.onGetRecordingCountComplete(response);
                	break;
                case 17:
                	mOnGetRecordingSizeCallback.onGetRecordingSizeComplete(response);
                	break;
                case 18:
                	mOnGetRtspUrlCallback.onGetRtspUrlComplete(response);
                	break;
                case 20:
                	mOnGetSourcesCallback.onGetSourcesComplete(response, null);
                	break;
                case 21:
                	mOnCheckUserCallback.onCheckUserComplete(response);
                	break;
                default:
                	break;
                }
            }

            @Override
            public void onError(Exception e) {
            	Log.d(TAG, "onError");
            	
            	switch (callback) {
                case 1:
                	mOnGetVersionCallback.onRequestFailed("Get Version", "Request Failed: " + e.getMessage());
                	break;
                case 2:
                  	mOnLoginCallback.onRequestFailed("Login", "Request Failed: " + e.getMessage());
                	break;
                case 3:
                	mOnLogoutCallback.onRequestFailed("Logout", "Request Failed: " + e.getMessage());
                	break;
                case 5:
                	mOnListDevicesCallback.onRequestFailed("List Devices", "Request Failed: " + e.getMessage());
                	break;
                case 6:
                	mOnGetCapabilitiesCallback.onRequestFailed("Get Capabilities", "Request Failed: " + e.getMessage());
                	break;
                case 7:
                	mOnGetStreamProfilesCallback.onRequestFailed("Get Stream Profiles", "Request Failed: " + e.getMessage());
                	break;
                case 8:
                	mOnSetLightLedLevelCallback.onRequestFailed("Set Light Level", "Request Failed: " + e.getMessage());
                	break;
                case 9:
                	mOnGetLightLedLevelCallback.onRequestFailed("Get Light Level", "Request Failed: " + e.getMessage());
                	break;
                case 10:
                	mOnPanTiltZoomCallback.onRequestFailed("Pan Tilt Zoom", "Request Failed: " + e.getMessage());
                	break;
                case 12:
                	mOnStartRecordingCallback.onRequestFailed("Start Recording", "Request Failed: " + e.getMessage());
                	break;
                case 13:
                	mOnStopRecordingCallback.onRequestFailed("Stop Recording", "Request Failed: " + e.getMessage());
                	break;
                case 14:
                	mOnListRecordingsCallback.onRequestFailed("List Recordings", "Request Failed: " + e.getMessage());
                	break;
                case 16:
                	mOnGetRecordingCountCallback.onRequestFailed("Get Recording Count", "Request Failed: " + e.getMessage());
                	break;
                case 17:
                	mOnGetRecordingSizeCallback.onRequestFailed("Get Recording", "Request Failed: " + e.getMessage());
                	break;
                case 18:
                	mOnGetRtspUrlCallback.onRequestFailed("Get RTSP Url", "Request Failed: " + e.getMessage());
                	break;
                case 20:
                	mOnGetSourcesCallback.onRequestFailed("Get Sources", "Request Failed: " + e.getMessage());
                	break;
                case 21:
                	mOnCheckUserCallback.onRequestFailed("Check User", "Request Failed: " + e.getMessage());
                	break;
                default:
                	break;
            	}
            }
        });
	}
	 
	
	public void doPostRequest(String path, ParameterMap params) {
		Log.d(TAG, "doPostRequest");
		
		mHttpClient.post(path, params, new AsyncCallback() {
			
            @Override
            public void onComplete(HttpResponse response) {
            	Log.d(TAG, "onComplete");
            }

            @Override
            public void onError(Exception e) {
            	Log.d(TAG, "onError");
            }
		});
	}
	
	/** 
	 * http://DomainName:Port/public.php?public_action=version&api=JSON
	 * 
	 */
	public void getVersion() {
		Log.d(TAG, "getVersion");
		
		try {
			mOnGetVersionCallback = (OnGetVersionListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetVersionListener");
		}
		
		mCallback = 1;
		mPath = "/public.php?public_action=version&api=JSON";
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Log in; encoder selects the user.php request instead of user_http_api.php.
	 *  
	 */
	public void login(String userName, String password, boolean encoder) {
		Log.d(TAG, "login");
		
		try {
			mOnLoginCallback = (OnLoginListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnLoginListener");
		}
		
		mCallback = 2;
		mPath = encoder ? "/user.php?user_action=login&api=JSON&USER=%s&PASS=%s" : "/user_http_api.php?action=login&FORMAT=JSON&u=%s&p=%s";
		mPath = String.format(mPath, Uri.encode(userName), Uri.encode(password));
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * http://DomainName:Port/user_http_api.php?action=logout&FORMAT=JSON
	 * 
	 */
	public void logout() {
		Log.d(TAG, "logout");
		
		try {
			mOnLogoutCallback = (OnLogoutListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnLogoutListener");
		}
		
		mCallback = 3;
		mPath = "/user_http_api.php?action=logout&FORMAT=JSON";
		
		doGetRequest(mPath, null);
	}
	
	
	
	/**
	 * List All devices for this user.
	 * 
	 * @param sessionId
	 */
	public void listDevices(String sessionId, boolean encoder){
		Log.d(TAG, "listDevices");
		
		try {
			mOnListDevicesCallback = (OnListDevicesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnListDevicesListener");
		}
		
		mCallback = 5;
		mPath = encoder ? "/device.php?device_action=retrieve&api=JSON&%s" : "/device.php?device_action=view&api=JSON&%s";
		mPath = String.format(mPath, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Request the device capabilities.
	 * 
	 * @param sessionId
	 */
	public void getCapabilities(String sessionId) {
		Log.d(TAG, "getCapabilities");
		
		try {
			mOnGetCapabilitiesCallback = (OnGetCapabilitiesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetCapabilitiesListener");
		}
		
		mCallback = 6;
		mPath = "/device.php?device_action=capabilities&api=JSON&%s";
		mPath = String.format(mPath, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	
	public void getSources(String deviceId, String sessionId) {
		Log.d(TAG, "getCapabilities");
		
		try {
			mOnGetSourcesCallback = (OnGetSourcesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetSourcesListener");
		}
		
		mCallback = 20;
		mPath = "/device.php?device_action=retrieve_videosource&api=JSON&v=1&accessdevice=true%s&%s";
		mPath = String.format(mPath, deviceId, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * http://DomainName:Port/stream_profile.php?stream_profile_action=retrieve&deviceid=$DEVICE_ID_FROM_LIST_DEVICE&sessionid=$SESSION_ID_FROM_LOGIN&api=JSON
	 * 
	 * @param deviceId
	 */
	public void getStreamProfiles(String deviceId, String sessionId){
		Log.d(TAG, "getStreamProfiles");
		
		try {
			mOnGetStreamProfilesCallback = (OnGetStreamProfilesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetStreamProfilesListener");
		}
		
		mCallback = 7;
		mPath = "/stream_profile.php?stream_profile_action=retrieve&deviceid=%s&%s&api=JSON";
		mPath = String.format(mPath, deviceId, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Set the level of light 1 of the device.
	 * 
	 * @param deviceId
	 * @param level
	 */
	public void setLightLedLevel(String deviceId, int level, String sessionId) {
		Log.d(TAG, "setLightLedLevel");
		
		try {
			mOnSetLightLedLevelCallback = (OnSetLightLedLevelListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnSetLightLedLevelListener");
		}
		
		mCallback = 8;
		mPath = "/device.php?device_action=set_light_level&deviceid=%s&lightid=1&level=%d&%s&api=JSON";
		mPath = String.format(mPath, deviceId, level, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Request the level of light 1 of the device.
	 * 
	 * @param deviceId
	 */
	public void getLightLedLevel(String deviceId, String sessionId) {
		Log.d(TAG, "getLightLedLevel");
		
		try {
			mOnGetLightLedLevelCallback = (OnGetLightLedLevelListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetLightLedLevelListener");
		}
		
		mCallback = 9;
		mPath = "/device.php?device_action=get_light_level&deviceid=%s&lightid=1&api=SIMPLE&%s";
		mPath = String.format(mPath, deviceId, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	
	/**
	 * Send a pan / tilt / zoom command to the camera.
	 * 
	 * @param deviceId
	 * @param command
	 */
	public void sendPanTiltZoomCommand(String deviceId, String command, String sessionId) {
		Log.d(TAG, "sendPanTiltZoomCommand");
		
		try {
			mOnPanTiltZoomCallback = (OnPanTiltZoomListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnPanTiltZoomListener");
		}
		
		mCallback = 10;
		mPath = "/ptz.php?camera=%s&%s&%s";
		mPath = String.format(mPath, deviceId, command, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * http://DomainName:Port/device.php?device_action=start_recording&deviceid=$DEVICE_ID&api=JSON&sessionid=$SESSION_ID_FROM_LOGIN
	 * 
	 * @param deviceId
	 */
	public void startRecording(String deviceId, String sessionId){
		Log.d(TAG, "startRecording");
		
		try {
			mOnStartRecordingCallback = (OnStartRecordingListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnStartRecordingListener");
		}
		
		mCallback = 12;
		mPath = "/device.php?device_action=start_recording&deviceid=%s&api=JSON&%s";
		mPath = String.format(mPath, deviceId, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * http://DomainName:Port/device.php?device_action=stop_recording&deviceid=$DEVICE_ID&api=JSON&sessionid=$SESSION_ID_FROM_LOGIN
	 * 
	 * @param deviceId
	 */
	public void stopRecording(String deviceId, String sessionId){
		Log.d(TAG, "stopRecording");
		
		try {
			mOnStopRecordingCallback = (OnStopRecordingListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnStopRecordingListener");
		}
		
		mCallback = 13;
		mPath = "/device.php?device_action=stop_recording&deviceid=%s&api=JSON&%s";
		mPath = String.format(mPath, deviceId, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * List recordings of a device; encoder selects the v2 event retrieve request,
	 * otherwise the v1 paged event list is requested.
	 * 
	 * @param deviceId name of the device, passed back to the listener
	 * @param multiEncoder request a single video source of the device
	 * @param deviceIds id of the device
	 */
	public void listRecordings(String deviceId, boolean multiEncoder, String deviceIds, String sessionId, String alertId, String startDate, String stopDate, String startTime, String stopTime, boolean encoder, int page, int channel) {
		Log.d(TAG, "listRecordings");
		
		try {
			mOnListRecordingsCallback = (OnListRecordingsListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnListRecordingsListener");
		}
		
		mCallback = 14;
		mDeviceName = deviceId;
		
		if (encoder) {
			String ids = String.format("deviceid[]=%s", deviceIds);
			if (multiEncoder)
				ids = String.format("device_videosource[]=%s:%d", deviceIds, channel);
			
			// v2, paged by offset: page 1 starts at 0, page 2 at 100
			mPath = "/event.php?event_action=retrieve&api=JSON&%s&%s&%s&starttime=%s&stoptime=%s&offset=%d&limit=100";
			mPath = String.format(mPath, ids, sessionId, alertId, startTime, stopTime, (page - 1) * 100);
		}
		else {
			// v1
			mPath = "/event.php?event_action=list&api=JSON&deviceid=%s&%s&type[]=a&%s&startdate=%s&starttime=%s&stopdate=%s&stoptime=%s&page=%d&page_size=100";
			mPath = String.format(mPath, deviceIds, sessionId, alertId, startDate, Utils.getStartTimeV1(), stopDate, Utils.getStopTimeV1(), page);
		}
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Request the number of recordings of a device between two times.
	 * 
	 * @param deviceId
	 * @param startDate
	 * @param stopDate
	 */
	public void getRecordingCount(String deviceId, String sessionId, String startDate, String stopDate) {
		Log.d(TAG, "getRecordingCount");
		
		try {
			mOnGetRecordingCountCallback = (OnGetRecordingCountListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRecordingCountListener");
		}
		
		mCallback = 16;
		mPath = "/event.php?event_action=count&api=JSON&deviceid[]=%s&%s&starttime=%s&stoptime=%s";
		mPath = String.format(mPath, deviceId, sessionId, startDate, stopDate);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * http://DomainName:Port/event.php?event_action=get_media&format=mp4&eventid=<eventId>&sessionid=<sessionId>
	 * 
	 * @param eventId
	 */
	public void getRecordingSize(String eventId, String sessionId) {
		Log.d(TAG, "getRecordingSize");
		
		try {
			mOnGetRecordingSizeCallback = (OnGetRecordingSizeListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRecordingSizeListener");
		}
		
		mCallback = 17;
		mPath = "/event.php?event_action=get_media&format=mp4&eventid=%s&%s";
		mPath = String.format(mPath, eventId, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Request the RTSP url of a device stream.
	 * 
	 * @param deviceId
	 */
	public void getRtspUrlV2(String deviceId, String videoCodec, String resolution, int fps, String videoSource, String lan, String fallback, String sessionId) {
		Log.d(TAG, "getRtspUrlV2");
		
		try {
			mOnGetRtspUrlCallback = (OnGetRtspUrlListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRtspUrlListener");
		}
		
		mCallback = 18;
		mPath = "/device.php?device_action=get_rtsp_url&deviceid=%s&videocodec=%s&resolution=%s&fps=%d&videosource=%s&lan=%s&fallback=%s&%s&api=JSON";
		mPath = String.format(mPath, deviceId, videoCodec, resolution, fps, videoSource, lan, fallback, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	public void getRtspUrlV210(String deviceId, String streamProfileId, String videoSource, String lan, String fallback, String sessionId) {
		Log.d(TAG, "getRtspUrlV2");
		
		try {
			mOnGetRtspUrlCallback = (OnGetRtspUrlListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRtspUrlListener");
		}
		
		mCallback = 18;
		mPath = "/device.php?device_action=get_rtsp_url&v=2&streamprofileid=%s&timeout=20&lan=%s&fallback=%s&%s&api=JSON";
		mPath = String.format(mPath, streamProfileId, lan, fallback, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Check existance of User
	 */
	public void checkUser(String username) {
		Log.d(TAG, "checkUser");
		
		try {
			mOnCheckUserCallback = (OnCheckUserListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnCheckUserListener");
		}
		
		mCallback = 21;
		mPath = "/rpc/verify+user+site/%s";
		mPath = String.format(mPath, username);
		
		doGetRequest(mPath, null);
	}

}
