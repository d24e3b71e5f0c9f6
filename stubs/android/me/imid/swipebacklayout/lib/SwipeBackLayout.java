/*
 * Stand-in for me.imid.swipebacklayout.lib.SwipeBackLayout (the SwipeBackLayout library, which no
 * registry serves): a FrameLayout that wraps an activity's window
 * content; dragging from the left edge moves the content to the right, and letting go past a
 * third of the width slides it out and finishes the activity.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

	public static final int EDGE_LEFT = 1;

	private int edgeFlags = EDGE_LEFT;
	private boolean enable = true;
	private Activity activity;
	private View content;
	private final int edgeSize;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean tracking;
	private boolean dragging;

	public SwipeBackLayout(Context context) {
		super(context);
		edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Which edges start a swipe (EDGE_LEFT). */
	public void setEdgeTrackingEnabled(int edgeFlags) {
		this.edgeFlags = edgeFlags;
	}

	public void setEnableGesture(boolean enable) {
		this.enable = enable;
	}

	/** Moves the window's content into this layout and puts this layout in its place. */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decorChild = decor.getChildAt(0);
		decor.removeView(decorChild);
		addView(decorChild);
		content = decorChild;
		decor.addView(this);
	}

	private boolean active() {
		return enable && (edgeFlags & EDGE_LEFT) != 0 && content != null;
	}

	/** Follows the finger; true once the move is a swipe from the left edge. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			tracking = downX <= edgeSize;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (tracking && !dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY))
				dragging = true;
			if (dragging)
				content.setTranslationX(Math.max(0, dx));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging)
				release(ev.getActionMasked() == MotionEvent.ACTION_UP && content.getTranslationX() > getWidth() / 3f);
			tracking = false;
			dragging = false;
			break;
		}
		return dragging;
	}

	private void release(boolean finish) {
		if (finish) {
			content.animate().translationX(getWidth()).setDuration(200).withEndAction(new Runnable() {
				@Override
				public void run() {
					activity.finish();
					activity.overridePendingTransition(0, 0);
				}
			});
		} else {
			content.animate().translationX(0).setDuration(200);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!active())
			return super.onInterceptTouchEvent(ev);
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!active())
			return super.onTouchEvent(ev);
		boolean wasTracking = tracking || dragging;
		track(ev);
		return wasTracking || tracking || super.onTouchEvent(ev);
	}
}
