/*
 * Holds the request codes and URL path templates for server calls. Each String is a path and query
 * whose %s and %d slots are filled in order by String.format before it is appended to a server
 * address. Several calls come in V1, V2 or older forms that differ in script, action name or
 * parameter spelling.
 */
package com.lanvirel.asg.api;

public class VHSApiDefinitions {
    /**
     * Codes run from 1 to 21 with no 15, so they work as distinct labels, not as a dense array
     * index.
     */
    public final static int VHS_GET_VERSION_REQUEST = 1;
    public final static int VHS_LOGIN_REQUEST = 2;
    public final static int VHS_LOGOUT_REQUEST = 3;
    public final static int VHS_LIST_DEVICES_OLD_SERVER_REQUEST = 4;
    public final static int VHS_LIST_DEVICES_REQUEST = 5;
    public final static int VHS_GET_CAPABILITIES_REQUEST = 6;
    public final static int VHS_GET_STREAM_PROFILES_REQUEST = 7;
    public final static int VHS_SET_LIGHT_LED_LEVEL_REQUEST = 8;
    public final static int VHS_GET_LIGHT_LED_LEVEL_REQUEST = 9;
    public final static int VHS_PAN_TILT_ZOOM_REQUEST = 10;
    public final static int VHS_RECORDING_REQUEST = 11;
    public final static int VHS_START_RECORDING_REQUEST = 12;
    public final static int VHS_STOP_RECORDING_REQUEST = 13;
    public final static int VHS_LIST_RECORDINGS_REQUEST = 14;
    public final static int VHS_GET_RECORDING_COUNT_REQUEST = 16;
    public final static int VHS_GET_RECORDING_FILE_SIZE_REQUEST = 17;
    public final static int VHS_GET_RTSP_URL_REQUEST = 18;
    public final static int VHS_MOTION_JPEG_REQUEST = 19;
    public final static int VHS_GET_SOURCES_REQUEST = 20;
    public final static int HVR_CHECK_USER_REQUEST = 21;

    public final static String VHS_GET_VERSION = "/public.php?public_action=version&api=JSON";
    
    /**
     * String.format inserts the user name and password as given, with no URL encoding, so
     * characters that are special in a query string must be encoded before they are passed in.
     */
    public final static String VHS_LOGIN_V1 = "/user_http_api.php?action=login&FORMAT=JSON&u=%s&p=%s";
    public final static String VHS_LOGIN_V2 = "/user.php?user_action=login&api=JSON&USER=%s&PASS=%s";
    
    public final static String VHS_LOGOUT = "/user_http_api.php?action=logout&FORMAT=JSON";
    
    public final static String VHS_LIST_DEVICES_V1 = "/device.php?device_action=view&api=JSON&%s";
    public final static String VHS_LIST_DEVICES_V2 = "/device.php?device_action=retrieve&api=JSON&%s";
    /**
     * Identical to VHS_LIST_DEVICES_V1 except that the parameter is spelled API in capitals.
     */
    public final static String VHS_LIST_DEVICES_OLD = "/device.php?device_action=view&API=JSON&%s";
    public final static String VHS_GET_CAPABILITIES = "/device.php?device_action=capabilities&api=JSON&%s";
    public final static String VHS_GET_STREAM_PROFILES = "/stream_profile.php?stream_profile_action=retrieve&deviceid=%s&%s&api=JSON";
    /**
     * Takes the device id, then an int level for %d, then one more query fragment. String.format
     * throws if the level is a String. The light id is fixed at 1.
     */
    public final static String VHS_SET_LIGHT_LED_LEVEL = "/device.php?device_action=set_light_level&deviceid=%s&lightid=1&level=%d&%s&api=JSON";
    public final static String VHS_GET_LIGHT_LED_LEVEL = "/device.php?device_action=get_light_level&deviceid=%s&lightid=1&api=SIMPLE&%s";
    public final static String VHS_PAN_TILT_ZOOM = "/ptz.php?camera=%s&%s&%s";
    public final static String VHS_START_RECORDING = "/device.php?device_action=start_recording&deviceid=%s&api=JSON&%s";
    public final static String VHS_STOP_RECORDING = "/device.php?device_action=stop_recording&deviceid=%s&api=JSON&%s";
    /**
     * V1 pages by page number and V2 below pages by item offset, both with 100 entries per page,
     * so moving from one to the other means turning a page count into an offset.
     */
    public final static String VHS_LIST_RECORDINGS_V1 = "/event.php?event_action=list&api=JSON&deviceid=%s&%s&type[]=a&%s&startdate=%s&starttime=%s&stopdate=%s&stoptime=%s&page=%d&page_size=100";
    public final static String VHS_LIST_RECORDINGS_V2 = "/event.php?event_action=retrieve&api=JSON&%s&%s&%s&starttime=%s&stoptime=%s&offset=%d&limit=100";
    public final static String VHS_GET_RECORDING_V1 = "/recording.php?cam=%s&time=%s&api=JSON&%s";
    public final static String VHS_GET_RECORDING_V2 = "/event.php?event_action=get_media&format=mp4&eventid=%s&%s";
    public final static String VHS_GET_RECORDING_COUNT = "/event.php?event_action=count&api=JSON&deviceid[]=%s&%s&starttime=%s&stoptime=%s";
    /**
     * fps must be an int for %d, and the eight slots are filled in the order written, ending with
     * an extra query fragment.
     */
    public final static String VHS_GET_RTSP_URL_V2 = "/device.php?device_action=get_rtsp_url&deviceid=%s&videocodec=%s&resolution=%s&fps=%d&videosource=%s&lan=%s&fallback=%s&%s&api=JSON";
    /**
     * Selects the stream by stream profile id instead of codec, resolution and frame rate, and
     * fixes timeout at 20.
     */
    public final static String VHS_GET_RTSP_URL_V210 = "/device.php?device_action=get_rtsp_url&v=2&streamprofileid=%s&timeout=20&lan=%s&fallback=%s&%s&api=JSON";
    public final static String VHS_MOTION_JPEG = "/image.php?cam=%s&img=stream&resolution=%s&fps=%s&%s&camnbr=%s&dummy=%s";
    /**
     * The first %s is joined straight onto accessdevice=true with no ampersand between them, so a
     * non-empty value must begin with its own & to form a separate parameter.
     */
    public final static String VHS_GET_SOURCES = "/device.php?device_action=retrieve_videosource&api=JSON&v=1&accessdevice=true%s&%s";

    public final static String HVR_CHECK_USER = "/rpc/verify+user+site/%s";
}
