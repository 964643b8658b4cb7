package com.lanvirel.asg.model;

/**
 * One saved login: the name the user gave it, the user name, the password and the host.
 */
public class Account {
    private String mAccountName, mUserName, mPassword, mHost;

    public Account(String accountName, String userName, String password, String host) {
        mAccountName = accountName;
        mUserName = userName;
        mPassword = password;
        mHost = host;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getHost() {
        return mHost;
    }
}
