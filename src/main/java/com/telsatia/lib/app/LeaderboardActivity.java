/*
 * Shows a full-screen leaderboard with one tab button per score type, a list of cached scores for
 * the selected type, and a flipping strip of global rank-one feeds. onCreate calls init, which
 * builds the layout, wires the type buttons from the application's metadata table, fills the
 * feeds, binds the list adapter to the shared mLeaders list, selects the first type and asks the
 * server for the global rank tops. Switching types reloads mLeaders from the local
 * leaderboard_scores table and starts a cache update service for that type. The server response
 * updates the application's rank-one players and redraws the feeds. Back and next finish the
 * activity with a result, while onStart and onPause raise the open and close platform events and
 * write log entries.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.LeaderboardArrayAdapterFlip;
import com.telsatia.lib.animation.FeedBounceInterpolator;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The leaderboard screen.<br>
 * 
 * When the back or next button is clicked, this activity calls 
 * {@link #setResult(int, Intent)} with {@link Activity#RESULT_OK} and puts a navigation 
 * flag in the Intent extras (key {@link #EXIT_TYPE}, value {@link #CLICK_BACK} or 
 * {@link #CLICK_NEXT}) before finishing.
 */
public class LeaderboardActivity extends Activity implements WSRequest.IWSRequestCallback 
{
	/** Exit type: the back button was clicked */
	public static final int CLICK_BACK = 1;
	
	/** Exit type: the next button was clicked */
	public static final int CLICK_NEXT = 2;
	
	/** The Intent extra key for what type of exit happened */
	public static final String EXIT_TYPE = "ExitType";
	
	/** The optional intent extra key for a different layout id */
	public static final String LAYOUT_ID = "LayoutId";
	
	/** The optional intent extra key for the leaderboard type to show first */
	public static final String LEADERBOARD_TYPE = "LeaderboardType";
	
	/**
	 * Prefix of every log tag this screen writes, giving tags such as "leaderboard.next.click",
	 * "leaderboard.start" or "leaderboard.type.<name>.click".
	 */
	public static final String LOG_TAG_PREFIX = "leaderboard";
	
	/** The layout id of a leaderboard score */
	protected int mID_LAYOUT_LEADERBOARD_ITEM = R.layout.leaderboard_item_flip;
	
	/** The layout id of the leaderboard screen */
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
	
	/** The score type of the current leaderboard tab */
	private int mLeaderboardType = 0;
	
	/** The id of the layout used to load this  activity */
	private int mLayoutId = mID_LAYOUT_LEADERBOARD_SCREEN;
	
	/** The "back" button on this screen */
	private ImageButton mbtnBack;
	
	/** The "next" button on this screen */
	private ImageButton mbtnNext;
	
	/** A map between the leaderboard type button and the leaderboard type id */
	protected HashMap<ImageButton, Integer> mlbTypeButtons = new HashMap<ImageButton, Integer>();
	
	/** A map between the leaderboard type id and the leaderboard type name */
	protected HashMap<Integer, String> mlbTypeNames = new HashMap<Integer, String>();
	
	/** The flipper that rotates the leaderboard feeds */ 
	private ViewFlipper mflpFeed;
	
	/**
	 * Rows for the selected type, ordered by score from highest down. The adapter holds this same
	 * list, so loadCachedLeaderboard refills it in place rather than assigning a new one; a new
	 * list would leave the adapter showing the old rows.
	 */
	private ArrayList<Player> mLeaders = new ArrayList<Player>();
	
	/** The start is told once, as the end is: not again when the screen comes back from the background */
	private boolean mStartTold = false;
	
	//attributes for List View
	private ListView mlvLeaderboard;
	/**
	 * Created in init after refreshFeeds but before switchLeaderboard, which calls setScoreType
	 * and notifyDataSetChanged on it.
	 */
	private LeaderboardArrayAdapterFlip mlvAdapter;
	
	/**
	 * Non-null only while a global rank tops request is pending: set when it is created, cleared
	 * by either callback, and cancelled in onDestroy. The callbacks compare against it by
	 * reference to tell this request from others.
	 */
	private WSRequest mrequestGlobalRankTops;
	
