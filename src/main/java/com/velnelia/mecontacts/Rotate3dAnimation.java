/*
 * Builds a 3D transform for each animation frame. The angle moves linearly between the two limits,
 * and the camera is first translated in Z and then rotated. The resulting matrix is shifted so
 * that the turn pivots on the given centre instead of the view's top-left corner. The Camera is
 * created in initialize, so applyTransformation depends on the framework calling initialize before
 * the first frame.
 */
package com.velnelia.mecontacts;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view from fromDegrees to toDegrees about (centerX, centerY) around the X, Y or Z axis,
 * or all three for 'A'. The view also moves depthZ along the Z axis, away from the viewer as the
 * turn goes on, or back towards it with reverse.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private final char mAxis;
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse, char axis) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
		mAxis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear interpolation: going from 0 to 90 degrees, an interpolatedTime of 0.5 gives 45
		// degrees.
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();

		// save and restore wrap this frame's translate and rotations, so they do not pile up on
		// the camera from one frame to the next.
		mCamera.save();
		if (mReverse) {
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		} else {
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		}
		// With 'A' the rotations apply in X, Y, Z order; any other character rotates nothing,
		// though the Z translation still happens.
		if (mAxis == 'X' || mAxis == 'A') {
			mCamera.rotateX(degrees);
		}
		if (mAxis == 'Y' || mAxis == 'A') {
			mCamera.rotateY(degrees);
		}
		if (mAxis == 'Z' || mAxis == 'A') {
			mCamera.rotateZ(degrees);
		}
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Moving the centre to the origin before the camera matrix and back after it makes
		// (centerX, centerY) the pivot.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
