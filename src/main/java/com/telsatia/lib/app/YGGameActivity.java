/*
 * Hosts the "game" web contents and reacts to the events they raise. init, called from onCreate,
 * arms a 30-second loading timeout and starts loading the contents. onContentsLoaded cancels that
 * timeout. If the timeout fires instead, an exiting dialog appears and the activity finishes 1.5
 * seconds later. Platform-screen events open or close the feed overlay, the leaderboard activity,
 * a user flow or the feedback screen. On game over, each leaderboard type's score from the result
 * JSON updates the player's stored best score, and all of them are submitted in one request whose
 * response refreshes the leaderboard cache and the player's ranks.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @hide
 */
public class YGGameActivity extends YGLocalWebActivity implements WSRequest.IWSRequestCallback
{
	public final static String CONTENTS_NAME = "game";
	
	public final static String LOG_TAG_PREFIX = "game";
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog and built in onCreateDialog.
	 */
	private static final int DLG_PROGRESS_LOAD_GAME = 1;
	private static final int DLG_PROGRESS_EXITING = 2;
	
	/**
	 * Read only when the overlay or leaderboard is opened, so a subclass constructor can reassign
	 * them after this constructor has set the defaults.
	 */
	protected int mID_LAYOUT_FEED_SCREEN;
	protected int mID_LAYOUT_FEED_ITEM;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN;
	
	/**
	 * Milliseconds: 30000 before giving up on loading, then 1500 during which the exiting message
	 * stays on screen.
	 */
	private static long INTERVAL_FOR_TIMEOUT_LOADING_GAME;
	private static long INTERVAL_FOR_EXITING_MESSAGE;
	
	static {
		INTERVAL_FOR_TIMEOUT_LOADING_GAME = 30*1000;
		INTERVAL_FOR_EXITING_MESSAGE = 1500;
	}
	
	private FeedOverlay mFeedOverlay;
	/**
	 * Blocks a second leaderboard launch while one is open; onActivityResult clears it when
	 * ACT_LEADERBOARD returns.
	 */
	private boolean mShownLeaderboard;
	
	/**
	 * The in-flight score submission, or null when none is pending; the callbacks compare against
	 * it by identity so responses to other requests are ignored.
	 */
	private WSRequest mrequestSubmitScore;
	
	/**
	 * Both runnables are posted here and removed in onContentsLoaded or onDestroy, so they never
	 * run against a destroyed activity.
	 */
	private Handler mTimeoutHandler;
	private final Runnable timeoutLoadingTask;
	private final Runnable exitingApp;
	
