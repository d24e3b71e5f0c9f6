/*
 * Lets the user find app accounts among the phone's contacts. After the user confirms a prompt,
 * getList reads each contact row with a non-empty number into two parallel lists, with names as
 * read and numbers passed through DESCoderAnd.encode, and posts them together with the stored user
 * id. Each returned account except the user's own is appended to lists as a string map, which
 * LocalFriendAdapter displays. Tapping a row opens a chat with that account, and the adapter's
 * callback opens a friend verification screen. guanzhu flips a follow flag on one row through a
 * second request.
 */
package com.hd.android.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.LocalFriendAdapter;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.CmdMessage;
import com.hd.android.util.DESCoderAnd;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLocalFriendsActivity extends SwipeBackBaseActivity {

	/**
	 * Page number for the next getList request. It is sent and then incremented, so the first call
	 * asks for page 1 and the next for page 2.
	 */
	private int page = 1;
	LocalFriendAdapter adapter;
	/**
	 * Columns read from the phone table. The two index constants below must match the positions of
	 * DISPLAY_NAME and NUMBER in this array.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };
	private ListView lvUser;
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;

	/**
	 * Filled by getPhoneContacts and sent as the m_truename and m_mobile parameters.
	 * mContactsNumber holds the encoded numbers, not the readable ones.
	 */
	private ArrayList<String> mContactsName = new ArrayList<String>();
	private ArrayList<String> mContactsNumber = new ArrayList<String>();
	/**
	 * Rows shown in the list view, each keyed by the response fields m_mobile, m_truename,
	 * nickname, avatar, friend and userid. List view positions index straight into it.
	 */
	ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_addlocalfriends);
		lvUser = (ListView) findViewById(R.id.lv_users);

		// The follow callback opens the verification screen and passes the row's userid as fid.
		adapter = new LocalFriendAdapter(this, lists,
				new LocalFriendAdapter.GuanzhuCallBack() {

					@Override
					public void onClick(HashMap<String, String> item) {
						startActivity(new Intent(AddLocalFriendsActivity.this,
								ActivityAddfriendVerify.class).putExtra("fid",
								item.get("userid")));
					}
				});

		lvUser.setAdapter(adapter);
		
		
		// getList runs only from this prompt's confirm button, so no contacts are read until the
		// user agrees.
		new BaseDialog(AddLocalFriendsActivity.this, "提示",
				"示例应用请求获取联系人信息，方便添加好友", new BaseDialog.OnBtnSureClick() {

					@Override
					public void onSureClick() {
						// 开始获取本地通讯录数据
						getList(false);
					}
				}, false).show();

	}

	@Override
	public void regUIEvent() {
		// lvUser is assigned in initUI, so this must run after it. The row's nickname, userid,
		// avatar and mobile are handed to the chat screen.
		lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				HashMap<String, String> item = lists.get(i);
				startActivity(new Intent(AddLocalFriendsActivity.this,
						EMChatActivity.class)
						.putExtra("username", item.get("nickname"))
						.putExtra("userid", item.get("userid"))
						.putExtra("userHead", item.get("avatar"))
						.putExtra("phone", item.get("m_mobile")));
			}
		});
	}

	/**
	 * Follows or unfollows the account at position. On code 1 the row's guanzhu string flips
	 * between true and false, and a command message goes to the account's mobile only when
	 * following.
	 */
	private void guanzhu(final int position) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));
		params.put("fid", lists.get(position).get("userid"));
		HttpUtil.getClient().post("http://www.tradeapp.example/app.php?op=user&act=guanzhu", params,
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
							// Any code other than 1 shows the server's msg text and leaves the
							// flag as it was.
							if (response != null) {
								if (response.getString("code").equals("1")) {
									if (lists.get(position).get("guanzhu")
											.equals("true")) {
										showToatWithShort("取消关注成功");
										lists.get(position).put("guanzhu",
												"false");
									} else {
										showToatWithShort("添加关注成功");
										lists.get(position)
												.put("guanzhu", "true");
										// 发送关注成功的消息
										CmdMessage.sendByType("3", "#@guanzhu#", lists.get(position).get("m_mobile"));
									}
									adapter.updateFocusState(lvUser,
											position + 1,
											lists.get(position).get("guanzhu"));
								} else {
									showToatWithShort(response.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToatWithShort("JSONException:" + e.toString());
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}

	public void followAll(View v){
		
	}
	/**
	 * Reads the contacts, then posts them for the current page. When isClear is true, lists is
	 * emptied before the new page is added; otherwise the rows from each page accumulate.
	 */
	private void getList(final boolean isClear) {

		// Contacts must be collected before the params are built, because the two lists are put
		// into them.
		getPhoneContacts();
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));
		params.put("m_truename", mContactsName);
		params.put("m_mobile", mContactsNumber);
		Log.e("mContactsNumber", mContactsName.toString());
		Log.e("mContactsNumber", mContactsNumber.toString());

		// page++ puts the current value into the query and advances it, even if this request later
		// fails.
		HttpUtil.getClient().post("http://www.tradeapp.example/app.php?op=user&act=android_load_friend_from_tongxunlu&page=" + (page++), params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort(e.toString());
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在获取...", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								// A code other than 1 changes nothing and shows no message.
								if (response.getString("code").equals("1")) {
									if (isClear) {
										lists.clear();
									}
									JSONArray la = response
											.getJSONArray("data");
									// An empty data array leaves the list as it was and shows a
									// toast saying there is no more data.
									if (la.length() != 0) {
										for (int i = 0; i < la.length(); i++) {
											HashMap<String, String> hashMap = new HashMap<String, String>();
											JSONObject jo = la.getJSONObject(i);
											// Drops any returned entry whose userid equals the
											// stored one, so the user is never listed as their own
											// contact.
											if(jo.getString("userid").equals(PreferenceUtil.getStringValue(
													getApplicationContext(),
													"userid"))){
												continue;
											}
											hashMap.put("m_mobile",
													jo.getString("m_mobile"));
											hashMap.put("m_truename",
													jo.getString("m_truename"));
											hashMap.put("nickname",
													jo.getString("nickname"));
											hashMap.put("avatar",
													jo.getString("avatar"));
											hashMap.put("friend",
													jo.getString("friend"));
											hashMap.put("userid",
													jo.getString("userid"));
											lists.add(hashMap);
										}
										adapter.notifyDataSetChanged();
									} else {
										showToatWithShort("没有更多数据了");
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToatWithShort("数据解析错误");
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}

	/**
	 * 得到手机通讯录联系人信息
	 * */
	private void getPhoneContacts() {
		// Phone.CONTENT_URI gives one row per phone number, so a contact with two numbers adds two
		// name and number pairs.
		ContentResolver resolver = getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);

		// A null cursor means nothing is read and both lists keep their contents, which getList
		// still posts.
		if (phoneCursor != null) {
			// Each replace removes every occurrence of its piece anywhere in the string. For
			// example, +86 138-0000-0000 becomes 13800000000. A number reduced to nothing is
			// skipped.
			while (phoneCursor.moveToNext()) {

				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX)
						.replace("+86", "").replace(" ", "").replace("12593", "").replace("-", "");
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;

				// 得到联系人名称
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);
				mContactsName.add(contactName);
				try {
					// Numbers are encoded with the fixed key string before they are sent. If
					// encoding throws, the stack trace is printed and the loop moves on.
					mContactsNumber.add(DESCoderAnd.encode(
							"REPLACE_WITH_DES_KEY_24B", phoneNumber));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
						}

			phoneCursor.close();
		}
	}

}
