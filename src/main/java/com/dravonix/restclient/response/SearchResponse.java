/*
 * Reply holding only a FacebookUser list; it does not extend StatusResponse, so it has no status.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.dravonix.model.FacebookUser;

import java.util.ArrayList;

public class SearchResponse {

    @Expose
    ArrayList<FacebookUser> users;

    public ArrayList<FacebookUser> getUsers() {
        return users;
    }
}
