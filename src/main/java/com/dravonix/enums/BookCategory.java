package com.dravonix.enums;

/**
 * List of possible categories that the book created by DravoNix can have
 * (date, timeless, snap).
 */

public enum BookCategory {

    /**
     * Constants follow the order in the class comment: date, timeless, snap.
     */
    DATE,

    TIMELESS,

    SNAP
}
