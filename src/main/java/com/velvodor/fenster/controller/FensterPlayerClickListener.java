package com.velvodor.fenster.controller;

/**
 * Implement to be notified each time the user clicks on the video.
 */
public interface FensterPlayerClickListener {

    /**
     * This method is called whenever user clicks on the video
     */
    void onClickListener();
}
