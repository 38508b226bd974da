package com.cyvolio.fastpass.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D from one angle to another about an axis through (centerX, centerY), seen
 * through a Camera. The X axis flips the view up or down, the Y axis turns it left or right.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private final boolean mAxisX;
	private Camera mCamera;

	/**
	 * @param depthZ
	 *            how far the view moves away from the viewer during the turn
	 * @param reverse
	 *            false: the view moves away from 0 to depthZ; true: it comes back from depthZ to 0
	 * @param axisX
	 *            true turns about the horizontal axis, false about the vertical one
	 */
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY, float depthZ, boolean reverse, boolean axisX) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
		mAxisX = axisX;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		float z = mReverse ? mDepthZ * (1.0f - interpolatedTime) : mDepthZ * interpolatedTime;
		Matrix matrix = t.getMatrix();

		mCamera.save();
		mCamera.translate(0.0f, 0.0f, z);
		if (mAxisX) {
			mCamera.rotateX(degrees);
		} else {
			mCamera.rotateY(degrees);
		}
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// The camera turns about the origin: move the centre there first and back afterwards.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
