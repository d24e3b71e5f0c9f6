/*
 * Shows replies to the signed-in user's posts in a pull-to-refresh list, loaded page by page from
 * the server and kept as string maps in datas, which the adapter renders. initUI builds the views
 * and starts the first fetch. readLoad resets the page, clears the rows and fetches again. getList
 * posts a request for the current page and appends the parsed rows when it succeeds. loadGen marks
 * each request with the reset it belongs to, so a response that arrives after a later reset is
 * dropped. Tapping a row opens the post detail, and tapping a user opens a chat unless that user
 * is the signed-in one.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.R;
import com.hd.android.adapter.ShequMessageListAdapter;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.UnitUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists replies to the current user's posts. The first load is capped at messageCount rows and
 * then shows a "load earlier" footer. Pull-to-refresh and the footer both reload from page 1, and
 * scrolling to the last row fetches the next page, except after the cap.
 */
public class ShequNewMessage extends SwipeBackBaseActivity {

	private PullToRefreshListView lvMessageList;

	ShequMessageListAdapter adapter;

	/**
	 * Shared with the adapter, so any change here shows up only after notifyDataSetChanged is
	 * called.
	 */
	private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
	/**
	 * Stays true until the row count first reaches messageCount during loading.
	 */
	private boolean isFirst = true;

	/**
	 * Row cap for the first load, read from the intent extra; it defaults to 10 when the caller
	 * sends none.
	 */
	private int messageCount;

	/**
	 * Next page number to request, starting at 1; getList advances it when it sends.
	 */
	private int page = 1;

	/**
	 * Reset counter that readLoad bumps; each request keeps the value it started with and compares
	 * it on reply.
	 */
	private int loadGen;

