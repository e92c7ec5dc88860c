/*
 * Holds the signed-in user's Facebook id and name for the whole process. The application fills it
 * from the saved profile at start, and the profile sync replaces it.
 */
package com.sonyericsson.fbmediadiscovery.utils;

/**
 * The signed-in user's profile.
 */
public final class MyProfile {

    private static final MyProfile sInstance = new MyProfile();

    private volatile String mUserId;

    private volatile String mName;

    private MyProfile() {
    }

    public static MyProfile getInstance() {
        return sInstance;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
