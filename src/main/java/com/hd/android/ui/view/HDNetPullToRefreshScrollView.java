/*
 * Makes the pull-to-refresh scroll view, when inflated from XML, accept pulls from both ends with
 * Chinese prompt labels. It splits the library's single refresh event into refresh() or
 * loadMore(), depending on whether the header or the footer layout is on screen. The onRefresh
 * stored by setListener is fetched when each refresh fires, so replacing it takes effect on the
 * next pull.
 */
package com.hd.android.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class HDNetPullToRefreshScrollView extends PullToRefreshScrollView {
	
	private onRefresh listener;

	public void setListener(onRefresh listener) {
		this.listener = listener;
	}

	/**
	 * Only this constructor applies the labels, Mode.BOTH and the dispatching listener; the other
	 * three leave those at library defaults.
	 */
	public HDNetPullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// 设置下拉刷新文本
		setLabelTop("下拉刷新", "数据加载中", "松开刷新数据");
		setMode(Mode.BOTH);
		// 设置上拉刷新文本
		setLabelBottom("上拉加载更多", "数据加载中", "松开加载更多");
		
		setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
				// A null listener makes the event a no-op here, and the header is checked before
				// the footer.
				if(listener != null) {
					if(isHeaderShown()) {   //下拉刷新
						listener.refresh();
					} else if(isFooterShown()) {  //上拉加载更多
						listener.loadMore();
					}
				}
			}
		});
	}

	public HDNetPullToRefreshScrollView(Context context, Mode mode,
			AnimationStyle style) {
		super(context, mode, style);
	}

	public HDNetPullToRefreshScrollView(Context context, Mode mode) {
		super(context, mode);
	}

	public HDNetPullToRefreshScrollView(Context context) {
		super(context);
	}
	
	public void setLabelTop(String pullLable, String refreshingLabel, String releaseLabel) {
		getLoadingLayoutProxy().setPullLabel(pullLable); // 刚下拉时，显示的提示
		getLoadingLayoutProxy().setRefreshingLabel(refreshingLabel); // 刷新时
		getLoadingLayoutProxy().setReleaseLabel(releaseLabel); // 下来达到一定距离时，显示的提示
	}
	
	/**
	 * getLoadingLayoutProxy(false, true) targets only the end layout, so these labels leave the
	 * header text set by setLabelTop untouched.
	 */
	public void setLabelBottom(String pullLable, String refreshingLabel, String releaseLabel) {
		getLoadingLayoutProxy(false, true).setPullLabel(pullLable); // 刚上拉时，显示的提示
		getLoadingLayoutProxy(false, true).setRefreshingLabel(refreshingLabel); // 刷新时
		getLoadingLayoutProxy(false, true).setReleaseLabel(releaseLabel); // 上拉达到一定距离时，显示的提示
	}
	
	public boolean isFooterShown() {
		return getFooterLayout().isShown();
	}
	
	public boolean isHeaderShown() {
		return getHeaderLayout().isShown();
	}
	
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}
	
	
	public interface onRefresh {
		public void refresh();
		
		public void loadMore();
	}

}