	public YGGameActivity()
	{
		mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
		mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
		mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;
		mFeedOverlay = null;
		mShownLeaderboard = false;
		
		mTimeoutHandler = new Handler();
		timeoutLoadingTask = new Runnable() {
			@Override
			public void run() {
				onTimeoutLoadingGame();
			}
		};
		
		exitingApp = new Runnable() {
			@Override
			public void run() {
				onExitGame();
			}
		};
		
		// Clears the reference when the overlay is dismissed by any path, so the next
		// showFeedOverlay builds a fresh one instead of doing nothing.
		mlistenerOnDismiss = new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				mFeedOverlay = null;
			}
		};
		mLeaders = new ArrayList<Player>();
	}
	
	/**
	 * Runs only when the contents have not reported loading within the timeout; finishing is
	 * delayed so the user can read why the game is closing.
	 */
	private void onTimeoutLoadingGame()
	{
		showDialog(DLG_PROGRESS_EXITING);
		
		mTimeoutHandler.postDelayed(exitingApp, INTERVAL_FOR_EXITING_MESSAGE);
	}
	
	private void onExitGame()
	{
		dismissDialog(DLG_PROGRESS_EXITING);
		
		finish();
	}
	
	/**
	 * "Yes" finishes the activity, and "No" only closes the dialog and leaves the game running.
	 */
	protected void confirmExitGame()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getText(R.string.game_exit_confirm_title));
		builder.setMessage(getText(R.string.game_exit_confirm_text));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Quit Game
            	YGGameActivity.this.finish();
            }
        });
		
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
		{

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create();
		builder.show();
	}
	
	protected void init()
	{
		// Posted before loading starts, so even a load that never reports completion still ends
		// the activity.
		mTimeoutHandler.postDelayed(timeoutLoadingTask, INTERVAL_FOR_TIMEOUT_LOADING_GAME);
		
		loadContents(CONTENTS_NAME);
	}
	
	protected void showFeedOverlay()
	{
		// At most one overlay exists at a time, and repeated show events while it is open do
		// nothing.
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
			
			mFeedOverlay.setOnDismissListener( mlistenerOnDismiss);
			mFeedOverlay.show();
		}
	}
	
	protected void hideFeedOverlay()
	{
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();			
			mFeedOverlay = null;
		}
	}
	
	protected void openLeaderboard(int leaderboardType)
	{
		if (mShownLeaderboard)
			return;
		
		Intent intent = new Intent(this, LeaderboardActivity.class);
		// A positive type opens that leaderboard; zero, as sent when no parameters arrive, passes
		// the custom layout id instead.
		if (leaderboardType > 0)
			intent.putExtra(LeaderboardActivity.LEADERBOARD_TYPE, leaderboardType);
		else
		intent.putExtra(LeaderboardActivity.LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);
		startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
        mShownLeaderboard = true;
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case YGBaseActivity.ACT_LEADERBOARD:
			mShownLeaderboard = false;
			break;
			
		// Returning from a user flow switches the feed rotator, but only while the overlay is
		// showing.
		case YGBaseActivity.ACT_USER_FLOW:
			if (mFeedOverlay != null)
				mFeedOverlay.switchFeedRotator();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
	}

	@Override
	protected void onStop() {
		// The end entry is queued before postLogs so it is sent along with the start and load
		// entries.
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
		YGLogManager.getInstance().postLogs();
		super.onStop();
	}

	@Override
	protected void onClickBack() {
		
		confirmExitGame();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) {
		case DLG_PROGRESS_LOAD_GAME:
		{
			Dialog dialog = new Dialog(this, R.style.Theme_PopupDialog);
			dialog.setContentView(mLoadingScreenBG);
			TextView v = (TextView)dialog.findViewById(R.id.tv_message);
			v.setText(getResources().getString(R.string.msg_in_progress_load_game));
			return dialog;
		}
		
		case DLG_PROGRESS_EXITING:
		{
			ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.msg_in_progress_exiting_app_with_trouble));
            dialog.setIndeterminate(true);
            return dialog;
		}
		
		}
		
		return null;
	}
	
	/**
	 * Expects the response result to be a JSON array of per-type scores, and skips null entries.
	 * An existing Score keeps its own value and only takes the server's ranks and time. A missing
	 * one is created from the server's score, so the player ends up with an entry for each
	 * returned type.
	 */
	private void onGotLatestRanks(WSRequest req)
	{
		Object result = req.getResult();
		if (result == null)
			return;
		
		LeaderboardScoreArray data = new LeaderboardScoreArray( (JSONArray) result );
		
		int num = data.length();
		Player p = ((YGApplication)getApplication()).getPlayer();
		for (int i=0; i<num; i++) {
			LeaderboardScoreObject o = data.get(i);
			if (o != null) {
				
				int nScoreType = o.getScoreType();
				Score s = p.getScore(nScoreType);
				if (s == null) {
					s = new Score();
					s.setYoinkId(p.getYoinkId());
					s.setScoreType(nScoreType);
					s.setScore(o.getScore());
				}
				
				s.setGlobalRank(o.getGlobalRank());
				s.setFriendRank(o.getFriendRank());
				s.setCreatedTime(o.getTimeEarned());
				p.setScore(s);
			}
		}
	}

	@Override
	protected void onContentsLoaded(ContentsStatusEvent e) {
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".appload", mContentsName, System.currentTimeMillis());
		
		mTimeoutHandler.removeCallbacks(timeoutLoadingTask);
		
		// dismissDialog throws when no dialog with that id has been shown, so the failure is
		// swallowed.
		try {
			dismissDialog(DLG_PROGRESS_LOAD_GAME);
		} catch (Exception ex) {
			
		}
		
	}
	

	@Override
	protected void onShowPlatformScreen(int screenId, boolean bShow, Object userData) 
	{
		switch (screenId) {
		case ContentsStatusEvent.PF_FEEDS: // feedlet
		{
			if (bShow) {
				showFeedOverlay();
			} else {
				hideFeedOverlay();
			}
		}
			break;
			
		case ContentsStatusEvent.PF_LEADERBOARD: // dashboard
		{
			if (bShow) {
				MethodParamArray pa = null;
				if (userData != null)
					pa = (MethodParamArray)userData;
				
				if (pa != null) {
					// The type name is matched case-insensitively against each leaderboard type's
					// string resource, and the matching row supplies the numeric type.
					String typeName = pa.get("type");
					
					if (typeName != null) {
						YGApplication app = ((YGApplication)getApplication());
						int numLeaderboard = app.getNumLeaderboardType();
						int[][] metaDb = app.getLeaderboardTypeMetaData();
						Resources res = getResources();
						int i = 0;
						for(; i<numLeaderboard; i++) {
							if (typeName.equalsIgnoreCase(res.getString(metaDb[i][YGApplication.LB_TYPE_STRING])))
								break;
						}
						
						// This break leaves the outer switch, so an unknown type name opens
						// nothing.
						if (i >= numLeaderboard)
							break;
						
						int leaderboardType = metaDb[i][YGApplication.LB_TYPE];
						openLeaderboard(leaderboardType);
					}
				} else {
					openLeaderboard(0);
				}
			}
		}
			break;
			
		case ContentsStatusEvent.PF_NEW_USER_FLOW: // profile
		{
			if (bShow) {
				YGApplication app = (YGApplication)getApplication();
				// A "name" parameter opens that flow directly. Without parameters, registration
				// state decides: REG_NONE opens the prompt flow, REG_EMAIL opens the FB flow, and
				// any other state opens nothing.
				int registered = -1;
				MethodParamArray pa = null;
				if (userData != null)
					pa = (MethodParamArray)userData;
				String nufFlow =null;
				if (pa != null) {
					nufFlow = pa.get("name");
					
					if (nufFlow != null) {
						app.getBaseActivity().openUserFlow(this, nufFlow);
					}
				} else {
					registered = app.isRegisteredPlayer();
					switch (registered) {
					case YGApplication.REG_NONE:
						app.getBaseActivity().openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_PROMPT);
						break;
						
					case YGApplication.REG_EMAIL:
						app.getBaseActivity().openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_FB);
						break;
					}
				}
			}
		}
			break;
			
		case ContentsStatusEvent.PF_FEEDBACK: // feedback
			if (bShow) {
				startActivity(new Intent(this, YGFeedbackScreenActivity.class));
			}
			break;
		}
	}

	@Override
	protected void onGameover(ContentsStatusEvent e) 
	{
		// The review prompt comes first, so it appears even when the result is empty or
		// unparseable.
		YGApplication app = (YGApplication)getApplication();
		if (app.getBaseActivity() != null)
			app.getBaseActivity().promptAppReview(this);
		
		String resultJson = (String)e.getData();
		if (resultJson == null || resultJson.length() == 0) {
			return;
		}
		
		ContentResultObject result = null;
		try {
			result = new ContentResultObject(resultJson);
		} catch (JSONException ex) {
			finish();
			return;
		}
		
		Player p = app.getPlayer();
		// Seconds since the epoch; the same value stamps changed scores and, narrowed to int, the
		// submission.
		long tsSubmit = System.currentTimeMillis()/1000;
		HashMap<Integer, Long> postVal = new HashMap<Integer, Long>();
		
		int numLeaderboardType = app.getNumLeaderboardType();
		int[][] metaDb = app.getLeaderboardTypeMetaData();
		// The stored score keeps the higher value, but the new value is always posted. For
		// example, a stored 120 and a new 90 leave 120 locally while 90 is submitted for that
		// type.
		for (int i=0; i<numLeaderboardType; i++) {
			long val =  result.getGameScore(getResources().getString(metaDb[i][YGApplication.LB_TYPE_STRING]));
			
			Score oldScore = p.getScore(metaDb[i][YGApplication.LB_TYPE]);
			if (oldScore == null) {
				Score newScore = new Score();
				newScore.setYoinkId(p.getYoinkId());
				newScore.setScoreType(metaDb[i][YGApplication.LB_TYPE]);
				newScore.setScore(val);
				newScore.setCreatedTime(tsSubmit);
				p.setScore(newScore);
			} else if (val > oldScore.getScore()){
				oldScore.setScore(val);
				oldScore.setCreatedTime(tsSubmit);
			}
			
			postVal.put(metaDb[i][YGApplication.LB_TYPE], val);
		}
		
		// Saved before submitting, so local best scores survive a failed or cancelled request.
		app.getPreferences().savePlayer(p);
		
		mrequestSubmitScore = app.getRequestFactory().createRequestSubmitScores(
				this, app.getAppId(),
				postVal, (int) tsSubmit);
		// The factory may return null, in which case nothing is sent and no callback follows.
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.submit();
		}
	}

	@Override
	protected void onDestroy() {
		
		// Cancels an unanswered submission so its callback does not reach a destroyed activity,
		// and so the loading timeout and the exit that follows it.
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.cancel();
		}
		mTimeoutHandler.removeCallbacks(timeoutLoadingTask);
		mTimeoutHandler.removeCallbacks(exitingApp);
		
		super.onDestroy();
	}

	@Override
	public void receivedResponse(WSRequest caller) {
		// Refreshes the shared leaderboard cache before applying ranks, then clears the field so
		// onDestroy does not cancel a finished request.
		if (caller == mrequestSubmitScore) {
			updateLocalLeaderboardCache();
			
			onGotLatestRanks(caller);
			
			mrequestSubmitScore = null;
		}
	}

	@Override
	public void receivedError(WSRequest caller) {
		// On error only the reference is dropped; scores already saved locally remain.
		if (caller == mrequestSubmitScore) {
			mrequestSubmitScore = null;
		}
	}
	
	@Override
	protected void onPause()
	{
		// The web view is paused before the superclass pause and resumed after the superclass
		// resume, so it is inactive through the outer lifecycle steps.
		if (mWebView != null)
			mWebView.onPauseView();
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (mWebView != null)
			mWebView.onResumeView();
	}
	
	private void updateLocalLeaderboardCache()
	{
		// The base activity may be absent, in which case no cache refresh happens.
		YGBaseActivity baseActivity = ((YGApplication)getApplication()).getBaseActivity();
		if (baseActivity != null)
			baseActivity.updateLocalLeaderboardCache();
	}
	
	/**
	 * Assigned in the constructor; mLeaders starts as an empty list.
	 */
	DialogInterface.OnDismissListener mlistenerOnDismiss;
	ArrayList<Player> mLeaders;
}
