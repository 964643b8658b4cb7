/*
 * Keeps process-wide app state in a lazily created singleton bound to the application context. It
 * holds saved accounts, read and written through DbAdapter, along with the current session's
 * connection values, the devices keyed by name, and recordings both per device and in one flat
 * list. Each account method opens the adapter, makes one call and closes it, so the in-memory
 * account list changes only when loadAccounts runs again. Devices must be added before
 * capabilities, sources, stream profiles or recordings can reach them, since each is matched to an
 * existing device by id or name. The account, device and recording methods synchronize on the
 * instance; the session accessors and the network check do not.
 */
package com.lanvirel.asg.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvirel.asg.storage.DbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * The app's one store: saved accounts (through the SQLite adapter), the session of the account
 * logged in, its devices and the recordings loaded for them.
 */
public class DataController {
    private static DataController sInstance;

    private final Context mContext;
    private final DbAdapter mDbAdapter;
    private ArrayList<Account> mAccounts = new ArrayList<>();
    private final LinkedHashMap<String, Device> mDevices = new LinkedHashMap<>();
    private final ArrayList<Recording> mAllRecordings = new ArrayList<>();
    private ArrayList<Recording> mFilteredRecordings = new ArrayList<>();
    private String mHost, mPort, mUserName, mPassword, mSessionId;
    private boolean mSsl, mServerVersionTwo, mServerVersionTwoTen;

