/*
 * Keeps the signed-in account profile in a Sugar ORM table: getInstance returns the first stored
 * row or a fresh unsaved User, and hasLogin treats a positive userId as logged in. updateUser
 * copies a server UserInfoResponse into the fields and saves, while logout signs out of Facebook,
 * deletes every User row and restarts at a chosen screen. The Google Photos setters and both
 * timestamp setters save at once, but setStoryTvStatus and setImei change memory only until a
 * later save.
 */
package com.dravonix.model;

import android.content.Context;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.dravonix.activity.SplashActivity;
import com.dravonix.activity.StoryTVActivity;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.util.Util;

@SuppressWarnings("unused")
public class User extends SugarRecord {

    @Expose
    private long userId;
    @Expose
    private int size;
    @Expose
    private String email;
    @Expose
    private int followers;
    @Expose
    private int plan;
    @Expose
    private String planDescription;
    @Expose
    private int views;
    @Expose
    private int comments;
    /**
     * Not exposed to Gson and defaults to true, so Google Photos loading stays on until
     * userAllowedGooglePhotos(false) is called.
     */
    private boolean userAllowedGooglePhotos = true;
    @Expose
    private String photo;
    @Expose
    private int pushFromFollowers;
    @Expose
    private String token;
    @Expose
    private String name;
    @Expose
    private String facebookToken;
    private String lastBookListUpdateTimeStamp;
    private String facebookId;
    private String googlePhotosEmail;
    @Expose
    private int facebookFriend;
    @Expose
    private int favorite;
    @Expose
    private int storyTvStatus;
    @Expose
    private String imei;
    private long lastStorageErrorAlertTimeStamp;

    /**
     * Values of the facebookFriend field; isFacebookFriend compares with the literal 1 rather than
     * these constants.
     */
    public static int NOT_FACEBOOK_FRIEND = 0;
    public static int FACEBOOK_FRIEND = 1;

    /**
     * With no stored row the returned User is new and unsaved, with userId 0; with a row, first is
     * called again for the returned object.
     */
    public static User getInstance() {
        User user = first(User.class);
        return user != null ? first(User.class) : new User();
    }

    public static boolean hasLogin() {
        // Example: an empty table yields a new User with userId 0, and 0 > 0 is false, so not
        // logged in.
        return (getInstance().getUserId() > 0);
    }

    /*
        Logging out of Facebook and removing the stored user.
        Redirects to the SplashScreen or to StoryTV, clearing the task.
     */
    public static void logout(Context context, boolean showSplash) {
        LoginManager.getInstance().logOut();
        // After this every getInstance call returns an empty unsaved User until updateUser saves a
        // new one.
        SugarRecord.deleteAll(User.class);
        Intent intent = null;
        if (showSplash) {
            intent = new Intent(context, SplashActivity.class);
        } else {
            intent = new Intent(context, StoryTVActivity.class);
        }
        // NEW_TASK plus CLEAR_TASK drops the existing back stack so Back cannot return to earlier
        // screens, and NEW_TASK also permits starting from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }


    /**
     * If this object came from getInstance with no stored row, save inserts it as a new row.
     */
    public void updateUser(UserInfoResponse userInfoResponse) {
        setUpdatedValues(userInfoResponse);
        save();
    }

    /**
     * Copies fifteen server fields; facebookFriend, favorite, facebookId, googlePhotosEmail, the
     * Google Photos flag and both timestamps keep their current values.
     */
    private void setUpdatedValues(UserInfoResponse userInfoResponse) {
        this.userId = userInfoResponse.getUserId();
        this.facebookToken = userInfoResponse.getFacebookToken();
        this.email = userInfoResponse.getEmail();
        this.name = userInfoResponse.getName();
        this.size = userInfoResponse.getSize();
        this.plan = userInfoResponse.getPlan();
        this.planDescription = userInfoResponse.getPlanDescription();
        this.views = userInfoResponse.getViews();
        this.comments = userInfoResponse.getComments();
        this.followers = userInfoResponse.getFollowers();
        this.photo = userInfoResponse.getPhoto();
        this.pushFromFollowers = userInfoResponse.getPushFromFollowers();
        this.token = userInfoResponse.getToken();
        this.storyTvStatus = userInfoResponse.getStoryTvStatus();
        this.imei = userInfoResponse.getImei();
    }

    public int getFacebookFriend() {
        return facebookFriend;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserIdString() {
        return String.valueOf(userId);
    }

    public String getEmail() {
        return Util.getString(email);
    }

    public String getName() {
        return Util.getString(name);
    }

    public int getSize() {
        return size;
    }

    public int getFollowers() {
        return followers;
    }

    public int getPlan() {
        return plan;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public int getViews() {
        return views;
    }

    public int getComments() {
        return comments;
    }

    public String getPhoto() {
        return Util.getFullLinkNoScape(photo);
    }

    /**
     * Stored as an int; only 1 maps to true, any other value to false.
     */
    public boolean getPushFromFollowers() {
        return pushFromFollowers == 1;
    }

    public String getFacebookToken() {
        return Util.getString(facebookToken);
    }

    public String getToken() {
        return token;
    }

    public String getGooglePhotosEmail() {
        return googlePhotosEmail;
    }

    /**
     * Setting an email also re-enables Google Photos loading, then saves at once.
     */
    public void setGooglePhotosEmail(String googlePhotosEmail) {
        this.googlePhotosEmail = googlePhotosEmail;
        userAllowedGooglePhotos = true;
        save();
    }

    public boolean shouldLoadGooglePhotos() {
        return userAllowedGooglePhotos;
    }

    public void userAllowedGooglePhotos(boolean value) {
        userAllowedGooglePhotos = value;
        save();
    }

    public boolean isFavorite() {
        return favorite == 1;
    }

    public boolean isFacebookFriend() {
        return facebookFriend == 1;
    }

    /**
     * Saves immediately, writing every field of this object along with the timestamp.
     */
    public void setLastBookListUpdateTimeStamp(String timeStampInMillis) {
        this.lastBookListUpdateTimeStamp = timeStampInMillis;
        save();
    }

    public void setLastStorageErrorAlertTimeStamp(long timeStampInMillis) {
        this.lastStorageErrorAlertTimeStamp = timeStampInMillis;
        save();
    }

    public String getLastBookListUpdateTimeStamp() {
        return Util.getString(lastBookListUpdateTimeStamp);
    }

    public long getLastStorageErrorAlertTimeStamp() {
        return lastStorageErrorAlertTimeStamp;
    }

    public int getStoryTvStatus() {
        return storyTvStatus;
    }

    /**
     * Changes memory only; a later save, such as one from a saving setter, persists it.
     */
    public void setStoryTvStatus(int storyTvStatus) {
        this.storyTvStatus = storyTvStatus;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
