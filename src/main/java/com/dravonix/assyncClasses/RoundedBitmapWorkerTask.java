/*
 * Loads a bitmap for key off the UI thread, using this project's own AsyncTask, and shows it
 * rounded in the ImageView if the view still exists. The memory cache is tried first. On a miss, a
 * numeric key is read as an image id from the content resolver and any other key goes to
 * BitmapHelper.getRoundedBitmap. The result is rotated by the orientation and cached under the
 * plain key.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dravonix.R;
import com.dravonix.util.AsyncTask;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Cache;
import com.dravonix.util.Util;

import java.lang.ref.WeakReference;

public class RoundedBitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    public int data = 0;
    int fileId;
    Context mContext;
    Bitmap bitmap = null;
    String key;
    int cachedImageType;
    String mOrientation;

    BitmapViewHolder mViewHolder;
    private final WeakReference<ImageView> imageViewReference;

    public RoundedBitmapWorkerTask(ImageView imageView, Context context, String key, int imageType, String orientation) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.mContext = context;
        this.key = key;
        cachedImageType = imageType;
        // When Util.isStringValid rejects the orientation, "0" is used.
        if (Util.isStringValid(orientation)) {
            mOrientation = orientation;
        } else {
            mOrientation = "0";
        }
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
        bitmap = Cache.getInstance().getBitmapFromMemCache(key);
        if (bitmap == null) {
            if (Util.isStringValidNumber(key)) {
                fileId = Integer.parseInt(key);
                bitmap = BitmapHelper.getImage(mContext.getContentResolver(), fileId);

                if (bitmap != null) {
                    // Rotation happens before caching and the key omits the orientation, so the
                    // rotation cached first is what later requests for that key get.
                    bitmap = BitmapHelper.getRotatedBitmap(mContext, bitmap, mOrientation);
                    Cache.getInstance().addBitmapToMemoryCache(key, bitmap);
                }
            } else {

                // The size comes from R.dimen.rounded_bitmap, converted to pixels and truncated to
                // int.
                bitmap = BitmapHelper.getRoundedBitmap(key, mContext, (int) mContext.getResources().getDimension(R.dimen.rounded_bitmap));

                if (bitmap != null) {
                    bitmap = BitmapHelper.getRotatedBitmap(mContext, bitmap, mOrientation);
                    Cache.getInstance().addBitmapToMemoryCache(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // A null result leaves the view as it was.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Util.setRoundedImage(mContext, imageView, bitmap);
            }
        }
    }
}
