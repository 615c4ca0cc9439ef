/*
 * Runs a hosted game's contents and links them to the platform's features. On game over it stores
 * each nonzero score in the player's in-memory scores, in a local SQLite leaderboard cache with
 * recomputed friend ranks, and in preferences, then sends the scores to the server in one request.
 * It passes Facebook post requests from the contents to the server and writes the server's reply
 * back on the contents' socket stream. It also opens the feed overlay, leaderboard, user flow and
 * feedback screens on request. Web service callbacks look up the request in mRequestQueue to tell
 * socket replies apart from the score submission.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.ws.model.ContentResultObject;
import com.telsatia.lib.ws.model.FacebookPostObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.model.MethodParamArray;
import com.telsatia.lib.ws.request.WSRequest;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGAIRGameActivity extends YGAIRAppActivity implements WSRequest.IWSRequestCallback {
	/**
	 * Joined with ".appload", ".start" and ".end" to form log tags such as "game.start".
	 */
	public static final String	LOG_TAG_PREFIX = "game";
	public static final String	CONTENTS_NAME = "game";


	/**
	 * These layout ids are protected so a subclass can swap them in. They are passed to
	 * FeedOverlay and LeaderboardActivity.
	 */
	protected int				mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	protected int				mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int				mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;

	/**
	 * Holds the overlay only while it is showing; mlistenerOnDismiss sets it back to null.
	 */
	private FeedOverlay			mFeedOverlay = null;

	/**
	 * Stops a second leaderboard from opening. openLeaderboard sets it, and onActivityResult
	 * clears it when ACT_LEADERBOARD returns.
	 */
	private boolean				mShownLeaderboard = false;
	/**
	 * Maps each pending Facebook post request to the stream that must receive its reply. An entry
	 * is removed once its response or error has been written back.
	 */
	HashMap<WSRequest, DataOutputStream> mRequestQueue = new HashMap<WSRequest, DataOutputStream>();

	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference lets showFeedOverlay build a new overlay next time.
				mFeedOverlay = null;
			}
	};

	/**
	 * The score submission that is in flight. It is replaced on each game over, cleared by either
	 * callback, and cancelled in onDestroy.
	 */
	private WSRequest			mrequestSubmitScore;


	ArrayList<Player> mLeaders = new ArrayList<Player>();


