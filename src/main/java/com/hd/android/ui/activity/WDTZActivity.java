/*
 * Shows a user's forum posts in a pull-to-refresh list, loaded page by page from the server, and
 * lets the viewer bookmark any post. If the user is the logged-in one, it also lets them delete
 * their own posts. getList fills the shared datas list that MyTieZiAdapter renders, and collect
 * and delete change the same list in place after the server replies. The page counter moves
 * forward on each request and goes back down when a request fails. Each load ends by posting
 * message 0 on the inherited handler, and undateUI stops the refresh spinner.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.MyTieZiAdapter;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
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

public class WDTZActivity extends SwipeBackBaseActivity {
	private HDNetPullToRefreshListView lvTiezi;
	MyTieZiAdapter adapter;
	private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
	private TextView tvTitle;
	private String userid;// 传入的id
	/**
	 * Page number for the next request, starting at 1; getList increments it as it builds each
	 * request URL, and a pull-down refresh resets it to 1.
	 */
	private int page = 1;
	/**
	 * Stored when the delete dialog opens and read only after the user confirms, so the row chosen
	 * at tap time is the one deleted.
	 */
	private int removePos;// 需要删除的position

	@Override
	public void undateUI(Message msg) {
		// Ends the pull-to-refresh animation and stamps the header with the current date and time.
		lvTiezi.onRefreshComplete();
		lvTiezi.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUtil.getDateStrYmdHm());
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_my_tiezi);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		// Whose posts to list; comparing it with the stored login id below decides between owner
		// mode and read-only mode.
		userid = getIntent().getStringExtra("userid");
		lvTiezi = (HDNetPullToRefreshListView) findViewById(R.id.lv_tiezi);
		adapter = new MyTieZiAdapter(getApplicationContext(), datas,
				new MyTieZiAdapter.OnCollect() {

					@Override
					public void onClick(int position) {
						collect(position);

					}

					@Override
					public void onDelete(int position) {
						// Nothing is sent yet; the delete request goes out only from the dialog's
						// confirm button.
						removePos = position;
						new BaseDialog(WDTZActivity.this, "系统提示", "确定要删除吗？",
								new BaseDialog.OnBtnSureClick() {

									@Override
									public void onSureClick() {
										delete(removePos);
									}
								}, false).show();

					}
				});
		
		// The intent must carry a userid extra, because equals is called on it; a match turns on
		// delete buttons and new-post red dots.
		if(userid.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
			adapter.setDeleteAble(true);
			adapter.setShowRed(true);
			}else{
				adapter.setDeleteAble(false);
				adapter.setShowRed(false);
				}
		
		lvTiezi.setAdapter(adapter);
		
		lvTiezi.setListener(new HDNetPullToRefreshListView.onRefresh() {
			@Override
			public void refresh() {
				// Refresh asks for page 1 again and clears the old rows, but only once the server
				// has answered.
				page=1;
				getList(true, true);
			}

			@Override
			public void loadMore() {
				// Load-more keeps the counter and the existing rows, so the next page is appended.
				getList(false, false);
			}
		});

		// The first load shows a progress dialog and needs no clearing because datas starts empty.
		getList(true, false);
	}

	private void getList(final boolean isShowProgressDialog,
			final boolean isClear) {
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		// Post-increment sends the current page and then advances it: the first call requests page
		// 1 and leaves 2, and the next loadMore requests 2 and leaves 3.
		HttpUtil.getClient().post("http://www.tradeapp.example/app.php?op=list&act=mytiezi"
				+ "&page=" + (page++), params, new JsonHttpResponseHandler() {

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
				// Undoes the increment so that a retry asks for the same page again.
				page--;
				ApplicationContext.showToatWithShort(e.toString());
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if (response != null
							&& response.getString("code").equals("1")) {
						// Clearing here, not before the request, keeps the old rows on screen
						// until fresh data arrives.
						if (isClear) {
							datas.clear();
						}
						tvTitle.setText(StrUtil.appendString(new String[] { "帖子列表",
								"(", response.getJSONObject("data")
										.getString("sums"), ")" }));
						// sums is compared as a string, so a count of "0" skips reading the list.
						if (!response.getJSONObject("data").getString("sums")
								.equals("0")) {
							JSONArray lists = response.getJSONObject("data")
									.getJSONArray("list");

							// Each post is copied into a string map under the same keys; a missing
							// key throws JSONException, which skips the remaining rows and the
							// notify below and only logs the error.
							for (int i = 0; i < lists.length(); i++) {
								HashMap<String, String> temp = new HashMap<String, String>();
								JSONObject json = lists.getJSONObject(i);
								temp.put("id", json.getString("id"));
								temp.put("mobile", json.getString("mobile"));
								temp.put("title", json.getString("title"));
								temp.put("avatar", json.getString("avatar"));
								temp.put("content", json.getString("content"));
								temp.put("contents", json.getString("contents"));
								temp.put("description", json.getString("description"));
								temp.put("username", json.getString("username"));
								temp.put("userid", json.getString("userid"));
								temp.put("photo", json.getString("photo"));
								temp.put("comment", json.getString("comment"));
								temp.put("date", json.getString("date"));
								temp.put("iscolle", json.getString("iscolle"));
								temp.put("iszan", json.getString("iszan"));
								temp.put("zancount", json.getString("zancount"));
								temp.put("zanlist", json.getString("zanlist"));
								datas.add(temp);
							}
						}
						
						adapter.notifyDataSetChanged();
						// Posted again in onFinish as well, so the refresh UI is reset even when
						// the response is not a success.
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("WDTZActivity", "JSONException:" + e.toString());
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

	// 收藏参数：tid
	private void collect(final int position) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		// tid is the id of the tapped row; the user id comes from stored preferences, not the id
		// being viewed.
		params.put("tid", datas.get(position).get("id"));
		HttpUtil.getClient().post("http://www.tradeapp.example/app.php?op=list&act=collection", params,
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
						try {
							if (response != null) {
								if (response.getString("code").equals("1")) {
									// The toast text and new flag come from the row's local
									// iscolle value before the request: "yes" becomes "no"
									// (removed) and anything else becomes "yes" (added).
									if (datas.get(position).get("iscolle")
											.equals("yes")) {
										showToatWithShort("取消收藏成功");
										datas.get(position).put("iscolle", "no");
									} else {
										showToatWithShort("添加收藏成功");
										datas.get(position).put("iscolle", "yes");
									}
									adapter.notifyDataSetChanged();
								} else {
									ApplicationContext.showToatWithShort(response
											.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ApplicationContext.showToatWithShort("JSONException:"
									+ e.toString());
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});

	}
	
	private void delete(final int position) {
		RequestParams params = new RequestParams();
		params.put("id", datas.get(position).get("id"));
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.tradeapp.example/app.php?op=list&act=deltie", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("删除中……", true);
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
								if (response.getString("code").equals("1")) {
									showToatWithShort( "删除成功");
									// The row at the captured position is removed only after the
									// server reports code 1; any other code shows the server's
									// msg.
									datas.remove(position);
									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ApplicationContext.showToatWithShort("JSONException:"
										+ e.toString());
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});

	}

	@Override
	public void regUIEvent() {
		lvTiezi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (!isFastDoubleClick()) {
					// The row is read through the ListView, so the click position is matched
					// against the list view's own item positions rather than indexing datas
					// directly.
					HashMap<String, String> data = (HashMap<String, String>) ((ListView) lvTiezi
							.getRefreshableView()).getItemAtPosition(arg2);
					// Red dots exist only in owner mode, so only then is the post's id dropped
					// from the app-wide set of new posts and its dot cleared.
					if(adapter.isShowRed()){
					ApplicationContext.getInstance().deleteTieZiId(data.get("id"));//先在本地数据中删除一下这个新帖子
					 adapter.deleteRedPoint((ListView) lvTiezi
								.getRefreshableView(),arg2);
						}
					
					// Records the post as read and updates that row's look before leaving.
					adapter.setReadId(data.get("id"));
					adapter.updateReadState((ListView) lvTiezi
							.getRefreshableView(),arg2);
					// The whole row map goes to the detail screen as the "data" extra.
					startActivity(new Intent(getApplicationContext(),
							TieziDetailActivity.class).putExtra("data", data));

				}

			}
		});
	}

}
