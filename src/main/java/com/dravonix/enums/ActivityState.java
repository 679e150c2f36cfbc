package com.dravonix.enums;

/**
 * Lifecycle states of an activity.
 */
public enum ActivityState {

    /**
     * When is between onResume() and onPause()
     */
    RESUMED,

    /**
     * When is between onPause() and onResume()
     */
    PAUSED,

    /**
     * The activity gets on the foreground by pressing a click, moving events when are distributed to the corresponding
     * activity, etc...
     */
    WAITING}
