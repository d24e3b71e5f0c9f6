/*
 * Lists the current user's friends from the server in a pull-to-refresh list, and opens a chat
 * screen for a tapped friend. getFriendsList posts the stored userid. Its success handler turns
 * each "friend" object into a map of username, avatar, userid and tel, and appends it to data,
 * which backs the adapter. The first load appends, a pull-to-refresh clears the list first, and
 * load-more only reports that there are no more friends.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.hd.android.R;
import com.hd.android.adapter.RecentAddedAdapter;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近添加的联系人
 */
public class RecentAddedActivity extends SwipeBackBaseActivity {
	
	/**
	 * Row maps shared by the adapter, the click handler and the response handler.
	 */
	private ArrayList<Map<String, String>>data;
	private RecentAddedAdapter adapter;
	private HDNetPullToRefreshListView lv;
	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_recentadded);
		data = new ArrayList<Map<String,String>>();
		adapter = new RecentAddedAdapter(data, this);
		lv = (HDNetPullToRefreshListView) findViewById(R.id.lv_recent_added);
		lv.setAdapter(adapter);
		lv.setListener(new HDNetPullToRefreshListView.onRefresh() {
			
			@Override
			public void refresh() {
				// Passing true clears the old rows before the reload, so refreshing does not
				// duplicate friends.
				getFriendsList(true);
			}
			
			@Override
			public void loadMore() {
				showToatWithShort("没有更多好友了");
				lv.onRefreshComplete();
			}
		});
		getFriendsList(false);
	}

	@Override
	public void regUIEvent() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (!isFastDoubleClick()) {
					// The list position is shifted down by one to index data, so row 1 maps to
					// data[0].
					Map<String, String>map = data.get(position-1);
					startActivity(new Intent(RecentAddedActivity.this,EMChatActivity.class)
					.putExtra("username", map.get("username"))
					.putExtra("userid", map.get("userid"))
					.putExtra("userHead", map.get("avatar"))
					.putExtra("phone", map.get("tel")));
				}
			}
		});
	}
	public void getFriendsList(final boolean isClear){
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.app-portal.example/app.php?op=user&act=get_friends", params,new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在获取...", true);
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort(e.toString());
				lv.onRefreshComplete();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if (response!=null) {
						// An empty array means no friends: a toast is shown and the existing rows
						// stay.
						if (response.getString("data").toString().equals("[]")) {
							showToatWithShort("您尚未添加好友");
							lv.onRefreshComplete();
						}else {
							// Clearing happens only after a non-empty response, so a failed or
							// empty refresh keeps the old rows.
							if (isClear) {
								data.clear();
							}
							JSONArray array = response.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj_friend = array.getJSONObject(i).getJSONObject("friend");
								// Friends whose userid is the text "null" are skipped.
								if (!obj_friend.getString("userid").equals("null")) {
									Map<String, String>map = new HashMap<String, String>();
									map.put("username", obj_friend.getString("username"));
									map.put("avatar", obj_friend.getString("avatar"));
									map.put("userid", obj_friend.getString("userid"));
									map.put("tel", obj_friend.getString("tel"));
									data.add(map);
								}
								adapter.notifyDataSetChanged();
								lv.onRefreshComplete();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed data shows an error toast and still ends the refresh animation.
					showToatWithShort("数据错误");
					lv.onRefreshComplete();
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
		});
	}
}
