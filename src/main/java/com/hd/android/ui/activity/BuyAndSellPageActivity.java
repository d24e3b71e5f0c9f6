/*
 * Shows one list page, chosen by the intent's "title" extra, inside a ViewPager, with a sliding
 * menu that holds RightMenuFragment for filtering. A title of "大单" picks BigCountFragment, "吐槽"
 * picks TuCaoFragment, and any other title picks BuyAndSellFragment; each gets the same typeid and
 * userid arguments. push opens the matching post screen with request code 1, 2 or 3.
 * onActivityResult uses that code to cast the current page back to the same fragment type and
 * refresh it. Menu taps in select_menu store the chosen index in the "select_menu" preference and
 * hand a query fragment to the current page.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.slidingmenu.SlidingMenu;
import com.hd.android.ui.fragment.BigCountFragment;
import com.hd.android.ui.fragment.BuyAndSellFragment;
import com.hd.android.ui.fragment.RightMenuFragment;
import com.hd.android.ui.fragment.TuCaoFragment;
import com.hd.android.util.DipUtil;
import com.hd.android.util.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 买卖页面
 */
public class BuyAndSellPageActivity extends SwipeBackBaseActivity {
	private ViewPager pager;
	private LinearLayout layout_more;
	/**
	 * Tracks whether layout_more is shown; showMoreList and hideMoreList set it directly, while
	 * the page listener and getDifferentTypeData flip it.
	 */
	private boolean more_isShow = false;
	private String typeId, userId;
	private TextView title;
	private FragmentManager manager;
	/**
	 * Reassigned before each use because a FragmentTransaction can be committed only once.
	 */
	private FragmentTransaction tran;
	SlidingMenu menu;
	ImageView more;
	/**
	 * Backing list for FragmentAdapter; onCreate adds exactly one fragment, so the pager has a
	 * single page and getCurrentItem() is 0.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_buyandsell);
		menu = new SlidingMenu(getApplicationContext());
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int width = wm.getDefaultDisplay().getWidth();
		menu.setTouchModeAbove(0);
		// The behind offset is the screen width minus 220dp in pixels, which leaves the menu 220dp
		// wide; for example, a 1080 px screen at density 3 gives 1080 - 660 = 420 px.
		menu.setBehindOffset(width - DipUtil.dip2px(getApplicationContext(), 220));// 设置显示出来的菜单的宽度
		menu.setFadeDegree(0.35f);
		menu.setFadeEnabled(true);
		menu.setBehindScrollScale(0.133f);

		menu.attachToActivity(this, 1);
		menu.setMenu(R.layout.menu);
		menu.setSlidingEnabled(true);

		manager = getSupportFragmentManager();
		tran = manager.beginTransaction();
		menu.setMode(1);
		// The first RightMenuFragment is placed in the menu here; showMore swaps in a fresh one on
		// every tap.
		tran.replace(R.id.menu, new RightMenuFragment()).commit();

		// Swipe-back stays off while the menu is open, so the two swipe gestures do not both act;
		// the closed listener below turns it back on.
		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				setSwipeBackEnable(false);

			}

		});

		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
				setSwipeBackEnable(true);

			}

		});

		layout_more = (LinearLayout) findViewById(R.id.layout_more);
		more = (ImageView) findViewById(R.id.more);
		title = (TextView) findViewById(R.id.title);
		// Resets the stored menu choice to 1, the index select_menu uses for its first item, each
		// time this screen is created.
		PreferenceUtil.setIntValue(getApplicationContext(), "select_menu", 1);
		Intent intent = getIntent();
		typeId = intent.getStringExtra("typeid");
		userId = intent.getStringExtra("userid");
		title.setText(intent.getStringExtra("title"));
		// The "title" extra must be present, because it is dereferenced here and again in push.
		// All three branches pass isMai=false plus typeid and userid, and differ only in the
		// fragment class.
		if (intent.getStringExtra("title").equals("大单")) {
			BigCountFragment sellFragment = new BigCountFragment();
			Bundle sellBundle = new Bundle();
			sellBundle.putBoolean("isMai", false);
			sellBundle.putString("typeid", typeId);
			sellBundle.putString("userid", userId);
			sellFragment.setArguments(sellBundle);
			fragments.add(sellFragment);
		} else if (intent.getStringExtra("title").equals("吐槽")) {
			// INVISIBLE hides the more button for this title but keeps its layout space.
			more.setVisibility(View.INVISIBLE);
			TuCaoFragment sellFragment = new TuCaoFragment();
			Bundle sellBundle = new Bundle();
			sellBundle.putBoolean("isMai", false);
			sellBundle.putString("typeid", typeId);
			sellBundle.putString("userid", userId);
			sellFragment.setArguments(sellBundle);
			fragments.add(sellFragment);
		} else {
			BuyAndSellFragment sellFragment = new BuyAndSellFragment();
			Bundle sellBundle = new Bundle();
			sellBundle.putBoolean("isMai", false);
			sellBundle.putString("typeid", typeId);
			sellBundle.putString("userid", userId);
			sellFragment.setArguments(sellBundle);
			fragments.add(sellFragment);
		}

		pager = (ViewPager) findViewById(R.id.pager_buyandsell);
		pager.setAdapter(new FragmentAdapter(this.getSupportFragmentManager()));
		pager.setCurrentItem(0);
		// Any page change closes the more panel; with one page this fires rarely.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				if (layout_more.getVisibility() == View.VISIBLE) {
					layout_more.setVisibility(View.GONE);
					more_isShow = !more_isShow;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * The request code chosen here fixes the fragment type that onActivityResult casts to, and it
	 * matches the fragment onCreate built for the same title. The big-deal screen gets no typeid.
	 */
	public void push(View v) {
		if (getIntent().getStringExtra("title").equals("大单")) {
			Intent intent = new Intent(getApplicationContext(), PushBigDealActivity.class);
			startActivityForResult(intent, 2);
		} else if (getIntent().getStringExtra("title").equals("吐槽")) {
			Intent intent = new Intent(getApplicationContext(), PushMMActivity.class);
			intent.putExtra("typeid", typeId);
			intent.putExtra("istucao", true);
			startActivityForResult(intent, 3);
		} else {
			Intent intent = new Intent(getApplicationContext(), PushMMActivity.class);
			intent.putExtra("typeid", typeId);
			startActivityForResult(intent, 1);
		}
	}

