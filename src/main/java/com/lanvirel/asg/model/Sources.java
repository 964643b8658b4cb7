/*
 * Serializable holder for a device's source id, channel name list and per-encoder flags.
 */
package com.lanvirel.asg.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Sources implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private ArrayList<String> mChannelNames;
    private boolean[] mVideoEncoderStates;

    /**
     * Only this constructor creates the channel name list; the two-argument form leaves it null
     * until setChannelNames runs.
     */
    public Sources() {
        mChannelNames = new ArrayList<>();
    }

    /**
     * Stores the encoder state array as given, so later writes through the caller's reference show
     * here too.
     */
    public Sources(String id, boolean[] videoEncoderStates) {
        mId = id;
        mVideoEncoderStates = videoEncoderStates;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public ArrayList<String> getChannelNames() {
        return mChannelNames;
    }

    public void setChannelNames(ArrayList<String> names) {
        mChannelNames = names;
    }

    public boolean[] getVideoEncoderStates() {
        return mVideoEncoderStates;
    }

    public void setVideoEncoderStates(boolean[] videoEncoderStates) {
        mVideoEncoderStates = videoEncoderStates;
    }

}
