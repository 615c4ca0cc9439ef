/*
 * Shows a dialog over the parent activity with a strip at the bottom and an expandable feed list.
 * For users with a token the strip is a rotator that flips through up to five feeds; for others it
 * is an AdMob banner or, in paid apps, a fixed image. The constructor without feeds first fills
 * the list from the local "feeds" table, then asks the server for up to twenty feeds. The server's
 * feeds go to FeedCacheUpdateService, and its success message makes the dialog read the table
 * again and redraw. The rotator and the list adapter both read the same mFeeds object, and back or
 * touch events the dialog leaves unused go to the parent activity.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.telsatia.lib.R;
import com.telsatia.lib.adapter.FeedArrayAdapter;
import com.telsatia.lib.database.FeedCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.request.WSRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the request callback so that receivedResponse and receivedError are called when the
 * feed request started by loadFeedsFromServer ends.
 */
public class FeedOverlay extends Dialog implements WSRequest.IWSRequestCallback {

	/** external resource IDs */
	public static final int LAYOUT_FEED_SCREEN = 1;
	/**
	 * These values are keys for the type argument of setLayoutResource, not layout resource IDs.
	 */
	public static final int LAYOUT_FEED_ITEM = 2;
	public static final int LAYOUT_LEADERBOARD_SCREEN = 3;

	/**
	 * Every log tag starts with this prefix, so ".start" is logged as "feed.start".
	 */
	public static final String LOG_TAG_PREFIX = "feed";

	/** internal parameters */
	private static final int NUM_FEEDS_IN_ROTATOR = 5;
	/**
	 * Number of feeds asked from the server in each request; the rotator shows only the first
	 * NUM_FEEDS_IN_ROTATOR of them.
	 */
	private static final int NUM_IN_FEED_LIST = 20;

	/** members binding external resource */
	protected int mID_LAYOUT_FEED_SCREEN  = R.layout.feed_overlay_screen;
	/**
	 * One item layout serves both the rotator views and the list adapter rows, so changing it
	 * through setLayoutResource rebuilds the whole screen.
	 */
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;

	/** View */
	private RelativeLayout mrlFeedRotator = null;
	private ViewFlipper mflipperFeed = null;
	private RelativeLayout mrlFeedList = null;
	private ListView mlvFeeds = null;
	/**
	 * The adapter is built on the mFeeds object itself, so mFeeds must be changed in place and
	 * never replaced once init has run.
	 */
	FeedArrayAdapter mlvAdapter = null;
	private LinearLayout mbtnMainMenu = null;

	/** view on ads mode */
	private RelativeLayout mrlAds = null;
	private ImageButton mbtnCloseAds = null;
	private AdView madmobView = null;
	private AdRequest madmobRequest = null;
	private TextView mtvAdsMsg = null;
	private ImageView mivPaidAds = null;

	/** members */
	Activity mParent = null;
	/**
	 * The first constructor keeps the caller's list object here, so clear and addAll calls in this
	 * class change that same list.
	 */
	ArrayList<Feed> mFeeds;
	/**
	 * Read in init; the item click listener compares it with the "appid" in a feed's parameters.
	 */
	private int mAppId = 0;

	/** web service */
	private WSRequest mrequestFeeds = null;

	/**
	 * AdListener for the AdMob banner:
	 * shows the error on failure and the close button once an ad is received
	 */
	AdListener mlistenerAds = new AdListener() {

		@Override
		public void onDismissScreen(Ad ad) {
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
			// The error code's text takes the place of the banner in tv_ads_message.
			mtvAdsMsg.setText(error.toString());
		}

		@Override
		public void onLeaveApplication(Ad ad) {
		}

		@Override
		public void onPresentScreen(Ad ad) {
		}

		@Override
		public void onReceiveAd(Ad ad) {
			// The close button appears only after an ad has arrived, and the earlier error text is
			// cleared.
			mbtnCloseAds.setVisibility(View.VISIBLE);
			mtvAdsMsg.setText(null);

		}

	};

