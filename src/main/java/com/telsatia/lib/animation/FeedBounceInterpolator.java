/*
 * Maps animation time to progress in two phases, a quadratic run-in and a sine dip.
 */
package com.telsatia.lib.animation;

import android.view.animation.Interpolator;

/**
 * Accelerates to the end value, then bounces back a little and settles on it.
 */
public class FeedBounceInterpolator implements Interpolator {
	/** Part of the time spent reaching the end value; the bounce takes the rest */
	private static final float ARRIVAL = 0.7f;

	/** How far back the bounce goes, as a part of the whole change */
	private static final float BOUNCE_HEIGHT = 0.08f;

	@Override
	public float getInterpolation(float input) {
		if (input < ARRIVAL) {
			float x = input / ARRIVAL;
			// Example: input 0.35 gives x 0.5 and progress 0.25; at 0.7 it reaches 1.
			return x * x;
		}
		// A half sine wave: back by BOUNCE_HEIGHT at the middle of the bounce, at 1 again at the end.
		float x = (input - ARRIVAL) / (1.0f - ARRIVAL);
		// Example: input 0.85 gives x 0.5 and progress 0.92.
		return 1.0f - BOUNCE_HEIGHT * (float) Math.sin(Math.PI * x);
	}
}
