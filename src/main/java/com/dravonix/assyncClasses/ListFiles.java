/*
 * Lists the S3 objects under the book's folder in Constants.S3_BUCKET, page by page, into
 * mObjectSummaries, printing each key and size. Any failure is caught, kept in exception and
 * logged; onPostExecute only calls the superclass.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dravonix.util.Constants;
import com.dravonix.util.S3_Util;

import java.util.ArrayList;

public class ListFiles extends AsyncTask<Void, Void, Void> {
    private Exception exception;
    Context mContext;
    int bookId;
    ArrayList<S3ObjectSummary> mObjectSummaries = new ArrayList<>();
    ObjectListing objectListing;

    public ListFiles(Context context, int bookId) {
        this.mContext = context;
        this.bookId = bookId;
    }

    protected Void doInBackground(Void... launches) {

        final ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                .withBucketName(Constants.S3_BUCKET)
                .withPrefix("Production/" + String.valueOf(bookId) + "/");

        mObjectSummaries.clear();

        try {
        do {
            objectListing = S3_Util.getS3Client(mContext).listObjects(listObjectsRequest);
            mObjectSummaries.addAll(objectListing.getObjectSummaries());
            for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                System.out.println(" - " + objectSummary.getKey() + "  " + "(size = " + objectSummary.getSize() + ")");
            }
            // Each later request starts after the marker from the previous page, and the loop ends
            // on the first page that is not truncated.
            listObjectsRequest.setMarker(objectListing.getNextMarker());
        } while (objectListing.isTruncated());

        // Counts only the final page's objects; mObjectSummaries holds all pages.
        Log.d("Objects", "Found " + objectListing.getObjectSummaries().size() + " objects");
        } catch (Exception e) {
            exception = e;
            Log.e("Objects", "Listing objects failed", e);
        }


        return null;
    }

    protected void onPostExecute(Void response) {
        super.onPostExecute(response);
    }
}
