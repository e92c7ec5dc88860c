/*
 * Holds a user's server ID, fixed at construction, plus a name, friend flag, update time and
 * profile picture data. A null name passed to the constructor becomes UNKNOWN_USERNAME, but
 * setName stores whatever it is given, null included.
 */
package com.sonyericsson.fbmediadiscovery.datatypes;

import android.graphics.Bitmap;

/**
 * User class
 */
public class User {

    /** Faceboook id of the user */
    private final String mId;
    /**
     * Put in place of a missing name by the constructors, so a User built with a null name reports
     * this value rather than null.
     */
    public static final String UNKNOWN_USERNAME = "!#UNKNOWN#!";

    /** User's name */
    private String mName;

    /** Last time user was updated */
    private long mLastUpdateTime;

    /** Determines if the user is a friend or not */
    private boolean mIsFriend = false;

    /** Url of the profile picture */
    private String mProfilePictureUrl;

    /** Bitmap of the profile picture */
    private Bitmap mProfilePicture;

    /**
     * Constructor
     * @param id The ID of the user
     * @param name The name of the user, or null for an unknown name
     */
    public User(String id, String name) {
        mId = id;
        mName = name != null ? name : UNKNOWN_USERNAME;
    }

    /**
     * Constructor
     * @param id The ID of the user
     */
    public User(String id) {
        // Passes the marker directly, giving the same result as passing a null name.
        this(id, UNKNOWN_USERNAME);
    }

    /** Getter for the {@link #mId} field */
    public String getId() {
        return mId;
    }

    /** Getter for the {@link #mName} field */
    public String getName() {
        return mName;
    }

    /** Setter for the {@link #mName} field */
    public void setName(String name) {
        mName = name;
    }

    /** Setter for the {@link #mLastUpdateTime} field */
    public void setLastUpdateTime(long lastUpdate) {
        mLastUpdateTime = lastUpdate;
    }

    /** Getter for the {@link #mLastUpdateTime} field */
    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /** Getter for the {@link #mIsFriend} field */
    public boolean isFriend() {
        return mIsFriend;
    }

    /** Convenience method for setting the {@link #mIsFriend} field as <code>true</code> */
    public User setAsFriend() {
        // The flag starts false and no method sets it back; returning this lets calls chain, as in
        // new User(id).setAsFriend().
        mIsFriend = true;
        return this;
    }

    /** Sets the profile picture */
    public void setProfilePicture(Bitmap picture) {
        // Only held in memory; UsersTable stores a picture as bytes through setProfileImage
        // instead.
        mProfilePicture = picture;
    }

    /** Gets the profile picture */
    public Bitmap getProfilePicture() {
        return mProfilePicture;
    }

    /** Sets the profile picture url */
    public void setProfilePictureUrl(String url) {
        mProfilePictureUrl = url;
    }

    /** Gets the profile picture url */
    public String getProfilePictureUrl() {
        return mProfilePictureUrl;
    }
}
