/*
 * Stacks a menu container under a content container and slides the content sideways to uncover the
 * menu, either through showMenu/showContent or by dragging. All motion goes through mOffset:
 * setOffset clamps it between 0 and the open position, applyOffset moves both containers, a
 * Scroller animates smoothTo targets through computeScroll, and finishMove updates mOpen and fires
 * the listeners when a move lands. Touch handling decides through canStartDrag where a drag may
 * begin and, on release, whether to settle open or closed.
 */
package com.hd.android.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 侧滑菜单：菜单在内容下面，内容向一侧滑开后露出菜单。
 * mode：0 左侧菜单，1 右侧菜单；touchModeAbove：0 只能从边缘拖开，1 全屏可拖，2 不能拖；
 * attachToActivity 的 slideStyle：0 包住整个窗口内容，1 只包住 setContentView 的内容。
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private FrameLayout mBehind;
	private FrameLayout mAbove;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	/**
	 * Scales how dark the fade laid over the menu is while the menu is partly covered.
	 */
	private float mFadeDegree;
	private boolean mFadeEnabled;
	/**
	 * Fraction of the covered menu width by which the menu is shifted; 0 keeps the menu still
	 * while the content moves.
	 */
	private float mBehindScrollScale;
	private boolean mSlidingEnabled = true;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	/** 内容当前的横向位移，0 为关闭 */
	private int mOffset;
	/**
	 * Set only by finishMove, when a move ends on a non-zero target; dragging alone does not
	 * change it.
	 */
	private boolean mOpen;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging;
	private int mTouchSlop;
	private Paint mFadePaint = new Paint();

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind.setVisibility(View.INVISIBLE);
	}

	public void setMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** 菜单打开时内容还露出来的宽度 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void setMenu(int res) {
		setMenu(LayoutInflater.from(getContext()).inflate(res, null));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 把菜单装进 activity：slideStyle 为 SLIDING_CONTENT 时包住 android.R.id.content 里的内容，否则包住整个窗口内容
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent;
		if (slideStyle == SLIDING_CONTENT) {
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		} else {
			parent = (ViewGroup) activity.getWindow().getDecorView();
		}
		// Only the first child of the chosen parent is moved into the content container, and the
		// menu then takes its place in that parent.
		View content = parent.getChildAt(0);
		if (content != null) {
			parent.removeView(content);
			// Content without a background gets one so the menu underneath does not show through
			// it.
			if (content.getBackground() == null) {
				content.setBackgroundColor(0xFFFFFFFF);
			}
			setContent(content);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** 右侧菜单（mode 为 RIGHT）是否开着 */
	public boolean isSecondaryMenuShowing() {
		return mMode == RIGHT && mOpen;
	}

	public void showMenu() {
		smoothTo(openOffset());
	}

	public void showContent() {
		smoothTo(0);
	}

	private int menuWidth() {
		// Example: a width of 1080 and a behind offset of 200 give a menu 880 wide, so openOffset
		// is 880 for LEFT or -880 for RIGHT.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	/** 打开时内容的位移：左菜单向右移，右菜单向左移 */
	private int openOffset() {
		return mMode == RIGHT ? -menuWidth() : menuWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - mBehindOffset), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int menuWidth = Math.max(0, width - mBehindOffset);
		if (mMode == RIGHT) {
			mBehind.layout(width - menuWidth, 0, width, height);
		} else {
			mBehind.layout(0, 0, menuWidth, height);
		}
		mAbove.layout(0, 0, width, height);
		// Re-snaps an open menu to the new width after a size change, but not mid-animation, where
		// the Scroller still drives mOffset.
		if (mOpen && mScroller.isFinished()) {
			mOffset = mMode == RIGHT ? -menuWidth : menuWidth;
		}
		applyOffset();
	}

	private void applyOffset() {
		mAbove.setTranslationX(mOffset);
		int menuWidth = menuWidth();
		// 菜单比内容滑得慢一些（behindScrollScale）
		float hidden = menuWidth - Math.abs(mOffset);
		// Example: with a menu 880 wide, offset 440 and scale 0.25, 440 pixels are covered, so a
		// left menu sits 110 pixels left of its final place.
		mBehind.setTranslationX((mMode == RIGHT ? 1 : -1) * hidden * mBehindScrollScale);
		mBehind.setVisibility(mOffset == 0 ? View.INVISIBLE : View.VISIBLE);
		invalidate();
	}

	private void setOffset(int offset) {
		int open = openOffset();
		// Clamps into the range between 0 and the open offset, whichever its sign; with open 880,
		// 950 becomes 880 and -30 becomes 0.
		mOffset = open < 0 ? Math.max(open, Math.min(0, offset)) : Math.min(open, Math.max(0, offset));
		applyOffset();
	}

	private void smoothTo(int target) {
		mScroller.forceFinished(true);
		int dx = target - mOffset;
		if (dx == 0) {
			finishMove(target);
			return;
		}
		// The duration equals the distance in pixels, held between 150 and 400 ms, so an 880-pixel
		// move takes 400 ms and a 100-pixel one 150 ms.
		mScroller.startScroll(mOffset, 0, dx, 0, Math.min(400, Math.max(150, Math.abs(dx))));
		invalidate();
	}

	private void finishMove(int target) {
		boolean open = target != 0;
		// Listeners fire only when the state changes, so showMenu on an open menu does not call
		// onOpened again.
		boolean changed = open != mOpen;
		mOpen = open;
		if (changed) {
			if (open && mOpenedListener != null) {
				mOpenedListener.onOpened();
			} else if (!open && mClosedListener != null) {
				mClosedListener.onClosed();
			}
		}
	}

	@Override
	public void computeScroll() {
		// Each frame moves the content to the Scroller's current x; when the Scroller finishes,
		// finishMove settles mOpen on the final x.
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			setOffset(mScroller.getCurrX());
			if (mScroller.isFinished()) {
				finishMove(mScroller.getFinalX());
			}
			invalidate();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeEnabled && mOffset != 0 && menuWidth() > 0) {
			// 菜单未完全拉开时盖一层渐暗的黑色
			float closed = 1 - Math.abs(mOffset) / (float) menuWidth();
			// The fade is black with an alpha of degree times the covered fraction; a degree of
			// 0.35 with half the menu covered gives an alpha of 44 out of 255.
			mFadePaint.setColor((int) (mFadeDegree * closed * 255) << 24);
			canvas.drawRect(mBehind.getLeft(), 0, mBehind.getRight(), getHeight(), mFadePaint);
		}
		return result;
	}

	/** 按下的位置能否开始拖动 */
	private boolean canStartDrag(float x) {
		// With sliding disabled no drag starts; TOUCHMODE_NONE blocks only opening, so an open
		// menu can still be dragged shut.
		if (!mSlidingEnabled || mTouchModeAbove == TOUCHMODE_NONE && !mOpen) {
			return false;
		}
		if (mOpen) {
			// 打开时只有露出来的内容部分可拖回
			return mMode == RIGHT ? x < getWidth() - menuWidth() : x > menuWidth();
		}
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		// While closed, margin mode accepts only touches within 48 dp of the menu's edge.
		int margin = (int) (48 * getResources().getDisplayMetrics().density);
		return mMode == RIGHT ? x > getWidth() - margin : x < margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// A down is taken from the children only when the menu is open and the touch lands on the
		// uncovered content, so taps there do not reach the content.
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// 打开时点内容部分收起菜单
			return canStartDrag(mDownX) && mOpen;
		case MotionEvent.ACTION_MOVE:
			if (!canStartDrag(mDownX)) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// Dragging starts once the horizontal move exceeds the touch slop and outweighs the
			// vertical move, leaving vertical scrolling to the children.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				mDragging = true;
				mLastX = ev.getX();
				mScroller.forceFinished(true);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			return canStartDrag(mDownX);
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && canStartDrag(mDownX) && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
			}
			if (mDragging) {
				setOffset(mOffset + (int) (ev.getX() - mLastX));
				mLastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (!mDragging) {
				// 打开时点一下露出的内容就收起
				if (mOpen) {
					showContent();
				}
			} else {
				int open = openOffset();
				boolean toOpen;
				// A fling faster than four times the system minimum decides by direction: a
				// positive velocity opens a left menu and a negative one opens a right menu.
				if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 4) {
					toOpen = (velocity < 0) == (open < 0);
				} else {
					// Otherwise the menu settles open past the halfway point; with open 880, an
					// offset of 500 opens and 400 closes.
					toOpen = Math.abs(mOffset) > Math.abs(open) / 2;
				}
				smoothTo(toOpen ? open : 0);
			}
			mDragging = false;
			return true;
		}
		return true;
	}
}
