/*
 * Stand-in for the ad service's AdSize (com.google.ads.AdSize): the size of an ad banner.
 * The ad service is not served here.
 */
package com.google.ads;

/**
 * The size of an ad, in density-independent pixels.
 */
public class AdSize {
	/** A standard banner */
	public static final AdSize BANNER = new AdSize(320, 50);

	/**
	 * The SDK's AdSize exposes these through getWidth and getHeight.
	 */
	final int mWidth;
	final int mHeight;

	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
