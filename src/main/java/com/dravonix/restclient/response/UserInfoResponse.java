/*
 * User profile reply that can also be built locally from a User model and passed between Android
 * components as a Parcelable. Gson fills the exposed fields from JSON, the User constructor copies
 * them from the model, and the Parcel constructor restores them in the exact order writeToParcel
 * writes them. Some getters post-process values through Util helpers, while the parcel code always
 * uses the raw fields, so a round trip keeps the stored values unchanged.
 */
package com.dravonix.restclient.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.dravonix.model.User;
import com.dravonix.util.Util;

public class UserInfoResponse extends StatusResponse implements Parcelable {
    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<UserInfoResponse> CREATOR = new Parcelable.Creator<UserInfoResponse>() {
        @Override
        public UserInfoResponse createFromParcel(Parcel in) {
            return new UserInfoResponse(in);
        }

        @Override
        public UserInfoResponse[] newArray(int size) {
            return new UserInfoResponse[size];
        }
    };

    @Expose
    private long userId;

    @Expose
    private int comments;

    @Expose
    private String email;

    @Expose
    private String photo;

    /**
     * Stored as an int flag: the User constructor maps true to 1 and false to 0, and the parcel
     * carries it as an int.
     */
    @Expose
    private int pushFromFollowers;

    @Expose
    private String name;

    @Expose
    private int size;

    @Expose
    private int followers;

    @Expose
    private int plan;

    @Expose
    private String planDescription;

    @Expose
    private int views;

    @Expose
    private String token;

    @Expose
    private int storyTvStatus;

    @Expose
    private String imei;

    @Expose
    private String facebookToken;

    public long getUserId() {
        return userId;
    }

    /**
     * Email, name and token pass through Util.getString before being returned, while the fields
     * themselves stay as stored.
     */
    public String getEmail() {
        return Util.getString(email);
    }

    public String getName() {
        return Util.getString(name);
    }

    public int getSize() {
        return size;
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

    public int getFollowers() {
        return followers;
    }

    public String getPhoto() {
        return Util.getFullLinkNoScape(photo);
    }

    public int getPushFromFollowers() {
        return pushFromFollowers;
    }

    public String getToken() {
        return Util.getString(token);
    }

    public int getStoryTvStatus() {
        return storyTvStatus;
    }

    public String getImei() {
        return imei;
    }

    public void setStoryTvStatus(int storyTvStatus) {
        this.storyTvStatus = storyTvStatus;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    /**
     * Copies each profile field from the user. The user must be non-null because its getters are
     * called directly.
     */
    public UserInfoResponse(User user) {
        this.userId = user.getUserId();
        this.comments = user.getComments();
        this.email = user.getEmail();
        this.photo = user.getPhoto();
        this.pushFromFollowers = (user.getPushFromFollowers() ? 1 : 0);
        this.name = user.getName();
        this.size = user.getSize();
        this.followers = user.getFollowers();
        this.plan = user.getPlan();
        this.planDescription = user.getPlanDescription();
        this.views = user.getViews();
        this.token = user.getToken();
        this.storyTvStatus = user.getStoryTvStatus();
        this.imei = user.getImei();
        this.facebookToken = user.getFacebookToken();
    }

    /**
     * Reads the fields in the same sequence writeToParcel writes them: the long first, then ints
     * and strings interleaved. Reordering, adding or removing a field on one side only would shift
     * every later read and corrupt the object.
     */
    protected UserInfoResponse(Parcel in) {
        userId = in.readLong();
        comments = in.readInt();
        email = in.readString();
        photo = in.readString();
        pushFromFollowers = in.readInt();
        name = in.readString();
        size = in.readInt();
        followers = in.readInt();
        plan = in.readInt();
        planDescription = in.readString();
        views = in.readInt();
        token = in.readString();
        storyTvStatus = in.readInt();
        imei = in.readString();
        facebookToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeInt(comments);
        dest.writeString(email);
        dest.writeString(photo);
        dest.writeInt(pushFromFollowers);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeInt(followers);
        dest.writeInt(plan);
        dest.writeString(planDescription);
        dest.writeInt(views);
        dest.writeString(token);
        dest.writeInt(storyTvStatus);
        dest.writeString(imei);
        dest.writeString(facebookToken);
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
