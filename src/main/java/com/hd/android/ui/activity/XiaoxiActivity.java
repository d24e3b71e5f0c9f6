/*
 * Hosts two fragments in one container and switches between them with a radio group. The message
 * fragment is added at start up under the tag "m_fragment". The friends fragment is added under
 * "f_fragment" only when its tab is first chosen. Each tab change hides every fragment already
 * added and then shows or adds the chosen one in the same transaction. Umeng session timing is
 * paired across onResume and onPause.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.hd.android.R;
import com.hd.android.ui.fragment.FriendsFragment;
import com.hd.android.ui.fragment.MessageFragment;
import com.umeng.analytics.MobclickAgent;

public class XiaoxiActivity extends FragmentBaseActivity {
	// 两个fragment
	private MessageFragment m_fragment;
	/**
	 * Created in initUI but not added until the friends tab is first picked, and replaced by a new
	 * instance at that point.
	 */
	private FriendsFragment f_fragment;
	private RadioGroup group_xiaoxiao;
	public FragmentManager manager;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_xiaoxi);

		group_xiaoxiao = (RadioGroup) findViewById(R.id.group_xiaoxipage);
		// 碎片管理器
		manager = getSupportFragmentManager();

		m_fragment = new MessageFragment(R.layout.fragment_xiaoxi);
		f_fragment = new FriendsFragment(R.layout.fragment_friends);

		FragmentTransaction ft = manager.beginTransaction();
		// 把fragment添加到布局中
		ft.add(R.id.layout_xiaoxi, m_fragment, "m_fragment");
		ft.commit();

	}

	/**
	 * 响应回调方法
	 */
	@Override
	public void regUIEvent() {

		group_xiaoxiao
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						FragmentTransaction ft = manager.beginTransaction();
						// 把原来的fragment隐藏，让新的fragment显示出来
						if (manager.findFragmentByTag("m_fragment") != null) {
							ft.hide(m_fragment);
						}
						if (manager.findFragmentByTag("f_fragment") != null) {
							ft.hide(f_fragment);
						}
						switch (checkedId) {
						// 第一个单选按钮点击进行响应
						case R.id.rb_chatmessage:
							// An added fragment is shown again with its state kept; otherwise a
							// new one is created and added under its tag so later lookups find it.
							if (manager.findFragmentByTag("m_fragment") != null) {
								ft.show(m_fragment);
							} else {
								m_fragment = new MessageFragment(
										R.layout.fragment_xiaoxi);
								ft.add(R.id.layout_xiaoxi, m_fragment,
										"m_fragment");
							}

							break;
						// 第二个单选按钮被点击
						case R.id.rb_friends:
							if (manager.findFragmentByTag("f_fragment") != null) {
								ft.show(f_fragment);
							} else {
								f_fragment = new FriendsFragment(
										R.layout.fragment_friends);
								ft.add(R.id.layout_xiaoxi, f_fragment,
										"f_fragment");
							}

							break;
						}
						ft.commit();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Started here and closed in onPause, so time is counted only while this screen is in
		// front.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 添加好友
	 * 
	 * @param v
	 */
	public void addPerson(View v) {
		// Ignores taps that the inherited fast double-click check rejects, so repeated taps do not
		// open more than one add-friend screen.
		if (!isFastDoubleClick()) {
			Intent intent = new Intent(XiaoxiActivity.this, AddPersonActivity.class);
			startActivity(intent);

		}
	}
}
