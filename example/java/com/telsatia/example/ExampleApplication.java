/*
 * Supplies the fixed facts the platform base asks a game for: its id, tag, shown name, launcher
 * class and ad id, the raw resources holding its bundled app config, leaderboard and feeds, and a
 * table describing its two leaderboard types. Every getter returns a constant, so the answers
 * never change while the app runs.
 */
package com.telsatia.example;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;

/**
 * The example game's application: the part of the platform that a game itself writes, its
 * leaderboard types, its names and ids, and its bundled config, leaderboard and feeds.
 */
public class ExampleApplication extends YGApplication {
	public static final int APP_ID = 1001;
	public static final int LB_CLASSIC = 1;
	public static final int LB_ARCADE = 2;

	// type, type string, tab button, my-rank feed (unused), rank-one feed, tab images, shown name
	private static final int[][] LEADERBOARD_TYPES = {
		{ LB_CLASSIC, R.string.example_lb_classic, R.id.btn_lb_type1, 0, R.id.tv_lb_g1_type1,
			R.drawable.example_tab_classic, R.drawable.example_tab_classic_selected, R.string.example_lb_classic_name },
		{ LB_ARCADE, R.string.example_lb_arcade, R.id.btn_lb_type2, 0, R.id.tv_lb_g1_type2,
			R.drawable.example_tab_arcade, R.drawable.example_tab_arcade_selected, R.string.example_lb_arcade_name },
	};

	@Override
	public int[][] getLeaderboardTypeMetaData() {
		return LEADERBOARD_TYPES;
	}

	@Override
	public int getNumLeaderboardType() {
		// The count follows the table's rows, so adding a row adds a leaderboard type without
		// another change here.
		return LEADERBOARD_TYPES.length;
	}

	@Override
	public int getDefaultLeaderboardType() {
		// Must be one of the values in the table's first column.
		return LB_CLASSIC;
	}

	@Override
	public String getAppTag() {
		return "example";
	}

	@Override
	public String getAppName() {
		return "Example Game";
	}

	@Override
	public Class<?> getLauncherActitityClass() {
		return ExampleActivity.class;
	}

	@Override
	public int getAppId() {
		return APP_ID;
	}

	@Override
	public String getAdMobId() {
		return "example-ad-unit";
	}

	@Override
	public int getDefaultAppConfigResId() {
		return R.raw.example_app_config;
	}

	@Override
	public int getDefaultLeaderboardResId() {
		return R.raw.example_leaderboard;
	}

	@Override
	public int getDefaultFeedsResId() {
		return R.raw.example_feeds;
	}
}
