/*
 * Lists the device's media files in the background, turns each into a Media entry, and hands the
 * date-sorted list to an OnMediasListedListener on the UI thread. The action string goes to
 * Util.getAllMediaFiles unchanged. Without read-storage permission no query is made and the
 * listener gets an empty list.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.dravonix.listener.OnMediasListedListener;
import com.dravonix.model.BucketFile;
import com.dravonix.model.Media;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Collections;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class GetMedias extends AsyncTask<ArrayList<Media>, Void, ArrayList<Media>> {

    Context mContext;
    ArrayList<BucketFile> bucketFiles;
    /**
     * Filled by doInBackground; an AsyncTask instance runs only once, so this list starts empty
     * for that run.
     */
    ArrayList<Media> items = new ArrayList<>();
    String action;

    OnMediasListedListener mListener;

    public GetMedias(Context context, OnMediasListedListener mListener, String action){
        this.mContext = context;
        this.mListener = mListener;
        this.action = action;
    }

    @Override
    protected ArrayList<Media> doInBackground(ArrayList<Media>... params) {

        // Checked at run time because the permission can be denied. The empty list still travels
        // through onPostExecute to the listener.
        if (ContextCompat.checkSelfPermission(mContext, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            return new ArrayList<>();
        }
        bucketFiles = Util.getAllMediaFiles(mContext.getContentResolver(), action);
        for (BucketFile bucketFile : bucketFiles){

            // 2 for videos, 1 for everything else
            int typeOfMedia;

            // Every MIME type starting with "video/" counts as video. Every other type gets 1.
            if ((bucketFile.getFileType().startsWith("video/"))){
                typeOfMedia = 2;
            }else{
                typeOfMedia = 1;
            }

            // The stored date must be a numeric string; a non-numeric value throws
            // NumberFormatException, which is not caught here. Parsing and converting back
            // normalises the text, e.g. "0042" becomes "42", before DateUtil turns it into a
            // date-with-time string.
            long longDate = Long.parseLong(bucketFile.getStringDate());
            String stringDate = String.valueOf(longDate);

            // Files whose name contains -ANIMATION.gif are skipped, so they never reach the
            // listener.
            if (!bucketFile.getName().contains("-ANIMATION.gif")) {
                // The file name is supplied for two constructor arguments, and the date is
                // formatted with time before it is stored.
                items.add(new Media(bucketFile.getData(), bucketFile.getName(),
                        bucketFile.getName(), bucketFile.getFileId(), bucketFile.getDuration(), typeOfMedia, bucketFile.getSize(), 0, DateUtil.getStringDateWithTime(DateUtil.timestampToDate(stringDate)), false, false, bucketFile.getLatitude(), bucketFile.getLongitude(), bucketFile.getOrientation(), bucketFile.getWidth(), bucketFile.getHeight()));
            }
        }

        // Sorting uses Media.CompareByDate and runs only when the list has entries.
        if (Util.isListFilled(items)){
            Collections.sort(items, new Media.CompareByDate());
        }

        return items ;
    }

    @Override
    protected void onPostExecute(ArrayList<Media> items) {
        super.onPostExecute(items);

        // The listener gets the same list built above, which is empty when permission was missing
        // or no files matched.
        mListener.onMediasListed(items);
    }
}