	/**
	 * Shared by all type buttons. The clicked view is looked up in mlbTypeButtons, so a view not
	 * registered there does nothing, and a click on the type already shown neither switches nor
	 * logs.
	 */
	protected OnClickListener mlistenerOnClickType = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer nextTypeId = mlbTypeButtons.get(v);
			if (nextTypeId != null) {
				if(mLeaderboardType != nextTypeId) {
					switchLeaderboard(nextTypeId);
					String typeName = mlbTypeNames.get(nextTypeId);
					YGLogManager.getInstance().addLog(
							LOG_TAG_PREFIX + ".type." +	typeName + ".click", "", System.currentTimeMillis());
				}
			}
		}
	};
	
	/**
	 * Order matters here: setContentView must run before any findViewById, the flipper must exist
	 * before refreshFeeds, and the adapter must exist before switchLeaderboard uses it.
	 */
	private void init() 
	{
		YGApplication app = (YGApplication)getApplication();
		int numLeaderboardType = app.getNumLeaderboardType();
		int[][] leaderboardTypeMetaData = app.getLeaderboardTypeMetaData();
		int initialType = app.getLastPlayedLeaderboardType();
		
		Intent intent = getIntent();
		if (intent != null) {
			// An intent extra overrides the application's last played type; without the extra that
			// value is kept, and without LAYOUT_ID the default screen layout is used.
			initialType = intent.getIntExtra(LEADERBOARD_TYPE, initialType);
			mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);
		}
		
		this.setContentView(mLayoutId);

		Resources resources = getResources();
		// Each metadata row gives a button id, a type id and a name string. Every row's button id
		// must exist in the loaded layout, since the button found is used with no null check.
		for (int i = 0; i < numLeaderboardType; i++) {
			ImageButton btnType = (ImageButton)this.findViewById(leaderboardTypeMetaData[i][YGApplication.LB_BUTTON]);
			mlbTypeButtons.put(btnType, leaderboardTypeMetaData[i][YGApplication.LB_TYPE]);
			mlbTypeNames.put(leaderboardTypeMetaData[i][YGApplication.LB_TYPE], resources.getString(leaderboardTypeMetaData[i][YGApplication.LB_TYPE_STRING]));
			btnType.setOnClickListener(mlistenerOnClickType);
		}
		

		//button initialise
		mbtnNext = (ImageButton)this.findViewById(R.id.btn_navi_next);
		mbtnNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".next.click", "", System.currentTimeMillis());
				setResult(RESULT_OK, new Intent(null, Uri.parse("content://dummy"))
				.putExtra(EXIT_TYPE, CLICK_NEXT));
				LeaderboardActivity.this.finish();
			}
		});
		
		mbtnBack = (ImageButton)this.findViewById(R.id.btn_navi_back);
		// The back button is optional in the layout and is wired only when present, unlike the
		// next button.
		if(mbtnBack != null) {
			mbtnBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".back.click", "", System.currentTimeMillis());
					setResult(RESULT_OK, new Intent(null, Uri.parse("content://dummy"))
					.putExtra(EXIT_TYPE, CLICK_BACK));
					LeaderboardActivity.this.finish();
				}
			});
		}
		
		//feed flipper initialise 
		mflpFeed= (ViewFlipper)findViewById(R.id.flipper_feeds);
		// Incoming feeds slide in over 400 ms with the bounce interpolator; the outgoing animation
		// keeps the duration from its resource.
		Animation feedsPushLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		feedsPushLeftIn.setDuration(400);
		feedsPushLeftIn.setInterpolator(new FeedBounceInterpolator());
		mflpFeed.setInAnimation(feedsPushLeftIn);
		mflpFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		
		//leaderboard adapter
		refreshFeeds();
		mlvLeaderboard = (ListView)findViewById(R.id.lv_leader_board);
		mlvAdapter = new LeaderboardArrayAdapterFlip(getApplication(), mLeaders, mID_LAYOUT_LEADERBOARD_ITEM, mLeaderboardType);
		mlvLeaderboard.setAdapter(mlvAdapter);
		
		// mLeaderboardType starts at 0, so an initial type of 0 skips the button image and cache
		// service step in switchLeaderboard and only loads the cached list.
		switchLeaderboard(initialType);
		
		loadGlobalRankTopsFromServer();
	}
	
	/**
	 * Load the cached leaderboard score data into a list of {@link Player}
	 */
	private void loadCachedLeaderboard()
	{
		YGApplication app = (YGApplication)getApplication();
		// Rows are filtered to the current type and sorted by score, highest first, so list
		// position follows score order.
		Cursor cursor = app.getReadableDatabase().query("leaderboard_scores", null, "leaderboard_type='" + mLeaderboardType + "'", null, null, null, "score DESC");
		if(cursor != null) {
			// Emptied first, so a type with no cached rows shows none of another type's
			mLeaders.clear();
			// The first row is read after moveToFirst and the rest in the loop below; both build
			// the same Player and Score pair, so a column change has to be made in both places.
			if(cursor.moveToFirst()) {
				
				//first data
				int yoinkId = cursor.getInt(cursor.getColumnIndex("yoink_id"));
				long globalRank = cursor.getLong(cursor.getColumnIndex("global_rank"));
				long friendRank = cursor.getLong(cursor.getColumnIndex("friend_rank"));
				String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
				String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
				String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
				String photoUrl1 = cursor.getString(cursor.getColumnIndex("photo_1"));
				String photoUrl2 = cursor.getString(cursor.getColumnIndex("photo_2"));
				long score = cursor.getLong(cursor.getColumnIndex("score"));
				
				long createdTime = cursor.getLong(cursor.getColumnIndex("created_time"));
				long modifiedTime = cursor.getLong(cursor.getColumnIndex("modifieded_time"));
				long serverTime = cursor.getLong(cursor.getColumnIndex("server_time"));
				
				Player m = new Player();
				Score s = null;
				m.setYoinkId(yoinkId);
				m.setFirstName(firstName);
				m.setLastName(lastName);
				m.setNickname(nickName);
				m.setPhotoUrl1(photoUrl1);
				m.setPhotoUrl2(photoUrl2);
				m.setCreatedTime(createdTime);
				m.setModifiedTime(modifiedTime);
				s = new Score();
				s.setYoinkId(yoinkId);
				// The score type comes from the current tab rather than from the row, and the
				// Score's created time is taken from the server_time column.
				s.setScoreType(mLeaderboardType);
				s.setScore(score);
				s.setGlobalRank(globalRank);
				s.setFriendRank(friendRank);
				s.setCreatedTime(serverTime);
				m.setScore(s);
				mLeaders.add(m);
				
				while(cursor.moveToNext()) {
					yoinkId = cursor.getInt(cursor.getColumnIndex("yoink_id"));
					globalRank = cursor.getLong(cursor.getColumnIndex("global_rank"));
					friendRank = cursor.getLong(cursor.getColumnIndex("friend_rank"));
					nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
					firstName = cursor.getString(cursor.getColumnIndex("first_name"));
					lastName = cursor.getString(cursor.getColumnIndex("last_name"));
					score = cursor.getLong(cursor.getColumnIndex("score"));
					photoUrl1 = cursor.getString(cursor.getColumnIndex("photo_1"));
					photoUrl2 = cursor.getString(cursor.getColumnIndex("photo_2"));
					createdTime = cursor.getLong(cursor.getColumnIndex("created_time"));
					modifiedTime = cursor.getLong(cursor.getColumnIndex("modifieded_time"));
					serverTime = cursor.getLong(cursor.getColumnIndex("server_time"));
					
					m = new Player();
					s = null;
					m.setYoinkId(yoinkId);
					m.setFirstName(firstName);
					m.setLastName(lastName);
					m.setNickname(nickName);
					m.setPhotoUrl1(photoUrl1);
					m.setPhotoUrl2(photoUrl2);
					m.setCreatedTime(createdTime);
					m.setModifiedTime(modifiedTime);
					s = new Score();
					s.setYoinkId(yoinkId);
					s.setScoreType(mLeaderboardType);
					s.setScore(score);
					s.setGlobalRank(globalRank);
					s.setFriendRank(friendRank);
					s.setCreatedTime(serverTime);
					m.setScore(s);
					mLeaders.add(m);
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Request the global rank top scores from the server.
	 */
	private void loadGlobalRankTopsFromServer()
	{
		// Only one request is pending at a time; a call while one is pending does nothing.
		if(mrequestGlobalRankTops == null) {
			YGApplication app = (YGApplication)getApplication();
			mrequestGlobalRankTops = app.getRequestFactory().createRequestGetGlobalRankTops(this, app.getAppId());
			// The factory may return null, in which case nothing is submitted and the field stays
			// null.
			if(null != mrequestGlobalRankTops) {
				mrequestGlobalRankTops.submit();
			}
		}
	}
	
	/**
	 * Called after the server has responded to the request for global rank top scores
	 * 
	 * @param request The service request for the global rank top scores 
	 */
	private void onGlobalRankTopsLoadedFromServer(WSRequest request) {
		Object result = request.getResult();
		if (result != null) {
			// The result is cast to a JSONArray holding one leader entry per element.
			LeaderboardScoreArray leaders = new LeaderboardScoreArray((JSONArray) result);
			int numLeader = leaders.length();
			LeaderboardScoreObject leader;
			int scoreType;
			Score s;
			
			YGApplication appContext = (YGApplication)getApplication();
			for (int i = 0; i < numLeader; i++) {
				leader = leaders.get(i);
				
				if (leader != null) {
					scoreType = leader.getScoreType();
					// Each leader is written into the application's rank-one Player for its score
					// type, which refreshFeeds reads afterwards; a type with no such Player is
					// skipped.
					Player globalRank1Player = appContext.getGlobalRank1Player(scoreType);
					if (globalRank1Player != null) {
						globalRank1Player.setYoinkId(leader.getYoinkId());
						globalRank1Player.setNickname(leader.getNickName());
						globalRank1Player.setFirstName(leader.getFirstName());
						globalRank1Player.setLastName(leader.getLastName());
						globalRank1Player.setPhotoUrl1(leader.getPhotoUrl1());
						globalRank1Player.setPhotoUrl2(leader.getPhotoUrl2());
						
						// An existing Score for the type is updated in place; otherwise a new one
						// is attached, so that type's feed text is filled on the next refresh.
						s = globalRank1Player.getScore(scoreType);
						if(s != null) {
							s.setYoinkId(leader.getYoinkId());
							s.setScoreType(scoreType);
							s.setScore(leader.getScore());
							s.setGlobalRank(leader.getGlobalRank());
							s.setFriendRank(leader.getFriendRank());
							s.setCreatedTime(leader.getTimeEarned());
						} else {
							s = new Score();
							s.setYoinkId(leader.getYoinkId());
							s.setScoreType(scoreType);
							s.setScore(leader.getScore());
							s.setGlobalRank(leader.getGlobalRank());
							s.setFriendRank(leader.getFriendRank());
							s.setCreatedTime(leader.getTimeEarned());
							globalRank1Player.setScore(s);
						}
					}
				}
			}
			
			refreshFeeds();
		}
	}
	
	/**
	 * Reset features as well as refresh the feeds
	 */
	private void refreshFeeds(){
		// Flipping stops while the feed texts are rewritten and restarts once all of them are set.
		mflpFeed.stopFlipping();
		
		YGApplication appContext = (YGApplication)getApplication();
		int numLeaderboardType = appContext.getNumLeaderboardType();
		int[][] leaderboardTypeMetaData = appContext.getLeaderboardTypeMetaData();
		Resources res= getResources();
		String feedGlobalOne = res.getString(R.string.leaderboard_feed_global_rank_one);
		String noScore = res.getString(R.string.leaderboard_no_score);
		
		for (int i = 0; i < numLeaderboardType; i++) {
			int scoreType = leaderboardTypeMetaData[i][YGApplication.LB_TYPE];
			String scoreTypeName = res.getString(leaderboardTypeMetaData[i][YGApplication.LB_NAME]);
			
			Player globalRank1Player = appContext.getGlobalRank1Player(scoreType);
			Score globalRank1Score = globalRank1Player.getScore(scoreType);
			
			// A type whose rank-one Player has no Score for it keeps whatever text its feed view
			// already shows.
			if(globalRank1Score != null) {
				long points = globalRank1Score.getScore();
				String scorePoints = noScore;
				// Points of zero or less show the no-score string: 0 gives noScore, 1500 gives
				// "1500".
				if(points > 0){
					scorePoints = String.valueOf(points);
				}
			
				// The format string is given the type name, the player's nickname and the points,
				// in that order.
				String globalRank1Feed = String.format(feedGlobalOne, scoreTypeName, globalRank1Player.getNickname(), scorePoints);
				TextView txvFeed = (TextView)this.findViewById(leaderboardTypeMetaData[i][YGApplication.LB_FEED_G1]);
				txvFeed.setText(globalRank1Feed);
			}
		}
		
		mflpFeed.startFlipping();
	}
	
	/**
	 * The loading view is shown and hidden within this one call, around a synchronous database
	 * read and the adapter refresh.
	 */
	private void refreshLeaderboard()
	{
		//show the loading indicator while the cached scores are loaded
		findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
		loadCachedLeaderboard();
		mlvAdapter.notifyDataSetChanged();
		findViewById(R.id.pb_loading).setVisibility(View.GONE);
	}
	
	/**
	 * Only a change of type updates the button images and the adapter's score type and starts a
	 * LeaderboardCacheUpdateService for the new type; the cached list is reloaded and scrolled in
	 * every case.
	 */
	private void switchLeaderboard(int leaderboardType) 
	{		
		if(leaderboardType != mLeaderboardType) {
			YGApplication appContext = (YGApplication)getApplication();
			int numLeaderboardType = appContext.getNumLeaderboardType();
			int[][] leaderboardTypeMetaData = appContext.getLeaderboardTypeMetaData();
			
			for (int i = 0; i < numLeaderboardType; i++) {
				ImageButton btnType = (ImageButton)this.findViewById(leaderboardTypeMetaData[i][YGApplication.LB_BUTTON]);
				// The button whose type matches gets the selected image and every other button
				// gets the default one.
				if(leaderboardType == leaderboardTypeMetaData[i][YGApplication.LB_TYPE]){
					btnType.setImageResource(leaderboardTypeMetaData[i][YGApplication.LB_BUTTON_IMG_SELECTED]);//enable
				}
				else
					btnType.setImageResource(leaderboardTypeMetaData[i][YGApplication.LB_BUTTON_IMG_DEFAULT]);//disable
			}
			
			mLeaderboardType = leaderboardType;
			mlvAdapter.setScoreType(mLeaderboardType);
			LeaderboardCacheUpdateService lbcuService = new LeaderboardCacheUpdateService(appContext, mLeaderboardType, null);
			lbcuService.start();
		}
		refreshLeaderboard();
		//Scroll
		int pos = mlvAdapter.getPlayersPosition();
		if(pos > 0) {
			mlvLeaderboard.setSelection(pos);
		}
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, which init calls, because Android
		// rejects feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		init();
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// A request still pending is cancelled here; one that already completed was cleared by its
		// callback.
		if(mrequestGlobalRankTops != null) {
			mrequestGlobalRankTops.cancel();
		}
		
		super.onDestroy();
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// The end event and the log upload run only when the activity is leaving for good, not
		// when another screen covers it. onStart raises event 3 once, the first time the screen
		// becomes visible.
		if(isFinishing()) {
			
			YGApplication app = (YGApplication)getApplication();
			
			YGPlatformEventManager pfEventManager = app.getPFEventManager();
			if(pfEventManager != null) {
				pfEventManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_LEADERBOARD, null);
			}
			
			// The end log records the type shown when the screen closes, then postLogs is called
			// for the queued entries.
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "type:" + mLeaderboardType, System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Later starts of the same instance return here, so the open event and start log come once
		// per activity instance.
		if(mStartTold) {
			return;
		}
		mStartTold = true;
		YGApplication app = (YGApplication)getApplication();
		
		YGPlatformEventManager pfEventManager = app.getPFEventManager();
		if(pfEventManager != null) {
			pfEventManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_LEADERBOARD, null);
		}
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "type:" + mLeaderboardType, System.currentTimeMillis());
	}
	
	/** (non-Javadoc)
	 * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedError(com.telsatia.lib.ws.request.WSRequest)
	 */
	@Override
	public void receivedError(WSRequest request) {
		// Clearing the field lets a later loadGlobalRankTopsFromServer call create a new request;
		// errors for other requests are ignored.
		if(request == mrequestGlobalRankTops) {
			mrequestGlobalRankTops = null;
		}
	}
	
	/** (non-Javadoc)
	 * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedResponse(com.telsatia.lib.ws.request.WSRequest)
	 */
	@Override
	public void receivedResponse(WSRequest request) {
		if (request == mrequestGlobalRankTops) {
			// The field is cleared only after the response is handled, so it is still set while
			// onGlobalRankTopsLoadedFromServer runs.
			onGlobalRankTopsLoadedFromServer(request);
			mrequestGlobalRankTops = null;
		}
	}
}
