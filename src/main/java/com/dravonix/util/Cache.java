/*
 * Holds a single process-wide LRU bitmap cache keyed by string, created on the first getInstance
 * call.
 */
package com.dravonix.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class Cache {

	private LruCache<String,Bitmap> mMemoryCache;

	private static Cache instance;

	private Cache() {
		// The budget is one eighth of the maximum heap in kilobytes, so a 256 MB heap gives 32768
		// KB.
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			// Each entry's cost is its pixel bytes in whole kilobytes, matching the units of the
			// budget.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static Cache getInstance(){
		if (instance == null)
			instance = new Cache();

		return instance;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry for a key is kept, so adding the same key again does nothing.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}


	public LruCache<String,Bitmap> getLru(){
		return mMemoryCache;
	}

}
