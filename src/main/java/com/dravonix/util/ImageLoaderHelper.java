/*
 * Initializes the process-wide universal-image-loader singleton lazily on the first getInstance
 * call. It sets memory and disk caching, EXIF orientation and a downloader that also reads bare
 * file paths. loadRoundImage goes through getInstance, so it works before any explicit init.
 * destroy tears the singleton down.
 */
package com.dravonix.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's universal-image-loader: cached in memory and on disk, and able to read the plain file
 * paths the app hands over besides URLs.
 */
public class ImageLoaderHelper {

	public static synchronized ImageLoader getInstance(Context context) {
		// The class lock makes this check and the init one step for callers that use this class.
		if (!ImageLoader.getInstance().isInited())
			initWithDefaultConfiguration(context);
		return ImageLoader.getInstance();
	}

	public static synchronized void initWithDefaultConfiguration(Context context) {
		// The loader keeps this context for the process, so a passed-in Activity is not held.
		Context appContext = context.getApplicationContext();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(appContext)
				.defaultDisplayImageOptions(options).imageDownloader(new PathDownloader(appContext)).build());
	}

	public static void destroy() {
		ImageLoader.getInstance().destroy();
	}

	public static void loadRoundImage(String url, ImageView imageView, Activity activity) {
		// These options replace the defaults, so EXIF orientation is not considered for round
		// images.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).build();
		getInstance(activity).displayImage(url, imageView, options);
	}

	/** Reads "/..." paths as files; the loader itself only knows file:// for them. */
	static class PathDownloader extends BaseImageDownloader {
		PathDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			if (imageUri.startsWith("/"))
				return getStreamFromFile(Scheme.FILE.wrap(imageUri), extra);
			return super.getStreamFromOtherSource(imageUri, extra);
		}
	}
}
