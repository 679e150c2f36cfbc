/*
 * Upload progress reply in which photoStatus reports the cover and medias holds MediaStatus
 * entries, one per item. isGooglePhotosProcessDone is true only when the cover reads "1" and every
 * media item reports uploaded.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.dravonix.model.MediaStatus;

import java.util.ArrayList;

public class UploadProgressResponse extends StatusResponse {
    @Expose
    String photoStatus;

    @Expose
    ArrayList<MediaStatus> medias;

    @Expose
    String timestamp;

    @Expose
    String bookId;

    public String getTimestamp() {
        return timestamp;
    }

    public String getPhotoStatus() {
        return photoStatus;
    }

    public ArrayList<MediaStatus> getMedias() {
        return medias;
    }

    /**
     * Only the exact string "1" counts, so null, "0" or any other value gives false.
     */
    public boolean isCoverUploaded() {
        return "1".equals(photoStatus);
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * A null or empty medias list yields true; the loop checks every item without stopping early.
     */
    public boolean isAllMediasUploaded() {
        boolean isAllUploaded = true;
        if (medias == null) return true;
        for (MediaStatus mediaStatus : medias) {
            if (!mediaStatus.isUploaded()) isAllUploaded = false;
        }
        return isAllUploaded;
    }

    /**
     * Short-circuits, so the medias are checked only after the cover check passes.
     */
    public boolean isGooglePhotosProcessDone(){
        return isCoverUploaded() && isAllMediasUploaded();
    }
}
