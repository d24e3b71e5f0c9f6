/*
 * Hosts two fragments in the container R.id.layout_shop and switches between them when the radio
 * group's selection changes. initUI looks both fragments up by tag first, so a recreated activity
 * reuses whatever the FragmentManager restored, and it adds only the recommend fragment at start.
 * The listener from regUIEvent hides every fragment the manager holds, then shows or adds the
 * chosen one, all in one transaction. Resume and pause are reported to MobclickAgent.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.hd.android.R;
import com.hd.android.ui.fragment.BrandFragment;
import com.hd.android.ui.fragment.RecommendFragment;
import com.umeng.analytics.MobclickAgent;

public class MyShopActivity extends FragmentBaseActivity {
	private RecommendFragment m_fragment;
	private BrandFragment f_fragment;
	public FragmentManager manager;
	private RadioGroup	group_xiaoxiao;

	@Override
	public void initUI() {
		setContentView(R.layout.activity_shop);
		group_xiaoxiao = (RadioGroup) findViewById(R.id.group_xiaoxipage);
		manager = getSupportFragmentManager();

		m_fragment = (RecommendFragment) manager.findFragmentByTag("m_fragment");
		f_fragment = (BrandFragment) manager.findFragmentByTag("f_fragment");
		// A restored brand fragment is reused; otherwise an instance is only created here and
		// nothing is added to the container.
		if (f_fragment == null) {
			f_fragment = new BrandFragment(R.layout.activity_brand);
		}

		// The recommend fragment is added only when none was restored, so a recreated activity
		// does not stack a second copy in layout_shop.
		if (m_fragment == null) {
			m_fragment = new RecommendFragment(R.layout.activity_recommend);
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(R.id.layout_shop, m_fragment, "m_fragment");
			ft.commit();
		}
	}

	@Override
	public void regUIEvent() {
		group_xiaoxiao.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				FragmentTransaction ft = manager.beginTransaction();
				// Both fragments are hidden first so that only the selected one is visible once
				// the transaction commits.
				if (manager.findFragmentByTag("m_fragment") != null) {
					ft.hide(m_fragment);
				}
				if (manager.findFragmentByTag("f_fragment") != null) {
					ft.hide(f_fragment);
				}
				// A checkedId matching neither button commits with both fragments hidden.
				switch (checkedId) {
				case R.id.rb_recommend:
					if (manager.findFragmentByTag("m_fragment") != null) {
						ft.show(m_fragment);
					} else {
						m_fragment = new RecommendFragment(R.layout.activity_recommend);
						ft.add(R.id.layout_shop, m_fragment, "m_fragment");
					}
					break;
				case R.id.rb_brand:
					if (manager.findFragmentByTag("f_fragment") != null) {
						ft.show(f_fragment);
					} else {
						f_fragment = new BrandFragment(R.layout.activity_brand);
						ft.add(R.id.layout_shop, f_fragment, "f_fragment");
					}
					break;
				}
				ft.commit();
			}
		});

	}

	/**
	 * Takes a View so it can act as a click handler; isFastDoubleClick filters rapid repeat taps.
	 */
	public void mycar(View v) {
		if (!isFastDoubleClick())
			startActivity(MyShopCarActivity.class);
	}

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

	@Override
	public void undateUI(Message msg) {
	}
}