    private DataController(Context context) {
        // Keeping the application context rather than the caller's stops the singleton from
        // holding an activity alive.
        mContext = context.getApplicationContext();
        mDbAdapter = new DbAdapter(mContext);
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever they
     * pass.
     */
    public static synchronized DataController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataController(context);
        }
        return sInstance;
    }

    /*
     * Accounts. A change is written to the database; the screens read it back with loadAccounts.
     */
    public synchronized void openDbAdapter() {
        // Skips the open when the adapter already has a live database.
        if (!mDbAdapter.isOpen()) {
            mDbAdapter.open();
        }
    }

    public synchronized void closeDbAdapter() {
        mDbAdapter.close();
    }

    public synchronized void loadAccounts() {
        openDbAdapter();
        // Replaces the list wholesale, so a list returned earlier by getAccounts keeps its old
        // contents.
        mAccounts = mDbAdapter.getAllAccounts();
        closeDbAdapter();
    }

    public synchronized ArrayList<Account> getAccounts() {
        return mAccounts;
    }

    public synchronized Account getAccountAtIndex(int index) {
        // The index follows the database's _id order as last loaded; an index past the end throws
        // IndexOutOfBoundsException.
        return mAccounts.get(index);
    }

    public synchronized void addAccount(Account account) {
        openDbAdapter();
        mDbAdapter.insertAccount(account);
        closeDbAdapter();
    }

    public synchronized void updateAccount(String accountName, Account account) {
        openDbAdapter();
        // accountName finds the row, so a rename passes the old name here and the new one inside
        // account.
        mDbAdapter.updateAccount(accountName, account);
        closeDbAdapter();
    }

    public synchronized void deleteAccount(String accountName) {
        openDbAdapter();
        mDbAdapter.deleteAccount(accountName);
        closeDbAdapter();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing NetworkInfo, meaning no active network, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /*
     * Session
     */
    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public boolean isSsl() {
        return mSsl;
    }

    public boolean isServerVersionTwo() {
        return mServerVersionTwo;
    }

    public void setServerVersionTwo(boolean serverVersionTwo) {
        mServerVersionTwo = serverVersionTwo;
    }

    public boolean isServerVersionTwoTen() {
        return mServerVersionTwoTen;
    }

    public void setServerVersionTwoTen(boolean serverVersionTwoTen) {
        mServerVersionTwoTen = serverVersionTwoTen;
    }

    /*
     * Devices, keyed by name in the order they were added
     */
    public synchronized LinkedHashMap<String, Device> getDevices() {
        // Returns the live map, so changes made through it are seen by every other device method.
        return mDevices;
    }

    public synchronized void addDevice(Device device) {
        // A name already present replaces the old device but keeps that name's first position in
        // the iteration order.
        mDevices.put(device.getName(), device);
    }

    public synchronized Device getDeviceAtIndex(int index) {
        // Copies the values into a new list on each call; index 0 is the device added first.
        return new ArrayList<>(mDevices.values()).get(index);
    }

    public synchronized Device getDeviceForKey(String name) {
        return mDevices.get(name);
    }

    public synchronized Device getDeviceForName(String name) {
        return mDevices.get(name);
    }

    public synchronized void clearDeviceList() {
        mDevices.clear();
    }

    /**
     * Matches by id, not by name, and updates every device with that id; each device's id must be
     * non-null.
     */
    public synchronized void setCapabilities(Capabilities capabilities) {
        for (Device device : mDevices.values()) {
            if (device.getId().equals(capabilities.getId())) {
                device.setCapabilities(capabilities);
            }
        }
    }

    public synchronized void setSourcesOnDevice(Sources sources) {
        for (Device device : mDevices.values()) {
            if (device.getId().equals(sources.getId())) {
                device.setSources(sources);
            }
        }
    }

    /**
     * deviceName must already be in the map, or the lookup gives null and this throws
     * NullPointerException; an existing profile id is replaced.
     */
    public synchronized void addStreamProfileToDevice(String deviceName, String id, StreamProfile streamProfile) {
        mDevices.get(deviceName).getStreamProfiles().put(id, streamProfile);
    }

    /*
     * Recordings. A search result goes to its device only; the all-recordings list of the device
     * list screen also keeps each one.
     */
    public synchronized void addRecording(boolean searchEvent, Recording recording) {
        Device device = mDevices.get(recording.getDeviceName());
        if (device != null) {
            // The key joins start time and recording id as strings, e.g. "1000" and "7" give
            // "10007", so adding the same recording again overwrites its entry.
            device.getRecordings().put(recording.getStartTime() + recording.getRecordingId(), recording);
        }
        if (!searchEvent) {
            mAllRecordings.add(recording);
        }
    }

    public synchronized ArrayList<Recording> getAllRecordings() {
        return mAllRecordings;
    }

    /**
     * Orders the list newest first by start time.
     */
    public synchronized void sortRecordings(ArrayList<Recording> recordings) {
        // Parses both start times on each comparison, so a non-numeric start time throws
        // NumberFormatException; for example, 900 sorts before 500.
        Collections.sort(recordings, (first, second) ->
                Long.compare(Long.parseLong(second.getStartTime()), Long.parseLong(first.getStartTime())));
    }

    public synchronized Recording getRecordingAtIndex(int index) {
        return mAllRecordings.get(index);
    }

    /**
     * The recordings of one device, newest first; they stay the list getFilteredRecordingAtIndex reads.
     */
    public synchronized ArrayList<Recording> getRecordingsForDevice(String deviceName) {
        // A new list on each call, so a list returned earlier is left untouched, and
        // getFilteredRecordingAtIndex reads the latest one.
        mFilteredRecordings = new ArrayList<>();
        Device device = mDevices.get(deviceName);
        if (device != null) {
            for (Recording recording : device.getRecordings().values()) {
                // Keeps only the recordings whose own device name matches; an unknown device name
                // gives an empty list.
                if (deviceName.equals(recording.getDeviceName())) {
                    mFilteredRecordings.add(recording);
                }
            }
        }
        return mFilteredRecordings;
    }

    public synchronized Recording getFilteredRecordingAtIndex(int index) {
        return mFilteredRecordings.get(index);
    }

    public synchronized void clearRecordingList() {
        // Empties the flat list in place but only swaps out the filtered list; the recording maps
        // inside each device are left as they are.
        mAllRecordings.clear();
        mFilteredRecordings = new ArrayList<>();
    }
}
