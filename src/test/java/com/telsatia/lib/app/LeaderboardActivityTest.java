/*
 * Drives the leaderboard screen from start to finish under Robolectric. Players are first
 * registered and scored on a local platform server, and both leaderboard types are copied into the
 * cache by the cache update service. The screen is then built for type 1 and checked in the order
 * a user meets it: the list rows and the highlighted row, the photo flip after main-looper time
 * passes, the rank-one feed texts that arrive later, tab switching, an emptied cache, and the back
 * and next buttons that set the result and finish the screen.
 */
package com.telsatia.lib.app;

import static com.telsatia.lib.TestEnvironment.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.example.ExampleApplication;
import com.telsatia.lib.R;
import com.telsatia.lib.TestEnvironment;
import com.telsatia.lib.animation.Rotate3dAnimation;
import com.telsatia.lib.database.LeaderboardCacheUpdateServiceTest;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.LeaderboardItemView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LeaderboardActivityTest {
	/**
	 * A fresh server is started for each test and stopped in tearDown; the test also stops it
	 * partway so that no later fetch can refill the cache.
	 */
	private PlatformServer mServer;
	private YGApplication mApp;

	@Before
	public void setUp() throws Exception {
		mServer = TestEnvironment.startPlatform();
		mApp = (YGApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * The adapter's items are Player objects, so this cast holds only while the list is backed by
	 * players.
	 */
	private static Player row(ListView list, int position) {
		return (Player) list.getItemAtPosition(position);
	}

	/** Cached scores with the player's row highlighted and photos flipping, rank-one feeds from the server, type tabs, next/back. */
	@Test
	public void leaderboardScreen() throws Exception {
		// Zoe (1200) and Bob (500) score in type 1 and Max (70) only in type 2, so type 1 lists
		// two rows and type 2 lists one.
		LeaderboardCacheUpdateServiceTest.addPlayer(mServer, "zoe@x", 1, 1200);
		int bob = LeaderboardCacheUpdateServiceTest.addPlayer(mServer, "bob@x", 1, 500);
		LeaderboardCacheUpdateServiceTest.addPlayer(mServer, "max@x", 2, 70);
		// the player is Bob; the cache holds the server's leaderboards, as after a game over
		mApp.getPlayer().setYoinkId(bob);
		// Both types are cached before the screen is built; the arcade tab later shows Max's row,
		// which only this loop put into the cache.
		for (int type = 1; type <= 2; type++) {
			LeaderboardCacheUpdateServiceTest.update(mApp, type);
		}
		Intent intent = new Intent(mApp, LeaderboardActivity.class).putExtra(LeaderboardActivity.LEADERBOARD_TYPE, 1);
		// setup() runs create, start and resume, so the list is filled before the assertions below
		// read it.
		Activity screen = Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();

		ListView list = screen.findViewById(R.id.lv_leader_board);
		assertEquals(2, list.getCount());
		assertEquals("zoe", row(list, 0).getNickname());
		assertEquals(500, row(list, 1).getScore(1).getScore());
		// Each row view is built with no view to convert, so its state comes only from its own
		// item and not from a recycled view.
		View other = list.getAdapter().getView(0, null, list);
		View mine = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, other.findViewById(R.id.iv_leaderboard_item_background).getVisibility());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_leaderboard_item_background).getVisibility());
		assertEquals("#2", ((TextView) mine.findViewById(R.id.tv_rank_friend)).getText().toString());
		View photos = mine.findViewById(R.id.grp_photo);
		// The photo flip is scheduled on the main looper; until 2100 ms of looper time pass, no
		// animation would be recorded on the photo group.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(shadowOf(photos).getAnimations().get(0) instanceof Rotate3dAnimation);
		// a row given new contents flips once, with no cycle left over from the old; a last name
		// may be empty
		Player zoe = row(list, 0);
		zoe.setFirstName("Zoe");
		zoe.setLastName("");
		LeaderboardItemView reused = (LeaderboardItemView) list.getAdapter().getView(0, null, list);
		reused.setContents(zoe, 1, 1);
		assertEquals("", ((TextView) reused.findViewById(R.id.tv_playername)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		View reusedPhotos = reused.findViewById(R.id.grp_photo);
		// Exactly one animation after the same delay shows that setContents replaced the earlier
		// flip schedule instead of adding a second one.
		assertEquals(1, shadowOf(reusedPhotos).getAnimations().size());

		TextView classicFeed = screen.findViewById(R.id.tv_lb_g1_type1);
		TextView arcadeFeed = screen.findViewById(R.id.tv_lb_g1_type2);
		// The feed texts are filled in later, so the test polls until Zoe's name appears before it
		// compares the exact strings.
		await("the rank-one feeds", () -> classicFeed.getText().toString().contains("zoe"));
		assertEquals("Classic: zoe is number one worldwide with 1200", classicFeed.getText().toString());
		assertEquals("Arcade: max is number one worldwide with 70", arcadeFeed.getText().toString());

		ImageButton classic = screen.findViewById(R.id.btn_lb_type1);
		ImageButton arcade = screen.findViewById(R.id.btn_lb_type2);
		// getCreatedFromResId shows which drawable resource the tab holds, which is how the
		// selected and plain tab states are told apart.
		assertEquals(R.drawable.example_tab_classic_selected, shadowOf(classic.getDrawable()).getCreatedFromResId());
		arcade.performClick();
		assertEquals(R.drawable.example_tab_classic, shadowOf(classic.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.example_tab_arcade_selected, shadowOf(arcade.getDrawable()).getCreatedFromResId());
		// After the arcade click only Max's row is listed, and his score is shown as the plain
		// text "70".
		assertEquals(1, list.getCount());
		assertEquals("70", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_score)).getText().toString());
		// a type whose cache holds no rows shows none of the other type's (the server, gone, refills nothing)
		mServer.stop();
		// With the server stopped and the type-1 rows deleted straight from the table, the classic
		// click has nothing it could show, so the list must be empty.
		mApp.getWritableDatabase().delete("leaderboard_scores", "leaderboard_type=1", null);
		classic.performClick();
		assertEquals(0, list.getCount());

		ShadowActivity shadow = shadowOf(screen);
		// Back is pressed first, giving RESULT_OK with CLICK_BACK; the next click then replaces
		// the exit type with CLICK_NEXT on the same result intent.
		screen.findViewById(R.id.btn_navi_back).performClick();
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(LeaderboardActivity.CLICK_BACK, shadow.getResultIntent().getIntExtra(LeaderboardActivity.EXIT_TYPE, 0));
		screen.findViewById(R.id.btn_navi_next).performClick();
		assertEquals(LeaderboardActivity.CLICK_NEXT, shadow.getResultIntent().getIntExtra(LeaderboardActivity.EXIT_TYPE, 0));
		assertTrue(screen.isFinishing());
	}
}
