/*
 * Loads the next page of offers when the more button is tapped, disabling the button first so it
 * takes no further taps until something re-enables it.
 */
package com.nd.dianjin.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class OfferAppLoadClickListener implements OnClickListener {
	
	
	private OfferAppActivity activity;
	
	OfferAppLoadClickListener(OfferAppActivity activity) {
		this.activity = activity;
	}
	
    public final void onClick(View view) {
	    activity.moreButton.setEnabled(false);
	    activity.loadNextPage();
	  }

}
