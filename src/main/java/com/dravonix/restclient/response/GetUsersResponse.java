/*
 * Status reply carrying two separate lists, Friend models and TopUser models, each returned by its
 * getter as stored; either one stays null when the JSON omits it.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.dravonix.model.Friend;
import com.dravonix.model.TopUser;

import java.util.ArrayList;

public class GetUsersResponse extends StatusResponse {
    @Expose
    ArrayList<Friend> friends;

    @Expose
    ArrayList<TopUser> topUsers;

    public ArrayList<Friend> getFriends() {
        return friends;
    }

    public ArrayList<TopUser> getTopUsers() {
        return topUsers;
    }
}
