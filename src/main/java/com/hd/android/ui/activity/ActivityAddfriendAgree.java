/*
 * Screen for answering one friend request. It is opened from ActivityAddfriendList with the tapped
 * request map in the "data" extra, and it shows the sender's nickname, avatar and message. Agree
 * and refuse each post the request id and the current user id to the server. Either one shows the
 * server's "msg" and closes the screen. The list screen then reloads in its onResume.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友（同意）
 */
public class ActivityAddfriendAgree extends SwipeBackBaseActivity {

	TextView name, message;
	RoundConnerImage avatar;
	ImageView iv_switch_closereceipt_groupmsg;
	ImageView iv_switch_openreceipt_groupmsg;
	/**
	 * Set by the onClick toggle; neither request below sends it.
	 */
	boolean isOpen = true;
	HashMap<String, String> data = new HashMap<>();

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_addfriend_agree);
		name = (TextView) findViewById(R.id.name);
		message = (TextView) findViewById(R.id.message);
		avatar = (RoundConnerImage) findViewById(R.id.avatar);
		// The caller must put a serializable HashMap under "data" with keys such as "id",
		// "userid", "nickname", "avatar" and "message", as ActivityAddfriendList does.
		data = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		message.setText(data.get("message"));
		// Covers both a missing message and the literal text "null" that a JSON null turns into
		// when it is read as a string. In both cases the screen shows "无".
		if (data.get("message") == null || "null".equals(data.get("message")))
			message.setText("无");
		name.setText(data.get("nickname"));
		ApplicationContext.imageLoader.displayImage(data.get("avatar"), avatar, ApplicationContext.options, null);
	}

	@Override
	public void regUIEvent() {

	}

	public void refuse(View v) {
		refuseAddFriend();
	}

	public void agree(View v) {
		addFriend();
	}

	/**
	 * Two-image switch: whichever image is hidden becomes the visible one. Example: if the close
	 * image is hidden, it is shown, the open image is hidden and isOpen becomes true.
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

	/**
	 * 查看个人信息
	 */
	public void showInfo(View v) {
		// Opens the sender's profile. The nickname is passed as "username", and "noSend" is set to
		// true.
		startActivity(new Intent(getApplicationContext(), UserInfoActivity.class)
				.putExtra("username",data.get("nickname"))
				.putExtra("userid",data.get("userid"))
				.putExtra("noSend", true));
	}

	/**
	 * 拒绝添加好友
	 */
	private void refuseAddFriend() {
		RequestParams params = new RequestParams();
		// "id" is the id of the friend request itself, not a user id. The server uses it to find
		// which request to refuse.
		params.put("id", data.get("id"));
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.app-host.example/app.php?op=user&act=refuse_friend", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// The toast and finish() run for any reply that has a "msg", whatever
							// its code. If "msg" is missing, the JSONException skips finish() and
							// the screen stays open.
							showToatWithShort(response.getString("msg"));
							finish();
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
	 * 同意添加好友
	 */
	private void addFriend() {
		RequestParams params = new RequestParams();
		// Same request id and user id as the refuse call, sent to the agree endpoint.
		params.put("id", data.get("id"));
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.app-host.example/app.php?op=user&act=agree_friend", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// As with refuse, the screen closes as soon as the reply has a "msg".
							showToatWithShort(response.getString("msg"));
							finish();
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
