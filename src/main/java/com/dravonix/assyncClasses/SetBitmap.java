/*
 * Fills a view holder's image from the memory cache or, for a numeric key, from the content
 * resolver, caching what it loads under the plain key. The view is shown only if a bitmap was
 * found.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Cache;
import com.dravonix.util.Util;

public class SetBitmap extends AsyncTask<Void, Void, Void> {
    int fileId;
    Context mContext;
    BitmapViewHolder mViewHolder;
    Bitmap bitmap = null;
    String key;

    public SetBitmap(Context context, String key, BitmapViewHolder viewHolder) {
        this.mContext = context;
        this.mViewHolder = viewHolder;
        this.key = key;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        bitmap = Cache.getInstance().getBitmapFromMemCache(String.valueOf(key));
        if (bitmap == null) {
            // A non-numeric key that is not cached yields no bitmap, so onPostExecute leaves the
            // image and its visibility as they were.
            if (Util.isStringValidNumber(key)) {
                fileId = Integer.parseInt(key);
                bitmap = BitmapHelper.getImage(mContext.getContentResolver(), fileId);

                if (bitmap != null) {
                    Cache.getInstance().addBitmapToMemoryCache(key, bitmap);
                }
            }
        }
        return null;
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
