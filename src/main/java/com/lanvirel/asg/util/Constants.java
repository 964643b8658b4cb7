package com.lanvirel.asg.util;

public class Constants {
    /**
     * The portal logged in to when the user check fails.
     */
    public static final String HVR_PORTAL = "video.videohost.example";
}
