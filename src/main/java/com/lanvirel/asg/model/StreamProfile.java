/*
 * Serializable bundle of string settings describing one stream profile. It is filled either by the
 * nine-argument constructor or by setters after the empty one, and isAudio is its only derived
 * value.
 */
package com.lanvirel.asg.model;

import java.io.Serializable;

public class StreamProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId, mName, mDeviceId, mVideoSource, mResolution, mFrameRate, mVideoCodec, mOverlay, mAudio;

    /**
     * Leaves every field null, so each getter returns null until its setter runs.
     */
    public StreamProfile() {

    }

    public StreamProfile(String id, String name, String deviceId, String videoSource, String resolution, String frameRate, String videoCodec, String overlay, String audio) {
        mId = id;
        mName = name;
        mDeviceId = deviceId;
        mVideoSource = videoSource;
        mResolution = resolution;
        mFrameRate = frameRate;
        mVideoCodec = videoCodec;
        mOverlay = overlay;
        mAudio = audio;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getVideoSource() {
        return mVideoSource;
    }

    public void setVideoSource(String videoSource) {
        mVideoSource = videoSource;
    }

    public String getResolution() {
        return mResolution;
    }

    /**
     * Despite the plural name, writes the single mResolution that getResolution returns.
     */
    public void setResolutions(String resolution) {
        mResolution = resolution;
    }

    public String getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(String frameRate) {
        mFrameRate = frameRate;
    }

    public String getVideoCodec() {
        return mVideoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        mVideoCodec = videoCodec;
    }

    public String getOverlay() {
        return mOverlay;
    }

    public void setOverlay(String overlay) {
        mOverlay = overlay;
    }

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        mAudio = audio;
    }

    /**
     * True only for the exact lowercase string "true", so "TRUE" or "1" give false. The null check
     * returns false instead of throwing when audio was never set.
     */
    public boolean isAudio() {
        return mAudio != null && mAudio.equals("true");
    }
}
