package com.dravonix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Thumbnails kept in memory (an LruCache sized as a share of the heap) and on disk (one PNG per
 * key, named by its MD5, in the cache directory named by the params). One cache per directory for
 * the whole process, so screens that use the same directory share it and it outlives
 * configuration changes.
 */
public class ImageCache {
	static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
	static final HashMap<String, ImageCache> sCaches = new HashMap<>();

	final LruCache<String, Bitmap> mMemoryCache;
	final File mDiskCacheDir;

	public static class ImageCacheParams {
		File diskCacheDir;
		int memCacheSizeKb = Constants.MEMORY_CACHE_SIZE / 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/** Memory cache size as a share (0.01 to 0.8) of the app's maximum heap. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
	}

	static synchronized ImageCache getInstance(ImageCacheParams params) {
		String path = params.diskCacheDir.getAbsolutePath();
		ImageCache cache = sCaches.get(path);
		if (cache == null) {
			cache = new ImageCache(params);
			sCaches.put(path, cache);
		}
		return cache;
	}

	File diskFile(String key) {
		return new File(mDiskCacheDir, new Md5FileNameGenerator().generate(key));
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		mMemoryCache.put(key, bitmap);
		File file = diskFile(key);
		if (file.exists())
			return;
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	/** Reads the key's file back; a hit is kept in memory again. */
	public Bitmap getBitmapFromDiskCache(String key) {
		File file = diskFile(key);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		if (bitmap != null)
			mMemoryCache.put(key, bitmap);
		return bitmap;
	}

	/** Deletes the least recently written files past DISK_CACHE_SIZE. */
	public void flush() {
		File[] files = mDiskCacheDir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				long difference = file2.lastModified() - file1.lastModified();
				return difference > 0 ? 1 : difference < 0 ? -1 : 0;
			}
		});
		long size = 0;
		for (File file : files) {
			size += file.length();
			if (size > DISK_CACHE_SIZE)
				file.delete();
		}
	}

	/** Trims the disk and releases the memory; the files stay for the next screen. */
	public void close() {
		flush();
		mMemoryCache.evictAll();
	}
}
