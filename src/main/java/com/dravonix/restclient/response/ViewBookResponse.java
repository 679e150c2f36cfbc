/*
 * Status reply carrying only the book's updated view count as a long.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;

public class ViewBookResponse extends StatusResponse {
    @Expose
    private long views;

    public long getViews() {
        return views;
    }
}
