/*
 * Lists the user's collected posts with pull-to-refresh and paging, and lets a row be removed from
 * the collection. getList posts the user id for the current page, adds new rows to datas, puts the
 * server's total in the title, and turns paging on or off by comparing that total with the row
 * count. collect posts a row's id and drops the row when it was marked as collected. A tap on a
 * row opens its detail screen with the row's map.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.R;
import com.hd.android.adapter.NewsAdapter;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.StrUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class ActivityMyCollected extends SwipeBackBaseActivity {
	private PullToRefreshListView lvShouChang;
	private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
	NewsAdapter adapter;
	private TextView tvTitle;
	/**
	 * Next page to request; it advances only after a successful response, so a failed request
	 * repeats the same page.
	 */
	private int page = 1;
	
	@Override
	public void undateUI(Message msg) {
		lvShouChang.onRefreshComplete();
		lvShouChang.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStrYmdHm());
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_my_collected);

		 tvTitle = (TextView) findViewById(R.id.tv_title);
		
		lvShouChang = (PullToRefreshListView) findViewById(R.id.lv_shouchang);
		// The adapter's collect tap goes to collect; deleting is turned off, so onDelete does
		// nothing.
		adapter = new NewsAdapter(getApplicationContext(), datas, new NewsAdapter.OnCollect() {

			@Override
			public void onClick(int position) {
				collect(position);
			}

			@Override
			public void onDelete(int position) {
			}
		});
		adapter.setDeleteAble(false);
		lvShouChang.setAdapter(adapter);
		lvShouChang.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		lvShouChang.getLoadingLayoutProxy().setRefreshingLabel("刷新中");
		lvShouChang.getLoadingLayoutProxy().setReleaseLabel("松开刷新");
		lvShouChang.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					// 下拉刷新
					@Override
					public void onRefresh(PullToRefreshBase<ListView> lv) {
						// A pull-down reset: back to page 1, empty the list, load again, and
						// reinstall the paging listener that an earlier response may have removed.
						page=1;
						datas.clear();
						adapter.notifyDataSetChanged();
						getList(true);
						lvShouChang.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
							@Override
							public void onLastItemVisible() {
								getList(true);
							}
						});
					}
				});

		// First load of page 1 when the screen is built.
		getList(true);
	}

	private void getList(final boolean isShowProgressDialog) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.app-server.example/app.php?op=list&act=mycollection&page=" + page, params,
				new JsonHttpResponseHandler() {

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
						ApplicationContext.showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response == null) {
							return;
						} else {
							try {
								if (response.getString("code").equals("1")) {
									// Moves to the next page only after a code of "1".
									page++;
									JSONArray lists = response.getJSONObject("data").getJSONArray("list");
									for (int i = 0; i < lists.length(); i++) {
										HashMap<String, String> temp = new HashMap<String, String>();
										JSONObject json = lists.getJSONObject(i);
										temp.put("id", json.getString("id"));
										temp.put("title", json.getString("title"));
										temp.put("mobile", json.getString("mobile"));
										temp.put("avatar", json.getString("avatar"));
										temp.put("catid", json.getString("catid"));
										temp.put("content", json.getString("content"));
										temp.put("contents", json.getString("contents"));
										temp.put("description", json.getString("description"));
										temp.put("username", json.getString("username"));
										temp.put("date", json.getString("date"));
										temp.put("photo", json.getString("photo"));
										temp.put("comment",json.getString("comment"));
										
										temp.put("iscolle", json.getString("iscolle"));
										temp.put("iszan", json.getString("iszan"));
										temp.put("zancount", json.getString("zancount"));
										temp.put("zanlist", json.getString("zanlist"));
										temp.put("userid", json.getString("userid"));
										
										// HashMap.equals compares every field, so a row identical
										// to one already shown is skipped, for example when pages
										// overlap after an item is removed.
										if (!datas.contains(temp)) {
											datas.add(temp);
										}
									}
									adapter.notifyDataSetChanged();
									// The title shows the server total as "我的收藏(N)", not the
									// number of rows loaded.
									tvTitle.setText(StrUtil.appendString(new String[]{"我的收藏","(",response.getJSONObject("data").getString("sums"),")"}));
									// 这里显示上拉加载图标，判断方式是目前显示条目数和返回的总数比较，相等则不分页，否则分页
									if (response.getJSONObject("data").getString("sums").equals(datas.size() + "")) {
										lvShouChang.setOnLastItemVisibleListener(null);
									} else {
										lvShouChang.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

											@Override
											public void onLastItemVisible() {
												getList(true);
											}
										});
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("ActivityMyCollected","JSONException:"+e.toString());
							}

						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
						handler.sendEmptyMessage(0);
					}
				});
	}

	/**
	 * 收藏
	 */
	private void collect(final int position) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		// Sends the row's "id" as tid; position must still point at the same row when the reply
		// arrives.
		params.put("tid", datas.get(position).get("id"));
		HttpUtil.getClient().post("http://www.app-server.example/app.php?op=list&act=collection", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("数据请求中……", true);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						ApplicationContext.showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response == null) {
							return;
						} else {
							try {
								if (response.getString("code").equals("1")) {
									// Only a row marked "yes" is removed after success; any other
									// row just gets a refresh.
									if (datas.get(position).get("iscolle").equals("yes")) {
										datas.remove(position);
										showToatWithShort("取消收藏成功");
									}
									adapter.notifyDataSetChanged();
								} else {
									// A code other than "1" shows the server's msg text.
									ApplicationContext.showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFinish() {
						// Closes the dialog but sends no handler message, so the refresh label is
						// not updated after this request.
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}

	@Override
	public void regUIEvent() {
		lvShouChang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one from the position to skip the list's leading header row and find
				// the matching index in datas.
				startActivity(new Intent(getApplicationContext(), TieziDetailActivity.class)
						.putExtra("data", (Serializable) datas.get(position - 1)));
			}
		});
	}

}