	// 刷新帖子结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// On a FragmentStatePagerAdapter, instantiateItem returns the fragment already added
			// for the position when one exists, so this yields the live page rather than a new
			// one.
			FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
			BuyAndSellFragment fragment = (BuyAndSellFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
			if (fragment != null) {
				fragment.onRefresh();
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
			BigCountFragment fragment = (BigCountFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
			if (fragment != null) {
				fragment.onRefresh();
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
			TuCaoFragment fragment = (TuCaoFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
			if (fragment != null) {
				fragment.onRefresh();
			}
		}
	}

	/**
	 * 点击显示menu.
	 */
	public void showMore(View v) {
		// Each call commits a fresh RightMenuFragment and then toggles the menu: if the secondary
		// menu is showing it returns to content, otherwise it opens the menu.
		tran = manager.beginTransaction();
		menu.setMode(1);
		tran.replace(R.id.menu, new RightMenuFragment()).commit();
		if (menu.isSecondaryMenuShowing()) {
			menu.showContent();
		} else {
			menu.showMenu();
		}
	}

	/**
	 * 点击菜单中的各项时.
	 */
	public void select_menu(View v) {
		// The menu closes first, and the list reloads afterwards with the chosen filter.
		menu.showContent();
		String ziduan = "", dadan_fenlei = "";
		// An unmatched view id keeps index 1 and empty filters, which behaves the same as tapping
		// the first item.
		int index = 1;
		switch (v.getId()) {
		case R.id.quanbu: // 全部
			ziduan = "";
			dadan_fenlei = "";
			index = 1;
			break;
		case R.id.chushou:// 出售
			ziduan = "&catid=11";
			dadan_fenlei = "&fenlei=11";
			index = 2;
			break;
		case R.id.qiugou:// 求购
			ziduan = "&catid=12";
			dadan_fenlei = "&fenlei=12";
			index = 3;
			break;
		case R.id.tuijian:
			ziduan = "&is_tuijian=1";
			dadan_fenlei = "";
			index = 4;
			break;
		default:
			break;
		}
		// For example, tapping R.id.chushou stores 2 and sends "&catid=11" to a
		// BuyAndSellFragment, or "&fenlei=11" to a BigCountFragment. A TuCaoFragment page gets
		// nothing, but the preference is still written.
		PreferenceUtil.setIntValue(getApplicationContext(), "select_menu", index);
		FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
		Object object = pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
		if (object instanceof BuyAndSellFragment) {
			BuyAndSellFragment fragment = (BuyAndSellFragment) object;
			fragment.getModleData(ziduan);
		} else if (object instanceof BigCountFragment) {
			BigCountFragment fragment = (BigCountFragment) object;
			fragment.getModleData(dadan_fenlei);
		}
	}

	/**
	 * 点击某个type的时候
	 */
	public void getDifferentTypeData(View view) {
		// Unlike select_menu, these values carry no leading "&". The cast below requires the
		// current page to be a BuyAndSellFragment.
		String ziduan = "";
		switch (view.getId()) {
		case R.id.ll_jinghua:
			ziduan = "is_jinghua";
			break;
		case R.id.ll_tuijian:
			ziduan = "is_tuijian";
			break;
		case R.id.ll_quanbu:
			ziduan = "";
			break;
		default:
			break;
		}
		FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
		BuyAndSellFragment fragment = (BuyAndSellFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
		if (fragment != null) {
			fragment.getModleData(ziduan);
		}
		// The more panel is hidden after the reload is requested, and the flag is flipped rather
		// than cleared.
		layout_more.setVisibility(View.GONE);
		more_isShow = !more_isShow;
	}

	private void showMoreList() {
		// Does nothing when the panel is already shown; otherwise the panel slides in over 200 ms.
		if (!more_isShow) {
			Animation anim = AnimationUtils.loadAnimation(BuyAndSellPageActivity.this, R.anim.right_in);
			anim.setDuration(200);
			layout_more.startAnimation(anim);
			layout_more.setVisibility(View.VISIBLE);
			more_isShow = true;
		}
	}

	public void hideMoreList() {
		if (more_isShow) {
			layout_more.setVisibility(View.GONE);
			more_isShow = false;
		}
	}

	/**
	 * A state-saving adapter over the fragments list; the pager calls getItem only for positions
	 * that have no restored fragment. The other overrides only delegate to the superclass.
	 */
	private class FragmentAdapter extends FragmentStatePagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			return (Fragment) fragments.get(index);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return super.isViewFromObject(view, object);
		}
	}

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
	}

	@Override
	public void regUIEvent() {
	}

	/**
	 * Session tracking for analytics: the onResume call here is paired with the onPause call
	 * below.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
