/*
 * Trims stored app data when it grows past a limit. IntentService runs onHandleIntent on its
 * worker thread: it measures the files directory, sorts the files of its Production folder by age,
 * and, if Util reports the data too large, deletes the oldest eligible files one by one until the
 * size check passes.
 */
package com.dravonix.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CheckAppDataSizeService extends IntentService {
    private static final String TAG = "CheckAppDataSizeService";

    public CheckAppDataSizeService() {
        super(CheckAppDataSizeService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Service Started!");

        final Long dirSize = Util.getDirectorySize(getFilesDir());

        ArrayList<File> productionFolder = Util.getDirectoryFiles(getFilesDir().getAbsolutePath() + "/Production/");

        // Sorting ascending by lastModified puts the oldest file first, which the deletion loop's
        // early break depends on.
        if (Util.isListFilled(productionFolder))
            Collections.sort(productionFolder, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });


        if (Util.appDataExceedsMaxSize(getFilesDir(), dirSize)) {
            Log.d(TAG, "App data exceeds size");

            // Oldest first; only files older than one day are deleted
            if (Util.isListFilled(productionFolder))
                for (File tempFile : productionFolder) {
                    // The else-break relies on that sort: once one file is newer than now minus
                    // 86400000 ms, every later file is newer too, so the scan stops.
                    if (tempFile.lastModified() + 86400000L < Long.valueOf(DateUtil.getDateTimeStampLocal(new Date()))) {
                        tempFile.delete();
                        Log.d(TAG, "Deleting file: " + tempFile.getName());

                        if (!Util.appDataExceedsMaxSize(getFilesDir(), dirSize)) {
                            Log.d(TAG, "App data has now acceptable size");
                            break;
                        }
                    } else break;
                }
        }
    }
}
