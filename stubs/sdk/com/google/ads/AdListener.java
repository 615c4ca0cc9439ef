/*
 * Stand-in for the ad service's AdListener (com.google.ads.AdListener), with the callbacks that
 * FeedOverlay implements. The ad service is not served here.
 */
package com.google.ads;

/**
 * Told what happens to an ad.
 */
public interface AdListener {
	public void onDismissScreen(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	public void onLeaveApplication(Ad ad);

	public void onPresentScreen(Ad ad);

	public void onReceiveAd(Ad ad);
}
