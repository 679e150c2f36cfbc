package com.dravonix.enums;

/**
 * PendingApproval is also the fallback for no server reply or any unrecognized response code.
 */
public enum StoryTVStatus {

    /**
     * The user does not have any room associated to the account or it has been an explicit
     * disassociation.
     */
    NotAssociated,

    /**
     * The user has completed the linking process: received an email with a link which is already
     * opened.
     */
    Associated,

    /**
     * The user has not opened yet, or is waiting for opening, the link which was sent by email, or
     * receives no answer from the server, or receives an answer which code doesn't fit the previous ones.
     */
    PendingApproval
}
