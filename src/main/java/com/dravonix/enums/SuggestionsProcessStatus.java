package com.dravonix.enums;

public enum SuggestionsProcessStatus {

    WORKING,

    /**
     * Distinct from JUST_FINALIZED, which is finished but not yet seen by the user.
     */
    DONE,

    /**
     * It has been finalized recently, but still the user has not open the app to see the suggestions
     * of boook.
     */
    JUST_FINALIZED

}
