/*
 * Converts queued media videos one at a time and hands each result to the upload service.
 * onHandleIntent checks memory and playback, then startConversionProcess takes the head of
 * Media.getMediasToConvert(), claims it through the static currentConvertingFileName, and either
 * reuses an uploaded or converted copy or compresses the file on a one-thread executor.
 * onMediaConverted queues the media for upload, releases the claim and recurses to the next item,
 * so one intent can work through the list.
 */
package com.dravonix.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dravonix.R;
import com.dravonix.activity.DialogActivity;
import com.dravonix.activity.PlayerActivity;
import com.dravonix.activity.SnapActivity;
import com.dravonix.fragment.MyBooksFragment;
import com.dravonix.model.Media;
import com.dravonix.util.Util;
import com.dravonix.videoConversion.videocompressor.video.MediaController;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConvertFilesService extends IntentService {

    public static final String TAG = "ConvertFilesService";

    /**
     * Key (file name plus media id) of the media being converted, or an empty string when none is;
     * volatile because the IntentService worker, the executor thread and main-looper callbacks all
     * read and write it.
     */
    static volatile String currentConvertingFileName = "";

    /**
     * Synchronized so the compare-and-set is atomic; it returns false only when the same key is
     * already claimed, while a different key simply replaces the current one.
     */
    private static synchronized boolean claimConversion(String key) {
        if (currentConvertingFileName.equals(key))
            return false;
        currentConvertingFileName = key;
        return true;
    }

    /**
     * Set in convertFile and read later by compressVideo's runnable and by VideoCompressor, so it
     * must be assigned before either runs.
     */
    private File tempFile;

    public ConvertFilesService() {
        super(ConvertFilesService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Service Started!");

        if(Util.isNotAtLowMemory((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)) && PlayerActivity.isNotPlaying)
            startConversionProcess();
        else
            Log.d(TAG,"Stopped because of low memory");
    }

    public void startConversionProcess() {
        final List mediasToConvert = Media.getMediasToConvert();
        final Media media;

        if (mediasToConvert != null && mediasToConvert.size() > 0) {
            Log.d(TAG, "Still " + mediasToConvert.size() + " to be converted");
            media = (Media) mediasToConvert.get(0);
        } else media = null;

        if (media != null ) {
            if (claimConversion(media.getFileName() + media.getMediaId())) {

                // A valid S3 clone path means the file is already uploaded, so conversion is
                // skipped and the media goes straight to NeedToUpload, stored as its ordinal.
                if (Util.isStringValid(Util.getS3ClonePath(media))) {
                    Log.d(TAG, "Found already uploaded file");
                    media.setFileStatus(FileStatus.NeedToUpload.ordinal());
                    Media.saveMedia(media);
                    SnapActivity.startUploadService(ConvertFilesService.this);
                } else {
                    String convertFilePath = Util.getConvertedFilePath(media);

                    // An empty converted path means no earlier result exists, so the original file
                    // at getAndroidPath is converted; otherwise that result is reused.
                    if (!Util.isStringValid(convertFilePath))
                        convertFile(new File(media.getAndroidPath()), media);
                    else {
                        Log.d(TAG, "Using already converted file...");
                        onMediaConverted(media, convertFilePath);
                    }
                }
            } else Log.d(TAG, "Already working on " + currentConvertingFileName);
        } else {
            SnapActivity.startUploadService(ConvertFilesService.this);
        }
    }

    private void onMediaConverted(Media media, String convertFilePath) {
        media.setConvertedFilePath(convertFilePath);
        media = Media.addMediaToUploadQueue(media);
        Media.saveMedia(media);
        SnapActivity.startUploadService(ConvertFilesService.this);
        // The claim is cleared before recursing so the next head of the list can be claimed; after
        // compression this recursion runs on the executor thread.
        currentConvertingFileName = "";
        startConversionProcess();
    }

    void convertFile(File tempFile, final Media media) {
        // While books are loading, the claim is released without converting, and nothing in this
        // class retries; a later intent restarts the run.
        if (MyBooksFragment.isMyBooksUpdating) {
            Log.d(TAG, tempFile.getName() + " waiting for books to be loaded, before conversion can start");
            currentConvertingFileName = "";
        } else {
            final String tempFileName = tempFile.getName();
            final String rootPath = getFilesDir().getAbsolutePath();
            final String convertFilePath = rootPath + File.separator + "Production/" + media.getBookId() + File.separator + "media/";
            final File convertFile = new File(rootPath + File.separator + getString(R.string.app_name) + "/Temp/", tempFileName);

            checkTempVideoFolders(rootPath);

            this.tempFile = tempFile;

            Log.d(TAG, "Trying to start conversion process for " + tempFile.getName());

            // The checks run again here because time may have passed since onHandleIntent; space
            // is tested first in the else branch, so a full disk reports a storage error even when
            // memory is also low.
            if (Util.isNotAtLowMemory((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)) && PlayerActivity.isNotPlaying && Util.isThereAvailableSpaceToDownloadVideo(ConvertFilesService.this)) {
                compressVideo(convertFilePath, media);
            } else {
                if (!Util.isThereAvailableSpaceToDownloadVideo(ConvertFilesService.this))
                    showStorageError();
                else
                    onLowMemoryAvailable();
            }
        }
    }

    private void showStorageError() {
        Log.d(TAG, "Not enough space to complete download");
        currentConvertingFileName = "";
        if (Util.shouldShowStorageErrorAlert()) {
            // The alert is posted to the main looper after 5000 ms; FLAG_ACTIVITY_NEW_TASK is
            // required because a service, not an activity, starts the dialog.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ConvertFilesService.this, DialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(DialogActivity.MESSAGE_EXTRA, getString(R.string.storage_error_message));
                    intent.putExtra(DialogActivity.TITLE_EXTRA, getString(R.string.storage_error_title));
                    startActivity(intent);
                }
            }, 5000);
        }
    }

    private void onLowMemoryAvailable() {
        currentConvertingFileName = "";
        Log.d(TAG,"Stopped because of low memory");
        // The retry runs on the main thread after 5000 ms, so startConversionProcess and its
        // inline steps run there, not on the IntentService worker.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startConversionProcess();
            }
        }, 5000);
    }

    private void compressVideo(final String convertFilePath, final Media media) {
        // A fresh single-thread executor per call runs the conversion off the calling thread;
        // shutdown right after execute lets that task finish but accepts no more.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.execute(new Runnable() {
            public void run() {
                Log.d(TAG, "Converting... " + media.getFileName());

                String convertedFilePath = MediaController.getInstance().convertVideo(tempFile.getAbsolutePath(), convertFilePath);

                // If convertVideo returns no valid path, the original file at getAndroidPath is
                // used instead.
                if (Util.isStringValid(convertedFilePath))
                    Log.d(TAG, "Converted");
                else {
                    Log.d(TAG, "Using original file");
                    if (Util.isObjectNotNull(media))
                        convertedFilePath = media.getAndroidPath();
                }

                if (Util.isObjectNotNull(media) && Util.isStringValid(convertedFilePath))
                    onMediaConverted(media, convertedFilePath);
            }
        });
        executor.shutdown();
    }

    private void checkTempVideoFolders(String rootFolder) {
        File videoFolder = new File(rootFolder + File.separator + getString(R.string.app_name) + "/Temp/");

        if (!Util.fileExists(videoFolder.getAbsolutePath()))
            videoFolder.mkdirs();
    }

    /**
     * Does the same convert-or-fall-back work as compressVideo through AsyncTask, with
     * doInBackground off the main thread and onPostExecute on it.
     */
    class VideoCompressor extends AsyncTask<Void, Void, String> {

        Media mMedia;
        String mConvertFilePath;

        public VideoCompressor(Media media, String convertFilePath) {
            mMedia = media;
            mConvertFilePath = convertFilePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Start video compression");
        }

        @Override
        protected String doInBackground(Void... params) {
            return MediaController.getInstance().convertVideo(tempFile.getAbsolutePath(), mConvertFilePath);
        }

        @Override
        protected void onPostExecute(String convertedFilePath) {
            super.onPostExecute(convertedFilePath);

            if (Util.isStringValid(convertedFilePath))
                Log.d(TAG, "Converted");
            else {
                Log.d(TAG, "Using original file");
                if (Util.isObjectNotNull(mMedia))
                    convertedFilePath = mMedia.getAndroidPath();
            }

            if (Util.isObjectNotNull(mMedia) && Util.isStringValid(convertedFilePath))
                onMediaConverted(mMedia, convertedFilePath);
        }
    }
}
