package com.velvodor.fenster.controller;

/**
 * Receives swipe, touch and completion events from the video player controller, one method per
 * event.
 */
public interface FensterPlayerControllerVideoListener {

    /**
     * This method is called whenever user swipes down on the video
     */
    void onVideoSwipeDown();

    /**
     * This method is called whenever user swipes up on the video
     */
    void onVideoSwipeUp();

    /**
     * This method is called whenever user touches on the video
     */
    void onVideoPausedResume(boolean isPaused);

    /**
     * This method is called whenever video finish
     */
    void onVideoFinishListener();
}
