/*
 * Holds one post's data in plain mutable fields, each with a getter and setter and no checks, so
 * unset fields keep Java defaults: null strings and array, and 0 for times, counts and category.
 * PostTable.addOrUpdatePost reads every getter into a row and matches on the post ID, so a Post
 * needs a non-null ID to be stored.
 */
package com.sonyericsson.fbmediadiscovery.datatypes;

/**
 * Post class
 */
public class Post {

    /** ID of the post */
    private String mPostId;

    /** ID of the post's author */
    private String mPosterId;

    /** Title of the post */
    private String mTitle;

    /** Message of the post */
    private String mMessage;

    /** Link of the post */
    private String mLink;

    /** Url to the Cover image */
    private String mCoverImageUrl;

    /** Cover image (bitmap) in byte form */
    private byte[] mCoverImageData;

    /** Name of the Facebook service/app where the post was made (e.g. Youtube, Soundcloud,...) */
    private String mServiceName;

    /** Time stamp of the time when the post was made */
    private long mCreatedTime;

    /** Time stamp of the time when the post was updated */
    private long mUpdatedTime;

    /** The number of times this post was liked */
    private int mLikesCount;

    /** The count of the comments in the post */
    private int mCommentsCount;

    /** Category of the post*/
    private int mCategory;

    /** Getter for the {@link #mPostId} field */
    public String getPostId() {
        // A null ID makes the row insert fail and getRowId return -1, so such a post is never
        // stored.
        return mPostId;
    }

    /** Setter for the {@link #mPostId} field */
    public void setPostId(String postId) {
        mPostId = postId;
    }

    /** Getter for the {@link #mCommentsCount} field */
    public int getCommentsCount() {
        return mCommentsCount;
    }

    /** Setter for the {@link #mCommentsCount} field */
    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    /** Getter for the {@link #mLikesCount} field */
    public int getLikesCount() {
        return mLikesCount;
    }

    /** Setter for the {@link #mLikesCount} field */
    public void setLikesCount(int likesCount) {
        mLikesCount = likesCount;
    }

    /** Getter for the {@link #mPosterId} field */
    public String getPosterId() {
        return mPosterId;
    }

    /** Setter for the {@link #mPosterId} field */
    public void setPosterId(String posterId) {
        mPosterId = posterId;
    }

    /** Getter for the {@link #mMessage} field */
    public String getMessage() {
        return mMessage;
    }

    /** Setter for the {@link #mMessage} field */
    public void setMessage(String message) {
        mMessage = message;
    }

    /** Getter for the {@link #mCreatedTime} field */
    public long getCreatedTime() {
        return mCreatedTime;
    }

    /** Setter for the {@link #mCreatedTime} field */
    public void setCreatedTime(long when) {
        // Used with the updated time to rank posts in the table's cleanup trigger; a post with
        // both times left at 0 ranks below any post with positive times.
        mCreatedTime = when;
    }

    /** Getter for the {@link #mUpdatedTime} field */
    public long getUpdatedTime() {
        // PostTable.getLatestUpdateTime reports the largest of these among stored posts.
        return mUpdatedTime;
    }

    /** Setter for the {@link #mUpdatedTime} field */
    public void setUpdatedTime(long updatedTime) {
        mUpdatedTime = updatedTime;
    }

    /** Getter for the {@link #mLink} field */
    public String getLink() {
        return mLink;
    }

    /** Setter for the {@link #mLink} field */
    public void setLink(String link) {
        mLink = link;
    }

    /** Getter for the {@link #mCoverImageData} field */
    public byte[] getCoverImageData() {
        // Returns the stored array itself, not a copy, so changes made by the caller show in this
        // Post.
        return mCoverImageData;
    }

    /** Setter for the {@link #mCoverImageData} field */
    public void setCoverImageData(byte[] imageData) {
        // Keeps the caller's array reference; later changes to that array show here.
        mCoverImageData = imageData;
    }

    /** Getter for the {@link #mServiceName} field */
    public String getServiceName() {
        return mServiceName;
    }

    /** Setter for the  {@link #mServiceName}  field */
    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    /** Getter for the {@link #mTitle}  field */
    public String getTitle() {
        return mTitle;
    }

    /** Setter for the {@link #mTitle}   field */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Setter for the {@link #mCoverImageUrl} field */
    public void setCoverImageUrl(String url) {
        mCoverImageUrl = url;
    }

    /** Getter for the {@link #mCoverImageUrl} field */
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    /** Setter for the {@link #mCategory} field */
    public void setCategory(int category) {
        mCategory = category;
    }

    /** Getter for the {@link #mCategory} field */
    public int getCategory() {
        // Defaults to 0, which is PostCategory.RECENT; any int is accepted, and the cleanup
        // trigger keeps 30 rows for each distinct value.
        return mCategory;
    }
    

}
