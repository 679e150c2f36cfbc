package com.velvodor.fenster.controller;

/**
 * Implement to be notified when the player controls are shown or hidden.
 */
public interface FensterPlayerControllerVisibilityListener {

    void onControlsVisibilityChange(boolean value);
}
