package com.dravonix.enums;

/**
 * Only two levels, each tied to whether anything is queued right now.
 */
public enum DownloadPriority {

    /**
     * In queue in this moment
     */
    HIGH,

    /**
     * None in queue in this moment
     */
    LOW
}