	/**
	 * Stops the pull-to-refresh indicator and stamps the last-updated label with the current date
	 * and time.
	 */
	@Override
	public void undateUI(Message msg) {
		lvMessageList.onRefreshComplete();
		lvMessageList.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStrYmdHm());
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_shequ_newmessage);
		messageCount = getIntent().getIntExtra("messageCount", 10);
		// Inflated with no parent, so it gets no list layout params from one; the next line sets
		// full width and 40dp height explicitly.
		loadEary = (Button) getLayoutInflater().inflate(R.layout.layout_btn_load_more_eary, null);
		loadEary.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UnitUtil.dip2px(this,
				40)));
		loadEary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the footer while reloading; the view stays attached to the list.
				loadEary.setVisibility(View.GONE);
				readLoad();

			}
		});

		lvMessageList = (PullToRefreshListView) findViewById(R.id.lv_messages_list);
		adapter = new ShequMessageListAdapter(getApplicationContext(), datas,
				new ShequMessageListAdapter.CallBackTochat() {

					@Override
					public void onUserClick(String username, String userid, String useravatar,
							String mobile) {
						// If the tapped user id equals the stored id, a toast is shown instead of
						// opening a chat.
						if (userid.equals(PreferenceUtil.getStringValue(getApplicationContext(),
								"userid"))) {
							showToatWithShort("不能和自己聊天");
						} else {
							startActivity(new Intent(ShequNewMessage.this, EMChatActivity.class)
									.putExtra("username", username).putExtra("userid", userid)
									.putExtra("userHead", useravatar).putExtra("phone", mobile));
						}

					}
				});
		lvMessageList.setAdapter(adapter);
		lvMessageList.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		lvMessageList.getLoadingLayoutProxy().setRefreshingLabel("刷新中");
		lvMessageList.getLoadingLayoutProxy().setReleaseLabel("松开刷新");
		lvMessageList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> lv) {
				readLoad();

			}

		});
		getList(true);
		// Each time the last row comes into view, another page is requested with the progress
		// dialog.
		lvMessageList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				getList(true);
			}
		});

	}

	private void readLoad() {
		// Bumping the counter first makes any reply still pending from before the reset fail the
		// gen check and be ignored.
		loadGen++;
		page = 1;
		datas.clear();
		// Notifies before fetching, so the list empties at once instead of showing old rows until
		// the reply arrives.
		adapter.notifyDataSetChanged();
		getList(true);
		// Registered again because an empty "null" reply or the first-load cap removes this
		// listener.
		lvMessageList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				getList(true);
			}
		});

	}

	private Button loadEary;

	private void getList(final boolean isShowProgressDialog) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		// The page number goes into the URL before it is advanced, and a failed request moves it
		// back.
		final int gen = loadGen;
		// Example: with page 1, the request asks for page 1 and page becomes 2.
		final int requestPage = page++;
		HttpUtil.getClient().post("https://www.app-service.example/app.php?op=list&act=comment_dongtai&page="+requestPage,
				params, new JsonHttpResponseHandler() {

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
						// Rolls back only if no reset came in between and no later request moved
						// page. For example, if a request for page 3 fails while page is 4, page
						// goes back to 3; if page is already 5, it is left alone.
						if (gen == loadGen && page == requestPage + 1) {
							page = requestPage;
						}
						ApplicationContext.showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// A reply from before the latest readLoad is discarded so it cannot mix
						// old rows into the cleared list.
						if (gen != loadGen) {
							return;
						}
						if (response != null) {
							Log.e("shequRes", response.toString());
							try {
								// The server sends the literal string "null" as data when no rows
								// remain, so paging stops until readLoad registers the listener
								// again.
								if (response.getString("data").equals("null")) {
									showToatWithShort("没有数据了");
									lvMessageList.setOnLastItemVisibleListener(null);
								} else {

									// Only code "1" is parsed; any other code leaves the list
									// unchanged.
									if (response.getString("code").equals("1")) {
										JSONObject dataObject = response.getJSONObject("data");

										JSONArray lists = dataObject.getJSONArray("list");
										for (int i = 0; i < lists.length(); i++) {
											HashMap<String, String> temp = new HashMap<String, String>();
											JSONObject json = lists.getJSONObject(i);
											JSONObject obj_fuser = json.getJSONObject("fuser");
											JSONObject obj_tiezi = json.getJSONObject("tiezi");
											// Replies to posts whose title or content is "null"
											// are skipped and do not count toward messageCount.
											if (obj_tiezi.getString("title").equals("null")
													|| obj_tiezi.getString("content").equals("null")) {
												// 帖子被删除的
											} else {
												temp.put("id", json.getString("zhuti_id"));
												temp.put("re_content", json.getString("content"));
												temp.put("ctime", json.getString("ctime"));
												// 回复者
												temp.put("re_username",
														obj_fuser.getString("username"));
												temp.put("re_avatar", obj_fuser.getString("avatar"));
												// 主题作者
												temp.put("content", obj_tiezi.getString("content"));
												temp.put("title", obj_tiezi.getString("title"));
												temp.put("re_userid", json.getString("fid"));
												temp.put("re_mobile",
														obj_fuser.getString("mobile"));
												// 消息接收者

												temp.put("avatar", PreferenceUtil.getStringValue(
														getApplicationContext(), "avatar"));
												temp.put("userid", PreferenceUtil.getStringValue(
														getApplicationContext(), "userid"));
												temp.put("mobile", PreferenceUtil.getStringValue(
														getApplicationContext(), "tel"));
												temp.put("username", PreferenceUtil.getStringValue(
														getApplicationContext(), "username"));
												temp.put("date", json.getString("ctime"));
												temp.put("photo", obj_tiezi.getString("photo"));
												datas.add(temp);
												// This applies only to the first load. Once exactly
												// messageCount rows exist, the rest of this page is
												// dropped, paging stops and the footer is added; the
												// footer reloads from page 1. isFirst is never set
												// back, so the footer is added only once.
												if (isFirst) {
													if (datas.size() == messageCount) {
														adapter.notifyDataSetChanged();
														lvMessageList.setOnLastItemVisibleListener(null);
														((ListView) lvMessageList.getRefreshableView()).addFooterView(loadEary);
														isFirst = false;
														// Returning here skips the notify below, which is
														// why the adapter is notified just above.
														return;
													}
												}
											}
										}
										adapter.notifyDataSetChanged();
									}
								}

							} catch (JSONException e) {
								// A parse error stops mid-page; rows already added stay in datas,
								// but this path does not notify the adapter.
								e.printStackTrace();
							}

						}

					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both success and failure, so the dialog is dismissed
						// in both cases.
						dimissProgressDialog();
						handler.sendEmptyMessage(0);

					}

				});

	}

	@Override
	public void regUIEvent() {

		lvMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				HashMap<String, String> data = (HashMap) ((ListView) lvMessageList
						.getRefreshableView()).getItemAtPosition(arg2);
				// The footer button was added without a data item, so tapping it yields null and
				// opens nothing.
				if (data != null) {
					startActivity(new Intent(getApplicationContext(), TieziDetailActivity.class)
							.putExtra("data", data));
				}

			}
		});
	}

}
