/*
 * Stand-in for the image fetcher of the yixia image loading library, which no registry serves.
 * loadImage shows the default picture, fetches the url off the main thread (through the file
 * cache), decodes it and shows it.
 */
package com.yixia.zi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageFetcher {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private ImageCache mImageCache;
	private volatile boolean mExitTasksEarly = false;

	public ImageFetcher(Context context) {
	}

	public void setImageCache(ImageCache cache) {
		mImageCache = cache;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		if (exitTasksEarly) {
			mExecutor.shutdownNow();
			mMainHandler.removeCallbacksAndMessages(null);
		}
	}

	public void loadImage(final String url, final ImageView view, int defaultRes) {
		view.setImageResource(defaultRes);
		Bitmap cached = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null || mExitTasksEarly) {
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mExitTasksEarly) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		try {
			File file = mImageCache != null ? mImageCache.getCacheFile(url) : File.createTempFile("img", null);
			if (!file.exists()) {
				File part = new File(file.getPath() + ".part");
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				part.renameTo(file);
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
