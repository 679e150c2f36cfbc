/*
 * Enumerates book states; declaration order fixes each constant's ordinal, and nothing here
 * defines transitions.
 */
package com.dravonix.service;

public enum BookStatus {
    Synchronized,
    ReadyToPlayDownloading,
    ReadyToPlayDownloadingAndUploading,
    NeedToUpdate,
    DownloadingFiles,
    DownloadingAndUploadingFiles,
    UploadingFiles,
    Updated,
    ProcessingGooglePhotos,
    ReadyToPlayProcessingGooglePhotos
}
