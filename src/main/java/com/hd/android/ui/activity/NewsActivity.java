/*
 * Lists news items in a pull-to-refresh list and opens one in NewDetailActivity when it is tapped.
 * initUI binds the adapter to the shared news list and loads once. Each pull reloads through the
 * same loadingData call, and regUIEvent passes the clicked row's content and title to the detail
 * screen.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.R;
import com.hd.android.adapter.NewsAdapter2;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯列表
 */
public class NewsActivity extends BaseActivity {

	private PullToRefreshListView lvNews;
	/**
	 * The rows are shared with NewsAdapter2. loadingData refills this same list in place, so the
	 * adapter sees the changes after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();
	NewsAdapter2 adapter;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_news_page);
		lvNews = (PullToRefreshListView) findViewById(R.id.lv_news);
		adapter = new NewsAdapter2(getApplicationContext(), news);
		lvNews.setAdapter(adapter);

		lvNews.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		lvNews.getLoadingLayoutProxy().setRefreshingLabel("刷新中");
		lvNews.getLoadingLayoutProxy().setReleaseLabel("松开刷新");
		lvNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads the whole list; there is no paging.
				loadingData();
			}
		});
		loadingData();
	}

	/**
	 * 加载数据
	 */
	public void loadingData() {
		showProgressDialog("正在加载中……", true);
		// The first load and every pull post with no parameters. A response with code "1" replaces
		// every row with the entries of data.list.
		HttpUtil.getClient().post(
				"http://www.app-server.example/app.php?op=list&act=news",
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
									// Clearing only after code "1" is confirmed keeps the old rows
									// on failure or on other codes.
									news.clear();
									JSONArray datas = response.getJSONObject(
											"data").getJSONArray("list");
									// Each entry must have all six keys. One missing key throws
									// JSONException and stops the loop, leaving the rows read so
									// far in the list.
									for (int i = 0; i < datas.length(); i++) {
										HashMap<String, String> temp = new HashMap<String, String>();
										JSONObject json = datas.getJSONObject(i);
										temp.put("id", json.getString("id"));
										temp.put("title",
												json.getString("title"));
										temp.put("thumb",
												json.getString("thumb"));
										temp.put("content",
												json.getString("content"));
										temp.put("description",
												json.getString("description"));
										temp.put("date", json.getString("date"));
										news.add(temp);
									}
									lvNews.onRefreshComplete();
									lvNews.getLoadingLayoutProxy()
											.setLastUpdatedLabel(
													DateUtil.getDateStrYmdHm());
									adapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							adapter.notifyDataSetChanged();
							showToatWithShort("JSONException:" + e.toString());
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Ends the pull animation and closes the dialog on every outcome,
						// including failure.
						lvNews.onRefreshComplete();
						dimissProgressDialog();
					}
				});
	}

	@Override
	public void regUIEvent() {
		lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list counts its refresh header as position 0. The first news
				// row therefore arrives as 1 and is shifted to index 0.
				position--;
				startActivity(new Intent(getApplicationContext(),
						NewDetailActivity.class)
						.putExtra("content", news.get(position).get("content"))
						.putExtra("title", news.get(position).get("title")));
			}
		});
	}
}
