/*
 * Closes the offer list screen when the user presses its close button, by finishing the activity
 * the listener was built with.
 */
package com.nd.dianjin.activity;

import android.view.View;
import android.view.View.OnClickListener;

/** Handles "close" button clicks. */
final class OfferAppCloseClickListener implements OnClickListener {
	
	private OfferAppActivity activity;
	
	OfferAppCloseClickListener(OfferAppActivity activity) {
	    this.activity = activity;
	}

    public final void onClick(View view) {
	    activity.finish();
	}
}
