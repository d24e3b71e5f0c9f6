/*
 * Picker wheel that draws adapter item views directly on its canvas rather than adding them as
 * children. Item height comes from measuring item 0; onDraw lays out views around currentItem
 * shifted by scrollingOffset. Drags feed pixel deltas into doScroll, which moves currentItem
 * whenever the offset passes half an item and notifies listeners. Release either flings the
 * Scroller or calls justify, and computeScroll replays Scroller positions through doScroll until
 * it ends, then snaps the offset to zero. Adapter changes drop the cached height and recycled
 * views.
 */
package com.hd.android.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.hd.android.adapter.WheelViewAdapter;
import com.hd.android.util.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮选择控件：画出可见的几项，上下拖动或快速滑动来选，选中项变化时通知监听者
 */
public class WheelView extends View {

	/** 默认可见项数 */
	private static final int DEF_VISIBLE_ITEMS = 5;

	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	/**
	 * Cached pixel height of one item; 0 means not measured yet, see getItemHeight.
	 */
	private int itemHeight = 0;
	/** 拖动中相对当前项的像素偏移 */
	private int scrollingOffset = 0;

	private WheelViewAdapter viewAdapter;
	/** 只用来作为 adapter 生成条目时的 parent */
	private LinearLayout itemsLayout;
	/**
	 * Views handed back to the adapter as convertView; refilled after each measure or draw.
	 */
	private LinkedList<View> recycle = new LinkedList<View>();
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	/**
	 * Last Scroller Y read in computeScroll; Scroller positions are absolute, so deltas are taken
	 * against it.
	 */
	private int lastScrollY;
	private float lastTouchY;
	/**
	 * True while the Scroller runs a snap-back from justify, false during a fling; computeScroll
	 * uses it to decide what follows when the scroll ends.
	 */
	private boolean justifying;
	private Paint linePaint;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateWheel();
		}

		@Override
		public void onInvalidated() {
			invalidateWheel();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		linePaint = new Paint();
		linePaint.setColor(0xFFCCCCCC);
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (this.viewAdapter != null) {
			this.viewAdapter.registerDataSetObserver(dataObserver);
		}
		invalidateWheel();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		// Iterates a copy so a listener may add listeners while being called.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// Ignored with no adapter, no items or an index out of range; otherwise any fling or snap
		// stops and the item is centered.
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			return;
		}
		scroller.forceFinished(true);
		justifying = false;
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	private void invalidateWheel() {
		// Recycled views may come from the old adapter and the item height may differ, so both are
		// dropped.
		recycle.clear();
		itemHeight = 0;
		scrollingOffset = 0;
		scroller.forceFinished(true);
		requestLayout();
		invalidate();
	}

	private View getItemView(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return null;
		}
		View view;
		if (index < 0 || index >= viewAdapter.getItemsCount()) {
			// Indexes outside the data get the adapter's empty item without a recycled view.
			view = viewAdapter.getEmptyItem(null, itemsLayout);
		} else {
			// recycle.poll() returns null when the pool is empty, so the adapter then creates a
			// fresh view.
			view = viewAdapter.getItem(index, recycle.poll(), itemsLayout);
		}
		// 条目不加进布局，没有布局参数的补上（TextView 换文字时要用）
		if (view != null && view.getLayoutParams() == null) {
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}

	private int getItemHeight() {
		if (itemHeight != 0) {
			return itemHeight;
		}
		// Measured unconstrained from item 0 and cached; with no item or a zero height, 40 dp is
		// used.
		View view = getItemView(0);
		if (view != null) {
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = view.getMeasuredHeight();
			recycle.add(view);
		}
		if (itemHeight <= 0) {
			itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		if (viewAdapter != null) {
			// Width is the widest of at most visibleItems * 2 items; each measured view goes back
			// into recycle.
			for (int i = 0; i < Math.min(viewAdapter.getItemsCount(), visibleItems * 2); i++) {
				View view = getItemView(i);
				if (view == null) {
					continue;
				}
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				width = Math.max(width, view.getMeasuredWidth());
				recycle.add(view);
			}
		}
		width += getPaddingLeft() + getPaddingRight();
		// Height is item height times visible items: 5 items of 40 px with no padding ask for 200
		// px.
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getItemHeight();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int centerTop = (getHeight() - h) / 2;
		if (viewAdapter != null && viewAdapter.getItemsCount() > 0) {
			// One extra item beyond each half fills partly scrolled rows at the edges: with 5
			// visible items, currentItem-3 through currentItem+3 are drawn.
			int half = visibleItems / 2 + 1;
			for (int i = currentItem - half; i <= currentItem + half; i++) {
				View view = getItemView(i);
				if (view == null) {
					continue;
				}
				view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				view.layout(0, 0, width, h);
				// Example: height 200 and h 40 give centerTop 80; item currentItem+1 with
				// scrollingOffset -10 is drawn at 110.
				int top = centerTop + (i - currentItem) * h + scrollingOffset;
				canvas.save();
				canvas.translate(getPaddingLeft(), top);
				canvas.clipRect(0, 0, width, h);
				view.draw(canvas);
				canvas.restore();
				// Only real item views are pooled; empty items are not reused as item views.
				if (i >= 0 && i < viewAdapter.getItemsCount()) {
					recycle.add(view);
				}
			}
		}
		// 选中项上下两条线
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + h, getWidth(), centerTop + h, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true even when ignored, so the touch is still consumed.
		if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			justifying = false;
			lastTouchY = event.getY();
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (event.getY() - lastTouchY);
			if (dy != 0) {
				doScroll(dy);
				lastTouchY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A fast release flings through the Scroller with wide bounds, and doScroll stops it
			// at the ends; a slow release snaps to the nearest item.
			if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
				lastScrollY = 0;
				justifying = false;
				scroller.fling(0, 0, 0, velocity, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
				invalidate();
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	/**
	 * 按像素滚动，越过半项时换当前项；到头或到尾时返回 true
	 */
	private boolean doScroll(int delta) {
		int h = getItemHeight();
		int count = viewAdapter.getItemsCount();
		scrollingOffset += delta;
		// Whole items covered by the offset, rounded, so the current item changes once the offset
		// passes half an item. Example: h 40, offset 25 gives shift 1; currentItem 3 becomes 2 and
		// the offset becomes -15.
		int shift = Math.round((float) scrollingOffset / h);
		int pos = currentItem - shift;
		// Clamp to the first or last item; the leftover offset is then limited below.
		if (pos < 0) {
			shift = currentItem;
			pos = 0;
		} else if (pos >= count) {
			shift = currentItem - count + 1;
			pos = count - 1;
		}
		int offset = scrollingOffset - shift * h;
		boolean atEdge = false;
		// 到头或到尾时不能再拖出半项以上
		if (pos == 0 && offset > h / 2) {
			offset = h / 2;
			atEdge = true;
		} else if (pos == count - 1 && offset < -h / 2) {
			offset = -h / 2;
			atEdge = true;
		}
		scrollingOffset = offset;
		if (pos != currentItem) {
			int old = currentItem;
			currentItem = pos;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
		return atEdge;
	}

	/**
	 * 把当前项滚回正中
	 */
	private void justify() {
		if (scrollingOffset != 0) {
			lastScrollY = 0;
			justifying = true;
			// Scrolls by -scrollingOffset over 300 ms so the offset returns to 0.
			scroller.startScroll(0, 0, 0, -scrollingOffset, 300);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Runs each frame while the Scroller has a new position; the invalidate at the end keeps
		// frames coming.
		if (viewAdapter != null && viewAdapter.getItemsCount() > 0 && scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			boolean atEdge = delta != 0 && doScroll(delta);
			// A fling that ends or hits an end is followed by a snap to the nearest item; when the
			// snap ends, the offset is set exactly to 0 to drop rounding leftovers.
			if (scroller.isFinished() || atEdge) {
				scroller.forceFinished(true);
				if (justifying) {
					justifying = false;
					scrollingOffset = 0;
				} else {
					justify();
				}
			}
			invalidate();
		}
	}
}
