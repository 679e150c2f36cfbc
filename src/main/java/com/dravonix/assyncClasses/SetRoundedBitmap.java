/*
 * Loads a rounded bitmap for a view holder off the UI thread and shows it. Numeric keys are read
 * as image ids from the content resolver and then rounded; other keys go to
 * BitmapHelper.getRoundedBitmap; both calls pass 150. Results are cached, and the image is made
 * visible only when a bitmap exists.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Cache;
import com.dravonix.util.Util;

public class SetRoundedBitmap extends AsyncTask<Void, Void, Void> {
    int fileId;
    Context mContext;
    BitmapViewHolder mViewHolder;
    Bitmap bitmap = null;
    String key;

    public SetRoundedBitmap(Context context, String key, BitmapViewHolder viewHolder) {
        this.mContext = context;
        this.mViewHolder = viewHolder;
        this.key = key;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // The cache is shared, so rounded bitmaps are stored under their own prefixed key and
        // never mix with plain bitmaps cached for the same key.
        bitmap = Cache.getInstance().getBitmapFromMemCache(roundedCacheKey());
        if (bitmap == null) {
            if (Util.isStringValidNumber(key)) {
                fileId = Integer.parseInt(key);

                Bitmap image = BitmapHelper.getImage(mContext.getContentResolver(), fileId);
                if (image != null) {
                    // Only a loaded image is rounded; if either step returns null, nothing is
                    // cached and the view is left as it was.
                    bitmap = BitmapHelper.getRoundedBitmap(image, 150);
                    if (bitmap != null) {
                        Cache.getInstance().addBitmapToMemoryCache(roundedCacheKey(), bitmap);
                    }
                }
            } else {
                bitmap = BitmapHelper.getRoundedBitmap(key, mContext, 150);
                if (bitmap != null) {
                    Cache.getInstance().addBitmapToMemoryCache(roundedCacheKey(), bitmap);
                }
            }
        }
        return null;
    }

    /**
     * Key "17" maps to "rounded:17", and a null key gives "rounded:null" through String.valueOf.
     */
    private String roundedCacheKey() {
        return "rounded:" + String.valueOf(key);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (bitmap != null) {
            mViewHolder.getIvBitmap().setImageBitmap(bitmap);
            mViewHolder.getIvBitmap().setVisibility(View.VISIBLE);
        }
    }

}
