/*
 * Zooms by scaling the view itself. applyZoom clamps the factor and sets the pivot and
 * scaleX/scaleY, so the bitmap and layout size stay the same. A pinch feeds applyZoom with the
 * running zoom times the detector's step factor, focused between the fingers, and setZoom does the
 * same focused on the centre. The zoom field is the one state both paths share.
 */
package com.solnetix.builder.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the gallery viewer: pinch to zoom between 1x and 4x around the fingers; setZoom
 * sets the zoom around the centre (1 shows the whole image as laid out).
 */
public class TouchImageView extends AppCompatImageView {

	private static final float MAX_ZOOM = 4f;

	private final ScaleGestureDetector scaleDetector;
	private float zoom = 1f;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the last event, so zoom 2 and a step of 1.5 ask for 3.
				applyZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setZoom(float zoom) {
		// Before layout the width and height are 0, so the pivot is the top-left corner.
		applyZoom(zoom, getWidth() / 2f, getHeight() / 2f);
	}

	private void applyZoom(float newZoom, float focusX, float focusY) {
		// Clamped to 1..4: 3 × 1.5 = 4.5 becomes 4, and 0.8 becomes 1.
		zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
		setPivotX(focusX);
		setPivotY(focusY);
		setScaleX(zoom);
		setScaleY(zoom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While zoomed in, the parent may not intercept the gesture; at 1x it can take the swipe.
		getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
		// Always true, so the view keeps getting the rest of every gesture that starts on it.
		return true;
	}
}
