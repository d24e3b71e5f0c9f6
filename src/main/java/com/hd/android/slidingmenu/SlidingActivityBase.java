/*
 * Contract for an activity that hosts a SlidingMenu: implementers attach the view placed behind
 * the content (as a view, a view with layout params, or a layout id), hand out the menu, and
 * switch among the left menu, the right menu and the content.
 */
package com.hd.android.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {

	/**
	 * 在父布局中动态把view放到布局中，对外公开view
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutparams);

	/**
	 * 在父布局中动态把layoutResID的布局放到布局中，对外公开layoutResID布局
	 */
	public void setBehindContentView(int id);

	/**
	 * 在父布局中动态把view放到布局中，对外公开view
	 */
	public void setBehindContentView(View view);

	/**
	 * 获取活动在父布局中的slidingmenu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 展示左slidingmenu
	 */
	public void showMenu();

	/**
	 * 展示右slidingmenu
	 */
	public void showSecondaryMenu();

	/**
	 * 展示原有布局
	 */
	public void showContent();

	public void setSlidingActionBarEnabled(boolean flag);

	/**
	 * 切换展示slidingmenu
	 */
	public void toggle();
}
