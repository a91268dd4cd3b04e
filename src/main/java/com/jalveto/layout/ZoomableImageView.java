/*
 * ImageView zoomed by a pinch: every touch event goes to a ScaleGestureDetector, whose scale
 * callback multiplies the total scale, kept between 1 and MAX_SCALE, into the image matrix around
 * the fingers' focus point.
 */
package com.jalveto.layout;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that a pinch zooms, between its fitted size and four times that.
 */
public class ZoomableImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private float scale = 1f;
	private final Matrix zoom = new Matrix();
	private ScaleGestureDetector detector;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Clamps each step so the total stays within 1..4, e.g. at scale 3 a pinch factor
				// of 2 is cut to 4/3, which brings the scale to exactly 4.
				float factor = Math.max(1f / scale, Math.min(d.getScaleFactor(), MAX_SCALE / scale));
				scale *= factor;
				if (getScaleType() != ScaleType.MATRIX) {
					// Zoom from the fitted picture.
					zoom.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				zoom.postScale(factor, factor, d.getFocusX(), d.getFocusY());
				setImageMatrix(zoom);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// Returns true so the view keeps receiving the gesture's later events.
		return true;
	}
}
