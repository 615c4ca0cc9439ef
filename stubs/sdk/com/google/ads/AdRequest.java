/*
 * Stand-in for the ad service's AdRequest (com.google.ads.AdRequest): a request for an ad, and the
 * error codes of a failed one. The ad service is not served here.
 */
package com.google.ads;

/**
 * A request for an ad, given to AdView.loadAd.
 */
public class AdRequest {
	/** Why no ad was received */
	public enum ErrorCode {
		/** The request cannot be served, e.g. it names no ad unit */
		INVALID_REQUEST
	}
}
