/*
 * Sends one text message to each selected recipient through the chat SDK, then records the
 * broadcast and closes. initUI reads parallel phone and name arrays from the Intent and replaces
 * missing ones with empty arrays. send, bound from the layout, checks the input and starts an
 * AsyncTask. Its background loop sends the messages and counts failures, and its onPostExecute
 * stores one ChatSQLUtils row with the joined names and phones.
 */
package com.hd.android.ui.activity;

import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.hd.android.R;
import com.hd.android.util.ChatSQLUtils;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;

/**
 * 群发消息：把同一条文字消息逐个发给选中的好友，并记一条群发记录
 */
public class SendMultiUserActivity extends SwipeBackBaseActivity {
	/**
	 * Indexed in parallel with membersName; its length alone decides how many messages go out.
	 */
	private String[] membersPhone;
	private String[] membersName;
	private EditText etMessage;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_sendtomultiuser);
		membersPhone = getIntent().getStringArrayExtra("membersphone");
		membersName = getIntent().getStringArrayExtra("membersname");
		// Empty arrays keep send, the count label and the joins from meeting null.
		if (membersPhone == null) {
			membersPhone = new String[0];
		}
		if (membersName == null) {
			membersName = new String[0];
		}
		etMessage = getEditText(R.id.et_sendmessage);
		getTextView(R.id.tv_usernum).setText(membersPhone.length + "位收信人：");
		getTextView(R.id.tv_usernames).setText(TextUtils.join(",", membersName));
	}

	@Override
	public void regUIEvent() {

	}

	/**
	 * Takes a View so the layout can bind it as a click handler.
	 */
	public void send(View v) {
		if (membersPhone.length == 0) {
			showToatWithShort("请选择收信人");
			return;
		}
		if (!TextUtil.checkIsInput(etMessage)) {
			showToatWithShort("请输入内容");
			return;
		}
		final String content = TextUtil.getEditText(etMessage);
		// 逐个发送会等网络，放到后台，发完再记录、提示并关闭
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog("正在发送……", false);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int fail = 0;
				// A failure for one recipient does not stop the loop; for example, 5 recipients
				// with 2 exceptions send 3 and return 2.
				for (int i = 0; i < membersPhone.length; i++) {
					EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
					message.addBody(new TextMessageBody(content));
					message.setReceipt(membersPhone[i]);
					// The sender's profile is attached to every message so the receiving side can
					// show a name and avatar.
					message.setAttribute("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
					message.setAttribute("avatar", PreferenceUtil.getStringValue(getApplicationContext(), "avatar"));
					message.setAttribute("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
					// Names may be fewer than phones; recipients past the end of membersName get
					// no "toname".
					if (i < membersName.length) {
						message.setAttribute("toname", membersName[i]);
					}
					try {
						EMChatManager.getInstance().sendMessage(message);
					} catch (EaseMobException e) {
						e.printStackTrace();
						fail++;
					}
				}
				return fail;
			}

			@Override
			protected void onPostExecute(Integer fail) {
				dimissProgressDialog();
				ChatSQLUtils utils = new ChatSQLUtils(SendMultiUserActivity.this);
				// The record is written even when some sends failed, and it stores the full
				// recipient count.
				utils.insert(TextUtils.join(",", membersName), TextUtils.join(",", membersPhone), content, membersPhone.length);
				utils.closeDB();
				showToatWithShort(fail == 0 ? "发送成功" : fail + "条发送失败");
				// Closes after the toast whatever the result.
				finish();
			}
		}.execute();
	}
}
