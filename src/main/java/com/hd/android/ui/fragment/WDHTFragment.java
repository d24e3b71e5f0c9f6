/*
 * Lists the current user's replies to other people's posts, paged from the server with the user id
 * read from preferences. Refresh resets page to 1 and replaces the rows; load-more appends the
 * next page. The URL post-increments page, so page always names the next page to fetch, and each
 * failure callback steps it back. Each response ends by messaging the handler so undateUI stops
 * the pull indicator and stamps the update time.
 */
package com.hd.android.ui.fragment;

import android.os.Message;
import android.util.Log;

import com.hd.android.R;
import com.hd.android.adapter.WDHTAdatper;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDHTFragment extends BaseFragmentActivity {

	WDHTAdatper adapter;
	private HDNetPullToRefreshListView lvTiezi;
	private int page = 1;
	/**
	 * Rows shared with the adapter; each holds the reply's id, content, pid and date plus the
	 * replied post's userid, title and username.
	 */
	private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();

	public WDHTFragment() {
		super(R.layout.fragment_tiezi);
	}

	public WDHTFragment(int layoutId) {
		super(layoutId);
	}

	@Override
	public void undateUI(Message msg) {
		// Runs on the handler thread after each request, stopping the refresh animation and
		// setting the last-updated label to the current time.
		lvTiezi.onRefreshComplete();
		lvTiezi.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUtil.getDateStrYmdHm());
	}

	@Override
	public void initUI() {
		lvTiezi = (HDNetPullToRefreshListView) findViewById(R.id.lv_wdtz);
		adapter = new WDHTAdatper(getActivity(), datas);
		lvTiezi.setAdapter(adapter);
		lvTiezi.setListener(new HDNetPullToRefreshListView.onRefresh() {

			@Override
			public void refresh() {
				page = 1;
				getList(true, true);
			}

			@Override
			public void loadMore() {
				// Leaves page alone because getList's post-increment already points it at the next
				// page.
				getList(false, false);
			}
		});
		// The first load shows the progress dialog and appends to the empty list.
		getList(true, false);
	}

	@Override
	public void regUIEvent() {
	}

	private void getList(final boolean isShowProgressDialog,
			final boolean isClear) {
		RequestParams params = new RequestParams();
		params.put("userid",
				PreferenceUtil.getStringValue(getActivity(), "userid"));
		// page++ sends the current value and then advances it: after a refresh, page 1 is
		// requested and page becomes 2, so the next load-more asks for page 2.
		HttpUtil.getClient().post("http://www.app-host.example/app.php?op=list&act=y_myreplay&page="
				+ (page++), params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				if (isShowProgressDialog) {
					showProgressDialog("正在加载数据……", true);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// Steps page back so the failed page is requested again on the next load-more.
				page--;
				ApplicationContext.showToatWithShort(e.toString());
			}

			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				page--;
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if (response != null
							&& response.getString("code").equals("1")) {
						// An empty result may arrive as "0" or as the string "null"; both show a
						// toast and leave the existing rows in place.
						if (response.getJSONObject("data").getString("sums")
								.equals("0")
								|| response.getJSONObject("data")
										.getString("sums").equals("null")) {
							showToatWithShort("您暂时没有回复别人的帖子");
						} else {
							if (isClear) {
								datas.clear();
							}
							// The replies are the first element of a nested array inside
							// data.list, not data.list itself.
							JSONArray list = response.getJSONObject("data")
									.getJSONArray("list").getJSONArray(0);
							for (int i = 0; i < list.length(); i++) {
								HashMap<String, String> temp = new HashMap<String, String>();
								JSONObject json = list.getJSONObject(i);
								// id content pid time
								temp.put("id", json.getString("id"));
								temp.put("content", json.getString("content"));
								temp.put("pid", json.getString("pid"));
								temp.put("date", json.getString("time"));
								JSONObject obj_zhuti = json
										.getJSONObject("zhuti");
								// userid title username(被回复人ID ，被恢复题目，被恢复人)
								temp.put("userid", obj_zhuti.getString("userid"));
								temp.put("title", obj_zhuti.getString("title"));
								temp.put("username",
										obj_zhuti.getString("username"));
								datas.add(temp);
							}
						}
						// Redraws even when sums was empty, after a refresh that has not cleared
						// the list.
						adapter.notifyDataSetChanged();
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("WDTZActivity", "JSONException:" + e.toString());
				}
			}

			// Runs after success or failure, so the dialog closes and the pull indicator stops
			// either way.
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
				handler.sendEmptyMessage(0);

			}
		});
	}

}
