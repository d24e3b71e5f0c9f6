/*
 * Lists the groups the signed-in user belongs to and opens a group chat when one is tapped. initUI
 * wires an adapter to the data list and calls getList, whose response handler refills that same
 * list in place and refreshes the adapter and the group count. The host activity is published in a
 * static field from initUI and cleared in onDestroy. Touching the list hides the soft keyboard.
 */
package com.hd.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.GroupAdapter;
import com.hd.android.ui.activity.EMChatActivity;
import com.hd.android.ui.activity.GroupActivity;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupFragment extends BaseFragmentActivity {
	/**
	 * Set from the hosting activity in initUI, so this fragment only works inside GroupActivity;
	 * any other host makes the cast throw.
	 */
	public static GroupActivity instance;
	/**
	 * Shared by reference with groupAdapter, so getList must change this list in place rather than
	 * replace it.
	 */
	private List<Map<String, String>> data;
	private InputMethodManager inputMethodManager;
	private GroupAdapter groupAdapter;
	private ListView groupListView;
	private TextView tv_num;

	public MyGroupFragment() {
		super(R.layout.fragment_mygroup);
	}

	public MyGroupFragment(int layout) {
		super(layout);
	}

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		instance = (GroupActivity) activity;
		data = new ArrayList<Map<String, String>>();
		tv_num = (TextView) findViewById(R.id.text_group_num);
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		groupListView = (ListView) findViewById(R.id.list);
		groupAdapter = new GroupAdapter(activity, 1, data);
		groupListView.setAdapter(groupAdapter);
		groupListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (isFastDoubleClick()) {
							return;
						} else {
							Intent intent = new Intent(activity,
									EMChatActivity.class);
							// Each row is one group map built in getList; its "groupid" is what
							// the chat screen receives, with chatType 2 marking a group chat.
							Map<String, String> map = (Map<String, String>) parent
									.getItemAtPosition(position);
							// it is group chat
							intent.putExtra("chatType", 2);
							intent.putExtra("groupId",
									map.get("groupid"));
							startActivityForResult(intent, 0);
						}

					}
				});
		groupListView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard only when it is not already marked hidden and a view has
				// focus; returning false lets the list still scroll and handle clicks.
				if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& activity.getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(activity
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		getList();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void regUIEvent() {

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * Requests the user's groups with GET; a failed request shows a toast and leaves the current
	 * rows as they are.
	 */
	public void getList() {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getActivity(),
				"userid"));
		AsyncHttpClient client = HttpUtil.getClient();
		client.get("http://www.app.example/app.php?op=im&act=mylist", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						ApplicationContext.showToatWithShort("请求失败");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// Rows are rebuilt only when msg is "ok"; any other reply is ignored
							// without a message.
							if (response.getString("msg").equals("ok")) {
								JSONArray array_data = response
										.getJSONArray("data");
								List<Map<String, String>> list = new ArrayList<Map<String, String>>();
								for (int i = 0; i < array_data.length(); i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject obj_array = array_data
											.getJSONObject(i);
									map.put("id", obj_array.getString("id"));
									map.put("groupid",
											obj_array.getString("groupid"));
									map.put("name", obj_array.getString("name"));
									map.put("descscription",
											obj_array
													.getString("descscription"));
									map.put("tags",
											obj_array.getString("tags"));
									map.put("types",
											obj_array.getString("types"));
									map.put("address",
											obj_array.getString("address"));
									map.put("public",
											obj_array.getString("public"));
									map.put("now_count",
											obj_array.getString("now_count"));
									map.put("userid",
											obj_array.getString("userid"));
									// The nested "userlist" object is stored as its JSON text,
									// because every value in the row map is a String.
									map.put("userlist",
											obj_array.getJSONObject("userlist")
													.toString());
									list.add(map);
								}
								// data is cleared only after every item has parsed, so a missing
								// field throws first and the old rows stay visible.
								data.clear();
								data.addAll(list);
								tv_num.setText("群组（"+data.size()+"）");
								groupAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

}
