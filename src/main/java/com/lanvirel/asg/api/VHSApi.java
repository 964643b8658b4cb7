/*
 * Wraps a device server's HTTP API for an Android activity. Each public request method casts the
 * activity to that request's listener interface, records a request code and a formatted query
 * path, then hands the path to doGetRequest. doGetRequest captures the code (and, for recordings,
 * the device name) and starts an asynchronous GET on one shared AndroidHttpClient. The client's
 * callbacks switch on that captured code to call the matching listener's completion or failure
 * method. The client, base URL, timeouts and Basic authorization header are fixed once, when the
 * constructor calls init.
 */
package com.lanvirel.asg.api;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.lanvirel.asg.httpclient.AndroidHttpClient;
import com.lanvirel.asg.httpclient.AsyncCallback;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.httpclient.ParameterMap;
import com.lanvirel.asg.util.Utils;

/**
 * Keeps one HTTP client per instance and one listener field per request kind. Every listener field
 * that has been assigned refers to the same activity object, because each is set by casting
 * mActivity.
 */
public class VHSApi {

	private static final String TAG = VHSApi.class.getSimpleName();
	
	/**
	 * Source of every listener, through a cast in each request method, and the object named in the
	 * ClassCastException messages when a cast fails.
	 */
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

	
	/**
	 * Request code of the most recent request method call. doGetRequest copies it when the request
	 * starts, so a reply is routed by the code that was current at send time, not by whatever a
	 * later call stored here.
	 */
	private int mCallback;
	/**
	 * Last formatted path, used only as the argument to doGetRequest right after it is built.
	 * Reading it later gives the latest request's path, not that of a request still in flight.
	 */
	private String mPath;
	/**
	 * Set only by listRecordings. doGetRequest captures it and passes it back unchanged in
	 * onListRecordingsComplete, so the caller can tell which device a list belongs to.
	 */
	private String mDeviceName;
	
	/**
	 * Built once in init and reused by every request, so the Authorization header added there goes
	 * out on each GET and POST it sends.
	 */
	private AndroidHttpClient mHttpClient;
	
	private String mHost;
	private String mPort;
	private String mUserName;
	private String mPassword;
	private int mTimeout;
	/**
	 * Read only in init, where it is handed to Utils.buildBaseUrl together with host and port.
	 */
	private boolean mSSL;

	/**
	 * Each listener interface pairs one completion method with onRequestFailed. That method
	 * receives a readable request name such as "Get Version" and a reason string built in
	 * doGetRequest's onError.
	 */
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
	
	/**
	 * When called from doGetRequest, the second argument is null, because that path only has the
	 * client's own HttpResponse.
	 */
	public interface OnGetSourcesListener {
		public void onGetSourcesComplete(HttpResponse response, org.apache.http.HttpResponse apacheResponse);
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
	
	/**
	 * deviceName is the value the caller gave listRecordings for that request, not something read
	 * from the response.
	 */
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
	
	/**
	 * Stores connection settings and credentials, then builds the client at once. Changing host,
	 * port, credentials or timeout later needs a new VHSApi, because init is called only here.
	 */
	public VHSApi(Activity activity, String host, String port, String username, String password, int timeout) {
		this.mActivity = activity;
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

		// Every request path given to the client is relative to this base URL.
		String url = Utils.buildBaseUrl(mHost, mPort, mSSL);
		mHttpClient = new AndroidHttpClient(url);
        // The same mTimeout value bounds both connecting and reading.
        mHttpClient.setConnectionTimeout(mTimeout);
        mHttpClient.setReadTimeout(mTimeout);
        mHttpClient.setMaxRetries(2);
        // Sends HTTP Basic credentials on every request: the constructor's username and password
        // are joined by a colon and Base64 encoded, so user "admin" with password "x" encodes the
        // text "admin:x". These are separate from the credentials login puts into its query
        // string.
        mHttpClient.addHeader("Authorization", "Basic " + Utils.base64Encode(mUserName + ":" + mPassword));
	}
	
