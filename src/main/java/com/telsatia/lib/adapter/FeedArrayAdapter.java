/*
 * Binds feed entries to rows: each getView inflates a fresh row, writes the feed's message into
 * the text view and asks the row's AsyncImageView to fetch the photo through the application.
 */
package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;

import java.util.ArrayList;

/**
 * Rows of the feed list: the message and the photo of each feed. The adapter shows the list it is
 * given, so changes made to that list in place appear on notifyDataSetChanged.
 */
public class FeedArrayAdapter extends ArrayAdapter<Feed> {
	private int mLayoutId;

	/**
	 * @param context A context of the application, which must be a YGApplication
	 * @param feeds The feeds to show
	 * @param layoutId The layout of a row, holding tv_feed_message and iv_photo
	 */
	public FeedArrayAdapter(Context context, ArrayList<Feed> feeds, int layoutId) {
		super(context, layoutId, feeds);
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row each time: fetch leaves a recycled row's old photo in place when a feed has no
		// photo URL.
		View row = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
		Feed feed = getItem(position);

		// The row layout must contain tv_feed_message as a TextView, or this line throws.
		TextView tvMessage = (TextView) row.findViewById(R.id.tv_feed_message);
		tvMessage.setText(feed.getMessage());

		AsyncImageView ivPhoto = (AsyncImageView) row.findViewById(R.id.iv_photo);
		// The application context is cast to YGApplication, so a host application of another type
		// fails here with a ClassCastException.
		ivPhoto.fetch(feed.getPhotoUrl(), (YGApplication) getContext().getApplicationContext());

		return row;
	}
}
