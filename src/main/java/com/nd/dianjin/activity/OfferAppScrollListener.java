/*
 * Records the index of the first visible row in the activity's listPosition field on every scroll
 * callback; changes of scroll state are ignored.
 */
package com.nd.dianjin.activity;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/** Tracks user's listView scrolling. */
final class OfferAppScrollListener implements OnScrollListener {

	private OfferAppActivity activity;
	OfferAppScrollListener(OfferAppActivity activity) {
		this.activity = activity;
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Overwritten on each callback, so the field holds the latest first visible position.
		activity.listPosition = firstVisibleItem;
	}
}
