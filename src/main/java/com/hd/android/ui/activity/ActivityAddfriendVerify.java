/*
 * Sends a friend request to the user whose id arrives in the "fid" extra. The editable message is
 * prefilled with "我是" plus the stored username, and a delete icon shows while the box has text.
 * The toggle decides whether "is_open" is sent. The server's reply is only shown as a toast, and
 * the screen stays open.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.hd.android.R;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天-添加好友（验证）
 */
public class ActivityAddfriendVerify extends SwipeBackBaseActivity {

	ImageView iv_switch_closereceipt_groupmsg;
	ImageView iv_switch_openreceipt_groupmsg;
	/**
	 * Target user id; it goes to the server as "fid".
	 */
	String fid = "";
	String fphone="";
	ImageView et_p1_delete;
	private EditText et_name;
	boolean isOpen = true;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_addfriend);
		fid = getIntent().getStringExtra("fid");
		fphone = getIntent().getStringExtra("fphone");
		et_name = getEditText(R.id.et_name);
		et_p1_delete = getImageView(R.id.et_p1_delete);
		iv_switch_openreceipt_groupmsg = getImageView(R.id.iv_switch_openreceipt_groupmsg);
		iv_switch_closereceipt_groupmsg = getImageView(R.id.iv_switch_closereceipt_groupmsg);
		// The delete icon follows the text: visible when the box has at least one character, gone
		// when it is empty.
		et_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					et_p1_delete.setVisibility(View.VISIBLE);
				} else {
					et_p1_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// This setText also fires the watcher above, so the delete icon starts out visible.
		et_name.setText("我是" + PreferenceUtil.getStringValue(getApplicationContext(), "username"));
		// Puts the cursor at the end of the prefilled text so typing appends.
		et_name.setSelection(TextUtil.getEditText(et_name).length());
    }

	public void clear(View v) {
		et_name.setText("");
	}

	@Override
	public void regUIEvent() {
	}

	/**
	 * 完成添加好友
	 */
	public void finish(View v) {
		addFriend(fid);
	}

	private void addFriend(String fid) {
		RequestParams params = new RequestParams();
		params.put("fid", fid);
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("message", TextUtil.getEditText(et_name));
		// "is_open" is sent as "2" only when the toggle is off. When it is on, the parameter is
		// left out entirely.
		if (!isOpen) {
			params.put("is_open", "2");
		}
		HttpUtil.getClient().post("http://www.app-host.example/app.php?op=user&act=add_friend", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// Shows the server message for any reply that has "msg". The screen is
							// not finished here.
							showToatWithLong(response.getString("msg"));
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

	/**
	 * Same two-image switch as on the agree screen. Showing the close image means isOpen = true,
	 * and showing the open image means false.
	 */
	public void onClick(View v) {
		if (iv_switch_closereceipt_groupmsg.getVisibility() != View.VISIBLE) {
			iv_switch_openreceipt_groupmsg.setVisibility(View.INVISIBLE);
			iv_switch_closereceipt_groupmsg.setVisibility(View.VISIBLE);
			isOpen = true;
		} else if (iv_switch_openreceipt_groupmsg.getVisibility() != View.VISIBLE) {
			iv_switch_openreceipt_groupmsg.setVisibility(View.VISIBLE);
			iv_switch_closereceipt_groupmsg.setVisibility(View.INVISIBLE);
			isOpen = false;
		}
	}
}
