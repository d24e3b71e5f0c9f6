/*
 * Searches server-side listing entries by keyword and shows them in a pull-to-refresh list, with
 * delete, chat and add-friend actions on each row. A search, either from the editor action or from
 * search(), stores the keyword in key, resets page to 1 and calls getList, which fetches one page
 * and adds the parsed rows to lists. Pull-to-refresh reuses the stored key, and load-more moves
 * page forward, rolling it back if the request fails. Deleting asks for confirmation first, then
 * posts the row id and removes the row locally only if the server answers with code "1". The
 * lists, page and key fields are shared by all of these paths.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.adapter.BigCountAdapter;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.ui.view.AppProgressDialog;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearchBigCount extends SwipeBackBaseActivity {
	private int type = 1;
	AsyncHttpClient httpRequest = HttpUtil.getClient();
	RequestParams params = new RequestParams();
	/**
	 * Backs the adapter; getList and delete change it in place, and each change is followed by
	 * notifyDataSetChanged so the list view stays in step.
	 */
	ArrayList<Map<String, String>> lists = new ArrayList<>();
	BigCountAdapter adapter;
	private HDNetPullToRefreshListView lvTiezi;
	private EditText etSearch;

	@Override
	public void undateUI(Message msg) {
		// Only message code 291 is handled, and it just redraws the list from lists.
		switch (msg.what) {
		case 291:
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * One-based page number sent with each list request; refresh and search reset it to 1, and
	 * loadMore increments it.
	 */
	private int page = 1;

	@Override
	public void initUI() {
		setContentView(R.layout.activity_search_tiezi);
		type = getIntent().getIntExtra("index", 1);
		((AQuery) aq.id(R.id.tv_title)).text("搜索帖子");
		lvTiezi = (HDNetPullToRefreshListView) findViewById(R.id.lv_tiezi);
		etSearch = getEditText(R.id.et_search);
		// The adapter reports row actions back through these callbacks, passing the row's position
		// in lists.
		adapter = new BigCountAdapter(lists, getApplicationContext(),
				new BigCountAdapter.OnClickCallback() {

					@Override
					public void onDelete(String id, int position) {
						deleteAlter(id, position);
					}

					@Override
					public void onChat(HashMap<String, String> map, int position) {
						// Chatting with yourself is blocked by comparing the row's userid with the
						// stored one, and the chat screen opens only when the row has a non-blank
						// username.
						if (map.get("userid").equals(
								PreferenceUtil.getStringValue(
										getApplicationContext(), "userid"))) {
							showToatWithShort("不能和自己聊天");
						} else if (map.get("username") != null
								&& !map.get("username").trim().equals("")) {
							startActivity(new Intent(getApplicationContext(),
									EMChatActivity.class).putExtra("username",
									map.get("username")).putExtra("userid",
									map.get("userid")).putExtra("userHead",
									map.get("avatar")).putExtra("phone",
									map.get("mobile")));
						}
					}

					@Override
					public void onAddFriend(HashMap<String, String> map,
							int position) {
						// The same self-check as chat applies, then the row's userid and mobile go
						// to the friend-verify screen as "fid" and "fphone".
						if (map.get("userid").equals(
								PreferenceUtil.getStringValue(
										getApplicationContext(), "userid"))) {
							showToatWithShort("不能添加自己");
						} else if (map != null) {
							startActivity(new Intent(getApplicationContext(),
									ActivityAddfriendVerify.class).putExtra(
									"fid", map.get("userid")).putExtra("fphone",
									map.get("mobile")));
						}
					}
				});
		lvTiezi.setAdapter(adapter);
		// Both callbacks reuse the last searched key, so pulling before any search queries with an
		// empty keyword.
		lvTiezi.setListener(new HDNetPullToRefreshListView.onRefresh() {

			@Override
			public void refresh() {
				page = 1;
				getList(key, true);
			}

			@Override
			public void loadMore() {
				// For example, page 2 becomes 3 here; if that request fails, onFailure brings it
				// back to 2 so the next load-more asks for page 3 again.
				page++;
				getList(key, false);
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Either the IME send action or a hardware Enter key runs the search, and
				// returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEND || // 发送按键action
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { // 回车键
					search(null);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * The delete runs only when the dialog's confirm button is pressed.
	 */
	public void deleteAlter(final String pid, final int position) {
		BaseDialog bd = new BaseDialog(ActivitySearchBigCount.this, "系统提示",
				"确定要删除吗？", new BaseDialog.OnBtnSureClick() {

					@Override
					public void onSureClick() {
						delete(position);
					}
				}, false);
		bd.show();
	}

	/**
	 * The row id is read from lists at the given position when the request is built, and the same
	 * position is removed on success, so the list must not be reordered while the request is
	 * pending.
	 */
	private void delete(final int position) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));
		params.put("id", lists.get(position).get("id"));
		HttpUtil.getClient().post("http://www.app-server.example/app.php?op=list&act=del_largebill", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在删除数据……", true);
					}

					@Override
					public void onFailure(Throwable e,
							JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("删除失败，请重试");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// A null response changes nothing, and the dialog is still closed in
						// onFinish.
						if (response != null) {
							try {
								if (response.getString("code").equals("1")) {
									showToatWithShort("删除成功");
									// The row leaves the local list only after the server confirms
									// with code "1".
									lists.remove(position);
									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showToatWithShort("数据错误");
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after either success or failure, so the dialog never stays on
						// screen.
						dimissProgressDialog();
					}
				});
	}

	@Override
	public void regUIEvent() {
	}

	@Override
	public void showProgressDialog(String message, boolean isCancelable) {
		// One dialog is created lazily and then reused; only its message and cancelability change
		// per call.
		if (pd == null) {
			pd = new AppProgressDialog(ActivitySearchBigCount.this);
			pd.setCanceledOnTouchOutside(false);
		}
		pd.setCancelable(isCancelable);
		pd.setMessage(message);
		pd.show();
	}

	@Override
	public void dimissProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/**
	 * Empty input stops here with a toast; otherwise the list is reloaded from page 1 and cleared.
	 */
	public void search(View v) {
		if (!TextUtil.checkIsInput(etSearch)) {
			showToatWithShort("请输入关键字");
			return;
		}
		key = getEditTextString(etSearch);
		page = 1;
		getList(key, true);
	}

	/**
	 * The last searched keyword, kept for refresh and load-more.
	 */
	private String key = "";

	private void getList(String key, final boolean isClear) {

		// All arguments travel in the query string and the body params are null; Uri.encode keeps
		// spaces and non-ASCII keywords intact.
		String op_act = "?op=list&act=list_largebill";
		HttpUtil.getClient().post(
				"http://www.app-server.example/app.php" + op_act + "&userid="
						+ PreferenceUtil.getStringValue(getApplicationContext(), "userid")
						+  "&page=" + page + "&keywords=" + Uri.encode(key), null,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e,
							JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// Rolls back the increment made by loadMore; refresh and search always use
						// page 1, so they need no rollback.
						if (!isClear)
							page--;
						Toast.makeText(getApplicationContext(), "请求失败", 0)
								.show();
						lvTiezi.onRefreshComplete();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// The old rows are cleared only after a successful reply, so a failed
							// refresh leaves the current results visible.
							if (response.getString("code").equals("1")) {
								if (isClear)
									lists.clear();
								Log.e("response", response.toString());
								JSONArray array = response.getJSONArray("data");
								if (array != null) {

									for (int i = 0; i < array.length(); i++) {
										JSONObject obj= array.getJSONObject(i);
										Map<String, String> map = new HashMap<String, String>();
										map.put("id", obj.getString("id"));
										map.put("userid", obj.getString("userid"));
										map.put("username", obj.getString("username"));
										map.put("nickname", obj.getString("nickname"));
										map.put("mobile", obj.getString("mobile"));
										map.put("avatar", obj.getString("avatar"));
										// The title joins product, model and color_mem with
										// spaces.
										map.put("title", obj.getString("product") + " " + obj.getString("model") + " " + obj.getString("color_mem"));
										// For example, num "5", edition "A", quality "B", has_lock
										// "C" and price "100" give "5台  A B C 单价100元".
										map.put("content", obj.getString("num") + "台  " + obj.getString("edition") + " " + obj.getString("quality") + " " + obj.getString("has_lock") + " 单价" + obj.getString("price")+"元"); 
										map.put("date",obj.getString("inputtime"));
										map.put("fenlei", obj.getString("fenlei"));
										lists.add(map);
									}
									adapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Stops the refresh or load-more indicator after both success and failure.
						lvTiezi.onRefreshComplete();
					}
				});

	}
}
