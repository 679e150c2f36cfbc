/*
 * Turns a caller-supplied list of BucketFile entries into Media objects in the background and
 * delivers the date-sorted result to an OnBucketFilesGotten listener on the UI thread. Only the
 * list given to the constructor is read; nothing is queried here.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.os.AsyncTask;

import com.dravonix.listener.OnBucketFilesGotten;
import com.dravonix.model.BucketFile;
import com.dravonix.model.Media;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Collections;

public class GetMediasFromBuckets extends AsyncTask<Void, Void, ArrayList<Media>> {

    Context mContext;
    ArrayList<BucketFile> bucketFiles;
    OnBucketFilesGotten mListener;

    public GetMediasFromBuckets(Context context, ArrayList<BucketFile> bucketFiles, OnBucketFilesGotten mListener){
        this.bucketFiles = bucketFiles;
        this.mListener = mListener;
        this.mContext = context;
    }

    @Override
    protected ArrayList<Media> doInBackground(Void... params) {

        // A new list for each run, so the result holds only this call's conversions; an empty
        // input gives an empty result.
        ArrayList<Media> medias = new ArrayList<>();
        for (BucketFile bucketFile : bucketFiles){

            // 2 for videos, 1 for everything else
            int typeOfMedia;

            // Every MIME type starting with "video/" counts as video. Every other type gets 1.
            if ((bucketFile.getFileType().startsWith("video/"))){
                typeOfMedia = 2;
            }else{
                typeOfMedia = 1;
            }

            // Names containing -ANIMATION.gif are left out of the result.
            if (!bucketFile.getName().contains("-ANIMATION.gif")) {
                // The stored date string goes straight to DateUtil.timestampToDate and is then
                // formatted with time. The name fills two constructor arguments.
                medias.add(new Media(bucketFile.getData(), bucketFile.getName(), bucketFile.getName(), bucketFile.getFileId(), bucketFile.getDuration(), typeOfMedia, bucketFile.getSize(),
                        0, DateUtil.getStringDateWithTime(DateUtil.timestampToDate(bucketFile.getStringDate())),false,false,
                        bucketFile.getOrientation(), bucketFile.getWidth(), bucketFile.getHeight()));
            }
        }

        if (Util.isListFilled(medias)) {
            // Sorted by Media.CompareByDate, and only when something was added.
            Collections.sort(medias, new Media.CompareByDate());
        }


        return medias ;
    }

    @Override
    protected void onPostExecute(ArrayList<Media> medias) {
        super.onPostExecute(medias);

        // The listener receives the sorted list, which may be empty.
        mListener.onBucketFilesGotten(medias);
    }
}
