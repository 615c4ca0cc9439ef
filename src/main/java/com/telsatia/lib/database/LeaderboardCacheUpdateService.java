/*
 * Refreshes the locally cached leaderboard for one score type on a thread of its own. run()
 * prepares a Looper, submits a web-service request for the scores and waits for one of the two
 * callbacks. A response is turned into Player objects in mLeaderboards and merged with the
 * signed-in player's locally held score. The list is then written to the leaderboard_scores table
 * by deleting that type's rows and inserting the new ones in one transaction. The outcome goes to
 * the listener's Handler as a Message whose what is CACHE_UPDATE_SUCCESS or CACHE_UPDATE_FAIL, and
 * the Looper is quit so the thread ends.
 */
package com.telsatia.lib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.database.LeaderboardScoreMetaData.LeaderboardScoreTableMetaData;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;

public class LeaderboardCacheUpdateService extends Thread implements WSRequest.IWSRequestCallback {
	/**
	 * Result codes sent as Message.what to the handler given to the constructor.
	 */
	public static final int CACHE_UPDATE_SUCCESS = 0;
	public static final int CACHE_UPDATE_FAIL = -1;
		
	private YGApplication mApplication = null;
	private SQLiteDatabase mDatabase = null;
	/**
	 * May be null, in which case outcomes are simply not reported.
	 */
	private Handler mHandlerOnListenerThread = null; 

	private int mAppId = 0;
	private int mType = 0;
	/**
	 * Rebuilt from each response; its order is the order in which addCache() inserts the rows.
	 */
	private ArrayList<Player> mLeaderboards = null;
	
	/**
	 * Callbacks are matched against this request by identity, so a callback for any other request
	 * does nothing.
	 */
	private WSRequest mrequestLeaderboard = null;

	/**
	 * type selects both the leaderboard requested and the cached rows replaced; the writable
	 * database is opened here on the caller's thread, not in run().
	 */
	public LeaderboardCacheUpdateService(YGApplication application, int type, Handler handler) {
		super();
		
		if (application == null) {
			throw new IllegalArgumentException("'application' must not null.");
		}
		
		mApplication = application;
		mType = type;
		mLeaderboards = new ArrayList<Player>();
		mAppId = application.getAppId();
		mDatabase = mApplication.getWritableDatabase();
		
		mHandlerOnListenerThread = handler;
	}
	
	@Override
	public void run() {
		// The Looper is prepared before the request is submitted. loop() then blocks this thread
		// until its Looper is quit, once the outcome has come.
		Looper.prepare();
		loadLeaderboardFromServer();
		Looper.loop();
	}
	
	private void loadLeaderboardFromServer() {
		// Cancels any earlier request so that only one callback can match mrequestLeaderboard.
		if (mrequestLeaderboard != null) {
			mrequestLeaderboard.cancel();
			mrequestLeaderboard = null;
		}
		
		WSRequestFactory factoryRequest = mApplication.getRequestFactory();
		Player player = mApplication.getPlayer();
		int yoink_id = player.getYoinkId();
				
		// Asks for the mType leaderboard of this app for the signed-in player's id, with the
		// constant arguments 1 and 20.
		mrequestLeaderboard = factoryRequest.createRequestGetLeaderboard(this, mType, mAppId, yoink_id, 1, 20);
		if (mrequestLeaderboard != null) {
			mrequestLeaderboard.submit();
		}
	}

