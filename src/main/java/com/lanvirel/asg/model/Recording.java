/*
 * Serializable holder for one recording's metadata, kept as strings plus an int type. Only
 * setFileSize transforms its input: it takes a byte count and stores megabytes rounded up to two
 * decimals, logging both values. getFileSize therefore returns megabytes, not the value that was
 * passed in.
 */
package com.lanvirel.asg.model;

import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;

public class Recording implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = Recording.class.getSimpleName();

    private String mDeviceName, mRecordingId, mStartTime, mEndTime,
            mFormat, mFrames, mFrameRate, mDateTime, mDuration, mServerId, mFileSize;
    private int mType;
    /**
     * Scratch values that each file size conversion overwrites. They keep the results of the last
     * call and are serialized with the object.
     */
    private double mSizeInBytes, mSizeInMegabytes, mRounded;
    private BigDecimal mBigDecimal, mBigDecimalRounded;

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getRecordingId() {
        return mRecordingId;
    }

    public void setRecordingId(String recordingId) {
        mRecordingId = recordingId;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public String getFrames() {
        return mFrames;
    }

    public void setFrames(String frames) {
        mFrames = frames;
    }

    public String getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(String frameRate) {
        mFrameRate = frameRate;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String fileSize) {
        Log.i(TAG, "Bytes " + fileSize);
        this.mFileSize = bytesToMegabytes(fileSize);
        Log.i(TAG, "Megabytes " + this.mFileSize);
    }

    /**
     * Divides by 1024 twice. Example: "1500000" gives 1.430511474609375, which rounds up to 1.44
     * and comes back as "1.44", while "5242880" gives "5.0". Integer.parseInt throws
     * NumberFormatException for non-digits or counts above 2147483647.
     */
    private String bytesToMegabytes(String fileSize) {
        mSizeInBytes = Integer.parseInt(fileSize);
        mSizeInMegabytes = ((mSizeInBytes / 1024) / 1024);
        mRounded = round(mSizeInMegabytes, 2, BigDecimal.ROUND_UP);
        return String.valueOf(mRounded);
    }

    private double round(double unrounded, int precision, int roundingMode)
    {
        // new BigDecimal(double) keeps the exact binary value of the double. ROUND_UP then moves
        // any nonzero dropped digit away from zero, so 1.4301 becomes 1.44.
        mBigDecimal = new BigDecimal(unrounded);
        mBigDecimalRounded = mBigDecimal.setScale(precision, roundingMode);
        return mBigDecimalRounded.doubleValue();
    }
}
