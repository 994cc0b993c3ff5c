/*
 * An ImageView drawn through its own matrix. The image is first fitted to cover a square as wide
 * as the view and centred; touch gestures then pan and pinch-zoom it by editing that same matrix.
 * fitToCropSquare runs again whenever a bitmap is set or the view is resized, which discards
 * earlier pans and zooms. getScaleValue exposes the current scale, which crop code needs to map
 * view pixels back to bitmap pixels.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// The image editor's preview: one finger drags the image, two pinch it
public class PostImageView extends ImageView {

	private final Matrix imageMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private boolean dragging;
	private float lastX;
	private float lastY;

	public PostImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With the MATRIX scale type the view draws through setImageMatrix, which every gesture
		// here relies on.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling about the focus point keeps the spot between the fingers fixed while
				// zooming.
				imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(imageMatrix);
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitToCropSquare();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToCropSquare();
	}

	// Scales the image to cover the crop square, as wide as the view, and centres it
	private void fitToCropSquare() {
		final Drawable drawable = getDrawable();
		final int viewWidth = getWidth();
		// Skipped until both an image and a laid-out width exist; the other trigger, bitmap or
		// size change, calls again later.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || viewWidth == 0) {
			return;
		}
		final int imageWidth = drawable.getIntrinsicWidth();
		final int imageHeight = drawable.getIntrinsicHeight();
		// max picks the larger factor so both sides reach at least the view width: a 64x96 image
		// in a 320-wide view scales by 5, to 320x480.
		final float scale = Math.max((float) viewWidth / imageWidth, (float) viewWidth / imageHeight);
		imageMatrix.setScale(scale, scale);
		imageMatrix.postTranslate((viewWidth - imageWidth * scale) / 2, (getHeight() - imageHeight * scale) / 2);
		setImageMatrix(imageMatrix);
	}

	public float getScaleValue() {
		final float[] values = new float[9];
		imageMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				break;
			// A second finger stops dragging for the rest of the gesture so a pinch doesn't also
			// pan; dragging resumes only on the next ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_DOWN:
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					setImageMatrix(imageMatrix);
				}
				break;
		}
		// The position is recorded on every event, including down, so the first move's delta is
		// measured from the touch point.
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