	/**
	 * A null result leaves both the list and the cache untouched and sends no message to the
	 * handler.
	 */
	private void onLeaderboardLoadedFromServer(WSRequest request) {
		boolean exist = false;
		Score myScore = null;
		String nick_name = "";
		int score_type = 0;
		int myPosition = -1;
		
		Object result = request.getResult();
		if(result != null) {
			LeaderboardScoreArray array = new LeaderboardScoreArray((JSONArray)result);
			int length = array.length();
			
			Player player = mApplication.getPlayer();
			mLeaderboards.clear();
			
			for(int i=0; i<length; i++) {
				LeaderboardScoreObject scoreobject = array.get(i);
				
				if(scoreobject == null) {
					continue;
				}
				
				Player friend = new Player();
				friend.setYoinkId(scoreobject.getYoinkId());
				friend.setNickname(scoreobject.getNickName());
				friend.setFirstName(scoreobject.getFirstName());
				friend.setLastName(scoreobject.getLastName());
				friend.setPhotoUrl1(scoreobject.getPhotoUrl1());
				friend.setPhotoUrl2(scoreobject.getPhotoUrl2());
				friend.setGender(scoreobject.getGender());

				// score_type keeps the type of the last entry read; the later steps use it, not
				// mType, to find the player's own score.
				score_type = scoreobject.getScoreType();
				
				Score score = new Score();
				score.setYoinkId(scoreobject.getYoinkId());
				score.setScoreType(score_type);
				score.setScore(scoreobject.getScore());
				score.setGlobalRank(scoreobject.getGlobalRank());
				score.setFriendRank(scoreobject.getFriendRank());
				score.setCreatedTime(scoreobject.getTimeEarned());
				
				friend.setScore(score);
				
				mLeaderboards.add(friend);
				
				// Ids of 0 or less never match, so an entry without an id is not taken for the
				// player.
				if(friend.getYoinkId() > 0 && player.getYoinkId() == friend.getYoinkId()) {
					exist = true;
					
					nick_name = friend.getNickname();
					
					myScore = player.getScore(score_type);
					if(myScore != null) {
						// The entry shows the higher of server and local score: server 900 and
						// local 1200 gives 1200, which can outrank entries listed above it.
						if(myScore.getScore() > score.getScore()) {
							score.setScore(myScore.getScore());
						}
						
						// The server's ranks are copied into the player's local score and the
						// player is saved, so local state follows each refresh.
						myScore.setGlobalRank(score.getGlobalRank());
						myScore.setFriendRank(score.getFriendRank());
						
						// Set only when the player has a local score of this type; otherwise it
						// stays -1 and no reordering happens.
						myPosition = mLeaderboards.size() - 1;
				
						mApplication.getPreferences().savePlayer(player);
					}
				}
				
			}
			
			// An empty nickname from the server leaves the local one as it is.
			if(nick_name != null && nick_name.length() > 0) {
				if(nick_name.equalsIgnoreCase(player.getNickname()) == false) {
					player.setNickname(nick_name);
				}
			}
		
			myScore = player.getScore(score_type);
			// A player with a local score who is missing from the response is appended at the end
			// and not reordered; score_type > 0 needs at least one entry with a positive type to
			// have been read.
			if(myScore != null && exist == false && score_type > 0) {
				Player friend = new Player();
				friend.setYoinkId(player.getYoinkId());
				friend.setNickname(player.getNickname());
				friend.setFirstName(player.getFirstName());
				friend.setLastName(player.getLastName());
				
				myScore = player.getScore(score_type);
				if(myScore != null) {
					friend.setScore(myScore);
				}

				mLeaderboards.add(friend);
			}
			
			// Move the player's entry up past entries with a lower score
			if(myPosition > -1 && score_type > 0) { 
				int pos = myPosition;
				Player temp = mLeaderboards.get(pos);
				myScore = temp.getScore(score_type);
				long score = myScore.getScore();
			
				// Each lower-scored predecessor shifts down one slot, and the scan stops at the
				// first one that is not lower, so ties keep the server's order. Example: [1000,
				// 800, 700, 950] with the player at 3 moves 700 to 3 and 800 to 2, stops at 1000,
				// and puts the player at 1.
				for(int i=pos-1; i>=0; i--) {
					Player friend = mLeaderboards.get(i);
					myScore = friend.getScore(score_type);
					
					if(myScore.getScore() < score) {
						mLeaderboards.set(i+1, friend);
						pos = i;
					} else {
						break;
					}
				}
				
				if(pos != myPosition) {
					mLeaderboards.set(pos, temp);
				}
			}
			
			// An empty array still reaches this point and clears the cached rows of this type.
			updateCache();
		}
	}

	/**
	 * The WHERE clause filters on type alone, so rows of every app id with that type are removed;
	 * returns the count removed.
	 */
	private int deleteCache(int score_type) {
		StringBuilder whereStatement = new StringBuilder();
		whereStatement.append(LeaderboardScoreTableMetaData.LEADERBOARD_TYPE).append("=").append(score_type);

		return mDatabase.delete(LeaderboardScoreTableMetaData.TABLE_NAME, whereStatement.toString(), null);
	}

