/*
 * Loads icons for offer rows. A cache hit is set at once on the calling thread. Otherwise an
 * AsyncTask fetches and decodes the image in the background, then caches it and sets it on the UI
 * thread. Each loader remembers only its latest task, which cancelTask stops.
 */
package com.nd.dianjin.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an offer icon off the UI thread and sets it on the UI thread. Icons are kept in a small
 * memory cache shared by all loaders, keyed by URL.
 */
public class ImageLoader {

	/**
	 * LruCache counts entries by default, so at most 40 icons are kept and the least recently used
	 * goes first.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

	private final Context context;
	private AsyncTask<Void, Void, Bitmap> task;

	public ImageLoader(Context context) {
		this.context = context;
	}

	/** Shows the icon at url in imageView; name only labels a failure in the log. */
	public void load(final String name, final ImageView imageView, final String url) {
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageDrawable(new BitmapDrawable(context.getResources(), cached));
			return;
		}
		// The pool lets the icons load side by side and not wait behind an APK download.
		task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					LogUtil.e("ImageLoader", "icon of " + name + " not loaded: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// decodeStream gives null on data it cannot decode, so like a failed fetch nothing
				// is cached or shown and a later load of the URL tries again.
				if (bitmap != null) {
					cache.put(url, bitmap);
					imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Cancels the last load, so its icon is never set. */
	public void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
}
