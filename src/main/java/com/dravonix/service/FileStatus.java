/*
 * Lists media file states; setFileStatus stores ordinals, so reordering constants changes saved
 * values.
 */
package com.dravonix.service;

public enum FileStatus {
    NeedToProcess,
    NeedToUpload,
    NeedToPost,
    NeedToDownload,
    Syncronized,
    JustAdded,
    DownloadEventually,
    ProcessingAtServer
}
