/*
 * Re-encodes a video off the UI thread. doInBackground passes the source file to
 * VideoResolutionChanger and stores the path it returns, then onPostExecute reports success or
 * failure with a toast. The result path is written on the worker thread and read on the UI thread,
 * and AsyncTask orders those two steps.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.dravonix.videoConversion.VideoResolutionChanger;

import java.io.File;

public class ConvertVideo extends AsyncTask<Void, Void, Void> {
    String filePath;
    String convertedFilePath;
    String pathToReEncodedFile;
    Context mContext;
    int bookId;

    public ConvertVideo(Context context, int bookId, String filePath) {
        this.filePath = filePath;
        // Builds the folder path as external storage root, then /Production/<bookId>/media/.
        this.convertedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Production/" + String.valueOf(bookId) + "/media/";
        this.mContext = context;
        this.bookId = bookId;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            File in = new File(this.filePath);
            // Any Throwable, including errors, is caught and printed. pathToReEncodedFile then
            // stays null, so onPostExecute takes its failure branch.
            pathToReEncodedFile = new VideoResolutionChanger().changeResolution(in, bookId, mContext);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }


    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread and shows the path set in doInBackground, or a failure message if
        // the conversion threw.
        if (this.pathToReEncodedFile == null) {
            Toast.makeText(mContext, "Video Conversion Failed", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mContext, "Video Converted - "+this.pathToReEncodedFile, Toast.LENGTH_SHORT).show();
    }
}
