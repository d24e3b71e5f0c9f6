/*
 * Shows the user's own posts on three tabbed pages, with a count for each tab fetched from the
 * server. initUI builds the layout, adds the first page to the shared container and calls getNum.
 * Each tab tap calls changeView, which greys every tab, hides each page already added and then
 * shows or lazily adds the chosen page in one transaction. getNum posts the stored userid and
 * writes the three counts into the tab labels through the setters.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.fragment.SDHFFragment;
import com.hd.android.ui.fragment.TieziFragment;
import com.hd.android.ui.fragment.WDHTFragment;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的帖子
 * 
 */
public class MyTieziActivity extends SwipeBackBaseActivity {
	/**
	 * The three pages share one container, R.id.f_layout. Each is kept in a field so changeView
	 * can hide or show the same instance it added, found by its tag.
	 */
	private TieziFragment tFragment;
	private WDHTFragment wdhtFragment;
	private SDHFFragment sdhfFragment;
	private FragmentManager manager;
	/**
	 * Each tab has a counter and a label. The selected tab's pair is drawn in tiezi_blue and the
	 * rest in gray, and line1 to line3 mark the selected tab underneath.
	 */
	TextView tz_num, ht_num, hf_num, tv_wdtz, tv_wdht, tv_wdhf;
	View line1, line2, line3;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_wdtz);
		// All three fragments are built here, but only tFragment is added, so the first page shows
		// at start. The other two are added on their first tab click in changeView.
		tFragment = new TieziFragment(R.layout.fragment_tiezi);
		wdhtFragment = new WDHTFragment(R.layout.fragment_tiezi);
		sdhfFragment = new SDHFFragment(R.layout.fragment_tiezi);
		manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(R.id.f_layout, tFragment, "t_fragment");
		ft.commit();

		hf_num = (TextView) findViewById(R.id.hf_num);
		tv_wdhf = (TextView) findViewById(R.id.tv_wdhf);
		tz_num = (TextView) findViewById(R.id.tz_num);
		tv_wdtz = (TextView) findViewById(R.id.tv_wdtz);
		ht_num = (TextView) findViewById(R.id.ht_num);
		tv_wdht = (TextView) findViewById(R.id.tv_wdht);
		line1 = (View) findViewById(R.id.line_1);
		line2 = (View) findViewById(R.id.line_2);
		line3 = (View) findViewById(R.id.line_3);
		// The counters are requested as soon as the views exist, because the setters write
		// straight into tz_num, ht_num and hf_num.
		getNum();
	}

	@Override
	public void regUIEvent() {

	}

	@SuppressLint("ResourceAsColor")
	public void changeView(View v) {
		// Every tab is reset to the unselected look first, so the switch below only has to
		// highlight one.
		changeTextColor();
		FragmentTransaction ft = manager.beginTransaction();
		// Every fragment the manager already holds under its tag is hidden before the chosen one
		// is shown, so only one page is visible after the commit.
		if (manager.findFragmentByTag("t_fragment") != null) {
			ft.hide(tFragment);
		}
		if (manager.findFragmentByTag("wdgt_fragment") != null) {
			ft.hide(wdhtFragment);
		}
		if (manager.findFragmentByTag("sdhf_fragment") != null) {
			ft.hide(sdhfFragment);
		}
		// Example: tapping rl_wdhf when only the first page exists hides tFragment, adds
		// wdhtFragment under wdgt_fragment, and turns ht_num and tv_wdht blue with line2 visible.
		// A second tap on it finds the tag and only shows the page.
		switch (v.getId()) {
		case R.id.rl_wdzt:
			if (manager.findFragmentByTag("t_fragment") != null) {
				ft.show(tFragment);
			} else {
				tFragment = new TieziFragment(R.layout.fragment_tiezi);
				ft.add(R.id.f_layout, tFragment, "m_fragment");
			}
			tz_num.setTextColor(getResources().getColor(R.color.tiezi_blue));
			tv_wdtz.setTextColor(getResources().getColor(R.color.tiezi_blue));
			line1.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_wdhf:
			if (manager.findFragmentByTag("wdgt_fragment") != null) {
				ft.show(wdhtFragment);
			} else {
				wdhtFragment = new WDHTFragment(R.layout.fragment_tiezi);
				ft.add(R.id.f_layout, wdhtFragment, "wdgt_fragment");
			}
			ht_num.setTextColor(getResources().getColor(R.color.tiezi_blue));
			tv_wdht.setTextColor(getResources().getColor(R.color.tiezi_blue));
			line2.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_sdhf:
			if (manager.findFragmentByTag("sdhf_fragment") != null) {
				ft.show(sdhfFragment);
			} else {
				sdhfFragment = new SDHFFragment(R.layout.fragment_tiezi);
				ft.add(R.id.f_layout, sdhfFragment, "sdhf_fragment");
			}
			hf_num.setTextColor(getResources().getColor(R.color.tiezi_blue));
			tv_wdhf.setTextColor(getResources().getColor(R.color.tiezi_blue));
			line3.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

		// One commit applies all hides, shows and adds together. A view id that matches no case
		// still hides every page and leaves every tab gray.
		ft.commit();
	}

	@SuppressLint("ResourceAsColor")
	public void changeTextColor() {
		hf_num.setTextColor(getResources().getColor(R.color.gray));
		tv_wdhf.setTextColor(getResources().getColor(R.color.gray));
		tz_num.setTextColor(getResources().getColor(R.color.gray));
		tv_wdtz.setTextColor(getResources().getColor(R.color.gray));
		ht_num.setTextColor(getResources().getColor(R.color.gray));
		tv_wdht.setTextColor(getResources().getColor(R.color.gray));
		line1.setVisibility(View.INVISIBLE);
		line2.setVisibility(View.INVISIBLE);
		line3.setVisibility(View.INVISIBLE);
	}

	/**
	 * Called from the count request's success callback with the raw string from the response.
	 */
	public void setTieziNum(String text) {
		tz_num.setText(text);
	}

	public void setHuitieNum(String text) {
		ht_num.setText(text);
	}

	public void sethfNum(String text) {
		hf_num.setText(text);
	}

	/**
	 * 获取数量
	 */
	public void getNum() {
		// Posts the stored userid. A success body with code "1" carries data.mytiezi_num,
		// data.myreplay_num and data.myreceive_num, which fill the post, reply and received
		// counters.
		RequestParams params = new RequestParams();
		params.put("userid",
				PreferenceUtil.getStringValue(MyTieziActivity.this, "userid"));
		HttpUtil.getClient().post(
				"http://www.app-server.example/app.php?op=list&act=y_tiezi_num",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						ApplicationContext.showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								Log.e("sdfasdf", response.toString());
								// Any other code leaves the counters as they were. A missing key
								// throws JSONException, which is only logged.
								if (response.getString("code").equals("1")) {
									JSONObject obj_data = response.getJSONObject("data");
									setTieziNum(obj_data.getString("mytiezi_num"));
									setHuitieNum(obj_data.getString("myreplay_num"));
									sethfNum(obj_data.getString("myreceive_num"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("WDTZActivity", "JSONException:"
										+ e.toString());
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after success or failure, so the progress dialog is closed and the
						// handler gets message 0 either way.
						dimissProgressDialog();
						handler.sendEmptyMessage(0);
					}

				});
	}
}
