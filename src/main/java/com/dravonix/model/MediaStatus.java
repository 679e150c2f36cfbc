/*
 * Upload state of one media item, filled by Gson from mediaId and status.
 */
package com.dravonix.model;

import com.google.gson.annotations.Expose;

public class MediaStatus {

    @Expose
    private long mediaId;
    @Expose
    String status;

    public long getMediaId() {
        return mediaId;
    }

    /**
     * Only the exact string "1" counts as uploaded.
     */
    public boolean isUploaded() {
        return status.equals("1");
    }
}
