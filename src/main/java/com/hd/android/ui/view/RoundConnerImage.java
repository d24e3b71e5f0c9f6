/*
 * ImageView that clips its drawing to a rectangle with 6 dp rounded corners by clipping the canvas
 * before ImageView draws the image.
 */
package com.hd.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片（头像等）
 */
public class RoundConnerImage extends ImageView {

	/** 圆角半径，单位 dp */
	private static final float RADIUS_DP = 6;

	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundConnerImage(Context context) {
		super(context);
	}

	public RoundConnerImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Converted to pixels on every draw; at density 3 the radius is 18 px.
		float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// save and restore keep the clip from affecting anything drawn after the image.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
