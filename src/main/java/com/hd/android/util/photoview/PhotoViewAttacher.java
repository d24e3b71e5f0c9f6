/*
 * Drives zoom and pan of an ImageView through three matrices: baseMatrix fits the drawable
 * centered in the view, suppMatrix holds the user's zoom and pan on top of that, and drawMatrix
 * combines them and is set as the image matrix. Touches feed a ScaleGestureDetector for pinch and
 * a GestureDetector for drag and double tap, and each change passes through checkAndDisplay, which
 * keeps the image against the view's edges or centered. update resets both matrices and must run
 * again whenever the drawable or the view size changes.
 */
package com.hd.android.util.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给ImageView加上双指缩放、拖动和双击放大/还原。图片先按比例居中铺满，再在此基础上缩放。
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	/**
	 * Zoom limits relative to the fitted size: 1 is the fitted image, and double tap switches
	 * between 1 and 2.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale so reading matrix entries allocates nothing.
	 */
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		// The MATRIX scale type is needed, or the ImageView ignores setImageMatrix.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						float scale = getScale();
						// Clamps the factor so the result stays in range: at scale 2.5 a factor of
						// 1.4 becomes 3 / 2.5 = 1.2.
						if (scale * factor > MAX_SCALE) {
							factor = MAX_SCALE / scale;
						} else if (scale * factor < MIN_SCALE) {
							factor = MIN_SCALE / scale;
						}
						// Scaling about the focus point keeps the spot between the fingers still.
						suppMatrix.postScale(factor, factor, detector.getFocusX(),
								detector.getFocusY());
						checkAndDisplay();
						return true;
					}
				});
		gestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Drags during a pinch are ignored so the two gestures do not both move
						// the image.
						if (scaleDetector.isInProgress()) {
							return false;
						}
						RectF before = getDisplayRect();
						suppMatrix.postTranslate(-distanceX, -distanceY);
						checkAndDisplay();
						RectF after = getDisplayRect();
						// 已拖到左右边缘时交给父控件（如ViewPager）翻页
						if (before != null && after != null
								&& Math.abs(before.left - after.left) < 0.5f) {
							// A left edge that moved less than half a pixel means checkAndDisplay
							// cancelled the horizontal move, because the image sits at an edge or
							// is narrower than the view and centered.
							allowParentIntercept(true);
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Below 2 it zooms to 2 about the tap point, otherwise back to 1; at 1.5
						// the factor is 2 / 1.5, about 1.33.
						float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
						float factor = target / getScale();
						suppMatrix.postScale(factor, factor, e.getX(), e.getY());
						checkAndDisplay();
						return true;
					}
				});
		if (imageView instanceof PhotoView) {
			((PhotoView) imageView).setAttacher(this);
		}
		// Runs at once so a drawable that is already set gets its fit; before layout the width is
		// 0, and for a PhotoView onSizeChanged calls update again.
		update();
	}

	/** 图片或控件大小变化后重新计算初始位置并还原缩放 */
	public void update() {
		baseMatrix.reset();
		suppMatrix.reset();
		Drawable d = imageView.getDrawable();
		// Padding is subtracted so the fit uses only the content area.
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft()
				- imageView.getPaddingRight();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop()
				- imageView.getPaddingBottom();
		// Without a drawable, a measured view or a positive intrinsic size, baseMatrix stays the
		// identity.
		if (d != null && viewWidth > 0 && viewHeight > 0
				&& d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// CENTER keeps the aspect ratio: 1000 by 500 in a 400 by 400 view scales by 0.4 to 400
			// by 200, shifted 100 down.
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(),
					d.getIntrinsicHeight()), new RectF(0, 0, viewWidth, viewHeight),
					Matrix.ScaleToFit.CENTER);
		}
		imageView.setImageMatrix(getDrawMatrix());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no drawable it returns false, so the touch goes on to other handlers.
		if (imageView.getDrawable() == null) {
			return false;
		}
		// Decided on the first finger down of each gesture; onScroll may later allow the parent
		// again.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// 放大时先由自己处理拖动
			allowParentIntercept(getScale() <= MIN_SCALE);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Every event is consumed so both detectors see the whole gesture.
		return true;
	}

	private void allowParentIntercept(boolean allow) {
		ViewParent parent = imageView.getParent();
		if (parent != null) {
			// requestDisallowInterceptTouchEvent takes the opposite sense, hence the negation.
			parent.requestDisallowInterceptTouchEvent(!allow);
		}
	}

	/**
	 * The x scale of suppMatrix equals the zoom because scaling is always uniform and only
	 * translations are added.
	 */
	private float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private Matrix getDrawMatrix() {
		// Base first, then supplementary: suppMatrix acts in view coordinates on the already
		// fitted image.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	private RectF getDisplayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		// Maps the drawable's bounds through the current draw matrix to find where the image
		// appears in the view.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(rect);
		return rect;
	}

	/** 限制图片不拖出边界（比控件小时居中），然后显示 */
	private void checkAndDisplay() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			int viewWidth = imageView.getWidth();
			int viewHeight = imageView.getHeight();
			float dx = 0, dy = 0;
			// A narrower image is centered: width 200 in a 480 view with left 50 gives dx = 140 -
			// 50 = 90.
			if (rect.width() <= viewWidth) {
				dx = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < viewWidth) {
				dx = viewWidth - rect.right;
			}
			if (rect.height() <= viewHeight) {
				dy = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < viewHeight) {
				dy = viewHeight - rect.bottom;
			}
			// The correction goes into suppMatrix, so later gestures start from the corrected
			// position.
			suppMatrix.postTranslate(dx, dy);
		}
		imageView.setImageMatrix(getDrawMatrix());
	}
}
