/*
 * Bundles the views and icon loader of one offer row so they travel together as the row's tag.
 */
package com.nd.dianjin.activity;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.dianjin.utility.ImageLoader;

/** The views of one OfferAppAdapter row, kept as the row's tag. */
final class ViewHolder {
	/** True once the row is reused for another entry. */
	boolean recycled;
	ImageLoader imageLoader;
	ImageView iconView;
	TextView nameView;
	TextView detailView;
	Button actionButton;
}
