/*
 * Sugar ORM record of a top user, filled by Gson from photo, views, user id and Facebook id; the
 * photo getter passes the stored value through Util.getFullLinkNoScape.
 */
package com.dravonix.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.dravonix.util.Util;

/*
        Model class for a top user with increasing views
     */
public class TopUser extends SugarRecord {
    @Expose
    String photo;
    @Expose
    int views;
    @Expose
    String userId;
    @Expose
    String facebookId;

    public String getPhoto() {
        return Util.getFullLinkNoScape(photo);
    }

    public int getViews() {
        return views;
    }

    public String getUserId() {
        return Util.getString(userId);
    }
}
