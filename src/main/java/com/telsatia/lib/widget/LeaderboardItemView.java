/*
 * Leaderboard row that shows a player's game rank, global rank, names, score and two photos, and
 * flips between the photos on a timer. setContents binds the child views, fills them and posts the
 * first flip on a shared Handler. setHighlighted then recolours the row, so it needs setContents
 * to have run first. Each flip is a 3D rotation in two halves: DisplaySecondView swaps visibility
 * at the midpoint and starts the second half, and RepeatAnimation posts the next flip, so the
 * cycle keeps going. The container, the two views and the centre are held in fields shared by
 * these callbacks.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.animation.Rotate3dAnimation;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

public class LeaderboardItemView extends RelativeLayout
{
	/**
	 * Highlight modes passed to setHighlighted; any value other than 1 or 2 gets the plain
	 * styling.
	 */
	public static final int SCORE_OTHER = 0;
	public static final int SCORE_PLAYER = 1;
	public static final int SCORE_PLAYER_NEW_HIGH = 2;
	
	private static final long ROTATION_INTERVAL_SHORT = 1000;
	/**
	 * Wait between the end of one flip and the start of the next.
	 */
	private static final long ROTATION_INTERVAL_LONG = 2000;
	/**
	 * Shown in place of the global rank when no positive rank is known.
	 */
	private static final String UNKNOWN_RANK = "--";
	
	private Context mContext;
	
	private TextView mtvGameRank;
	private TextView mtvGlobalRank;
	private TextView mtvNickName;
	private TextView mtvPlayerName;
	private TextView mtvScoreTitle;
	private TextView mtvScore;
	private ImageView mivNewScore;
	private ImageView mivBackground;
	private AsyncImageView mivPhoto1;
	private AsyncImageView mivPhoto2;
	
	/**
	 * mvFront and mvBack trade places on every flip, so the photo each one holds alternates.
	 */
	private View mvFront, mvBack, mvCurrent;
	private RelativeLayout mFramePhoto;
	private Handler timerFlip;
	/**
	 * Rotation centre and flip targets are written by flipPhoto and read later by the animation
	 * listeners.
	 */
	private float mCenterX;
	private float mCenterY;
	private ViewGroup mContainer;
	private View mFirstView;
	private View mSecondView;
	
	/**
	 * Length in milliseconds of each half of a flip, so a full flip takes about 1000 ms.
	 */
	private int mDuration = 500;
	private int mScoreType;
	
	public LeaderboardItemView(Context context) {
		super(context);
		
		this.mContext = context;
	}

	public LeaderboardItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.mContext = context;
	}
	
	public LeaderboardItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.mContext = context;
	}
	
	/**
	 * Starts the first half of a flip, rotating the container from 0 to 90 degrees about its
	 * centre. The centre is read now, so a 120 by 80 frame turns about (60, 40). The views to hide
	 * and show are stored for DisplaySecondView, which finishes the flip.
	 */
	private void flipPhoto(ViewGroup container, View first, View second) {

        mContainer = container;
        mFirstView = first;
        mSecondView = second;

        mCenterX = mContainer.getWidth() / 2.0f;
        mCenterY = mContainer.getHeight() / 2.0f;
        Rotate3dAnimation rotation =
                new Rotate3dAnimation(0, 90, mCenterX, mCenterY, 0.0f, true);
        rotation.setDuration(mDuration);
        rotation.setAnimationListener(new DisplaySecondView());

        mContainer.startAnimation(rotation);	
	}
	
	/**
	 * Swaps mvFront and mvBack, then flips so that the new front is hidden and the new back is
	 * shown. Starting from front iv_photo1 and back iv_photo2, the first run hides iv_photo2 and
	 * shows iv_photo1, the next hides iv_photo1 and shows iv_photo2, and so on.
	 */
	private final Runnable runnerFlippingViews = new Runnable()
	{
		@Override
		public void run() {
			View vHolder = mvFront;
			mvFront = mvBack;
			mvBack = vHolder;
						
			flipPhoto(mFramePhoto, mvFront, mvBack);
		}
	};
	
	private final Runnable runnerFlippingFromBackToFront = new Runnable()
	{
		@Override
		public void run() {
			flipPhoto(mFramePhoto, mvBack, mvFront);
		}
	};
	
	/**
	 * Looks up the child views by id. The other methods rely on these fields, so init must run
	 * (through setContents) before any of them.
	 */
	private void init()
	{
		mtvGameRank = (TextView) this.findViewById(R.id.tv_rank_friend);
		mtvGlobalRank = (TextView) this.findViewById(R.id.tv_rank_global);
		mtvNickName = (TextView) this.findViewById(R.id.tv_nickname);
		mtvPlayerName = (TextView) this.findViewById(R.id.tv_playername);
		mtvScoreTitle = (TextView) this.findViewById(R.id.tv_score_title);
		mtvScore = (TextView) this.findViewById(R.id.tv_score);
		mivNewScore = (ImageView) this.findViewById(R.id.iv_new_score);
		mivBackground = (ImageView) this.findViewById(R.id.iv_leaderboard_item_background);
		mFramePhoto = (RelativeLayout) this.findViewById(R.id.grp_photo);
		mvFront = this.findViewById(R.id.iv_photo1);
		mvBack = this.findViewById(R.id.iv_photo2);
		mvCurrent = mvBack;
		mivPhoto1 = (AsyncImageView) this.findViewById(R.id.iv_photo1);
		mivPhoto2 = (AsyncImageView) this.findViewById(R.id.iv_photo2);
				
		// One handler for the view's life, so new contents can stop the flips of the old
		if(timerFlip == null) {
			timerFlip = new Handler();
		}
	}
	
	/**
	 * Fills the row from the player and the score of the given type, then restarts the photo flip
	 * cycle.
	 */
	public void setContents(Player player, int gameRank, int scoreType)
	{
		init();
		
		YGApplication appModel = (YGApplication) mContext.getApplicationContext();
		Resources res = appModel.getResources();
		long globalRank = 0;
		long score = 0;
		
		mScoreType = scoreType;
		mtvGameRank.setText("#"+gameRank);
		
		// A missing score leaves rank 0 and score 0, which show as "--" and 0.
		Score playerScore = player.getScore(scoreType);
		
		if(playerScore!=null) {
			globalRank = playerScore.getGlobalRank();
			score = playerScore.getScore();
		}
		
		// Example: rank 57 gives "#57 " followed by the global rank label; rank 0 or below gives
		// "#-- ".
		String srank = UNKNOWN_RANK;
		if(globalRank>0) srank = String.valueOf(globalRank);
		mtvGlobalRank.setText("#"+srank+" "+ res.getString(R.string.leaderboard_global_rank));
		
		String nickname = player.getNickname();
		String firstname = player.getFirstName();
		String lastname = player.getLastName();
		StringBuilder bname = new StringBuilder();
		// Builds "(first initial)", so "Ana" and "Lopez" give "(Ana L)". A null name or an empty
		// last name leaves the text empty.
		if(firstname!=null && lastname!=null && lastname.length()>0) {
			bname.append("("+firstname + " "+lastname.substring(0,1)+")");
		}	
		
		mtvNickName.setText(nickname);
		mtvPlayerName.setText(bname.toString());
		
		mtvScore.setText(String.valueOf(score));
		String img1 = player.getPhotoUrl1();
		// Without a first photo URL the avatar is picked from yoinkId and gender. A negative id
		// gives the nom avatar, zero gives avatar_none, and a positive id gives the default
		// avatar; each girl or boy image is chosen by gender.
		if(img1!=null && img1.length()>0) {
			mivPhoto1.fetch(img1, appModel);			
		}
		else {
			int yoinkId = player.getYoinkId();
			if(yoinkId<0) {
				// gender 2 is female
				if(player.getGender()==2) {
					mivPhoto1.setImageResource(R.drawable.avatar_girl_nom);
				}
				else {
					mivPhoto1.setImageResource(R.drawable.avatar_boy_nom);
				}
			}
			else if(yoinkId==0) {
				mivPhoto1.setImageResource(R.drawable.avatar_none);
			}
			else {
				if(player.getGender()==2) {
					mivPhoto1.setImageResource(R.drawable.avatar_girl_default);
				}
				else {
					mivPhoto1.setImageResource(R.drawable.avatar_boy_default);
				}
			}
		}
		
		String img2 = player.getPhotoUrl2();
		// Only null falls back to the backside image; an empty URL is still passed to fetch.
		if(img2!=null) {
			mivPhoto2.fetch(img2, appModel);
		}
		else {
			mivPhoto2.setImageResource(R.drawable.default_backside);
		}
			
		// Removing first keeps a single pending flip when setContents is called again on the same
		// row, and restarts the 2000 ms wait.
		timerFlip.removeCallbacks(runnerFlippingViews);
		timerFlip.postDelayed(runnerFlippingViews, ROTATION_INTERVAL_LONG);
	}
	
	/**
	 * Sets the badge, background and six text colours for the mode. It uses the views bound by
	 * setContents.
	 */
	public void setHighlighted(int highlight)
	{
		switch(highlight) {
		case SCORE_PLAYER:
			mivNewScore.setVisibility(View.GONE);
			mivBackground.setImageResource(R.drawable.leaderboard_bg_user_score);
			mivBackground.setVisibility(View.VISIBLE);
			mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking_highlighted));
			mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking_highlighted));
			mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname_highlighted));
			mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name_highlighted));
			mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title_highlighted));
			mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text_highlighted));
			
			break;
		case SCORE_PLAYER_NEW_HIGH:
			mivNewScore.setVisibility(View.VISIBLE);
			mivBackground.setImageResource(R.drawable.leaderboard_bg_new_score);
			mivBackground.setVisibility(View.VISIBLE);			
			mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking_new_score));
			mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking_new_score));
			mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname_new_score));
			mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name_new_score));
			mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title_new_score));
			mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text_new_score));
			
			break;
		// Any unknown value is treated as SCORE_OTHER, which hides both the badge and the
		// background.
		default:
			mivNewScore.setVisibility(View.GONE);
			mivBackground.setVisibility(View.GONE);
			mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking));
			mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking));
			mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname));
			mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name));
			mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title));
			mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text));
			
			break;
		}
	}
	
    /**
     * This class listens for the end of the first half of the animation.
     * It then posts a new action that effectively swaps the views when the container
     * is rotated 90 degrees and thus invisible.
     */
    private class DisplaySecondView implements Animation.AnimationListener {
    	
        public void onAnimationStart(Animation animation) {
        }
        
        public void onAnimationEnd(Animation animation) {
        	// Posting runs the swap on a later pass of the UI message queue rather than inside the
        	// animation's end callback.
        	mContainer.post(new Runnable() {
        		public void run() {
				mFirstView.setVisibility(View.GONE);
				mSecondView.setVisibility(View.VISIBLE);
				
				Rotate3dAnimation rotation =
					new Rotate3dAnimation(270, 360, mCenterX, mCenterY, 0.0f, false);
				rotation.setDuration(mDuration);
		        rotation.setInterpolator(new AccelerateInterpolator());
		        rotation.setAnimationListener(new RepeatAnimation());
				
				mContainer.startAnimation(rotation);	        		
        		}
        	});
        }
        
        public void onAnimationRepeat(Animation animation) {
        }
    }

    
    /**
     * Ends a full flip by scheduling the next one after ROTATION_INTERVAL_LONG. It removes any
     * pending flip first, so at most one is queued.
     */
    private class RepeatAnimation implements Animation.AnimationListener {
    	
        public void onAnimationStart(Animation animation) {
        }
        
        public void onAnimationEnd(Animation animation) {
			timerFlip.removeCallbacks(runnerFlippingViews);
			timerFlip.postDelayed(runnerFlippingViews, ROTATION_INTERVAL_LONG);
        }
        
        public void onAnimationRepeat(Animation animation) {
        }
    }
	
}
