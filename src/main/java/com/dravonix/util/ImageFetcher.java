package com.dravonix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.WeakReference;

/**
 * Loads thumbnails into ImageViews off the main thread: a MediaStore id (its MINI thumbnail), a
 * local file path or a URL, sampled to the fetcher's size, turned by the orientation and kept in
 * the ImageCache. The loading image shows meanwhile; a view that is reused for other data cancels
 * its earlier load.
 */
public class ImageFetcher implements Cloneable {
	Context mContext;
	int mImageSize;
	Bitmap mLoadingBitmap;
	ImageCache mImageCache;
	boolean mExitTasksEarly = false;
	boolean mPauseWork = false;
	final Object mPauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		mContext = context.getApplicationContext();
		mImageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	/** Caches live per directory for the process (see ImageCache), so no retained fragment is needed. */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(cacheParams);
	}

	public ImageCache getmImageCache() {
		return mImageCache;
	}

	/**
	 * @param rounded show the image round, as Util.setRoundedImage does
	 * @param orientation MediaStore orientation in degrees ("0", "90", "180", "270"), may be null
	 */
	public void loadImage(String data, ImageView imageView, boolean rounded, String orientation) {
		if (data == null) {
			imageView.setImageBitmap(mLoadingBitmap);
			return;
		}
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(data) : null;
		if (bitmap != null) {
			show(imageView, bitmap, rounded);
			return;
		}
		BitmapWorkerTask oldTask = getTask(imageView);
		if (oldTask != null) {
			if (data.equals(oldTask.mData))
				return;
			oldTask.cancel(true);
		}
		BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, rounded, orientation);
		imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void show(ImageView imageView, Bitmap bitmap, boolean rounded) {
		if (rounded)
			Util.setRoundedImage(mContext, imageView, bitmap);
		else
			imageView.setImageBitmap(bitmap);
	}

	static BitmapWorkerTask getTask(ImageView imageView) {
		Drawable drawable = imageView == null ? null : imageView.getDrawable();
		return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).mTask.get() : null;
	}

	/** Reads the image itself: MediaStore thumbnail for an id, else the loader for paths and URLs. */
	Bitmap fetch(String data, String orientation) {
		Bitmap bitmap;
		if (Util.isStringValidNumber(data)) {
			bitmap = BitmapHelper.getImage(mContext.getContentResolver(), Integer.parseInt(data));
		} else {
			DisplayImageOptions options = new DisplayImageOptions.Builder().considerExifParams(true).build();
			bitmap = ImageLoaderHelper.getInstance(mContext).loadImageSync(data, new ImageSize(mImageSize, mImageSize), options);
		}
		return bitmap == null ? null : BitmapHelper.getRotatedBitmap(mContext, bitmap, orientation);
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/** While paused (e.g. during a fling) the workers wait before loading. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	public void flushCache() {
		if (mImageCache != null)
			mImageCache.flush();
	}

	public void closeCache() {
		if (mImageCache != null)
			mImageCache.close();
	}

	/** A copy sharing the cache, so its loading image can differ. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		final String mData;
		final boolean mRounded;
		final String mOrientation;
		final WeakReference<ImageView> mImageViewReference;

		BitmapWorkerTask(String data, ImageView imageView, boolean rounded, String orientation) {
			mData = data;
			mRounded = rounded;
			mOrientation = orientation;
			mImageViewReference = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled() || mExitTasksEarly || getAttachedImageView() == null)
				return null;
			Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(mData) : null;
			if (bitmap == null) {
				bitmap = fetch(mData, mOrientation);
				if (bitmap != null && mImageCache != null)
					mImageCache.addBitmapToCache(mData, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null && !isCancelled() && !mExitTasksEarly)
				show(imageView, bitmap, mRounded);
		}

		/** The view, while it still waits for this task. */
		ImageView getAttachedImageView() {
			ImageView imageView = mImageViewReference.get();
			return getTask(imageView) == this ? imageView : null;
		}
	}

	static class AsyncDrawable extends BitmapDrawable {
		final WeakReference<BitmapWorkerTask> mTask;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			mTask = new WeakReference<>(task);
		}
	}
}
