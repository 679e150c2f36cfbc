package com.dravonix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dravonix.assyncClasses.AsyncDrawable;
import com.dravonix.assyncClasses.RoundedBitmapWorkerTask;

/**
 * Shows a round image (a MediaStore id or a URL) in a view through RoundedBitmapWorkerTask, with
 * the loading bitmap meanwhile. A load still running on the same view is cancelled first.
 */
public class RoundedImageWorker {
	Context mContext;
	Bitmap mLoadingBitmap;
	String mOrientation;

	public RoundedImageWorker(Context context, Bitmap loadingBitmap, String orientation) {
		mContext = context;
		mLoadingBitmap = loadingBitmap;
		mOrientation = orientation;
	}

	public void loadImage(ImageView imageView, String data, Context context, int cachedImageType) {
		Drawable drawable = imageView.getDrawable();
		RoundedBitmapWorkerTask oldTask = drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).getBitmapWorkerTask() : null;
		if (oldTask != null)
			oldTask.cancel(true);
		RoundedBitmapWorkerTask task = new RoundedBitmapWorkerTask(imageView, context, data, cachedImageType, mOrientation);
		imageView.setImageDrawable(new AsyncDrawable(context.getResources(), mLoadingBitmap, task));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cachedImageType);
	}
}
