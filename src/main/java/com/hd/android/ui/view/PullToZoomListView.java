/*
 * List with a header image that stretches when the user keeps dragging down at the top, then
 * animates back to its normal height on release. init builds a FrameLayout holding an ImageView.
 * Callers set the normal height with setmHeaderHeight and then call setHeaderView, which gives the
 * container layout params and adds it as a list header. onTouchEvent changes the container's
 * layout height on each move, and on release a ValueAnimator shrinks it back through
 * setContainerHeight. Until setHeaderView has run, or while the height is 0, touches go straight
 * to ListView.
 */
package com.hd.android.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * 顶部带大图的列表：列表在最顶端时继续下拉，头部图片跟着拉高放大，松手后弹回原高度。
 * 用法：getHeaderView() 取图片，setmHeaderHeight() 设头部高度，往 getHeaderContainer() 里加叠在图片上的内容，最后 setHeaderView()。
 */
public class PullToZoomListView extends ListView {

	private FrameLayout mHeaderContainer;
	private ImageView mHeaderImage;
	private int mHeaderHeight;
	/**
	 * -1 means no touch position is recorded; it is reset on up or cancel so the next gesture
	 * starts from its own Y.
	 */
	private float mLastY = -1;
	private ValueAnimator mResetAnimator;

	public PullToZoomListView(Context context) {
		super(context);
		init(context);
	}

	public PullToZoomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderContainer = new FrameLayout(context);
		mHeaderImage = new ImageView(context);
		mHeaderContainer.addView(mHeaderImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** 头部大图 */
	public ImageView getHeaderView() {
		return mHeaderImage;
	}

	/** 头部容器，图片在最底层 */
	public FrameLayout getHeaderContainer() {
		return mHeaderContainer;
	}

	/** 头部正常高度（像素） */
	public void setmHeaderHeight(int height) {
		mHeaderHeight = height;
		// Before setHeaderView there are no layout params to edit; the stored height is used when
		// they are created.
		if (mHeaderContainer.getLayoutParams() != null) {
			setContainerHeight(height);
		}
	}

	/** 把头部容器按设定的高度加到列表顶部 */
	public void setHeaderView() {
		mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
		addHeaderView(mHeaderContainer);
	}

	private void setContainerHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private boolean isAtTop() {
		// True only when the first row is showing, the container is attached to this list, and its
		// top has not scrolled above the list's top.
		return getFirstVisiblePosition() == 0 && mHeaderContainer.getParent() == this && mHeaderContainer.getTop() >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mHeaderHeight <= 0 || mHeaderContainer.getLayoutParams() == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mResetAnimator != null) {
				mResetAnimator.cancel();
			}
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move that arrives without a recorded down takes its own Y as the start, so its dy
			// is 0.
			if (mLastY < 0) {
				mLastY = ev.getY();
			}
			float dy = ev.getY() - mLastY;
			mLastY = ev.getY();
			int current = mHeaderContainer.getLayoutParams().height;
			// Grows only when pulling down at the top, or when already stretched, so pushing up
			// shrinks the header before the list scrolls.
			if (isAtTop() && (dy > 0 || current > mHeaderHeight)) {
				// Half the finger distance, clamped between normal and twice normal. Example:
				// normal 300, current 300, dy 40 gives 320; current 590 with dy 40 stops at 600.
				int height = (int) Math.max(mHeaderHeight, Math.min(current + dy / 2, mHeaderHeight * 2));
				setContainerHeight(height);
				// While stretched, the move is consumed so the list does not scroll as well; at
				// normal height it falls through to ListView.
				if (height > mHeaderHeight) {
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			int from = mHeaderContainer.getLayoutParams().height;
			if (from > mHeaderHeight) {
				// Animates from the stretched height back to normal over 200 ms; the next down
				// cancels it.
				mResetAnimator = ValueAnimator.ofInt(from, mHeaderHeight);
				mResetAnimator.setDuration(200);
				mResetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						setContainerHeight((Integer) animation.getAnimatedValue());
					}
				});
				mResetAnimator.start();
				// 松手时不让列表把这次拖动当成点击
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
