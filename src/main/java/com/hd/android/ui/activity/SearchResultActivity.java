/*
 * Shows a paged list of users that match the keyword passed in the "username" intent extra, loaded
 * by POSTing to a user-list endpoint. initUI wires up the adapter and the pull-to-refresh
 * listener, then starts the first load. refresh resets page to 1 and asks getList to clear the old
 * rows, while loadMore appends the next page. Every load shares the params field and the page
 * counter, which getList advances as it builds the URL and steps back on failure. Tapping a row
 * opens either the signed-in user's own profile or another user's page, and the adapter's follow
 * callback opens a friend-request screen.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.SearchUserResultAdapter;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.CmdMessage;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.StrUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends SwipeBackBaseActivity {
	SearchUserResultAdapter adapter;
	private HDNetPullToRefreshListView lvUser;
	RequestParams params = new RequestParams();
	/**
	 * Rows behind the adapter, one map per user holding string fields copied from the server's
	 * list entries; getList appends to it and clears it only on a refresh.
	 */
	ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced in initUI by the intent extra, which getStringExtra returns as null when the caller
	 * did not set it.
	 */
	private String key = "";
	/**
	 * Next page to request, starting at 1: the first load asks for page 1 and leaves 2, a loadMore
	 * then asks for page 2 and leaves 3, and a failed call steps the counter back by one.
	 */
	int page = 1;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_search_result);
		key = getIntent().getStringExtra("username");
		lvUser = (HDNetPullToRefreshListView) findViewById(R.id.lv_users);
		adapter = new SearchUserResultAdapter(getApplicationContext(), lists,
				new SearchUserResultAdapter.GuanzhuCallBack() {
					@Override
					public void onClick(HashMap<String, String> map) {
						// A follow tap in any row opens the friend verification screen, passing
						// that row's userid as fid.
						startActivity(new Intent(SearchResultActivity.this,
								ActivityAddfriendVerify.class).putExtra("fid",
								map.get("userid")));
					}

				});
		lvUser.setAdapter(adapter);
		lvUser.setListener(new HDNetPullToRefreshListView.onRefresh() {

			@Override
			public void refresh() {
				// Reset before getList so the URL asks for page 1 again; isClear true makes the
				// success handler drop the old rows only once the new reply has arrived.
				page=1;
				getList(key,true);
			}

			@Override
			public void loadMore() {
				getList(key,false);
			}
		});
		// The first load passes isClear false because the list is still empty.
		getList(key,false);
	}

	private void guanzhu(final int position) {
		showProgressDialog("数据请求中……", true);

		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));
		params.put("fid", lists.get(position).get("userid"));
		HttpUtil.getClient().post(
				"http://www.shop.example/app.php?op=user&act=guanzhu", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								if (response.getString("code").equals("1")) {
									// Toggle the follow state and adjust the follower count
									if (lists.get(position).get("guanzhu")
											.equals("yes")) {
										lists.get(position).put("guanzhu", "no");
										lists.get(position)
												.put("fensisum",
														(StrUtil.stringToNum(lists
																.get(position)
																.get("fensisum")) - 1)
																+ "");
									} else {
										lists.get(position).put("guanzhu",
												"yes");
										lists.get(position)
												.put("fensisum",
														(StrUtil.stringToNum(lists
																.get(position)
																.get("fensisum")) + 1)
																+ "");
										CmdMessage.sendByType("3",
												"#@guanzhu#",
												lists.get(position).get("tel"));
									}
									adapter.updateFocusState(
											(ListView) lvUser.getRefreshableView(),
											position + 1,
											lists.get(position).get("fensisum"),
											lists.get(position).get("guanzhu"));

								} else {
									showToatWithShort(response.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToatWithShort("JSONException:" + e.toString());
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}

	/**
	 * Posts the signed-in userid and the keyword, then appends the parsed users to lists and
	 * notifies the adapter. The page number is put into the URL and incremented in the same
	 * expression, so the counter already points to the next page while the request runs.
	 */
	private void getList(final String key, final boolean isClear) {
		// params is the shared field, so each call overwrites the same two keys instead of
		// building new parameters.
		params.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));
		params.put("keyword", key);
		HttpUtil.getClient().post(
				"http://www.shop.example/app.php?op=user&act=userlist&page="+page++, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// Undoes the increment made while building the URL, so the next loadMore
						// asks for the same page again.
						page--;
						lvUser.onRefreshComplete();
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在查询", true);

					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								Log.e("response", response.toString());

								if (response.getString("code").equals("1")) {
									// Clearing here, rather than before the request, keeps the old
									// rows on screen until a successful reply replaces them.
									if(isClear){
										lists.clear();
										adapter.notifyDataSetChanged();
									}
									// A total of "0" means nothing matched; the toast is shown and
									// no rows are added.
									if (response.getJSONObject("data")
											.getString("sums").equals("0")) {
										showToatWithShort("没有数据了");
									} else {
										JSONArray datas = response
												.getJSONObject("data")
												.getJSONArray("list");
										if (datas.length() != 0) {
											for (int i = 0; i < datas.length(); i++) {
												HashMap<String, String> temp = new HashMap<String, String>();
												JSONObject json = datas
														.getJSONObject(i);
												temp.put("userid",
														json.getString("userid"));
												temp.put("username",
														json.getString("username"));
												temp.put("tel",
														json.getString("tel"));
												temp.put("fensisum", json.getString("fensisum"));
												temp.put("avart",
														json.getString("avart"));
												temp.put("guanzhu",
														json.getString("guanzhu"));
												temp.put("isren",
														json.getString("isren"));
												temp.put("jianjie",
														json.getString("jianjie"));
												temp.put("friend",
														json.getString("friend"));
												lists.add(temp);
											}
											adapter.notifyDataSetChanged();
										} else {
											showToatWithShort("没有数据了");
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToatWithShort("没有数据了");
							lvUser.onRefreshComplete();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
						// Runs after both success and failure, so the pull-to-refresh indicator
						// stops either way.
						lvUser.onRefreshComplete();
					}

				});
	}

	@Override
	public void regUIEvent() {
		lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Reads the clicked row's map back from the inner ListView by the clicked
				// position.
				HashMap<String, String> data = (HashMap<String, String>) ((ListView) lvUser
						.getRefreshableView()).getItemAtPosition(arg2);
				// Own profile opens the personal page, others open the user page
				if (data.get("username").equals(
						PreferenceUtil.getStringValue(getApplicationContext(),
								"username"))) {
					startActivity(PersonInfoActivity.class);
				} else {
					// Another user's page receives both the userid and the username extras.
					startActivity(new Intent(getApplicationContext(),
							UserInfoActivity.class)
							.putExtra("userid", data.get("userid"))
							.putExtra("username", data.get("username")));
				}

			}
		});

	}

	
}
