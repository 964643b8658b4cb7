/*
 * Runs a two-tab screen: one tab lists the devices held in the shared DataController, the other
 * lists recordings gathered from all of them. On creation it sends one list-recordings request per
 * device. Each usable reply is parsed in a background task, and a count of pending parses decides
 * when the combined list is sorted and shown. Tapping a device either fetches and parses its
 * stream profiles or picks a resolution from the display width, then opens an RTSP or MJPEG
 * viewer. Tapping a recording builds its URL, may check its size first, then downloads it; the
 * next onResume deletes that file. Dialogs are fragments looked up by fixed tags and removed
 * through mHandler.
 */
package com.lanvirel.asg;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvirel.asg.api.VHSApi;
import com.lanvirel.asg.asynctasks.DownloadRecordingAsyncTask;
import com.lanvirel.asg.asynctasks.ParseRecordingsAsyncTask;
import com.lanvirel.asg.asynctasks.ParseStreamProfilesAsyncTask;
import com.lanvirel.asg.fragments.AlertDialogFragment;
import com.lanvirel.asg.fragments.DeviceListFragment;
import com.lanvirel.asg.fragments.ErrorDialogFragment;
import com.lanvirel.asg.fragments.ProgressDialogFragment;
import com.lanvirel.asg.fragments.RecordingListFragment;
import com.lanvirel.asg.httpclient.HttpResponse;
import com.lanvirel.asg.mjpegclient.MjpegVideoViewActivity;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Device;
import com.lanvirel.asg.model.Recording;
import com.lanvirel.asg.model.StreamProfile;
import com.lanvirel.asg.rtspclient.RtspVideoViewActivity;
import com.lanvirel.asg.storage.SharedPrefs;
import com.lanvirel.asg.util.MediaScannerNotifier;
import com.lanvirel.asg.util.TabsAdapter;
import com.lanvirel.asg.util.Utils;

import java.io.File;
import java.net.HttpURLConnection;

//------------------------------------------------------------------------------------------------------------------------------------------
//---------- Device List Screen
//------------------------------------------------------------------------------------------------------------------------------------------

