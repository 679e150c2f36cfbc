/*
 * Status reply wrapping a list of Comment models, which getComments returns as the same list
 * instance.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.dravonix.model.Comment;

import java.util.ArrayList;

public class GetCommentsResponse extends StatusResponse {
    @Expose
    ArrayList<Comment> comments;

    public ArrayList<Comment> getComments() {
        return comments;
    }
}
