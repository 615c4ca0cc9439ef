/*
 * Loads drawables packaged as class-path resources and builds AnimationSet objects for view
 * transitions. getDrawable is static and reads the stream through OfferAppAdapter's class. The
 * animation builders are instance methods, and each returns a new set created with
 * shareInterpolator false, so every child keeps its own interpolator. The context parameter is
 * used only by the two fade builders, which load the platform fade animations.
 */
package com.nd.dianjin.r;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.nd.dianjin.activity.OfferAppAdapter;

import java.io.IOException;
import java.io.InputStream;

/** Loads bundled drawables and builds animation sets. */
public class ResourceHelper {
  
  	/**
  	 * The resource is a class-path path. The text from the last slash onward, for example
  	 * "/close.png" from "/images/close.png", is passed as the drawable's source name. The stream
  	 * is closed after decoding, and an IOException on close is only printed.
  	 */
  	public static Drawable  getDrawable(final String resource){
      InputStream in = OfferAppAdapter.class.getResourceAsStream(resource);
      Drawable drawable = Drawable.createFromStream(in,resource.substring(resource.lastIndexOf('/')));
      try {
		in.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return drawable;
  	}
	
	public AnimationSet fadeInAnimationSet(Context context) {
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(AnimationUtils.loadAnimation(context,
				android. R.anim.fade_in));
		return animationSet;
	}

	public AnimationSet fadeOutAnimationSet(Context context) {
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(AnimationUtils.loadAnimation(context,
				android. R.anim.fade_out));
		return animationSet;
	}
	
	public AnimationSet hyperspaceInAnimationSet(Context context) {

		AnimationSet animationSet = new AnimationSet(false);

		// Fades in over 300 ms after a 1200 ms delay, so the fade finishes at 1500 ms.
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(300);
		alpha.setStartOffset(1200);
		animationSet.addAnimation(alpha);

		return animationSet;
	}
	
	/** Returns an animation that emulates movement "into" a hyperspace portal. */
	public AnimationSet hyperspaceOutAnimationSet(Context context) {

		AnimationSet animationSet = new AnimationSet(false);

		// Stretches the width to 1.4 and squashes the height to 0.6 over 700 ms. This constructor
		// treats the pivot 50, 50 as absolute pixels.
		ScaleAnimation scale = new ScaleAnimation(1.0f, 1.4f, 1.0f, 0.6f, 50, 50);
		scale.setFillAfter(false);
		scale.setDuration(700);
		animationSet.addAnimation(scale);
		// The nested set starts at 700 ms, when the stretch ends. It shrinks from 1.4 by 0.6 down
		// to zero while rotating to -45 degrees over 400 ms with acceleration, so the whole
		// animation lasts 1100 ms.
		AnimationSet subAnimationSet = new AnimationSet(false);
		subAnimationSet.setStartOffset(700);
		subAnimationSet.setInterpolator(new AccelerateInterpolator());
		scale = new ScaleAnimation(1.4f, 0.0f, 0.6f, 0.0f, 50, 50);
		scale.setDuration(400);
		subAnimationSet.addAnimation(scale);
		RotateAnimation rotate = new RotateAnimation(0.0f, -45.0f, 50, 50);
		rotate.setDuration(400);
		subAnimationSet.addAnimation(rotate);
		animationSet.addAnimation(subAnimationSet);

		return animationSet;
	}
	
	public AnimationSet pushLeftInAnimationSet(Context context) {
		AnimationSet animationSet = new AnimationSet(false);
		// Slides from one parent width to the right into the view's own position while fading in,
		// with both parts lasting 2000 ms.
		TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
		          1f, Animation.ABSOLUTE, 0f,
		          Animation.ABSOLUTE, 0f,
		          Animation.ABSOLUTE, 0f);
		translate.setDuration(2000);
		animationSet.addAnimation(translate);
		
		AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		alpha.setDuration(2000);
		animationSet.addAnimation(alpha);
		return animationSet;
	}

	public AnimationSet pushLeftOutAnimationSet(Context context) {
		AnimationSet animationSet = new AnimationSet(false);
		// Mirrors pushLeftIn: it moves from the view's position to one parent width to the left
		// while fading out over 2000 ms.
		TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE,
		          0f, Animation.RELATIVE_TO_PARENT, -1f,
		          Animation.ABSOLUTE, 0f,
		          Animation.ABSOLUTE, 0f);
		translate.setDuration(2000);
		animationSet.addAnimation(translate);
		
		AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		alpha.setDuration(2000);
		animationSet.addAnimation(alpha);
		return animationSet;
	}

	public AnimationSet pushUpInAnimationSet(Context context) {

		AnimationSet animationSet = new AnimationSet(false);

		// Rises 100 pixels into place while fading in over 1000 ms; the four-float constructor
		// uses absolute pixel deltas.
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
		translate.setDuration(1000);
		animationSet.addAnimation(translate);

		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(1000);
		animationSet.addAnimation(alpha);

		return animationSet;
	}

	/** Returns an animation that slides up and fades out. */
	public AnimationSet pushUpOutAnimationSet(Context context) {

		AnimationSet animationSet = new AnimationSet(false);

		// Runs pushUpIn's timing in reverse, with the offset going from 0 to -100 pixels.
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, -100.0f);
		translate.setDuration(1000);
		animationSet.addAnimation(translate);
		
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(1000);
		animationSet.addAnimation(alpha);

		return animationSet;
	}

	
}