public class DeviceListActivity extends SherlockFragmentActivity implements TabsAdapter.OnTabChangedListener, DeviceListFragment.OnDeviceListItemClickListener,
RecordingListFragment.OnRecordingListItemClickListener, VHSApi.OnListRecordingsListener, ParseRecordingsAsyncTask.OnParseRecordingsListener, VHSApi.OnGetStreamProfilesListener, 
ParseStreamProfilesAsyncTask.OnParseStreamProfilesListener, VHSApi.OnGetRecordingSizeListener, DownloadRecordingAsyncTask.OnDownloadRecordingListener, ErrorDialogFragment.OnErrorDialogListener, AlertDialogFragment.OnAlertDialogListener
{
	private static final String TAG = DeviceListActivity.class.getSimpleName();
	/**
	 * Prefix of the pager page tags; getFragmentTagForIndex adds the pager id and a page index to
	 * it so a page fragment can be found by tag.
	 */
	private static final String PAGER_ADAPTER_ID = "android:switcher:";
	
	/**
	 * One id shared by every filter menu item, "All" and each device alike, so
	 * onOptionsItemSelected tells them apart by title, not by id.
	 */
	private final int FILTER_DEVICES = -1;
	/**
	 * True while the recordings tab shows every device's recordings, false after one device is
	 * chosen from the filter menu; onRecordingListItemClick uses it to choose between the full and
	 * the filtered list.
	 */
	private boolean mAllRecordings;
	private int mDeviceIndex;
	/**
	 * Number of recording parse tasks started but not yet reported complete. Each accepted list
	 * reply adds one and each completion removes one; at zero the list is sorted and shown. For
	 * example, three devices replying with recordings raise it to 3, and only the third completion
	 * brings it back to 0.
	 */
	private int mParseIndex;
	private String mHost;
	private String mPort;
	private String mUserName;
	private String mPassword;
	private String mBestResolution;
	/**
	 * Device last tapped or chosen in the filter menu; getStreamProfileParams replaces it with the
	 * copy held in DataController under the same name.
	 */
	private Device mDevice;
	private SharedPrefs mSharedPrefs;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * This screen's own handler and fragment manager, set in onCreate.
	 */
	private Handler mHandler;
	private VHSApi mVHSApi;
	private ParseRecordingsAsyncTask mParseRecordingsAsyncTask;
	private ParseStreamProfilesAsyncTask mParseStreamProfilesAsyncTask;
	private RecordingListFragment mRecordingListFragment;
	private FragmentManager mFragmentManager;
	private Recording mRecording;
	private boolean mSsl;
	/**
	 * Built when a recording is tapped and kept so the size reply or the alert's Yes button can
	 * start the download later.
	 */
	private String mRecordingUrl;
	private DownloadRecordingAsyncTask mDownloadRecordingAsyncTask;
	/**
	 * Path of the last downloaded recording, deleted by onResume while mDeleteRecording is set.
	 */
	private String mRecordingFilePath;
	private boolean mDeleteRecording;

	//------------------------------------------------------------------------------------------------------------------------------------------
	//---------- Method to create Activity
	//------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Log.d( TAG, "onCreate" );
		
		setContentView( R.layout.activity_device_list );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		mHandler = new Handler();
		mFragmentManager = getSupportFragmentManager();
		mSharedPrefs = new SharedPrefs( this );
		mViewPager = (ViewPager) findViewById( R.id.pager );
		// With only two pages, a limit of one keeps both page fragments alive, so the recordings
		// fragment can be found by tag while the devices tab is showing.
		mViewPager.setOffscreenPageLimit( 1 );
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		actionBar.setDisplayHomeAsUpEnabled( true );
		
		// Tab order fixes the page indices: 0 is devices, 1 is recordings. getFragmentTagForIndex(
		// 1 ) and the switches on the selected navigation index depend on this.
		mTabsAdapter = new TabsAdapter( this, mViewPager );
		mTabsAdapter.addTab( actionBar.newTab().setText( R.string.title_activity_device_list ), DeviceListFragment.class, null );
		mTabsAdapter.addTab( actionBar.newTab().setText( R.string.title_activity_recording_list ), RecordingListFragment.class, null );
		
		mDeviceIndex = 0;
		mParseIndex = 0;
		
		mHost = DataController.getInstance( getApplicationContext() ).getHost();
		mPort = DataController.getInstance( getApplicationContext() ).getPort();
		mUserName = DataController.getInstance( getApplicationContext() ).getUserName();
		mPassword = DataController.getInstance( getApplicationContext() ).getPassword();
		
		// The date and time bounds are computed once and shared by every device's request.
		String startDate = Utils.getStartDateV1();
		String stopDate = Utils.getStopDateV1();
		String startTime = Utils.getStartTimeV2();
		String stopTime = Utils.getStopTimeV2();
		
		// One request per device. Each builds a new VHSApi and overwrites mVHSApi, so the field
		// keeps only the last one. Replies come back to onListRecordingsComplete with the device
		// name. A device without capabilities is sent as not a video encoder. A camera number that
		// is not a decimal integer makes parseInt throw a NumberFormatException here.
		for( Device device : DataController.getInstance( getApplicationContext() ).getDevices().values() )
		{
			mVHSApi = new VHSApi( this, mHost, mPort, mUserName, mPassword, 60000 );
			mVHSApi.listRecordings( device.getName(), device.getCapabilities() != null && device.getCapabilities().isVideoEncoder(), device.getId(), 
					DataController.getInstance( getApplicationContext() ).getSessionId(), Utils.RECORDING_TYPE_ALL, startDate, stopDate, 
					startTime,  stopTime, DataController.getInstance( getApplicationContext() ).isServerVersionTwo(), 1 , 
					Integer.parseInt( device.getCameraNumber() ) );
		}
		
		// Starts in "all" mode, matching the unfiltered adapter that setRecordingListAdapter
		// builds once parsing ends.
		mAllRecordings = true;
		Toast.makeText( getApplicationContext(), "Loading recordings...", Toast.LENGTH_LONG ).show();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	//---------- Override methods
	//------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		Log.d( TAG, "onPause" );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.d( TAG, "onResume" );
		
		// Looked up again on each resume because the fragment reference can change after the
		// activity is recreated.
		mRecordingListFragment = (RecordingListFragment) mFragmentManager.findFragmentByTag( getFragmentTagForIndex( 1 ) );
		
		// The flag is not reset here, so later resumes try again, but deleteRecordingFromFile
		// skips a file that no longer exists.
		if( mDeleteRecording )
		{
			deleteRecordingFromFile( mRecordingFilePath );
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.d( TAG, "onDestroy" );
		
		// Both lists live in the shared DataController. The devices are cleared only when the screen
		// is left: recreated (on rotation), it lists them again. The recordings are always cleared,
		// as onCreate loads them anew.
		if( isFinishing() )
		{
			DataController.getInstance( getApplicationContext() ).clearDeviceList();
		}
		DataController.getInstance( getApplicationContext() ).clearRecordingList();
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		Log.d( TAG, "onCreateOptionsMenu" );
		
		getSupportMenuInflater().inflate( R.menu.tabs_adapter, menu );
		
		// The filter menu is added only when there is more than one device, and only while the
		// recordings tab (index 1) is selected.
		if( DataController.getInstance( getApplicationContext() ).getDevices().size() > 1 )
		{
			switch( getSupportActionBar().getSelectedNavigationIndex() )
			{
				case 0:
					break;
			
				case 1:
					// "All" takes order 0, so it sorts ahead of the device entries.
					menu.add( 0, FILTER_DEVICES, 0, "All" );
					
					// The order counter advances for every device, including ones left out, so
					// entries keep their place in the device map. With A connected, B not and C
					// connected, the orders are All 0, A 1, C 3.
					int order = 1;
					for( Device device : DataController.getInstance( getApplicationContext() ).getDevices().values() )
					{
						if( device.isConnected() )
						{
							menu.add( 0, FILTER_DEVICES, order, device.getName() );
						}
						
						order++;
					}
					break;
			}
		}
	    
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
    	Log.d( TAG, "onOptionsItemSelected" );
    	
    	switch( item.getItemId() )
		{
			case FILTER_DEVICES:
				
				// The match is on the literal title, so only the "All" entry switches back to the
				// full list.
				if( item.getTitle().equals( "All" ) )
				{
					mAllRecordings = true;
					setRecordingListAdapter();
				}
				else
				{
					mAllRecordings = false;
					// The menu title is the device name, so the device is looked up by name.
					mDevice = DataController.getInstance( getApplicationContext() ).getDeviceForName( item.getTitle().toString() );
					setRecordingListAdapterForDevice( mDevice.getName() );
				}
				
				setTitle( "Recordings - " + item.getTitle().toString() );
				break;
				
			case android.R.id.home:
				
				// Finishing makes onDestroy see isFinishing() and clear the device list too.
				finish();
				break;
		}
	    
	    return true;
    }
    
 // @formatter:on
    
    public void onBackPressed()
    {
    	super.onBackPressed();
    	
    	Log.d( TAG, "onBackPressed" );
    }
    
    // @formatter:off
    
    //------------------------------------------------------------------------------------------------------------------------------------------
    //---------- Activity listeners
    //------------------------------------------------------------------------------------------------------------------------------------------
    
    @Override
    public void onTabChanged()
    {
    	Log.d( TAG, "onTabChanged" );
    	
    	// Rebuilds the menu so the filter entries appear or disappear with the tab.
    	supportInvalidateOptionsMenu();
    	
    	switch( getSupportActionBar().getSelectedNavigationIndex() )
    	{
    		case 0:
    			setTitle( R.string.title_activity_device_list );
    			break;
    		
    		case 1:
    			setTitle( R.string.title_activity_recording_list );
    			break;
    	}
    }
    
    @Override
    public void onDeviceListItemClick( int index )
    {
    	Log.d( TAG, "onDeviceListItemClick" );
    	
    	// The network check comes first, so no request is made offline and an error dialog
    	// explains why.
    	if( DataController.getInstance( getApplicationContext() ).isNetworkAvailable() )
    	{
    		mDeviceIndex = index;
    		mDevice = DataController.getInstance( getApplicationContext() ).getDeviceAtIndex( mDeviceIndex );
    		
    		// Disconnected or disabled devices get an error dialog instead of a request.
    		if( mDevice.isConnected() )
        	{
        		// This progress dialog is hidden in getStreamProfileParams or in the error and
        		// failure callbacks.
        		showProgressDialog( "Loading..." );
        		
        		// On this server version, the device's stream profiles are fetched and parsed,
        		// ending in getStreamProfileParams( true ). Other servers go straight to
        		// getStreamProfileParams( false ), which picks a resolution from the display
        		// width.
        		if( DataController.getInstance( getApplicationContext() ).isServerVersionTwoTen() )
        		{
	    			mVHSApi = new VHSApi( this, mHost, mPort, mUserName, mPassword, 60000 );
	    			mVHSApi.getStreamProfiles( mDevice.getId(), DataController.getInstance( getApplicationContext() ).getSessionId() );
        		}
        		else
        		{
        			getStreamProfileParams( false );
        		}
        	}
        	else
        	{
        		showErrorDialog( "Cannot Connect", "This device is disabled or disconnected." );
        	}
    	}
    	else
    	{
    		showErrorDialog( "View Device", "No Internet or WIFI connection available." );
    	}
    }
    
    @Override
    public void onDeviceRecordingItemClick( int index )
    {
    	Log.d( TAG, "onDeviceRecordingItemClick" );
    	
    	// No network check or request happens here; the chosen device is handed to
    	// RecordingListActivity.
    	mDevice = DataController.getInstance( getApplicationContext() ).getDeviceAtIndex( index );
    	startRecordingListActivity( index );
    }
    
    @Override
    public void onRecordingListItemClick( int index )
    {
    	Log.d( TAG, "onRecordingListItemClick" );
    	
    	if( DataController.getInstance( getApplicationContext() ).isNetworkAvailable() )
    	{
    		// Clears the pending delete, so an onResume during the new request does not act on the
    		// previous file's path.
    		mDeleteRecording = false;
    		showProgressDialog( "Loading..." );
    		
    		// Get recording from data source
    		
    		if( mAllRecordings )
    		{
    			mRecording = DataController.getInstance( getApplicationContext() ).getRecordingAtIndex( index );
    		}
    		else
    		{
    			mRecording = DataController.getInstance( getApplicationContext() ).getFilteredRecordingAtIndex( index );
    		}
    		
    		// Build recording url
    		
    		if( DataController.getInstance( getApplicationContext() ).isServerVersionTwo() )
    		{
    			mRecordingUrl = Utils.buildRecordingUrlV2( 
    					mSsl, mHost, mPort, mRecording.getRecordingId(), DataController.getInstance( getApplicationContext() ).getSessionId() );
    		}
    		else
    		{
    			mRecordingUrl = Utils.buildRecordingUrlV1( mSsl, mHost, mPort, 
    					DataController.getInstance( getApplicationContext() ).getDeviceForKey( mRecording.getDeviceName() ).getId(), 
    					mRecording.getStartTime(), DataController.getInstance( getApplicationContext() ).getSessionId() );
    		}
    		
    		// Play recording
    		
    		if( mSharedPrefs.isFileSizeWarning() )
    		{
    			mVHSApi = new VHSApi( this, mHost, mPort, mUserName, mPassword, 60000 );
    			mVHSApi.getRecordingSize( mRecording.getRecordingId(), DataController.getInstance( getApplicationContext() ).getSessionId() );
    		}
    		else
    		{
    			startDownloadRecordingAsyncTask( mRecordingUrl, mRecording.getRecordingId() );
    		}
    	}
    	else
    	{
    		showErrorDialog( "View Recording", "No Internet or WIFI connection available." );
    	}
    }
    
    @Override
    public void onListRecordingsComplete( HttpResponse httpResponse, String deviceName )
    {
    	Log.d( TAG, "onListRecordingsComplete " + deviceName );
    	
    	// A null or non-OK reply, or a body with no recordings, is ignored: no task starts and the
    	// counter does not change, so that device does not hold up the sort.
    	if( httpResponse != null && httpResponse.getStatus() == HttpURLConnection.HTTP_OK  )
		{
			if( Utils.isRecordings( httpResponse.getBodyAsString() ) )
			{
	    		// Each call replaces mParseRecordingsAsyncTask, so the field refers only to the
	    		// most recently started parse.
	    		startParseRecordingsAsyncTask( httpResponse.getBodyAsString(), deviceName, false );
	    		mParseIndex++;
			}
		}
    }
    
    @Override
    public void onParseRecordingsComplete()
    {
    	Log.d( TAG, "onParseRecordingComplete" );
    	
    	mParseIndex--;
    	
    	// The counter can reach zero more than once if a parse finishes before another device's
    	// reply arrives; each time, the combined list is sorted again and the adapter rebuilt.
    	if( mParseIndex == 0 )
    	{
    	    cancelParseRecordingsAsyncTask();
    	    
    	    // Sorts the combined recordings held in DataController before the fragment rebuilds
    	    // its adapter from them.
    	    DataController.getInstance( getApplicationContext() ).sortRecordings( 
    	    		DataController.getInstance( getApplicationContext() ).getAllRecordings() );
    	    
    	    setRecordingListAdapter();
    	}
    }
    
    @Override
    public void onParseRecordingsError( String errorTitle, String errorMessage )
    {
    	Log.d( TAG, "onParseRecordingError" );
    	
    	showErrorDialog( errorTitle, errorMessage );
    }
    
    @Override
    public void onGetStreamProfilesComplete( HttpResponse httpResponse )
    {
    	Log.d( TAG, "onGetStreamProfilesComplete" );
    	
    	if( httpResponse != null && httpResponse.getStatus() == HttpURLConnection.HTTP_OK  )
		{
    		// The body is parsed in the background, keyed by the tapped device's name, and the
    		// result is reported to onParseStreamProfilesComplete.
    		startParseStreamProfilesAsyncTask( httpResponse.getBodyAsString(), mDevice.getName() );
		}
    }
    
    @Override
    public void onParseStreamProfilesComplete()
    {
    	Log.d( TAG, "onParseStreamProfileComplete" );
    	
    	cancelParseStreamProfilesAsyncTask();
    	// Passing true makes getStreamProfileParams choose among the parsed profiles instead of
    	// picking a resolution by width.
    	getStreamProfileParams( true );
    }
    
    @Override
    public void onParseStreamProfilesError( String errorTitle, String errorMessage )
    {
    	Log.d( TAG, "onParseStreamProfileError" );
    	
    	// The progress dialog from the device tap is closed before the error is shown.
    	hideProgressDialog();
    	cancelParseStreamProfilesAsyncTask();
    	showErrorDialog( errorTitle, errorMessage );
    }
    
    @Override
    public void onGetRecordingSizeComplete( HttpResponse httpResponse )
    {
    	Log.d( TAG, "onGetRecordingSizeComplete" );
    	
    	if( httpResponse != null && httpResponse.getStatus() == HttpURLConnection.HTTP_OK  )
		{
    		// The size is the number of body bytes received in the reply.
    		long contentLength = httpResponse.getBody().length;
    		
    		if( contentLength != -1 )
    		{
    			// Check file size and warn user if the file is bigger than 10 Megabytes
    			
    			contentLength = ( contentLength / 1000 );
        		
        		Log.i( TAG, "Content Length Kilobytes " + contentLength );
        		
        		if( contentLength >= 10240 )
        		{
        			// The user's answer arrives in onPositiveButtonAlertDialog or
        			// onNegativeButtonAlertDialog; the progress dialog stays open meanwhile.
        			showAlertDialog( "Play recording", 
        					"Video file is greater than 10 Megabytes and may take a little time to download, do you wish to continue?", 
        					"Yes", 
        					"No" );
        		}
        		else
        		{
        			startDownloadRecordingAsyncTask( mRecordingUrl, mRecording.getRecordingId() );
        		}
    		}
		}
    }
    
    @Override
    public void onDownloadRecordingComplete( String recordingFilePath )
    {
    	Log.d( TAG, "onDownloadRecordingComplete" );
    	
    	hideProgressDialog();
        cancelDownloadRecordingAsyncTask();
        new MediaScannerNotifier( getApplicationContext(), recordingFilePath, null );
        // Stores the path and sets the flag, so the next onResume removes the downloaded file.
        mRecordingFilePath = recordingFilePath;
        mDeleteRecording = true;
    }
    
    @Override
    public void onDownloadRecordingFailed( String errorTitle, String errorMessage )
    {
    	Log.d( TAG, "onDownloadRecordingFailed" );
    	
    	// Closes the progress dialog from the recording tap before reporting the error.
    	hideProgressDialog();
    	cancelDownloadRecordingAsyncTask();
    	showErrorDialog( errorTitle, errorMessage );
    }
    
    @Override
    public void onOkErrorDialog()
    {
    	Log.d( TAG, "onOkErrorDialog" );
    	
    	hideErrorDialog();
    }
    
    @Override
    public void onPositiveButtonAlertDialog()
    {
    	Log.d( TAG, "onPositiveButtonAlertDialog" );
    	
    	hideAlertDialog();
    	// Uses the URL and recording stored at tap time; the still-open progress dialog is closed
    	// when the download completes or fails.
    	startDownloadRecordingAsyncTask( mRecordingUrl, mRecording.getRecordingId() );
    }
    
    @Override
    public void onNegativeButtonAlertDialog()
    {
    	Log.d( TAG, "onNegativeButtonAlertDialog" );
    	
    	// The progress dialog from the recording tap is closed as well, since no download follows.
    	hideProgressDialog();
    	hideAlertDialog();
    }
    
    @Override
	public void onRequestFailed( String errorTitle, String errorMessage )
	{
    	Log.d( TAG, "onRequestFailed" );
    	
    	// Request failures close any open progress dialog so the error dialog is not left behind
    	// it.
    	hideProgressDialog();
    	showErrorDialog( errorTitle, errorMessage );
	}
    
    //------------------------------------------------------------------------------------------------------------------------------------------
    //---------- Fragment utility methods
    //------------------------------------------------------------------------------------------------------------------------------------------
    
    private String getFragmentTagForIndex( int index )
    {
    	Log.d( TAG, "getFragmentTagForIndex" );
    	
    	// With page index 1, the tag is the prefix, then the pager's resource id, a colon, and 1.
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append( PAGER_ADAPTER_ID );
    	stringBuilder.append( R.id.pager ).append( ":" ).append( index );
    	
    	return stringBuilder.toString();
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------
    //---------- Fragment manager listener methods
    //------------------------------------------------------------------------------------------------------------------------------------------
    
    private void setRecordingListAdapter()
    {
    	Log.d( TAG, "setRecordingListAdapter" );
    	
    	// If the page fragment has not been created yet, nothing is rebuilt.
    	mRecordingListFragment = (RecordingListFragment) mFragmentManager.findFragmentByTag( getFragmentTagForIndex( 1 ) );
    	
    	if( mRecordingListFragment != null )
    	{
    		mRecordingListFragment.setListAdapter();
    	}
    }
    
    private void setRecordingListAdapterForDevice( String deviceName )
    {
    	Log.d( TAG, "setRecordingListAdapterForDevice" );
    	
    	// Same lookup as setRecordingListAdapter, but the fragment shows only the named device's
    	// recordings.
    	mRecordingListFragment = (RecordingListFragment) mFragmentManager.findFragmentByTag( getFragmentTagForIndex( 1 ) );
    	
    	if( mRecordingListFragment != null )
    	{
    		mRecordingListFragment.setListAdapterForDevice( deviceName );
    	}
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------
    //---------- Utility methods
    //------------------------------------------------------------------------------------------------------------------------------------------
    
    private void getStreamProfileParams( boolean isStreamProfile )
    {
    	Log.d( TAG, "getStreamProfileParams" );
    	
    	String resolution = null;
		boolean rtsp = false;
		
		// Reloads the device from DataController by name, so profiles stored there by the parse
		// task are visible.
		mDevice = DataController.getInstance( getApplicationContext() ).getDeviceForKey( mDevice.getName() );
		
    	if( isStreamProfile )
    	{
    		// A profile is considered only if its video source equals the device's camera number
    		// and its resolution is one of the device's live resolutions.
    		for( StreamProfile streamProfile : mDevice.getStreamProfiles().values() )
    		{
    			if( mDevice.getCameraNumber().equals( streamProfile.getVideoSource() ) 
    					&& mDevice.getCapabilities().getLiveResolutions().contains( streamProfile.getResolution() ) )
    			{
    				// With RTSP preferred, the first matching h264 profile whose name lacks
    				// "torage" wins and ends the loop. Matching jpeg profiles only set the id and
    				// the loop continues, so a later jpeg overwrites an earlier one and a later
    				// h264 replaces both. For example, jpeg P1 then h264 P2 leaves P2 active and
    				// rtsp true.
    				if( mSharedPrefs.isRtsp() )
    				{
    					if( streamProfile.getVideoCodec().equals( "h264" ) )
    					{
    						if( streamProfile.getName().indexOf( "torage" ) == -1 )
    						{
	    						// Set default h264 stream profile id which is used to get stream profile by id
	    						
	    						mDevice.setActiveStreamProfileId( streamProfile.getId() );
	    						rtsp = true;
	    						break;
    						}
    					}
    					else if( streamProfile.getVideoCodec().equals( "jpeg" ) )
    					{
    						// Set default jpeg stream profile id which is used to get stream profile by id
    						mDevice.setActiveStreamProfileId( streamProfile.getId() );
    					}
    				}
    				else if( streamProfile.getVideoCodec().equals( "jpeg" ) )
    				{
    					// Set jpeg stream profile id which is used to get stream profile by id
						mDevice.setActiveStreamProfileId( streamProfile.getId() );
    					break;
    				}
    			}
    		}
    	}
    	else
    	{
    		// Without profiles, the RTSP choice comes from the preference alone.
    		if( mSharedPrefs.isRtsp() )
    		{
    			rtsp = true;
    		}
    		
    		// The resolution is chosen for the display's width in pixels; on the profile path it
    		// stays null.
    		int width = Utils.getDisplaySize( getWindowManager().getDefaultDisplay() ).x;
    		resolution = mDevice.getBestLiveResolution( width );
    	}
    	
    	// Closes the progress dialog shown at the device tap before the viewer opens.
    	hideProgressDialog();
    	startVideoViewActivity( rtsp, isStreamProfile, resolution );
    }
    
    private void startVideoViewActivity( boolean rtsp, boolean isStreamProfile, String resolution )
    {
    	Log.d( TAG, "startVideoViewActivity" );
    	
    	Intent intent;
    	
    	// The rtsp flag alone chooses the viewer class; both get the same three extras.
    	if( rtsp )
		{
			intent = new Intent( getApplicationContext(), RtspVideoViewActivity.class );
		}
		else
		{
			intent = new Intent( getApplicationContext(), MjpegVideoViewActivity.class );
		}
        
        // The device travels as an intent extra, so Device must be Serializable or Parcelable for
        // this overload to compile.
        intent.putExtra( "Device", mDevice );
        intent.putExtra( "IsStreamProfile", isStreamProfile );
        intent.putExtra( "Resolution", resolution );
        startActivity( intent );
    }
    
    private void startRecordingListActivity( int index )
    {
    	Log.d( TAG, "startRecordingListActivity" );
    	
    	hideProgressDialog();
    	
		// The device set by onDeviceRecordingItemClick is passed on so the new screen lists only
		// its recordings.
		Intent intent = new Intent( getApplicationContext(), RecordingListActivity.class );
        intent.putExtra( "Device", mDevice );
        startActivity( intent );
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------
    //---------- Async tasks
    //------------------------------------------------------------------------------------------------------------------------------------------
    
    private void startParseStreamProfilesAsyncTask( String body, String deviceName )
    {
    	Log.d( TAG, "startParseStreamProfilesAsyncTask" );
    	
    	// A new task is made for each request because an AsyncTask can be executed only once.
    	mParseStreamProfilesAsyncTask = new ParseStreamProfilesAsyncTask( this );
    	mParseStreamProfilesAsyncTask.execute( body, deviceName );
    }
    
    private void cancelParseStreamProfilesAsyncTask()
    {
    	Log.d( TAG, "cancelParseStreamProfilesAsyncTask" );
    	
    	// The cancel is posted to the main thread and acts only on a task still RUNNING; a
    	// finished task is left alone.
    	mHandler.post( new Runnable()
    	{
    		public void run()
    		{
    			if( mParseStreamProfilesAsyncTask.getStatus() == AsyncTask.Status.RUNNING )
    			{
    				mParseStreamProfilesAsyncTask.cancel( true );
    			}
    		}
    	} );
    }
    
    private void startParseRecordingsAsyncTask( String body, String deviceName, boolean isSearch )
    {
    	Log.d( TAG, "startParseRecordingsAsyncTask" );
    	
    	// isSearch is passed as false from onListRecordingsComplete.
    	mParseRecordingsAsyncTask = new ParseRecordingsAsyncTask( this, isSearch );
    	mParseRecordingsAsyncTask.execute( body, deviceName );
    }
    
    private void cancelParseRecordingsAsyncTask()
    {
    	Log.d( TAG, "cancelParseRecordingsAsyncTask" );
    	
    	mHandler.post( new Runnable()
    	{
    		public void run()
    		{
    			if( mParseRecordingsAsyncTask.getStatus() == AsyncTask.Status.RUNNING )
    			{
    				mParseRecordingsAsyncTask.cancel( true );
    			}
    		}
    	} );
    }
    
    private void startDownloadRecordingAsyncTask( String recordingUrl, String recordingId )
    {
    	Log.d( TAG, "startDownloadRecordingAsyncTask" );
    	
    	// The task receives the URL and the recording id; it reports to
    	// onDownloadRecordingComplete or onDownloadRecordingFailed.
    	mDownloadRecordingAsyncTask = new DownloadRecordingAsyncTask( this );
    	mDownloadRecordingAsyncTask.execute( recordingUrl, recordingId );
    }
    
    private void cancelDownloadRecordingAsyncTask()
    {
    	Log.d( TAG, "cancelDownloadRecordingAsyncTask" );
    	
    	mHandler.post( new Runnable()
    	{
    		public void run()
    		{
    			if( mDownloadRecordingAsyncTask.getStatus() == AsyncTask.Status.RUNNING )
    			{
    				mDownloadRecordingAsyncTask.cancel( true );
    			}
    		}
    	} );
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------
	//---------- Dialog methods 
	//------------------------------------------------------------------------------------------------------------------------------------------
	    
	private void showProgressDialog( String message )
	{
		Log.d( TAG, "showProgressDialog" );
		
	    // Any dialog already shown under this tag is removed in the same transaction that shows
	    // the new one, so at most one progress dialog exists; show commits the transaction.
	    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	    Fragment fragment = mFragmentManager.findFragmentByTag( "progressDialog" );

	    if( fragment != null)
	    {
	        fragmentTransaction.remove( fragment );
	    }

	    ProgressDialogFragment.newInstance( message ).show( fragmentTransaction, "progressDialog" );
	}
	
	private void hideProgressDialog()
	{
		Log.d( TAG, "hideProgressDialog" );
		
		// Posted to the handler so the removal runs after the current callback returns; if nothing
		// has this tag, nothing changes.
		mHandler.post( new Runnable()
		{
			public void run()
			{
			    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			    Fragment fragment = mFragmentManager.findFragmentByTag( "progressDialog" );
	
			    if( fragment != null )
			    {
			        fragmentTransaction.remove( fragment ).commit();
			    }
			}
		} );
	}
	
	private void showErrorDialog( String title, String message )
	{
		Log.d( TAG, "showErrorDialog" );
		
	    // Same replace-then-show pattern as the progress dialog, under the "errorDialog" tag.
	    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	    Fragment fragment = mFragmentManager.findFragmentByTag( "errorDialog" );

	    if( fragment != null )
	    {
	        fragmentTransaction.remove( fragment );
	    }

	    ErrorDialogFragment.newInstance( title, message ).show( fragmentTransaction, "errorDialog" );
	}
	
	private void hideErrorDialog()
	{
		Log.d( TAG, "hideErrorDialog" );
		
		// Posted removal as in hideProgressDialog, for the "errorDialog" tag.
		mHandler.post( new Runnable()
		{
			public void run()
			{
			    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			    Fragment fragment = mFragmentManager.findFragmentByTag( "errorDialog" );
			    
			    if( fragment != null )
			    {
			        fragmentTransaction.remove( fragment ).commit();
			    }
			}
		} );
	}
	
	private void showAlertDialog( String title, String message, String positiveButton, String negativeButton )
	{
		Log.d( TAG, "showAlertDialog" );
		
	    // Same replace-then-show pattern, under the "alertDialog" tag; the button texts become the
	    // dialog's two choices.
	    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	    Fragment fragment = mFragmentManager.findFragmentByTag( "alertDialog" );

	    if( fragment != null )
	    {
	        fragmentTransaction.remove( fragment );
	    }

	    AlertDialogFragment.newInstance( title, message, positiveButton, negativeButton ).show( fragmentTransaction, "alertDialog" );
	}
	
	private void hideAlertDialog()
	{
		Log.d( TAG, "hideAlertDialog" );
		
		// Posted removal as in hideProgressDialog, for the "alertDialog" tag.
		mHandler.post( new Runnable()
		{
			public void run()
			{
			    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			    Fragment fragment = mFragmentManager.findFragmentByTag( "alertDialog" );
			    
			    if( fragment != null )
			    {
			        fragmentTransaction.remove( fragment ).commit();
			    }
			}
		} );
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------
	//---------- Delete recording
	//------------------------------------------------------------------------------------------------------------------------------------------
	
	public void deleteRecordingFromFile( String recordingFilePath )
	{
		Log.d( TAG, "deleteRecordingFromFile" );
		
		// onResume calls this only once mDeleteRecording is set, which happens only after
		// onDownloadRecordingComplete has stored the path, so the path given here is not null.
		File file = new File( recordingFilePath );

		if( file != null )
		{
			// A file that is already gone is skipped, so calling this again on later resumes has
			// no effect.
			if( file.exists() )
			{
				file.delete();

				Log.i( TAG, "Recording deleted" );
			}
		}
	}
}
