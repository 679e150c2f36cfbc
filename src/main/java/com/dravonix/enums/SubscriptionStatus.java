package com.dravonix.enums;

/**
 * The three enrolled values differ only by login state and by which user is logged in.
 */
public enum SubscriptionStatus {

    /**
     * Enrolled and Logged.
     */

    ENROLLED,

    /**
     * Enrolled but not Logged (other user).
     */

    ENROLLED_OTHER_USER,

    /**
     * Enrolled but not Logged.
     */

    ENROLLED_NOT_LOGGED,

    /**
     * Not enrolled.
     */
    NOT_ENROLLED

}
