/*
 * An image view that shows a picture from a URL, taken from the application's image cache when
 * present and otherwise fetched by a request that calls back into receivedResponse or
 * receivedError. Only the request held in imageRequest may change the picture: fetch cancels any
 * earlier one, and the matching callback clears imageRequest and mImageUrl. Downloaded bytes are
 * decoded, shown as a bitmap or a nine-patch, then cached under the URL. A default drawable covers
 * an empty URL or a failed load.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.ImageCache;
import com.telsatia.lib.ws.request.WSRequest;

public class AsyncImageView extends ImageView implements WSRequest.IWSRequestCallback {
	public interface PostLoadCallback {
		public void completedLoadImage(AsyncImageView asyncImage, boolean success);
	}

	private Drawable mDefaultImage = null;
	private PostLoadCallback mPostLoadCallback = null;
	private YGApplication mApplication;
	private WSRequest imageRequest;
	
	private boolean mIs9Patch = false;
	private byte[] mNinePatchChunk = null;
	private String mImageUrl;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns false, so the caller falls back to the default image, when there is no result, no
	 * application, or the bytes don't decode. It reads imageRequest, not rq; receivedResponse has
	 * already checked that they match.
	 */
	private boolean onImageLoaded(WSRequest rq) {
		Object result = imageRequest.getResult();
		if (result == null)
			return false;
		if (mApplication == null)
			return false;
		byte[] buff = (byte[]) result;
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(buff, 0, buff.length);
			if (bmp == null)
				return false;
			if (mIs9Patch) {
				setImageNinePatchDrawable(bmp, mNinePatchChunk);
			} else {
				this.setImageBitmap(bmp);
			}
			this.invalidate();
		} catch (OutOfMemoryError e) {
			throw e;
		}

		// Caching comes only after a successful decode, so undecodable bytes are never stored, and
		// an existing entry for the URL is kept.
		if (mImageUrl == null) return true;
		ImageCache cache = mApplication.getImageCache();
		if (cache == null) return true;
		if (cache.hasKey(mImageUrl)) return true;
		
		cache.addItem(buff, mImageUrl, false);

		return true;
	}

	private void setImageNinePatchDrawable(Bitmap bmp, byte[] chunk) {
		NinePatch np = new NinePatch(bmp, chunk, null);
		NinePatchDrawable npd = new NinePatchDrawable(np);
		setImageDrawable(npd);
	}
	
	/**
	 * The flag and chunk are read when a bitmap is set, so call this before fetch for it to affect
	 * that fetch.
	 */
	public void enable9Patch(boolean enabled, byte[] chunk) {
		mIs9Patch = enabled;
		mNinePatchChunk = chunk;
	}
	
	public void fetch(String url, YGApplication app) {
		// A pending request is cancelled so its late response cannot replace the new image, or
		// the default one.
		if (imageRequest != null) {
			imageRequest.cancel();
			imageRequest = null;
		}
		// With an empty URL or no app, cache and network are skipped; the default image is shown
		// if set, otherwise the current picture stays.
		if (url != null && url.length() > 0 && app != null) {
			this.mApplication = app;
			ImageCache imgCache = mApplication.getImageCache();
			if(imgCache != null) {
				// A cache hit is shown at once and reported as success without any request.
				byte[] data = imgCache.getItemForKey(url);
				if (data != null && data.length > 0) {
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (mIs9Patch) {
						setImageNinePatchDrawable(bmp, mNinePatchChunk);
					} else {
						this.setImageBitmap(bmp);
					}
					if (mPostLoadCallback != null)
						mPostLoadCallback.completedLoadImage(this, true);
					return;
				}
			}
			imageRequest = app.getRequestFactory().createRequestGetImage(this, url);
			if (imageRequest != null) {
				// Set only when a request exists, so onImageLoaded stores the bytes under the URL
				// this request fetched.
				mImageUrl = url;
				imageRequest.submit();
			}
		} else {
			if (mDefaultImage != null) {
				setImageDrawable(mDefaultImage);
			}
		}
	}

	@Override
	public void receivedError(WSRequest rq) {
		if (imageRequest == rq) {
			if (mDefaultImage != null) {
				setImageDrawable(mDefaultImage);
			}
			imageRequest = null;
			mImageUrl = null;
		}
		if (mPostLoadCallback !=  null)
			mPostLoadCallback.completedLoadImage(this, false);
	}

	@Override
	public void receivedResponse(WSRequest rq) {
		if (rq == imageRequest) {
			if (!onImageLoaded(rq)) {
				if (mDefaultImage != null) {
					setImageDrawable(mDefaultImage);
				}
			}
			imageRequest = null;
			mImageUrl = null;
		}
		// True is sent whenever a response arrives, even when decoding failed and the default
		// image is shown, and also for a response that doesn't match imageRequest.
		if (mPostLoadCallback !=  null)
			mPostLoadCallback.completedLoadImage(this, true);
	}

	public void registerPostFetchCallback(PostLoadCallback callback) {
		mPostLoadCallback = callback;
	}

	public void setDefaultImage(int resId) {
		mDefaultImage = getResources().getDrawable(resId);
	}

	/**
	 * The argument is ignored: the one listener slot is cleared whatever is passed.
	 */
	public void unregisterPostFetchCallback(PostLoadCallback callback) {
		mPostLoadCallback = null;
	}
}
