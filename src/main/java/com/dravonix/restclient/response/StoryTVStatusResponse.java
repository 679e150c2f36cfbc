/*
 * Status reply with a numeric story TV status and an imei string, both read-only.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;

public class StoryTVStatusResponse extends StatusResponse {

    @Expose
    private int storyTvStatus;

    @Expose
    private String imei;

    public int getStoryTvStatus() {
        return storyTvStatus;
    }

    public String getImei() {
        return imei;
    }
}