	/**
	 * Inserts one row per entry that has a score of mType; entries without one are skipped and not
	 * counted. Returns the count inserted, or -1 at the first failed insert.
	 */
	private int addCache() {
		int affectedRows = 0;
		
		ContentValues values = new ContentValues();
		
		for(Player friend : mLeaderboards) {
			// values is reused, so it is cleared for each entry.
			values.clear();

			Score score = friend.getScore(mType);

			if(score != null) {
				values.put(LeaderboardScoreTableMetaData.APP_ID, mAppId);
				values.put(LeaderboardScoreTableMetaData.LEADERBOARD_TYPE, mType);
				values.put(LeaderboardScoreTableMetaData.YOINK_ID, friend.getYoinkId());
				values.put(LeaderboardScoreTableMetaData.PLAY_ID, "");
				values.put(LeaderboardScoreTableMetaData.NICK_NAME, friend.getNickname());
				values.put(LeaderboardScoreTableMetaData.FIRST_NAME, friend.getFirstName());
				values.put(LeaderboardScoreTableMetaData.LAST_NAME, friend.getLastName());
				values.put(LeaderboardScoreTableMetaData.PHOTO_1, friend.getPhotoUrl1());
				values.put(LeaderboardScoreTableMetaData.PHOTO_2, friend.getPhotoUrl2());
				values.put(LeaderboardScoreTableMetaData.CREATED_TIME, friend.getCreatedTime());
				values.put(LeaderboardScoreTableMetaData.MODIFIED_TIME, friend.getModifiedTime());
				
				values.put(LeaderboardScoreTableMetaData.SCORE, score.getScore());
				values.put(LeaderboardScoreTableMetaData.GLOBAL_RANK, score.getGlobalRank());
				values.put(LeaderboardScoreTableMetaData.FRIEND_RANK, score.getFriendRank());
				values.put(LeaderboardScoreTableMetaData.SERVER_TIME, score.getCreatedTime());
				
				long rowid = mDatabase.insert(LeaderboardScoreTableMetaData.TABLE_NAME, null, values);
				// SQLiteDatabase.insert returns -1 when the row cannot be inserted.
				if(rowid <= 0) {
					affectedRows = -1;
					break;
				}

				affectedRows++;	
			}

		}
		
		return affectedRows;
	}

	private void updateCache() {
		int affectedRows = 0;
		
		// If anything throws or an insert fails, the transaction rolls back and the old rows for
		// this type remain.
		mDatabase.beginTransaction();
		try {
			deleteCache(mType);
			
			affectedRows = addCache();
			// Zero inserted rows, as for an empty list, still commits, which leaves the type
			// empty.
			if(affectedRows >= 0) {
				mDatabase.setTransactionSuccessful();
			}
		} catch(Exception e ) {
			affectedRows = -1;
		} finally {
			mDatabase.endTransaction();
		}

		// The handler is told only after endTransaction(), so a listener reading the table sees
		// the committed state.
		if(affectedRows < 0) {
			onErrorUpdateCache();
		} else {
			onSuccessUpdateCache();
		}
	}

	private void onSuccessUpdateCache() {
		if(mHandlerOnListenerThread != null) {
			try {
				Message msg = new Message();
				msg.what = LeaderboardCacheUpdateService.CACHE_UPDATE_SUCCESS;
				msg.obj = null;

				mHandlerOnListenerThread.sendMessage(msg);
			} catch (Exception e) {
			}
		}
	}

	private void onErrorUpdateCache() {
		if(mHandlerOnListenerThread != null) {
			try {
				Message msg = new Message();
				msg.what = LeaderboardCacheUpdateService.CACHE_UPDATE_FAIL;
				msg.obj = null;

				mHandlerOnListenerThread.sendMessage(msg);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void receivedError(WSRequest request) {
		// Clearing the field before quitting makes a repeated callback for the same request do
		// nothing.
		if(request == mrequestLeaderboard) {
			onErrorUpdateCache();
			
			mrequestLeaderboard = null;
			// Looper.myLooper() is the calling thread's Looper, so this ends run()'s loop only
			// when the callback is delivered on this service's thread.
			Looper.myLooper().quit();
		}
	}

	@Override
	public void receivedResponse(WSRequest request) {
		if(request == mrequestLeaderboard) {
			onLeaderboardLoadedFromServer(request);
			
			mrequestLeaderboard = null;
			Looper.myLooper().quit();
		}
	}

}
