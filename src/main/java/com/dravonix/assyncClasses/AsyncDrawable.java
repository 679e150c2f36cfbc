/*
 * A bitmap drawable that also remembers the RoundedBitmapWorkerTask loading its image, so code
 * holding the drawable can look up that task later.
 */
package com.dravonix.assyncClasses;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<RoundedBitmapWorkerTask> bitmapWorkerTaskReference;

    public AsyncDrawable(Resources res, Bitmap bitmap, RoundedBitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmap);
        // The reference is weak, so the drawable does not keep the task alive; after collection
        // the getter returns null.
        bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
    }

    public RoundedBitmapWorkerTask getBitmapWorkerTask() {
        return bitmapWorkerTaskReference.get();
    }
}
