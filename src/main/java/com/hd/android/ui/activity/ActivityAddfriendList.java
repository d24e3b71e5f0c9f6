/*
 * Lists incoming friend requests for the current user. The list is fetched from the server each
 * time the screen resumes and shown through AddfriendListAdapter. Tapping a row passes that row's
 * map to ActivityAddfriendAgree. When that screen closes, this one resumes and refetches, so
 * answered requests drop off.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.hd.android.R;
import com.hd.android.adapter.AddfriendListAdapter;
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
 * 聊天-添加好友列表
 */
public class ActivityAddfriendList extends SwipeBackBaseActivity {

	ListView list;
	AddfriendListAdapter adapter;
	/**
	 * Owned by this activity and shared by reference with the adapter. It must be changed in
	 * place, never replaced, or the adapter would keep showing the old list.
	 */
	ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
	EMConversation conversation;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_addfriendlist);
		list = (ListView) findViewById(R.id.list);
		// The callback hands over the tapped row's own map, which goes to the next screen as a
		// Serializable extra.
		adapter = new AddfriendListAdapter(getApplicationContext(), datas, new AddfriendListAdapter.OnCollect() {
			@Override
			public void onClick(HashMap<String, String> map) {
				startActivity(new Intent(getApplicationContext(), ActivityAddfriendAgree.class).putExtra("data", map));
			}
		});
		list.setAdapter(adapter);
		conversation = EMChatManager.getInstance().getConversation("admin");
		// Opening this screen clears the unread count of the "admin" chat conversation.
		conversation.resetUnsetMsgCount();
	}

	@Override
	protected void onResume() {
		// Refetching here, not only in initUI, is what refreshes the list after returning from the
		// agree/refuse screen.
		addFriendList();
		super.onResume();
	}

	@Override
	public void regUIEvent() {
	}

	/**
	 * 获取好友申请列表
	 */
	private void addFriendList() {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.app-host.example/app.php?op=user&act=friend_apply", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// Code "-1" shows the server message and "1" rebuilds the list. Any
							// other code leaves the list as it was.
							if (response.getString("code").equals("-1"))
								showToatWithShort(response.getString("msg"));
							else if (response.getString("code").equals("1")) {
								JSONArray array = response.getJSONArray("data");
								// Rows are parsed into a separate list first, so a JSONException
								// partway through leaves the shown data untouched.
								ArrayList<HashMap<String, String>> parsed = new ArrayList<HashMap<String, String>>();
								for (int i = 0; i < array.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject object = array.getJSONObject(i);
									// Request fields (message, status, id) sit at the top level,
									// and the sender's details are in the nested "user" object.
									// Both go into one flat map per row.
									JSONObject object2 = object.getJSONObject("user");
									map.put("message", object.getString("message"));
									map.put("status", object.getString("status"));
									map.put("id", object.getString("id"));
									map.put("userid", object2.getString("userid"));
									map.put("avatar", object2.getString("avatar"));
									map.put("nickname", object2.getString("nickname"));
									map.put("truename", object2.getString("truename"));
									map.put("mobile", object2.getString("mobile"));
									parsed.add(map);
								}
								if (datas.size() > 0)
									datas.clear();
								// Clear then addAll replaces the contents in place, keeping the
								// adapter's reference valid.
								datas.addAll(parsed);
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onStart() {
						super.onStart();
					}
				});
	}
}
