/*
 * Serializable record of a provider's connection settings, all kept as strings, with isSecure as
 * the one derived boolean.
 */
package com.lanvirel.asg.model;

import java.io.Serializable;

public class Provider implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mName, mHost, mPort, mSecure, mPath, mSupported;

    public Provider(String name, String host, String port, String secure, String path, String supported) {
        mName = name;
        mHost = host;
        mPort = port;
        mSecure = secure;
        mPath = path;
        mSupported = supported;
    }

    /**
     * Short form that sets only name, host and secure flag, leaving port, path and supported null.
     */
    public Provider(String name, String host, String secure) {
        mName = name;
        mHost = host;
        mSecure = secure;
    }

    public String getName() {
        return this.mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getHost() {
        return this.mHost;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public String getPort() {
        return this.mPort;
    }

    public void setPort(String port) {
        this.mPort = port;
    }

    public String getSecure() {
        return this.mSecure;
    }

    public void setSecure(String secure) {
        this.mSecure = secure;
    }

    public String getPath() {
        return this.mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getSupported() {
        return this.mSupported;
    }

    public void setSupported(String supported) {
        this.mSupported = supported;
    }

    /**
     * True only for the exact string "1", so "true" or "0" give false. A null mSecure throws
     * NullPointerException.
     */
    public boolean isSecure() {
        return this.mSecure.equals("1");
    }
}
