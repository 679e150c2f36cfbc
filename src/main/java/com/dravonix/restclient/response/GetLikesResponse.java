/*
 * Status reply listing the users who liked an item, with like and view counts.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.dravonix.model.User;

import java.util.ArrayList;

public class GetLikesResponse extends StatusResponse {
    @Expose
    ArrayList<User> users;

    /**
     * Counts arrive as strings here, not as numbers.
     */
    @Expose
    String likes;

    @Expose
    String views;

    public ArrayList<User> getUsers() {
        return users;
    }

    public String getLikes() {
        return likes;
    }

    public String getViews() {
        return views;
    }
}
