/*
 * Fetches pictures by address on a new thread for each cache miss, keeps them in a soft-referenced
 * map shared across threads, and hands each one to the caller's ImageCallback on the main thread.
 * loadDrawable answers at once from the map when it can. Otherwise its thread opens the connection
 * through NetworkControl, decodes the bitmap, stores it and posts the callback through a
 * main-looper Handler.
 */
package com.telmevia.joke.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Downloads pictures off the main thread and keeps them by address. Built before the activity is
 * attached, so the constructor only keeps the context.
 */
public class AsyncImageLoader {

	private Context context;
	/**
	 * Soft references let the system reclaim pictures under memory pressure; a cleared entry
	 * counts as a miss and is downloaded again. Every access holds the map's lock, since worker
	 * threads write to it.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * Returns the drawable already held for the address, or null after starting its download;
	 * the callback then gets it on the main thread. A failed download calls nothing.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference != null && softReference.get() != null) {
				return softReference.get();
			}
		}
		// Two requests for the same address made before either finishes start two downloads; the
		// later one overwrites the map entry.
		new Thread() {
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable == null) {
					return;
				}
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private Drawable loadImageFromUrl(String imageUrl) {
		try {
			HttpURLConnection conn = NetworkControl.openConnection(context, imageUrl);
			// Any status other than 200, a body that BitmapFactory cannot decode, or any exception
			// while connecting or reading yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
