/*
 * Searches posts by title and lists them with paging, a collect toggle on each row, and a tap that
 * opens the post's detail screen. search() or the editor action stores the keyword in key and
 * calls getList from page 1, while pull-to-refresh and load-more reuse key with a reset or
 * advanced page. getList sends the user id and title as POST parameters and the page in the URL,
 * then adds the entries under data.list to lists. collect posts the row's id, and once the server
 * answers with code "1" it flips the row's local "iscolle" flag. The lists, page and key fields
 * are shared by these paths.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.adapter.NewsAdapter;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearchTiezi extends SwipeBackBaseActivity {
	private int type = 1;
	AsyncHttpClient httpRequest = HttpUtil.getClient();
	RequestParams params = new RequestParams();
	/**
	 * Backs the adapter; getList fills it and collect changes rows in place.
	 */
	ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	NewsAdapter adapter;
	private HDNetPullToRefreshListView lvTiezi;
	private EditText etSearch;

	@Override
	public void undateUI(Message msg) {
		switch (msg.what) {
		// Message code 291 only redraws the list from lists.
		case 291:
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * One-based page number sent with each search request; refresh and search reset it, and
	 * loadMore advances it.
	 */
	private int page = 1;

	@Override
	public void initUI() {
		setContentView(R.layout.activity_search_tiezi);
		type = getIntent().getIntExtra("index", 1);
		((AQuery) aq.id(R.id.tv_title)).text("搜索帖子");
		lvTiezi = (HDNetPullToRefreshListView) findViewById(R.id.lv_tiezi);
		etSearch = getEditText(R.id.et_search);
		// A collect tap on a row calls collect with its position; the delete callback does
		// nothing.
		adapter = new NewsAdapter(getApplicationContext(), lists,
				new NewsAdapter.OnCollect() {

					@Override
					public void onClick(int position) {
						collect(position);
					}

					@Override
					public void onDelete(int position) {

					}
				});
		lvTiezi.setAdapter(adapter);
		// Both callbacks reuse the stored keyword, so a pull before any search sends an empty
		// title.
		lvTiezi.setListener(new HDNetPullToRefreshListView.onRefresh() {

			@Override
			public void refresh() {
				page = 1;
				getList(key, true);
			}

			@Override
			public void loadMore() {
				page++;
				getList(key, false);
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Either the IME send action or a hardware Enter key triggers the search, and the
				// event is consumed.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| // 发送按键action
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { // 回车键
					search(null);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Empty input stops here with a toast; otherwise the keyword is stored and the list reloads
	 * from page 1.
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
	 * The last searched keyword, used by refresh and load-more.
	 */
	private String key = "";

	private void getList(String key, final boolean isClear) {
		// The dialog opened here is closed in onFinish whatever the outcome.
		showProgressDialog("查询中，请稍后……", true);
		RequestParams params = new RequestParams();
		params.put("userid",
				PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("title", key);
		System.out.println("page==" + page);
		String url = "http://www.app-server.example/app.php?op=list&act=y_zhuti_search";
		// The page goes in the URL, while userid and title go in the POST body.
		HttpUtil.getClient().post(url + "&page=" + page, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e,
							JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// Undoes loadMore's increment, so a retry asks for the same page again.
						if (!isClear)
							page--;
						ApplicationContext.showToatWithShort(e.toString());
						lvTiezi.onRefreshComplete();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// Rows are cleared only after a successful reply, so a failed refresh
							// keeps the current results.
							if (response != null
									&& response.getString("code").equals("1")) {
								if (isClear)
									lists.clear();
								// The rows are nested under data.list; if either key is missing, a
								// JSONException reaches the catch block below.
								JSONArray datas = response.getJSONObject("data")
										.getJSONArray("list");
								Log.e("datas", datas.toString());
								for (int i = 0; i < (datas.length()); i++) {
									HashMap<String, String> temp = new HashMap<String, String>();
									JSONObject json = datas.getJSONObject(i);
									temp.put("id", json.getString("id"));
									temp.put("title", json.getString("title"));
									// Every row starts marked unread with "0"; this value is set
									// locally and not read from the server.
									temp.put("read", "0");
									temp.put("avatar", json.getString("avatar"));
									temp.put("content",
											json.getString("content"));
									temp.put("description",
											json.getString("description"));
									temp.put("username",
											json.getString("username"));
									temp.put("userid", json.getString("userid"));
									temp.put("mobile", json.getString("mobile"));
									temp.put("date", json.getString("date"));
									temp.put("photo", json.getString("photo"));
									temp.put("comment",
											json.getString("comment"));
									temp.put("iscolle",
											json.getString("iscolle"));
									temp.put("iszan", json.getString("iszan"));
									temp.put("catid", json.getString("catid"));
									lists.add(temp);
								}
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Any parse error, including a missing list, is shown to the user as
							// having no more data.
							showToatWithShort("没有数据了");
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (pd != null && pd.isShowing())
							pd.dismiss();
						handler.sendEmptyMessage(0);
						// Ends the refresh indicator after success as well, since onFailure
						// handles only the error path.
						lvTiezi.onRefreshComplete();
					}
				});

	}

	/**
	 * The server is told only the post id, and the local flag is flipped from its current value,
	 * so a row marked "yes" becomes "no" and any other value becomes "yes".
	 */
	private void collect(final int position) {
		showProgressDialog("数据请求中……", true);
		RequestParams params = new RequestParams();
		params.put("userid",
				PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("tid", lists.get(position).get("id"));
		HttpUtil.getClient().post(
				"http://www.app-server.example/app.php?op=list&act=collection", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// The dialog was already shown by showProgressDialog, so this call shows
						// the same instance again.
						pd.show();
					}

					@Override
					public void onFailure(Throwable e,
							JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						ApplicationContext.showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								if (response.getString("code").equals("1")) {
									// Rows whose flag is not exactly "yes" are treated as not
									// collected.
									if (lists.get(position).get("iscolle")
											.equals("yes")) {
										showToatWithShort("取消收藏成功");
										lists.get(position).put("iscolle", "no");
									} else {
										showToatWithShort("添加收藏成功");
										lists.get(position)
												.put("iscolle", "yes");
									}
									adapter.notifyDataSetChanged();
								} else {
									ApplicationContext.showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ApplicationContext.showToatWithShort("JSONException:"+e.toString());
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Closes the dialog after both success and failure.
						dimissProgressDialog();
					}
				});
	}

	@Override
	public void regUIEvent() {
		lvTiezi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is taken from the inner ListView's adapter, so position is in that
				// view's numbering; the map is sent to the detail screen as a Serializable extra
				// named "data".
				HashMap<String, String> map = (HashMap<String, String>) ((ListView) lvTiezi
						.getRefreshableView()).getItemAtPosition(position);
				if (map != null) {
					startActivity(new Intent(getApplicationContext(),
							TieziDetailActivity.class).putExtra("data", map));
				}
			}
		});
	}

}
