/*
 * Holds one camera's reported capabilities as a mutable, serializable bean: callers fill it
 * through the setters and by adding to the two lists, and DataController.setCapabilities attaches
 * it to every device whose id equals getId().
 */
package com.lanvirel.asg.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What one camera can do, as the capabilities request reports it. It travels inside Device.
 */
public class Capabilities implements Serializable {
    /**
     * A fixed serial version, so a serialized instance reads back only while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String mId, mType;
    private ArrayList<String> mCodecs = new ArrayList<>();
    private ArrayList<String> mLiveResolutions = new ArrayList<>();
    private int mLightValue;
    /**
     * Starts at one source until a setter says otherwise; the other ints start at 0 and the
     * booleans at false.
     */
    private int mNumberOfSources = 1;
    private boolean mVideoEncoder, mPtz;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Returns the live list, so callers add codecs by changing it; neither list has a setter, and
     * getLiveResolutions works the same way.
     */
    public ArrayList<String> getCodecs() {
        return mCodecs;
    }

    public ArrayList<String> getLiveResolutions() {
        return mLiveResolutions;
    }

    public int getLightValue() {
        return mLightValue;
    }

    public void setLightValue(int lightValue) {
        mLightValue = lightValue;
    }

    /**
     * A camera has a light when the first light entry of its capabilities is not 0.
     */
    public boolean isLight() {
        return mLightValue != 0;
    }

    public int getNumberOfSources() {
        return mNumberOfSources;
    }

    public void setNumberOfSources(int numberOfSources) {
        mNumberOfSources = numberOfSources;
    }

    public boolean isVideoEncoder() {
        return mVideoEncoder;
    }

    public void setVideoEncoder(boolean videoEncoder) {
        mVideoEncoder = videoEncoder;
    }

    public boolean isPtz() {
        return mPtz;
    }

    public void setPtz(boolean ptz) {
        mPtz = ptz;
    }
}
