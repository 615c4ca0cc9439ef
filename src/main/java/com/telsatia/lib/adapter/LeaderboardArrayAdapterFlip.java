/*
 * Binds players to leaderboard rows. getView inflates a fresh LeaderboardItemView and fills it
 * with the player, the rank derived from the position and the score type. It highlights the row
 * when the player is the current one, and getPlayersPosition uses the same test to find that row.
 */
package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.LeaderboardItemView;

import java.util.ArrayList;

/**
 * Rows of the leaderboard list, each a LeaderboardItemView with flipping photos. The players are
 * in rank order, highest score first, so a row's rank is its position plus one. The current
 * player's row is highlighted.
 */
public class LeaderboardArrayAdapterFlip extends ArrayAdapter<Player> {
	private int mLayoutId;
	private int mScoreType;

	/**
	 * @param context A context of the application, which must be a YGApplication
	 * @param players The players to show, in rank order
	 * @param layoutId The layout of a row, whose root is a LeaderboardItemView
	 * @param scoreType The score type shown
	 */
	public LeaderboardArrayAdapterFlip(Context context, ArrayList<Player> players, int layoutId, int scoreType) {
		super(context, layoutId, players);
		mLayoutId = layoutId;
		mScoreType = scoreType;
	}

	/**
	 * Gets the position of the current player's row
	 *
	 * @return The position, or -1 when the player is not in the list
	 */
	public int getPlayersPosition() {
		// A linear scan that returns the first match, so with duplicate ids the higher-ranked row
		// wins.
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if (isCurrentPlayer(getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row each time; setContents starts its photo flip cycle.
		LeaderboardItemView row = (LeaderboardItemView) LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
		Player player = getItem(position);

		// Position 0 is rank 1; position 9 is rank 10.
		row.setContents(player, position + 1, mScoreType);
		if (isCurrentPlayer(player)) {
			row.setHighlighted(LeaderboardItemView.SCORE_PLAYER);
		} else {
			row.setHighlighted(LeaderboardItemView.SCORE_OTHER);
		}

		return row;
	}

	/**
	 * Sets the score type shown; takes effect on the next notifyDataSetChanged.
	 *
	 * @param scoreType The score type
	 */
	public void setScoreType(int scoreType) {
		// Rows already built keep the old type until the list redraws them.
		mScoreType = scoreType;
	}

	/**
	 * A yoink id of 0 or below is never taken for the current player, as in
	 * LeaderboardCacheUpdateService.
	 */
	private boolean isCurrentPlayer(Player player) {
		// The player is read from the application on every call, so a change of current player
		// shows on the next redraw.
		Player me = ((YGApplication) getContext().getApplicationContext()).getPlayer();
		// Example: a row with yoink id 0 while the current player also has 0 is not highlighted.
		return player.getYoinkId() > 0 && player.getYoinkId() == me.getYoinkId();
	}
}
