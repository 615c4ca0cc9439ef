/*
 * Stand-in for the ad service's AdView (com.google.ads.AdView), the banner view that FeedOverlay
 * shows to unregistered players. The ad service is not served here: this plain view takes the
 * banner's height, shows a placeholder text when an ad is loaded and tells its listener that an ad
 * was received.
 */
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A banner view for ads.
 */
public class AdView extends TextView implements Ad {
	private AdListener mAdListener;

	/** Delivers a loaded ad; posted by loadAd and removed by stopLoading */
	private final Runnable mDeliverAd = new Runnable() {
		@Override
		public void run() {
			setText("Ad");
			if (mAdListener != null) {
				mAdListener.onReceiveAd(AdView.this);
			}
		}
	};

	/**
	 * @param activity The activity that shows the view
	 * @param adSize The size of the ads shown
	 * @param adUnitId The id of the ad unit the ads come from
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setGravity(Gravity.CENTER);
		// Only the height is used, and adUnitId is ignored; the SDK's view uses the whole size and
		// requests ads for that unit.
		setMinHeight((int) (adSize.mHeight * activity.getResources().getDisplayMetrics().density));
	}

	/**
	 * Loads an ad. It arrives once the view is on screen.
	 *
	 * @param request The ad request
	 */
	public void loadAd(AdRequest request) {
		removeCallbacks(mDeliverAd);
		post(mDeliverAd);
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * Stops an ad load that has not delivered yet.
	 */
	public void stopLoading() {
		removeCallbacks(mDeliverAd);
	}

	/**
	 * Ends the view for good: stops loading and lets go of its listener.
	 */
	public void destroy() {
		stopLoading();
		mAdListener = null;
	}
}