/*-------------------------------------------------------------------------------------*/

	protected void confirmExitGame() {
    	// Yes finishes the activity and No only dismisses the dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setTitle(getText(R.string.game_exit_confirm_title));
		builder.setMessage(getText(R.string.game_exit_confirm_text));
		builder.setPositiveButton(android.R.string.yes
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				        finish();
					}
				});

		builder.setNegativeButton(android.R.string.no
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create();
		builder.show();
	}

	@Override
	protected void onClickBack() {
		// Back asks for confirmation instead of leaving the game at once.
		confirmExitGame();
	}

	protected void hideFeedOverlay() {
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		// When the user flow returns, an open feed overlay switches its rotator.
		case YGBaseActivity.ACT_USER_FLOW:
			if (mFeedOverlay != null) {
				mFeedOverlay.switchFeedRotator();
			}
			break;
		case YGBaseActivity.ACT_LEADERBOARD:
			// Clearing the flag lets openLeaderboard start a leaderboard again.
			mShownLeaderboard = false;
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so mContentsName already holds this value while the base
		// class is being created.
		mContentsName = CONTENTS_NAME;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onContentsLoaded(ContentsStatusEvent event) {
		super.onContentsLoaded(event);
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".appload", mContentsName, System.currentTimeMillis());
	}

	@Override
	public void onDestroy() {
		if (mrequestSubmitScore != null) {
			// Cancels the pending score submission before the activity is torn down.
			mrequestSubmitScore.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onGameover(ContentsStatusEvent event) {
		YGApplication app = (YGApplication)this.getApplication();
		// The review prompt comes before the data checks, so it appears even when the result is
		// empty or invalid.
		YGBaseActivity baseActivity = app.getBaseActivity();
		if (baseActivity != null) {
			baseActivity.promptAppReview(this);
		}

		// If data is null or empty, ignore.
		String data = (String)event.getData();
		if ((data == null) || (data.length() == 0)) {
			return;
		}

		ContentResultObject contentResultObject = null;
		try {
			contentResultObject = new ContentResultObject(data);
		} catch (JSONException e) {
			// Invalid JSON drops the whole game-over update with no log.
			return;
		}

		// Local variables
		Preferences pref = app.getPreferences();
		SQLiteDatabase db = app.getWritableDatabase();
		Player player = app.getPlayer();
		// Time is in seconds; it is later narrowed to int for the server request.
		long timeNow = System.currentTimeMillis() / 1000;
		HashMap<Integer, Long> gameScores = new HashMap<Integer, Long>();

		int numLeaderboards = app.getNumLeaderboardType();
		// Each row gives a score-name string resource at LB_TYPE_STRING and a numeric leaderboard
		// type at LB_TYPE.
		int[][] leaderboardMetaData = app.getLeaderboardTypeMetaData();

		for (int i = 0; i < numLeaderboards; i++) {
			// Get a new score from the content activity
			String gameScoreName = getResources().getString(leaderboardMetaData[i][YGApplication.LB_TYPE_STRING]);
			long gameScoreNew = contentResultObject.getGameScore(gameScoreName);

			// If score is zero, ignore.
			if (gameScoreNew == 0) {
				continue;
			}

			// Update the player's score, or create it if none exists.
			Score score = player.getScore(leaderboardMetaData[i][YGApplication.LB_TYPE]);
			// The in-memory score is overwritten even when it is lower; only the SQLite cache
			// below keeps the higher value.
			if (score != null) {
				score.setScore(gameScoreNew);
				score.setCreatedTime(timeNow);
			} else {
				score = new Score();
				score.setYoinkId(player.getYoinkId());
				score.setScoreType(leaderboardMetaData[i][YGApplication.LB_TYPE]);
				score.setScore(gameScoreNew);
				score.setCreatedTime(timeNow);
				player.setScore(score);
			}

			// Store for sending to the server
			gameScores.put(leaderboardMetaData[i][YGApplication.LB_TYPE], gameScoreNew);

			// Save which game played last
			pref.setGameTypePlayedLast(leaderboardMetaData[i][YGApplication.LB_TYPE]);

			// Find local leaderboard record which matches
			ContentValues values = new ContentValues();
			String selection = "leaderboard_type" + "=" + leaderboardMetaData[i][YGApplication.LB_TYPE]
				+ " AND " + "yoink_id" + "=" + player.getYoinkId()
				;
			Cursor cursor = db.query("leaderboard_scores"
										, new String[] { "score" }
										, selection
										, null, null, null, null);
			// A null cursor skips both the cache write and the friend rank recompute for this
			// type.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Update local score if the new score is higher than the old one.
					long curScore = cursor.getLong(cursor.getColumnIndex("score"));
					// Example: with 500 cached, a new 300 changes nothing, while a new 800 updates
					// the score and the modified time.
					if (gameScoreNew > curScore) {
						values.put("score", gameScoreNew);
						values.put("modifieded_time", timeNow);
						db.update("leaderboard_scores", values, selection, null);
					}
				} else {
					// Create a cache record
					values.put("leaderboard_type", score.getScoreType());
					values.put("yoink_id", score.getYoinkId());
					values.put("play_id", "");
					values.put("nick_name", player.getNickname());
					values.put("first_name", player.getFirstName());
					values.put("last_name", player.getLastName());
					values.put("score", score.getScore());
					values.put("global_rank", score.getGlobalRank());
					values.put("friend_rank", score.getFriendRank());
					values.put("photo_1", player.getPhotoUrl1());
					values.put("photo_2", player.getPhotoUrl2());
					values.put("created_time", timeNow);
					values.put("modifieded_time", timeNow);
					values.put("server_time", timeNow);
					db.insert("leaderboard_scores", null, values);
				}
				cursor.close();

				// Update Friend rank
				selection = "leaderboard_type" + "=" + leaderboardMetaData[i][YGApplication.LB_TYPE]
					;
				cursor = db.query("leaderboard_scores", null, selection, null, null, null, "score" + " DESC");
				if (cursor != null) {
					int friendRank = 1;
					if (cursor.moveToFirst()) {
						do {
							values.clear();
							values.put("friend_rank", friendRank);
							long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
							selection = BaseColumns._ID + "=" + id;
							db.update("leaderboard_scores", values, selection, null);
							friendRank++;
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
		}

		// Save player info to Preferences
		pref.savePlayer(player);

		// Server - submit scores
		mrequestSubmitScore = app.getRequestFactory().createRequestSubmitScores(this, app.getAppId(), gameScores, (int)timeNow);
		if (mrequestSubmitScore != null) {
			mrequestSubmitScore.submit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onPostOnFacebook(ContentsStatusEvent event) {
		// The event's source is the stream that carries the reply back to the contents.
		DataOutputStream socketOut = (DataOutputStream)event.getSource();
		MethodParamArray paramArray = new MethodParamArray((JSONArray)event.getData());

		String message = null;

		//---Message given by parameters---
		String eventType = paramArray.get("type");
		String eventParams = paramArray.get("params");
		// A "type" parameter builds the message from type and params; otherwise the raw "message"
		// is used. With neither, nothing is sent and no reply is written.
		if (eventType != null) {
			FacebookPostObject fbObject = new FacebookPostObject(eventType, eventParams);
			message = fbObject.toMessageToSubmit();
		} else {
			//---Message directly given---
			message = paramArray.get("message");
		}

		//---Send message---
		if (message != null) {
			YGApplication app = (YGApplication)this.getApplication();
			WSRequest request = app.getRequestFactory().createRequestPostMessageOnFacebook(this, app.getAppId(), message);
			if (request != null) {
				// Queued before submit so that the callback can find the reply stream.
				mRequestQueue.put(request, socketOut);
				request.submit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onShowPlatformScreen(int screenType, boolean show, Object data) {
		MethodParamArray methodParams;
		Intent intent;

		switch(screenType) {
		case ContentsStatusEvent.PF_FEEDS:
			if (show) showFeedOverlay();
			else hideFeedOverlay();
			break;

		case ContentsStatusEvent.PF_LEADERBOARD:
			if (show) {
				// The "type" name is matched case-insensitively against the score names. If
				// nothing matches, nothing opens. With no data, the leaderboard opens without a
				// type.
				if (data != null) {
					methodParams = (MethodParamArray)data;
					String typeName = methodParams.get("type");
					if (typeName != null) {
						YGApplication app = (YGApplication)this.getApplication();
						int numLeaderboards = app.getNumLeaderboardType();
						int[][] leaderboardMetaData = app.getLeaderboardTypeMetaData();
						Resources resources = getResources();
						for (int i = 0; i < numLeaderboards; i++) {
							if (typeName.equalsIgnoreCase(resources.getString(leaderboardMetaData[i][YGApplication.LB_TYPE_STRING]))) {
								int leaderboardType = leaderboardMetaData[i][YGApplication.LB_TYPE];
								openLeaderboard(leaderboardType);
								return;
							}
						}
					}
				} else {
					openLeaderboard(0);
				}
			}
			break;

		case ContentsStatusEvent.PF_NEW_USER_FLOW:
			if (show) {
				YGApplication app = (YGApplication)this.getApplication();
				// A "name" parameter opens that user flow directly. Otherwise REG_NONE opens the
				// prompt flow and REG_EMAIL opens the Facebook flow; any other registration state
				// opens nothing.
				if (data != null) {
					methodParams = (MethodParamArray)data;
					String promptType = methodParams.get("name");
					if (promptType != null) {
						YGBaseActivity baseActivity = app.getBaseActivity();
						baseActivity.openUserFlow(this, promptType);
					}
				} else {
					switch(app.isRegisteredPlayer()) {
					case YGApplication.REG_NONE:
						app.getBaseActivity().openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_PROMPT);
						break;
					case YGApplication.REG_EMAIL:
						app.getBaseActivity().openUserFlow(this, YGUserFlowActivity.CONTENTS_NAME_FB);
						break;
					}
				}
			}
			break;

		case ContentsStatusEvent.PF_FEEDBACK:
			if (show) {
				// Feedback has no hide action; show false does nothing.
				intent = new Intent(this, YGFeedbackScreenActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());
	}

	@Override
	public void onStop() {
		// The end event is added before postLogs, so it is already logged when the posting starts.
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());
		YGLogManager.getInstance().postLogs();

		super.onStop();
	}


	/**
	 * Open leaderboard
	 */
	protected void openLeaderboard(int type) {
		// Ignores the call while a leaderboard started here has not yet returned.
		if (mShownLeaderboard) return;
		Intent intent = new Intent(this, LeaderboardActivity.class);
		// Only a positive type is passed on; 0 leaves out the LEADERBOARD_TYPE extra.
		if (type > 0) {
			intent.putExtra(LeaderboardActivity.LEADERBOARD_TYPE, type);
		}
		intent.putExtra(LeaderboardActivity.LAYOUT_ID, mID_LAYOUT_LEADERBOARD_SCREEN);
		startActivityForResult(intent, YGBaseActivity.ACT_LEADERBOARD);
		mShownLeaderboard = true;
	}

	@Override
	public void receivedError(WSRequest request) {
		DataOutputStream socketOut = mRequestQueue.get(request);

		if (socketOut != null) {
			JSONObject errorObject = null;
			int statusCode = request.getResultStatusCode();
			// For status 600 the result is parsed as a JSON string. The error's code is shifted by
			// 10000 into statusCode, so code 5 becomes 10005; a missing error object gives 19999.
			// Other statuses send the status itself with "Server error".
			if (statusCode == 600) {
				try {
					JSONObject jsonObject = new JSONObject((String)request.getResult());
					errorObject = jsonObject.optJSONObject("error");
					if (errorObject != null) {
						errorObject.put("statusCode", 10000 + errorObject.getInt("code"));
						errorObject.remove("code");
					} else {
						errorObject = new JSONObject();
						errorObject.put("statusCode", 19999);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				errorObject = new JSONObject();
				try {
					errorObject.put("statusCode", statusCode);
					errorObject.put("message", "Server error");
				} catch (JSONException e) {
				}
			}

			// The reply has the form {"return_data": "<json text>"}. The inner object is stored as
			// a string, so the contents receive nested JSON text; "{}" is the fallback.
			String data = "{}";
			JSONObject wrapper = new JSONObject();
			try {
				wrapper.put("return_data", errorObject.toString());
				data = wrapper.toString();
			} catch (JSONException e) {
			}
			sendBackDataViaSocket(socketOut, data);
			mRequestQueue.remove(request);
		} else if (request == mrequestSubmitScore) {
			mrequestSubmitScore = null;
		}
	}

	@Override
	public void receivedResponse(WSRequest request) {
		DataOutputStream socketOut = mRequestQueue.get(request);

		if (socketOut != null) {
			JSONObject resultObject = null;
			try {
				resultObject = (JSONObject)request.getResult();
				// A successful result is tagged with statusCode 200 before it is wrapped like an
				// error reply.
				resultObject.put("statusCode", 200);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String data = "{}";
			JSONObject wrapper = new JSONObject();
			try {
				wrapper.put("return_data", resultObject.toString());
				data = wrapper.toString();
			} catch (JSONException e) {
			}
			sendBackDataViaSocket(socketOut, data);
			mRequestQueue.remove(request);
		} else if (request == mrequestSubmitScore) {
			//---Request latest data---
			updateLocalLeaderboardCache();

			//---Retrieve your latest rank---
			onGotLatestRanks(request);

			mrequestSubmitScore = null;
		}
	}

	/*-------------------------------------------------------------------------------------*/
	protected void showFeedOverlay() {
		// Only one overlay exists at a time; a call while one is showing does nothing.
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_SCREEN, mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_FEED_ITEM, mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN, mID_LAYOUT_LEADERBOARD_SCREEN);
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
		}
	}


/*-------- Local data supporting --------*/
	private void onGotLatestRanks(WSRequest request) {
		Object result = request.getResult();
		// The result must be a JSON array of per-type score objects.
		if (result == null) return;

		LeaderboardScoreArray scores = new LeaderboardScoreArray((JSONArray)result);

		int numScores = scores.length();
		LeaderboardScoreObject scoreObject;
		YGApplication app = (YGApplication)this.getApplication();
		Player player = app.getPlayer();

		for (int i = 0; i < numScores; i++) {
			scoreObject = scores.get(i);
			if (scoreObject == null) continue;

			Score score = null;
			int scoreType = scoreObject.getScoreType();
			score = player.getScore(scoreType);
			// For a type the player has no score for, a new Score takes the server's value. An
			// existing Score keeps its local value but takes the server's ranks and time.
			if (score == null) {
				score = new Score();
				score.setYoinkId(player.getYoinkId());
				score.setScoreType(scoreType);
				score.setScore(scoreObject.getScore());
			}
			score.setGlobalRank(scoreObject.getGlobalRank());
			score.setFriendRank(scoreObject.getFriendRank());
			score.setCreatedTime(scoreObject.getTimeEarned());
			player.setScore(score);
		}
	}

	private void updateLocalLeaderboardCache() {
		YGBaseActivity baseActivity = ((YGApplication)getApplication()).getBaseActivity();
		// Does nothing when the application has no base activity.
		if (baseActivity != null) {
			baseActivity.updateLocalLeaderboardCache();
		}
	}
}
