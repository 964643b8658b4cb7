/*
 * Holds one camera's reported state as strings and flags, along with its capabilities, sources,
 * stream profiles and recordings, in a serializable object. isConnected, isPtz and
 * getBestLiveResolution derive answers from that state. getRecordingAtIndex reads recordings by
 * position in the map's descending key order. clone builds a per-camera copy that shares the
 * capabilities, stream profile and recording collections with the source device. Either full
 * constructor starts the camera number at "1" and creates empty maps, but the no-argument
 * constructor creates nothing.
 */
package com.lanvirel.asg.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Status and control values stay as raw strings. isConnected compares mEnabled and mConnected
     * against "false", and isPtz treats any non-empty mPtzControl as PTZ support.
     */
    private String mName, mId, mConnected, mEnabled, mLightControl, mPtzControl, mCameraNumber;
    private boolean mHasRecordings, mNas;
    private Capabilities mCapabilities;
    private Sources mSources;
    private HashMap<String, StreamProfile> mStreamProfiles;
    private String mActiveStreamProfileId;
    /**
     * Built with Collections.reverseOrder(), so keys iterate in descending string order and
     * getRecordingAtIndex(0) returns the entry with the greatest key.
     */
    private TreeMap<String, Recording> mRecordings;

    /**
     * Leaves every field null or false, including both maps; clone fills it through setters.
     */
    public Device() {

    }

    /**
     * Sets the light, PTZ and NAS fields but leaves mCapabilities null, so getBestLiveResolution
     * needs setCapabilities first.
     */
    public Device(String name, String id, String connected, String enabled,
                  boolean hasRecordings, String lightControl, String ptzControl, boolean nas) {
        mName = name;
        mId = id;
        mConnected = connected;
        mEnabled = enabled;
        mHasRecordings = hasRecordings;
        mLightControl = lightControl;
        mPtzControl = ptzControl;
        mNas = nas;
        mCameraNumber = "1";
        mStreamProfiles = new HashMap<>();
        mRecordings = new TreeMap<>(Collections.reverseOrder());
    }

    /**
     * Takes capabilities instead, so light and PTZ controls stay null and isPtz needs
     * setPtzControl before it is called.
     */
    public Device(String name, String id, String connected, String enabled,
                  boolean hasRecordings, Capabilities capabilities) {
        mName = name;
        mId = id;
        mConnected = connected;
        mEnabled = enabled;
        mHasRecordings = hasRecordings;
        mCapabilities = capabilities;
        mCameraNumber = "1";
        mStreamProfiles = new HashMap<>();
        mRecordings = new TreeMap<>(Collections.reverseOrder());
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getConnected() {
        return mConnected;
    }

    public void setConnected(String connected) {
        mConnected = connected;
    }

    public String getEnabled() {
        return mEnabled;
    }

    public void setEnabled(String enabled) {
        mEnabled = enabled;
    }

    public String getLightControl() {
        return mLightControl;
    }

    public void setLightControl(String lightControl) {
        mLightControl = lightControl;
    }

    public String getPtzControl() {
        return mPtzControl;
    }

    public void setPtzControl(String ptzControl) {
        mPtzControl = ptzControl;
    }

    public boolean hasRecordings() {
        return mHasRecordings;
    }

    public void setHasRecordings(boolean hasRecordings) {
        mHasRecordings = hasRecordings;
    }

    public boolean isNas() {
        return mNas;
    }

    public void setNas(boolean nas) {
        mNas = nas;
    }

    /**
     * Both flags must be non-null. Any value other than the exact string "false", such as "0" or
     * "", counts as on.
     */
    public boolean isConnected() {
        return !mEnabled.equals("false") && !mConnected.equals("false");
    }

    public boolean isPtz() {
        return mPtzControl.length() != 0;
    }


    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    public void setCapabilities(Capabilities capabilities) {
        mCapabilities = capabilities;
    }

    public Sources getSources() {
        return mSources;
    }

    public void setSources(Sources sources) {
        mSources = sources;
    }

    public HashMap<String, StreamProfile> getStreamProfiles() {
        return mStreamProfiles;
    }

    public void setStreamProfiles(HashMap<String, StreamProfile> streamProfiles) {
        mStreamProfiles = streamProfiles;
    }

    public String getCameraNumber() {
        return mCameraNumber;
    }

    public void setCameraNumber(String cameraNumber) {
        mCameraNumber = cameraNumber;
    }

    public String getActiveStreamProfileId() {
        return mActiveStreamProfileId;
    }

    public void setActiveStreamProfileId(String activeStreamProfileId) {
        mActiveStreamProfileId = activeStreamProfileId;
    }

    public TreeMap<String, Recording> getRecordings() {
        return mRecordings;
    }

    public void setRecordings(TreeMap<String, Recording> recordings) {
        mRecordings = recordings;
    }

    /**
     * Copies the values to an array on every call, in descending key order. An index outside 0 to
     * size-1 throws ArrayIndexOutOfBoundsException.
     */
    public Recording getRecordingAtIndex(int index) {
        return (Recording) mRecordings.values().toArray()[index];
    }

    /**
     * Starts from the first advertised live resolution. If any entry contains a known candidate,
     * the method swaps in that candidate's bare text: small sizes when the display is under 480
     * wide, standard definition otherwise. "320x240" or "640x480" wins at once and ends the scan,
     * and other matches overwrite each other, so the last matching entry in list order wins.
     * Example: width 320 with ["1280x720", "352x288", "176x120"] returns "176x120".
     */
    public String getBestLiveResolution(int displayWidth) {

        String bestResolution = mCapabilities.getLiveResolutions().get(0);
        if (displayWidth < 480) {
            for (String resolution:mCapabilities.getLiveResolutions()) {
                if(resolution.contains("320x240")) {
                    bestResolution = "320x240";
                    break;
                } else if (resolution.contains("352x240")) {
                    bestResolution = "352x240";
                } else if (resolution.contains("352x288")) {
                    bestResolution = "352x288";
                } else if (resolution.contains("320x180")) {
                    bestResolution = "320x180";
                } else if (resolution.contains("240x180")) {
                    bestResolution = "240x180";
                } else if (resolution.contains("176x120")) {
                    bestResolution = "176x120";
                }
            }
        } else {
            for (String resolution:mCapabilities.getLiveResolutions()) {
                if(resolution.contains("640x480")) {
                    bestResolution = "640x480";
                    break;
                } else if (resolution.contains("704x480")) {
                    bestResolution = "704x480";
                } else if (resolution.contains("720x480")) {
                    bestResolution = "720x480";
                } else if (resolution.contains("480x360")) {
                    bestResolution = "480x360";
                } else if (resolution.contains("704x240")) {
                    bestResolution = "704x240";
                }
            }
        }
        return bestResolution;
    }

    public Device clone(Device deviceRequested, String streamCamNumber) {
        // Does not override Object.clone; it builds a new Device through setters. Capabilities,
        // stream profiles and recordings are shared by reference, so later changes to those maps
        // show in both devices. Sources and the active stream profile id stay null. Example:
        // camera number "2" on a device named "Lobby" gives "Video 2 - Lobby".
        Device streamDevice = new Device();
        streamDevice.setName("Video " + streamCamNumber + " - " + this.mName);
        streamDevice.setId(this.mId);
        streamDevice.setConnected(this.mConnected);
        streamDevice.setEnabled(this.mEnabled);
        streamDevice.setHasRecordings(this.mHasRecordings);
        streamDevice.setLightControl(this.mLightControl);
        streamDevice.setPtzControl(this.mPtzControl);
        streamDevice.setNas(this.mNas);
        streamDevice.setCameraNumber(streamCamNumber);
        streamDevice.setCapabilities(this.mCapabilities);
        streamDevice.setStreamProfiles(this.mStreamProfiles);
        streamDevice.setRecordings(this.mRecordings);

        return streamDevice;
    }
}
