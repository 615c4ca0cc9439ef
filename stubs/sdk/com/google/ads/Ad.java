/*
 * Stand-in for the ad service's Ad (com.google.ads.Ad): what an AdListener is told about.
 * The ad service is not served here.
 */
package com.google.ads;

/**
 * An ad that reports to an AdListener.
 */
public interface Ad {
}
