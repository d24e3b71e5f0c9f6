/*
 * Lists the replies other users sent to the current user, with pull-down to reload and load-more
 * to page forward. getList posts the user id with a page number, clears or appends rows in the
 * shared datas list, and renames server fields into the keys the adapter reads. Each request
 * captures its own page number, so a failure can undo the page advance without disturbing a newer
 * request. Completion posts an empty message to the base class handler, and undateUI stops the
 * refresh indicator.
 */
package com.hd.android.ui.fragment;

import android.os.Message;
import android.util.Log;

import com.hd.android.R;
import com.hd.android.adapter.SDHTAdatper;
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

/**
 * 收到回复页面
 * @see BaseFragmentActivity
 */
public class SDHFFragment extends BaseFragmentActivity {

	private HDNetPullToRefreshListView lvTiezi;
	SDHTAdatper adapter;

	/**
	 * Next page to request; getList reads it and increments it in one step.
	 */
	private int page = 1;

	public SDHFFragment() {
		super(R.layout.fragment_tiezi);
	}

	public SDHFFragment(int layout) {
		super(layout);
	}

	private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String,String>>();

	@Override
	public void undateUI(Message msg) {
		// Ignores the message contents; it only ends the refresh animation and updates the time
		// label.
		lvTiezi.onRefreshComplete();
		lvTiezi.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUtil.getDateStrYmdHm());
	}

	@Override
	public void initUI() {
		lvTiezi = (HDNetPullToRefreshListView) findViewById(R.id.lv_wdtz);
		adapter = new SDHTAdatper(getActivity(), datas,
				true, true);
		lvTiezi.setAdapter(adapter);
		lvTiezi.setListener(new HDNetPullToRefreshListView.onRefresh() {
			@Override
			public void refresh() {
				// Pull-down restarts from page 1, clears the rows and shows the progress dialog.
				page=1;
				getList(true, true);
			}
			@Override
			public void loadMore() {
				// Load-more appends the next page without a dialog.
				getList(false, false);
			}
		});
		// The first load shows the dialog; isClear is false because the list is still empty at
		// this point.
		getList(true, false);
	}

	/**
	 * 获得收到的回复列表
	 * @param isShowProgressDialog 是否显示进度框
	 * @param isClear 是否清空原有数据
	 */
	private void getList(final boolean isShowProgressDialog,
			final boolean isClear) {
		RequestParams params = new RequestParams();
		params.put("userid",
				PreferenceUtil.getStringValue(getActivity(), "userid"));
		// Captures the page being sent and advances the counter right away, e.g. with page 3, the
		// request asks for 3 and page becomes 4.
		final int requestPage = page++;
		HttpUtil.getClient().post("http://www.market.example/app.php?op=list&act=y_myreceive&page="+requestPage,
				params, new JsonHttpResponseHandler() {

					/**
					 * 开始请求显示进度框
					 */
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
						// Rolls back only if no later request or refresh has changed page since,
						// e.g. page 4 goes back to 3 when request 3 fails, but is left alone if a
						// refresh set it to 1 and advanced it to 2.
						if (page == requestPage + 1) {
							page = requestPage;
						}
						ApplicationContext.showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);

						try {

							if (response != null) {

								if (response.getString("code").equals("1")) {

									// A sums value of "0" or the string "null" counts as no
									// replies; the list is still cleared when isClear is set, so a
									// refresh with no data empties it.
									if(response.getJSONObject("data").getString("sums").equals("0")||response.getJSONObject("data").getString("sums").equals("null")){
										if (isClear) {
											datas.clear();
										}
										showToatWithShort("您暂时没有收到别人的回复");
									}else{
										if (isClear) {
											datas.clear();
										}
										// The rows sit in the first element of a nested array
										// under data.list.
										JSONArray lists=response.getJSONObject("data").getJSONArray("list").getJSONArray(0);

								        for (int i = 0; i < lists.length(); i++) {

								        	HashMap<String, String> temp=new HashMap<String, String>();
								        	JSONObject json=lists.getJSONObject(i);
											temp.put("id", json.getString("id"));
											temp.put("content", json.getString("content"));
											// Server keys are renamed for the adapter: zhuti_id to
											// pid, fid to userid and f_username to username, while
											// title and date come from the nested zhuti object.
											temp.put("pid", json.getString("zhuti_id"));
											temp.put("userid", json.getString("fid"));
											temp.put("username", json.getString("f_username"));

											JSONObject obj_zhuti=json.getJSONObject("zhuti");
											temp.put("title", obj_zhuti.getString("title"));
											temp.put("date", obj_zhuti.getString("updatetime"));
											datas.add(temp);
								        }
									}

									// Reached after either branch; a code other than "1" leaves
									// the list untouched.
									adapter.notifyDataSetChanged();
									handler.sendEmptyMessage(0);
								}
							}
						} catch (JSONException e) {
							// Rows parsed before the exception stay in the list, and the list is
							// redrawn with them.
							e.printStackTrace();
							Log.e("WDTZActivity","JSONException:" + e.toString());
							adapter.notifyDataSetChanged();
							showToatWithShort("数据解析失败");
						}
					}

					/**
					 * 请求完成关闭进度框
					 */
					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after both success and failure, so the dialog is always dismissed
						// and the handler message is sent again.
						dimissProgressDialog();
						handler.sendEmptyMessage(0);
					}
				});
	}

	@Override
	public void regUIEvent() {
	}


}