	/**
	 * The Handler is bound to the looper of the thread that builds the dialog, so the refresh
	 * triggered by the cache service runs on that thread. Any message other than
	 * CACHE_UPDATE_SUCCESS is ignored.
	 */
	private Handler mhandlerUpdateCache = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FeedCacheUpdateService.CACHE_UPDATE_SUCCESS: // cache update completed
				refreshFeeds();
				break;
			default:
				break;
			}
		}
	};

	OnItemClickListener mlistenerOnFeedItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Feed feed = (Feed)parent.getItemAtPosition(position);
			if (null == feed)
				return;

			int action = feed.getFeedAction();
			// For action 1 the leaderboard opens only when pic.appid equals this app's id. For
			// example, {"pic":{"lbid":4,"appid":12}} with mAppId 12 opens leaderboard 4. When
			// appid is missing, optInt gives 0, so the leaderboard opens only if mAppId is also 0.
			if (1 == action) { // show leaderboard
				int appId = 0;
				int leaderboardId = 0;

				JSONObject actionParams = feed.getFeedActionParamsInJSON();
				if (null != actionParams) {
					JSONObject pic = actionParams.optJSONObject("pic");
					if (null != pic) {
						leaderboardId = pic.optInt("lbid");
						appId = pic.optInt("appid");
					}
				}

				if (appId == mAppId)
					openLeaderboard(leaderboardId);

			} else if (3 == action){ // open app profile
				int appId = 0;
				JSONObject actionParams = feed.getFeedActionParamsInJSON();
				if (null != actionParams) {
					JSONObject pic = actionParams.optJSONObject("pic");
					if (null != pic) {
						appId = pic.optInt("appid");
					}
				}
				// For action 3 the profile opens only for another app with a positive id; for
				// example, appid 7 with mAppId 12 opens profile 7. Actions other than 1 and 3 do
				// nothing.
				if (appId <= 0 || appId == mAppId)
					return;

				openAppProfile(appId);
			}
		}
	};

	/**
	 * constructors
	 */
	public FeedOverlay(Activity context, ArrayList<Feed> feeds) {
		// Uses the given list as it is; this constructor reads no cache and starts no server
		// request.
		super(context, R.style.Theme_SlideInDialog);

		mParent = context;
		mFeeds = feeds;

		init();

	}

	public FeedOverlay(Activity context) {
		super(context, R.style.Theme_SlideInDialog);

		mParent  = context;
		mFeeds = new ArrayList<Feed>();

		init();
		// The cached feeds are shown first; the server's feeds arrive later through the cache
		// service and its handler.
		refreshFeeds();
		loadFeedsFromServer();
	}

	/**
	 * Methods
	 */
	/**
	 * fillFeedRotator:
	 * fill the rotator with the first feeds of mFeeds and restart flipping
	 */
	private void fillFeedRotator() {
		// The count is capped at NUM_FEEDS_IN_ROTATOR: 12 feeds give 5 views, and 3 feeds give 3.
		int count = mFeeds.size();
		
		if ( count > NUM_FEEDS_IN_ROTATOR) {
			count = NUM_FEEDS_IN_ROTATOR; //display only NUM_FEEDS_IN_ROTATOR of feeds
		}
		LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Flipping is stopped and the old views removed, so repeated calls replace the items
		// instead of adding to them.
		mflipperFeed.stopFlipping();
		mflipperFeed.removeAllViews();

		for (int i=0; i < count; i++) {

			Feed feed = mFeeds.get(i);
			// Null entries are skipped, so the flipper can hold fewer views than count.
			if (null == feed)
				continue;

			RelativeLayout item = (RelativeLayout) inflater.inflate(mID_LAYOUT_FEED_ITEM, null);

			TextView tv = (TextView)item.findViewById(R.id.tv_feed_message);
			tv.setLines(2);
			tv.setEllipsize(TruncateAt.END);
			tv.setText(feed.getMessage());

			AsyncImageView iv = (AsyncImageView)item.findViewById(R.id.iv_photo);
			// The photo is fetched asynchronously through the application, so the item can appear
			// before its image.
			iv.fetch(feed.getPhotoUrl(), (YGApplication)mParent.getApplication());

			mflipperFeed.addView(item);
		} 

		mflipperFeed.startFlipping();

	}

	private void hideFeedList() {

		// The rotator slides its items upward while it flips.
		mflipperFeed.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in));
		mflipperFeed.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out));

		mrlFeedRotator.setVisibility(View.VISIBLE);
		mflipperFeed.startFlipping();

		mbtnMainMenu.setVisibility(View.VISIBLE);

		// The list leaves with a 500 ms push-down animation while the rotator and the menu button
		// come back.
		final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_out);
		animation.setDuration(500);
		mrlFeedList.setAnimation(animation);
		mrlFeedList.setVisibility(View.GONE);

	}

	/**
	 * init:
	 * initialize dialog and bind with event, view and data objects
	 */
	private void init() {

		// Must come first, because every findViewById below looks in this layout.
		// setLayoutResource calls init again, which rebuilds the views, the listeners and the
		// AdView.
		setContentView(mID_LAYOUT_FEED_SCREEN);

		YGApplication app = (YGApplication)mParent.getApplication();
		mAppId = app.getAppId();

		mrlFeedRotator = (RelativeLayout)findViewById(R.id.grp_feed_rotator);
		// Touches on the rotator and on the list are consumed here, so dispatchTouchEvent does not
		// pass them on to the parent activity.
		mrlFeedRotator.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//consume touch event
				return true;
			}
		});

		mrlFeedList = (RelativeLayout)findViewById(R.id.grp_feed_list);
		mrlFeedList.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//consume touch event
				return true;
			}
		});
		mlvFeeds = (ListView)findViewById(R.id.lv_feeds);

		// The adapter gets the mFeeds reference, which is why setFeeds and loadCachedFeeds refill
		// that list in place.
		mlvAdapter = new FeedArrayAdapter(mParent.getApplication(), mFeeds, mID_LAYOUT_FEED_ITEM);
		mlvFeeds.setAdapter(mlvAdapter);
		mlvFeeds.setOnItemClickListener(mlistenerOnFeedItemClick);

		mbtnMainMenu = (LinearLayout)findViewById(R.id.grp_main_menu);
		ImageButton btnMainMenuLogo = (ImageButton)findViewById(R.id.iv_main_menu_logo);
		btnMainMenuLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMainMenu();
			}
		});

		mflipperFeed = (ViewFlipper)findViewById(R.id.flipper_feeds);

		// The dialog opens with the list hidden and the rotator flipping.
		hideFeedList();

		ImageButton btnShow = (ImageButton)findViewById(R.id.btn_expand_feeds);
		btnShow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the list also asks for fresh feeds, unless a request is already pending.
				loadFeedsFromServer();
				showFeedList();
				YGLogManager.getInstance().addLog(FeedOverlay.LOG_TAG_PREFIX + ".feed.click.show", "", System.currentTimeMillis());
			}

		});

		ImageButton btnHide = (ImageButton)findViewById(R.id.btn_hide_feeds);
		btnHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideFeedList();
				YGLogManager.getInstance().addLog(FeedOverlay.LOG_TAG_PREFIX + ".feed.click.hide", "", System.currentTimeMillis());
			}

		});

		mivPaidAds = (ImageView)findViewById(R.id.iv_paid_ads);
		mivPaidAds.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMainMenu();
				
			}
		});
		
		mrlAds = (RelativeLayout)findViewById(R.id.grp_ads_rotator);
		mbtnCloseAds = (ImageButton)findViewById(R.id.btn_close_ads);
		mbtnCloseAds.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				YGLogManager.getInstance().addLog(FeedOverlay.LOG_TAG_PREFIX + ".noads.click", "", System.currentTimeMillis());
				//Takes user to main menu where they can register
				openMainMenu();
			}
		});

		RelativeLayout admobContainer = (RelativeLayout)findViewById(R.id.admob_ads);
		mtvAdsMsg = (TextView)findViewById(R.id.tv_ads_message);

		// The banner uses the application's AdMob id. The one AdRequest built here is reused by
		// every load in switchFeedRotator.
		madmobView = new AdView(mParent, AdSize.BANNER, app.getAdMobId());
		LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		madmobView.setLayoutParams(layoutParam);
		madmobRequest = new AdRequest();
		madmobView.setAdListener(mlistenerAds);
		admobContainer.addView(madmobView);

		// Runs last because it needs madmobView, mrlAds, mivPaidAds and mrlFeedRotator to be set.
		switchFeedRotator();

	}

	/**
	 * loadCachedFeeds:
	 * retrieve feeds from local cache into mFeeds. Will do nothing if cache is empty
	 *  
	 */
	private void loadCachedFeeds() {
		YGApplication app = (YGApplication)mParent.getApplication();
		SQLiteDatabase db = app.getReadableDatabase();
		// Reads every row of the table in the database's default order.
		Cursor cursor = db.query("feeds", null, null, null, null, null, null);
		if (null != cursor) {
			// mFeeds is cleared only when there is at least one row, so an empty table keeps the
			// current feeds. The first row is read here and the rest in the while loop.
			if (cursor.moveToFirst()) {
				mFeeds.clear();
				int id = cursor.getInt(cursor.getColumnIndex("feed_id"));
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String params = cursor.getString(cursor.getColumnIndex("params"));
				String msg = cursor.getString(cursor.getColumnIndex("message"));
				String photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
				long createdTime = cursor.getLong(cursor.getColumnIndex("created_time"));
				long updatedTime = cursor.getLong(cursor.getColumnIndex("modifieded_time"));
				long feededTime = cursor.getLong(cursor.getColumnIndex("server_time"));

				Feed feed = new Feed();
				feed.setId(id);
				feed.setFeedAction(type);
				feed.setFeedActionParams(params);
				feed.setMessage(msg);
				feed.setPhotoUrl(photoUrl);
				feed.setCreatedTime(createdTime);
				feed.setModifiedTime(updatedTime);
				feed.setFeededTime(feededTime);

				mFeeds.add(feed);

				while (cursor.moveToNext()) {
					id = cursor.getInt(cursor.getColumnIndex("feed_id"));
					type = cursor.getInt(cursor.getColumnIndex("type"));
					params = cursor.getString(cursor.getColumnIndex("params"));
					msg = cursor.getString(cursor.getColumnIndex("message"));
					photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
					createdTime = cursor.getLong(cursor.getColumnIndex("created_time"));
					updatedTime = cursor.getLong(cursor.getColumnIndex("modifieded_time"));
					feededTime = cursor.getLong(cursor.getColumnIndex("server_time"));

					feed = new Feed();
					feed.setId(id);
					feed.setFeedAction(type);
					feed.setFeedActionParams(params);
					feed.setMessage(msg);
					feed.setPhotoUrl(photoUrl);
					feed.setCreatedTime(createdTime);
					feed.setModifiedTime(updatedTime);
					feed.setFeededTime(feededTime);

					mFeeds.add(feed);
				}
			}

			cursor.close();
		}
	}

	/**
	 * loadFeedsFromServer
	 * retrieve feeds from server
	 */
	private void loadFeedsFromServer() {
		if (null != mrequestFeeds)
			return;

		YGApplication app = (YGApplication)mParent.getApplication();

		// The factory may return null. Then nothing is submitted and mrequestFeeds stays null, so
		// the next call tries again.
		mrequestFeeds = app.getRequestFactory().createRequestGetFeeds(this, app.getAppId(), NUM_IN_FEED_LIST);
		if (null != mrequestFeeds)
			mrequestFeeds.submit();

	}

	private void onFeedsLoadedFromServer(WSRequest request) {
		// A null result leaves the cache and the display as they are.
		Object result = request.getResult();
		if (null == result)
			return;

		// The result is cast to JSONArray, so any other result type throws ClassCastException
		// here.
		JSONArray jsonFeed = (JSONArray)result;

		FeedArray feeds = new FeedArray(jsonFeed);
		int num = feeds.length();

		long currentTime = System.currentTimeMillis();
		ArrayList<Feed> cachedFeeds = new ArrayList<Feed>();
		for (int i=0; i < num; i++) {
			FeedObject feed = feeds.get(i);
			if (null == feed)
				continue;
			String msg = feed.getMessage();
			// Entries without a message are dropped and never reach the cache.
			if (null == msg)
				continue;

			Feed cache = new Feed();
			cache.setMessage(msg);
			cache.setId(feed.getId());
			cache.setFeedAction(feed.getFeedAction());
			JSONObject params = feed.getActionParams();
			if (null != params)
				cache.setFeedActionParams(params.toString());

			cache.setPhotoUrl(feed.getPhotoUrl());

			// The feeded time is the server's creation time. The created and modified times are
			// the local time of receipt, one value shared by all entries of this response.
			cache.setFeededTime(feed.getTimeCreated());
			cache.setCreatedTime(currentTime);
			cache.setModifiedTime(currentTime);
			cachedFeeds.add(cache);
		}

		// The service gets the handler, and its CACHE_UPDATE_SUCCESS message leads to
		// refreshFeeds.
		FeedCacheUpdateService service = new FeedCacheUpdateService(
				(YGApplication)mParent.getApplication(), mhandlerUpdateCache, cachedFeeds);
		service.start();

	}
	
	private void openAppProfile(int appId) {

		Intent intent = new Intent(mParent, AppProfileActivity.class);
		// The id extra is added only for positive ids; the item listener never calls this with
		// zero or less.
		if (appId > 0)
			intent.putExtra(AppProfileActivity.APP_ID, appId);

		mParent.startActivity(intent);

	}
	
	private void openLeaderboard(int leaderboardType) {
		
		Intent intent = new Intent(mParent, LeaderboardActivity.class);
		// The leaderboard screen gets the configurable layout id, and the type only when it is
		// positive. The activity is started for a result with request code ACT_LEADERBOARD.
		intent.putExtra(LeaderboardActivity.LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);
		if (leaderboardType > 0)
			intent.putExtra(LeaderboardActivity.LEADERBOARD_TYPE, leaderboardType);

		mParent.startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
		
	}
	
	private void openMainMenu() {
		if (null == mParent) {
			Log.e("YG Platform", "Parent of Feed overlay is null.");
			return;
		}

		// Without a token the user is sent to the user flow through the base activity. With a
		// token the feedback screen opens. Each path logs its own tag.
		YGApplication app = (YGApplication)mParent.getApplication();

		// non-registered user
		if (null == app.getPreferences().getYoinkToken()) {
			// Bring up the user flow screen to allow them to register

			if (null != app.getBaseActivity()) {
				app.getBaseActivity().openUserFlow(mParent);
				YGLogManager.getInstance().addLog(FeedOverlay.LOG_TAG_PREFIX + ".menu.click", "non-registered", System.currentTimeMillis());

			} else {
				Log.e("YG Platform", "BaseActivity is null.");
			}

		} else {
			Intent i = new Intent(mParent, YGFeedbackScreenActivity.class);
			mParent.startActivity(i);
			YGLogManager.getInstance().addLog(FeedOverlay.LOG_TAG_PREFIX + ".memu.click", "registered", System.currentTimeMillis());
		}

	}

	private void refreshFeeds() {
		loadCachedFeeds();
		fillFeedRotator();
		// The order matters: the cache fills mFeeds, the rotator is rebuilt from it, then the list
		// is told that its data changed.
		mlvAdapter.notifyDataSetChanged();
	}

	private void showFeedList() {

		mbtnMainMenu.setVisibility(View.GONE);
		
		// The list rises with a 500 ms animation. The rotator is hidden and stops flipping, so it
		// does not animate while out of sight.
		final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
		animation.setDuration(500);
		mrlFeedList.setAnimation(animation);
		mrlFeedList.setVisibility(View.VISIBLE);	
		
		mrlFeedRotator.setVisibility(View.GONE);
		mflipperFeed.stopFlipping();
		

	}

	@Override
	public void dismiss() {

		// The pending request is cancelled and the ad view stopped and ended before the dialog
		// goes away.
		if (null != mrequestFeeds)
			mrequestFeeds.cancel();

		// The banner is stopped and destroyed here, after the pending request is cancelled and
		// before the dialog itself goes away.
		madmobView.stopLoading();
		madmobView.destroy();

		super.dismiss();

	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Back collapses the open list, and is consumed. When the list is closed, back, both its
		// down and its up, goes to the activity. All other keys always go to the activity.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			
			if (View.VISIBLE != mrlFeedList.getVisibility())
				return mParent.dispatchKeyEvent(event);
			
			if (KeyEvent.ACTION_DOWN == event.getAction()) {
				hideFeedList();
			}
			
			return true;
		} else
			return mParent.dispatchKeyEvent(event);
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// A touch the dialog's views do not handle is passed to the parent activity, so the screen
		// behind the overlay still reacts.
		boolean ret = super.dispatchTouchEvent(ev);
		if (!ret)
			ret = mParent.dispatchTouchEvent(ev);
		
		return ret;
		
	}
	

	@Override
	protected void onStart() {
		// Raises the open-feeds platform event when there is a parent and a platform event
		// manager, and logs "feed.start".
		super.onStart();
		
		if (null != mParent) {
			YGApplication ygApp = (YGApplication)mParent.getApplication();
			YGPlatformEventManager pfEventManager = ygApp.getPFEventManager();
			if (null != pfEventManager)
				pfEventManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_FEEDS, null);
		}
		YGLogManager.getInstance().addLog(FeedOverlay.LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
	}
	
	@Override
	protected void onStop() {
		
		if (null != mParent) {
			YGApplication ygApp = (YGApplication)mParent.getApplication();
			YGPlatformEventManager pfEventManager = ygApp.getPFEventManager();
			if (null != pfEventManager)
				pfEventManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_FEEDS, null);
		}
		
		YGLogManager.getInstance().addLog(FeedOverlay.LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
		// Logs are posted after the end entry is added, so that entry is sent along with the rest.
		YGLogManager.getInstance().postLogs();
		super.onStop();
	}

	/**
	 * web service call back
	 */
	@Override
	public void receivedError(WSRequest request) {
		// Only the pending request is cleared; an error from any other request is ignored.
		if (request == mrequestFeeds) {
			mrequestFeeds = null;
		}
	}

	@Override
	public void receivedResponse(WSRequest request) {
		if (request == mrequestFeeds) {
			// The response is handled before the field is cleared, so another load cannot start in
			// between.
			onFeedsLoadedFromServer(request);
			mrequestFeeds = null;
		}

	}

	/**
	 * setters and getters
	 */
	public void setFeeds(ArrayList<Feed> feeds) {
		// The adapter was built on mFeeds itself, so the list is refilled in place
		mFeeds.clear();
		// Only the list is refreshed; the rotator keeps its views until refreshFeeds or a layout
		// rebuild runs.
		mFeeds.addAll(feeds);
		mlvAdapter.notifyDataSetChanged();
	}
	
	/**
	 * setLayoutResource:
	 * customize layout resource
	 * @param type one of LAYOUT_FEED_SCREEN, LAYOUT_FEED_ITEM, LAYOUT_LEADERBOARD_SCREEN
	 * @param resourceId layout resource to use
	 */
	public void setLayoutResource(int type, int resourceId) {
		
		// The screen and its items are built in the constructor: another layout for them builds
		// them again
		boolean rebuild = false;
		switch (type) {
		
		case LAYOUT_FEED_SCREEN:
			// A rebuild happens only when the screen or item id really changes. The leaderboard
			// layout is read only when a leaderboard opens, so changing it never rebuilds.
			rebuild = (mID_LAYOUT_FEED_SCREEN != resourceId);
			mID_LAYOUT_FEED_SCREEN = resourceId;
			break;
		case LAYOUT_FEED_ITEM:
			rebuild = (mID_LAYOUT_FEED_ITEM != resourceId);
			mID_LAYOUT_FEED_ITEM = resourceId;
			break;
		case LAYOUT_LEADERBOARD_SCREEN:
			mID_LAYOUT_LEADERBOARD_SCREEN = resourceId;
			break;
		default:
			break;
		}
		
		if (rebuild) {
			// init rebuilds the whole screen from the new layout, and fillFeedRotator then puts
			// the current feeds back in the rotator.
			init();
			fillFeedRotator();
		}
	
	}

	/**
	 * switchFeedRotator:
	 * evaluate ads model and switch mode of rotator
	 */
	public void switchFeedRotator() {
		YGApplication app = (YGApplication)mParent.getApplication();

		// A user with a token sees the rotator, and any ad loading stops. Without a token a paid
		// app shows the image instead of the banner, and an unpaid app loads an ad with the shared
		// request. In both cases the ad strip replaces the rotator.
		if (null != app.getPreferences().getYoinkToken()) { // registered user
			mrlFeedRotator.setVisibility(View.VISIBLE);
			madmobView.stopLoading();
			mrlAds.setVisibility(View.GONE);

		} else {
			if (app.isPaid()) {
				mivPaidAds.setVisibility(View.VISIBLE);
				madmobView.stopLoading();
				madmobView.setVisibility(View.GONE);
			} else {
				madmobView.loadAd(madmobRequest);
				madmobView.setVisibility(View.VISIBLE);
			}
			
			mrlAds.setVisibility(View.VISIBLE);
			mrlFeedRotator.setVisibility(View.GONE);
		}
	}
}
