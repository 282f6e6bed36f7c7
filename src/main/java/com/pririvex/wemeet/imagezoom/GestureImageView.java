package com.pririvex.wemeet.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.pririvex.wemeet.widget.SDK16;

/**
 * 可双指缩放、双击放大或还原的ImageView，单击仍交给OnClickListener
 */
public class GestureImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix matrix = new Matrix();
	private float scale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				final float target = scale > 1f ? 1f : 2f;
				Runnable zoom = new Runnable() {
					@Override
					public void run() {
						zoomTo(target, e.getX(), e.getY());
					}
				};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					SDK16.postOnAnimation(GestureImageView.this, zoom);
				} else {
					post(zoom);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) {
					matrix.postTranslate(-dx, -dy);
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	public float getScale() {
		return scale;
	}

	void zoomTo(float newScale, float focusX, float focusY) {
		newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
		if (newScale == 1f) {
			matrix.reset();
		} else {
			matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		}
		scale = newScale;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