	/**
	 * Perform an Async HTTP Get request.
	 * 
	 * @param path
	 * @param params
	 */
	public void doGetRequest(String path, ParameterMap params) {
		// Any code path can call this directly. Routing then depends on whatever mCallback holds
		// at that moment, so request methods set the code immediately before calling here.
		Log.d(TAG, "doGetRequest");
		
		// the request's own callback and device name, as a later call on this VHSApi replaces them
		final int callback = mCallback;
		final String deviceName = mDeviceName;
		// Returns right after handing the request off, and the result arrives later through this
		// callback. The callback reads the listener fields only when it fires; each request method
		// assigns its listener before calling here, so the field for the captured code is set by
		// then.
		mHttpClient.get(path, params, new AsyncCallback() {
			
            @Override
            public void onComplete(HttpResponse response) {
            	Log.d(TAG, "onComplete");
            	
                // Routes by the captured code. A code that matches no case falls through to
                // default, and no listener hears of the reply.
                switch (callback) {
                case VHSApiDefinitions.VHS_GET_VERSION_REQUEST:
                	mOnGetVersionCallback.onGetVersionComplete(response);
                	break;
                case VHSApiDefinitions.VHS_LOGIN_REQUEST:
                  	mOnLoginCallback.onLoginComplete(response);
                	break;
                case VHSApiDefinitions.VHS_LOGOUT_REQUEST:
                  	mOnLogoutCallback.onLogoutComplete(response);
                	break;
                case VHSApiDefinitions.VHS_LIST_DEVICES_REQUEST:
                  	mOnListDevicesCallback.onListDevicesComplete(response);
                	break;
                case VHSApiDefinitions.VHS_GET_CAPABILITIES_REQUEST:
                  	mOnGetCapabilitiesCallback.onGetCapabilitiesComplete(response);
                	break;
                case VHSApiDefinitions.VHS_GET_STREAM_PROFILES_REQUEST:
                  	mOnGetStreamProfilesCallback.onGetStreamProfilesComplete(response);
                	break;
                case VHSApiDefinitions.VHS_SET_LIGHT_LED_LEVEL_REQUEST:
                	mOnSetLightLedLevelCallback.onSetLightLevelComplete(response);
                	break;
                case VHSApiDefinitions.VHS_GET_LIGHT_LED_LEVEL_REQUEST:
                	mOnGetLightLedLevelCallback.onGetLightLevelComplete(response);
                	break;
                case VHSApiDefinitions.VHS_PAN_TILT_ZOOM_REQUEST:
                	mOnPanTiltZoomCallback.onPanTiltZoomComplete(response);
                	break;
                case VHSApiDefinitions.VHS_START_RECORDING_REQUEST:
                	mOnStartRecordingCallback.onStartRecordingComplete(response);
                	break;
                case VHSApiDefinitions.VHS_STOP_RECORDING_REQUEST:
                	mOnStopRecordingCallback.onStopRecordingComplete(response);
                	break;
                case VHSApiDefinitions.VHS_LIST_RECORDINGS_REQUEST:
                	// Passes the captured deviceName rather than mDeviceName, so overlapping
                	// listRecordings calls each report their own device.
                	mOnListRecordingsCallback.onListRecordingsComplete(response, deviceName);
                	break;
                case VHSApiDefinitions.VHS_GET_RECORDING_COUNT_REQUEST:
                	mOnGetRecordingCountCallback.onGetRecordingCountComplete(response);
                	break;
                case VHSApiDefinitions.VHS_GET_RECORDING_FILE_SIZE_REQUEST:
                	mOnGetRecordingSizeCallback.onGetRecordingSizeComplete(response);
                	break;
                case VHSApiDefinitions.VHS_GET_RTSP_URL_REQUEST:
                	mOnGetRtspUrlCallback.onGetRtspUrlComplete(response);
                	break;
                case VHSApiDefinitions.VHS_GET_SOURCES_REQUEST:
                	// Only this listener has a second parameter, and this path fills it with null.
                	mOnGetSourcesCallback.onGetSourcesComplete(response, null);
                	break;
                case VHSApiDefinitions.HVR_CHECK_USER_REQUEST:
                	mOnCheckUserCallback.onCheckUserComplete(response);
                	break;
                default:
                	break;
                }
            }

            @Override
            public void onError(Exception e) {
            	Log.d(TAG, "onError");
            	
            	// Failure routing mirrors onComplete case by case. The reason is "Request Failed:
            	// " plus the exception message, and string concatenation makes it "Request Failed:
            	// null" when the exception has no message.
            	switch (callback) {
                case VHSApiDefinitions.VHS_GET_VERSION_REQUEST:
                	mOnGetVersionCallback.onRequestFailed("Get Version", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_LOGIN_REQUEST:
                  	mOnLoginCallback.onRequestFailed("Login", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_LOGOUT_REQUEST:
                	mOnLogoutCallback.onRequestFailed("Logout", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_LIST_DEVICES_REQUEST:
                	mOnListDevicesCallback.onRequestFailed("List Devices", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_GET_CAPABILITIES_REQUEST:
                	mOnGetCapabilitiesCallback.onRequestFailed("Get Capabilities", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_GET_STREAM_PROFILES_REQUEST:
                	mOnGetStreamProfilesCallback.onRequestFailed("Get Stream Profiles", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_SET_LIGHT_LED_LEVEL_REQUEST:
                	mOnSetLightLedLevelCallback.onRequestFailed("Set Light Level", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_GET_LIGHT_LED_LEVEL_REQUEST:
                	mOnGetLightLedLevelCallback.onRequestFailed("Get Light Level", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_PAN_TILT_ZOOM_REQUEST:
                	mOnPanTiltZoomCallback.onRequestFailed("Pan Tilt Zoom", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_START_RECORDING_REQUEST:
                	mOnStartRecordingCallback.onRequestFailed("Start Recording", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_STOP_RECORDING_REQUEST:
                	mOnStopRecordingCallback.onRequestFailed("Stop Recording", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_LIST_RECORDINGS_REQUEST:
                	mOnListRecordingsCallback.onRequestFailed("List Recordings", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_GET_RECORDING_COUNT_REQUEST:
                	mOnGetRecordingCountCallback.onRequestFailed("Get Recording Count", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_GET_RECORDING_FILE_SIZE_REQUEST:
                	mOnGetRecordingSizeCallback.onRequestFailed("Get Recording", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_GET_RTSP_URL_REQUEST:
                	mOnGetRtspUrlCallback.onRequestFailed("Get RTSP Url", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.VHS_GET_SOURCES_REQUEST:
                	mOnGetSourcesCallback.onRequestFailed("Get Sources", "Request Failed: " + e.getMessage());
                	break;
                case VHSApiDefinitions.HVR_CHECK_USER_REQUEST:
                	mOnCheckUserCallback.onRequestFailed("Check User", "Request Failed: " + e.getMessage());
                	break;
                default:
                	break;
            	}
            }
        });
	}
	 
	
	/**
	 * Sends a POST with the given path and parameters on the shared client. Both callbacks only
	 * write to the log, so neither a result nor an error reaches any listener, and mCallback is
	 * not read.
	 */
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
		
		// The cast is the check that the activity implements the listener. On failure, a new
		// ClassCastException naming the interface is thrown before mCallback or mPath change, so
		// no request is sent. A null activity passes the cast and leaves the listener null.
		try {
			mOnGetVersionCallback = (OnGetVersionListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetVersionListener");
		}
		
		// The code must be stored before doGetRequest runs, because doGetRequest captures it to
		// choose the listener when the reply comes back.
		mCallback = VHSApiDefinitions.VHS_GET_VERSION_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_VERSION;
		
		// No parameter map is passed; the whole query, including the action, lives in the path.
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
		
		mCallback = VHSApiDefinitions.VHS_LOGIN_REQUEST;
		// encoder selects the V2 login template, otherwise the V1 template is used, and both take
		// the user name and password in that order.
		mPath = encoder ? VHSApiDefinitions.VHS_LOGIN_V2 : VHSApiDefinitions.VHS_LOGIN_V1;
		// Uri.encode percent-encodes both values so characters such as a space or an ampersand
		// cannot split the query. For example, user "a b" becomes "a%20b" and password "p&q"
		// becomes "p%26q".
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
		
		mCallback = VHSApiDefinitions.VHS_LOGOUT_REQUEST;
		mPath = VHSApiDefinitions.VHS_LOGOUT;
		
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
		
		mCallback = VHSApiDefinitions.VHS_LIST_DEVICES_REQUEST;
		mPath = encoder ? VHSApiDefinitions.VHS_LIST_DEVICES_V2 : VHSApiDefinitions.VHS_LIST_DEVICES_V1;
		// Whichever template encoder selects receives the same single session id argument, placed
		// as given.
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
		
		mCallback = VHSApiDefinitions.VHS_GET_CAPABILITIES_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_CAPABILITIES;
		// The capabilities template is filled with the session id alone; no device id is passed.
		mPath = String.format(mPath, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	
	public void getSources(String deviceIds, String sessionId) {
		Log.d(TAG, "getSources");
		
		try {
			mOnGetSourcesCallback = (OnGetSourcesListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetSourcesListener");
		}
		
		mCallback = VHSApiDefinitions.VHS_GET_SOURCES_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_SOURCES;
		// deviceIds is one string placed into the template as given, so the format of any list of
		// ids is up to the caller.
		mPath = String.format(mPath, deviceIds, sessionId);
		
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
		
		mCallback = VHSApiDefinitions.VHS_GET_STREAM_PROFILES_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_STREAM_PROFILES;
		// Device id comes before session id, matching the order of the template's placeholders.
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
		
		mCallback = VHSApiDefinitions.VHS_SET_LIGHT_LED_LEVEL_REQUEST;
		mPath = VHSApiDefinitions.VHS_SET_LIGHT_LED_LEVEL;
		// String.format fills placeholders in argument order, so the template must take deviceId,
		// then level (an int), then sessionId.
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
		
		mCallback = VHSApiDefinitions.VHS_GET_LIGHT_LED_LEVEL_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_LIGHT_LED_LEVEL;
		// Same order as the setter, minus the level: device id, then session id.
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
		
		mCallback = VHSApiDefinitions.VHS_PAN_TILT_ZOOM_REQUEST;
		mPath = VHSApiDefinitions.VHS_PAN_TILT_ZOOM;
		// command is placed into the path exactly as given, between the device id and the session
		// id.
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
		
		mCallback = VHSApiDefinitions.VHS_START_RECORDING_REQUEST;
		mPath = VHSApiDefinitions.VHS_START_RECORDING;
		// Starting and stopping a recording differ only in request code and template; both take
		// device id, then session id.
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
		
		mCallback = VHSApiDefinitions.VHS_STOP_RECORDING_REQUEST;
		mPath = VHSApiDefinitions.VHS_STOP_RECORDING;
		mPath = String.format(mPath, deviceId, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * List recordings of a device; encoder selects the v2 event retrieve request,
	 * otherwise the v1 paged event list is requested.
	 * 
	 * @param deviceName name of the device, passed back to the listener
	 * @param multiEncoder request a single video source of the device
	 * @param deviceId id of the device
	 */
	public void listRecordings(String deviceName, boolean multiEncoder, String deviceId, String sessionId, String alertId, String startDate, String stopDate, String startTime, String stopTime, boolean encoder, int page, int channel) {
		Log.d(TAG, "listRecordings");
		
		try {
			mOnListRecordingsCallback = (OnListRecordingsListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnListRecordingsListener");
		}
		
		mCallback = VHSApiDefinitions.VHS_LIST_RECORDINGS_REQUEST;
		// Stored before sending so that doGetRequest captures it alongside the request code.
		mDeviceName = deviceName;
		
		if (encoder) {
			// The default selector names the whole device; for example, deviceId "7" gives
			// "deviceid[]=7".
			String ids = String.format("deviceid[]=%s", deviceId);
			// With multiEncoder set, the selector names one video source instead: deviceId "7" and
			// channel 2 give "device_videosource[]=7:2". The channel is used only on this path.
			if (multiEncoder)
				ids = String.format("device_videosource[]=%s:%d", deviceId, channel);
			
			// v2, paged by offset: page 1 starts at 0, page 2 at 100
			mPath = VHSApiDefinitions.VHS_LIST_RECORDINGS_V2;
			// This branch fills the template with the selector, session, alert id, startTime,
			// stopTime and the offset. For example, page 3 gives an offset of 200.
			mPath = String.format(mPath, ids, sessionId, alertId, startTime, stopTime, (page - 1) * 100);
		}
		else {
			// v1
			mPath = VHSApiDefinitions.VHS_LIST_RECORDINGS_V1;
			// The v1 template gets the raw deviceId, the caller's dates paired with times from
			// Utils.getStartTimeV1 and Utils.getStopTimeV1 rather than the caller's times, and the
			// page number unchanged.
			mPath = String.format(mPath, deviceId, sessionId, alertId, startDate, Utils.getStartTimeV1(), stopDate, Utils.getStopTimeV1(), page);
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
		
		mCallback = VHSApiDefinitions.VHS_GET_RECORDING_COUNT_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_RECORDING_COUNT;
		// Fills the template with device id, session id, start date and stop date, in that order.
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
		
		mCallback = VHSApiDefinitions.VHS_GET_RECORDING_FILE_SIZE_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_RECORDING_V2;
		// The size request reuses the VHS_GET_RECORDING_V2 template with the event id and session
		// id; the listener then reads the size from the response.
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
		
		mCallback = VHSApiDefinitions.VHS_GET_RTSP_URL_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_RTSP_URL_V2;
		// Eight arguments fill the template in this order, with fps formatted as an int.
		mPath = String.format(mPath, deviceId, videoCodec, resolution, fps, videoSource, lan, fallback, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Shares both its listener and its request code with getRtspUrlV2, so the listener cannot tell
	 * which of the two methods produced a reply.
	 */
	public void getRtspUrlV210(String deviceId, String streamProfileId, String videoSource, String lan, String fallback, String sessionId) {
		Log.d(TAG, "getRtspUrlV210");
		
		try {
			mOnGetRtspUrlCallback = (OnGetRtspUrlListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnGetRtspUrlListener");
		}
		
		mCallback = VHSApiDefinitions.VHS_GET_RTSP_URL_REQUEST;
		mPath = VHSApiDefinitions.VHS_GET_RTSP_URL_V210;
		// String.format takes streamProfileId, lan, fallback and sessionId in that order for the
		// V210 template.
		mPath = String.format(mPath, streamProfileId, lan, fallback, sessionId);
		
		doGetRequest(mPath, null);
	}
	
	/**
	 * Check existence of User
	 */
	public void checkUser(String username) {
		Log.d(TAG, "checkUser");
		
		try {
			mOnCheckUserCallback = (OnCheckUserListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnCheckUserListener");
		}
		
		// Uses the HVR_CHECK_USER request code, which doGetRequest routes to the check-user
		// listener.
		mCallback = VHSApiDefinitions.HVR_CHECK_USER_REQUEST;
		mPath = VHSApiDefinitions.HVR_CHECK_USER;
		// The username is placed into the template as given.
		mPath = String.format(mPath, username);
		
		doGetRequest(mPath, null);
	}

}
