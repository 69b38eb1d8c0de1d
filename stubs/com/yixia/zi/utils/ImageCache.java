/*
 * Stand-in for the image cache of the yixia image loading library, which no registry serves.
 * Keeps decoded bitmaps in memory and the fetched files in a named folder under the cache dir.
 */
package com.yixia.zi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

public class ImageCache {

	public static class ImageCacheParams {
		final String uniqueName;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	private final LruCache<String, Bitmap> mMemory = new LruCache<String, Bitmap>(32);
	private final File mDir;

	public ImageCache(Context context, ImageCacheParams params) {
		mDir = new File(context.getCacheDir(), params.uniqueName);
		mDir.mkdirs();
	}

	Bitmap getBitmapFromMemCache(String url) {
		return mMemory.get(url);
	}

	void addBitmapToCache(String url, Bitmap bitmap) {
		mMemory.put(url, bitmap);
	}

	File getCacheFile(String url) {
		return new File(mDir, Integer.toHexString(url.hashCode()));
	}
}
