/*
 * Upload reply exposing the server's last-update string, which PhotoUploadResponse extends.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;

public class MediaUploadResponse extends StatusResponse {

    @Expose
    String lastUpdate;

    public String getLastUpdate() {
        return lastUpdate;
    }
}
