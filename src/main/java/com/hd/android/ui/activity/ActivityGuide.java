/*
 * Shows a swipeable intro made of fragment pages held in one list. init builds the pages, gives
 * each image page its drawable id through the "id" argument, and attaches an adapter. The adapter
 * reads that same list for its page count and for each page.
 */
package com.hd.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.hd.android.R;
import com.hd.android.ui.fragment.GuidepageFirstFragment;
import com.hd.android.ui.fragment.GuidepageLastFragment;

import java.util.ArrayList;

public class ActivityGuide extends FragmentActivity {
	ViewPager pager;
	ArrayList<Fragment> fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		init();
	}

	/**
	 * 进行控件的初始化
	 */
	public void init() {
		pager = (ViewPager) findViewById(R.id.pager_vertical);
		fragments = new ArrayList<Fragment>();
		GuidepageFirstFragment fragment0 = new GuidepageFirstFragment();
		Bundle data1 = new Bundle();
		data1.putInt("id", R.drawable.guide_first);
		fragment0.setArguments(data1);

		GuidepageFirstFragment fragment01 = new GuidepageFirstFragment();
		Bundle data01 = new Bundle();
		data01.putInt("id", R.drawable.guide_second);
		fragment01.setArguments(data01);

		GuidepageFirstFragment fragment1 = new GuidepageFirstFragment();
		Bundle data = new Bundle();
		data.putInt("id", R.drawable.guide_third);
		fragment1.setArguments(data);

		GuidepageLastFragment fragmen2 = new GuidepageLastFragment();

		// Page order is the second image, then the third image, then the closing page; only these
		// three pages are shown.
		fragments.add(fragment01);
		fragments.add(fragment1);
		fragments.add(fragmen2);

		pager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
	}

	/**
	 * Serves pages straight from the activity's fragments list, so that list must be filled before
	 * the adapter is set.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions run from 0 to fragments.size() - 1; the adapter asks for no other index.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
