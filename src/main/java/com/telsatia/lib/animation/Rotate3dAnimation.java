/*
 * Builds each frame's matrix with a Camera. The angle and depth are interpolated from the
 * constructor's values, and the camera's translate and rotate give a perspective matrix. The
 * turning centre is shifted to the origin and back around it.
 */
package com.telsatia.lib.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the Y axis through its centre point, moving it along the Z axis while it
 * turns, so that the turn is seen in perspective.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private Camera mCamera;

	/**
	 * @param fromDegrees The angle at the start
	 * @param toDegrees The angle at the end
	 * @param centerX The X of the turning centre, in the view's coordinates
	 * @param centerY The Y of the turning centre, in the view's coordinates
	 * @param depthZ The greatest distance along the Z axis
	 * @param reverse true to move from 0 to depthZ (away), false to move from depthZ to 0 (back)
	 */
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera exists only after initialize, which the animation framework calls before the
		// first frame.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		// Example: from 0 to 90 degrees with depthZ 300, at time 0.5 the view is at 45 degrees and
		// depth 150 either way; reverse true ends at 300, false at 0.
		float depth = mReverse ? mDepthZ * interpolatedTime : mDepthZ * (1.0f - interpolatedTime);

		Matrix matrix = t.getMatrix();
		// save and restore return the camera to its first state, so each frame starts fresh.
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, depth);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// The camera turns about the origin; move the centre there and back.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
