package com.dravonix.enums;

/**
 * Defines type of media can be chooses from user
 */

public enum TypeOfMedias {

    IMAGES_AND_VIDEOS,

    IMAGES,

    VIDEOS,

    /**
     * Separate from the three concrete choices; it implies no media kind.
     */
    NOT_IDENTIFIED

}
