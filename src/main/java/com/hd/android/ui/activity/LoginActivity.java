/*
 * Logs a user in by phone number and password in two stages: a form post to the app's login API,
 * then a sign-in to the chat server through EMChatManager. When the API answers with code "1",
 * LoginTask signs in to chat. If chat rejects the credentials, RegisterTask creates the chat
 * account and then calls login again, restarting the whole flow. A successful chat sign-in runs
 * saveInfo, which stores the profile and credentials in preferences and sends message 291;
 * undateUI then opens MainActivity and closes this screen.
 */
package com.hd.android.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.hd.android.R;
import com.hd.android.db.DBManager;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DESCoder;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * The same coder encrypts the password in saveInfo and decrypts it in initUI, so the stored
	 * value is only readable through this instance's settings.
	 */
	DESCoder desCoder = new DESCoder("com.hd.android");

	private InputMethodManager imm; // 用于输入法隐藏

	private EditText etUsername;

	private EditText etUserPassword;
	private DBManager dbm;

	/**
	 * The View is never read, so the editor listener and RegisterTask call this with null. Empty
	 * fields are checked in order, so only the first empty one gets the toast and the focus.
	 */
	public void login(View v) {
		if (checkEditContentIsNull(etUsername)) {
			showToatWithShort("请输入手机号码");
			etUsername.requestFocus();
		} else if (checkEditContentIsNull(etUserPassword)) {
			showToatWithShort("请输入密码");
			etUserPassword.requestFocus();
		} else {
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(etUserPassword.getWindowToken(), 0); // 隐藏输入法
			}
			showProgressDialog("正在登录", false);
			RequestParams params = new RequestParams();
			params.put("username", getEditTextString(etUsername));
			params.put("password", getEditTextString(etUserPassword));
			HttpUtil.getClient().post("http://api-host.example/api/login?&v=3.0.2&p=android", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
							showToatWithShort("连接超时");
							dimissProgressDialog();
						}

						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							dimissProgressDialog();
							if (null != response) {
								try {
									// The code is compared as a string, so only the exact value
									// "1" counts as success; a missing "code" or "msg" key lands
									// in the JSONException branch.
									if (response.getString("code").equals("1")) { // 登录成功
										showProgressDialog("正在登录……",
												false);
										// The HTTP response is held by the task until chat sign-in
										// succeeds, because saveInfo needs its "data" object only
										// at that point.
										new LoginTask(response).execute();

									} else { // 登录失败
										if (response.getString("msg").contains("未能找到使用指定主机名的服务器")) {
											showToatWithShort("服务器开小差了，请更换网络试试");
										} else {
											showToatWithShort(response
													.getString("msg"));
										}
									}
								} catch (JSONException e) {
									showToatWithShort("数据解析错误");
								}
							} else {
								showToatWithShort("未能连接上服务器");
							}
						}
					});
		}
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_login);
		imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		dbm = new DBManager(getApplicationContext());
		etUsername = getEditText(R.id.et_username);
		etUserPassword = getEditText(R.id.et_password);
		// Prefills the form from the "tel" and "password" keys that saveInfo wrote after the last
		// successful login; the password is stored encrypted and decrypted here.
		etUsername.setText(PreferenceUtil.getStringValue(
				getApplicationContext(), "tel"));
		etUserPassword.setText(desCoder.ebotongDecrypto(PreferenceUtil
				.getStringValue(getApplicationContext(), "password")));
		TextUtil.setEditTextCursorLocation(etUsername);
		TextUtil.setEditTextCursorLocation(etUserPassword);

		// 按回车键时处理事件
		etUserPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// actionId 0 is EditorInfo.IME_ACTION_UNSPECIFIED, which includes the
						// Enter key. Returning false leaves the default editor handling in place.
						if (actionId == 0) {
							login(null);
						}

						return false;
					}
				});
	}

	@Override
	public void regUIEvent() {

	}

	@Override
	public void undateUI(Message msg) {
		switch (msg.what) {
		// 291 is the value saveInfo sends once preferences are written, so navigation happens only
		// after a complete save.
		case 291: // 存储数据到preference
			cancelProgressDialog();
			startActivity(MainActivity.class);
			finish();
			break;
		}
	}

	/**
	 * 认证
	 * 
	 * @param v
	 */
	public void renzheng(View v) {
		startActivity(LSInputPhoneActivity.class);
	}

	public void reg(View view) {
		startActivity(RegisterFirstActivity.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so it is not left attached to a destroyed activity when a request
		// is still running.
		dimissProgressDialog();
	}

	// 保存数据
	private void saveInfo(JSONObject response) {
		try {
			// Any missing key in "data" throws before later keys are stored and before 291 is
			// sent. The user then stays on this screen with earlier values already saved.
			JSONObject ret = response.getJSONObject("data");
			PreferenceUtil.setStringValue(getApplicationContext(),
					"username", ret.getString("username"));
			PreferenceUtil.setStringValue(getApplicationContext(),
					"userid", ret.getString("userid"));
			PreferenceUtil.setStringValue(getApplicationContext(),
					"nickname", ret.getString("nickname"));
			PreferenceUtil.setStringValue(getApplicationContext(),
					"avatar", ret.getString("avatar"));
			// "tel" and "password" come from the form, not from the response. This is what initUI
			// reads back on the next launch.
			PreferenceUtil.setStringValue(getApplicationContext(),
					"tel", getEditTextString(etUsername));
			PreferenceUtil.setStringValue(getApplicationContext(),
					"token", ret.getString("token"));
			PreferenceUtil.setStringValue(getApplicationContext(),
					"password",
					desCoder.ebotongEncrypto(getEditTextString(etUserPassword)));
			ApplicationContext.getInstance().setUserName(
					getEditTextString(etUsername));
			ApplicationContext.getInstance().setPassword(
					getEditTextString(etUserPassword));
			handler.sendEmptyMessage(291);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 调用环信登陆接口
	 */
	private class LoginTask extends AsyncTask<JSONObject, Void, Void> implements
			EMCallBack {

		private JSONObject response;

		public LoginTask(JSONObject response) {
			this.response = response;
		}

		@Override
		protected Void doInBackground(JSONObject... params) {
			// Chat sign-in uses the phone number with a fixed password, and this task is the
			// callback, so onError or onSuccess continue the flow.
			EMChatManager.getInstance().login(
					getEditTextString(etUsername), "123456", this);
			return null;
		}

		@Override
		public void onError(int code, String message) {
			// Only these four credential-rejection texts trigger account creation; every other
			// error is reported through handler2.
			if (message.contains("invalid user or password")
					|| message.contains("invalid password or user")
					|| message.contains("invalid password or username")
					|| message.contains("invalid username or password")) {
				new RegisterTask().execute();
			} else {
				dimissProgressDialog();
				Message msg = new Message();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putString("str", "登录出错:" + message);
				msg.setData(data);
				// handler2 was created with the activity on the UI thread, so the toast is shown
				// there, not on the SDK callback thread.
				handler2.sendMessage(msg);
			}
		}

		@Override
		public void onProgress(int progress, String status) {
		}

		@Override
		public void onSuccess() {
			dimissProgressDialog();
			
			saveInfo(response);
		}

	}

	/**
	 * 调用环信注册接口
	 */
	private class RegisterTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Returns "ok" or an error text. A "conflict" error is treated as "ok" because the
			// account most likely already exists, so login can proceed.
			String encryptedValue = "ok";
			try {
				// 调用sdk注册方法
				EMChatManager.getInstance().createAccountOnServer(
						getEditTextString(etUsername), "123456");
			} catch (final EaseMobException e) {
				// 注册失败
				if (e != null && e.getMessage() != null) {
					String errorMsg = e.getMessage();
					if (errorMsg.indexOf("EMNetworkUnconnectedException") != -1) {
						encryptedValue = "网络异常，请检查网络！";
					} else if (errorMsg.indexOf("conflict") != -1) {
						/**
						 * 可能是重复注册 直接不处理，进行登陆
						 */
						encryptedValue = "ok";
					} else {
						encryptedValue = "注册失败: " + e.getMessage();
					}

				} else {
					encryptedValue = "注册失败: 未知异常";
				}

			}
			return encryptedValue;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dimissProgressDialog();
			// Any result other than "ok" shows the generic failure toast; the specific error text
			// is only used for this comparison.
			if (result.equals("ok")) {
				// Restarts from the HTTP post rather than retrying only the chat sign-in, so the
				// form values are read again.
				login(null);
			} else {
				showToatWithShort("登录失败");
			}
		}
	}
	
	
	

	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Matches the same host-lookup failure text as login's failure branch, so both paths
			// show the same network hint.
			if (msg.getData().getString("str")
					.contains("未能找到使用指定主机名的服务器")) {
				Toast.makeText(LoginActivity.this, "服务器开小差了，请更换网络试试",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(LoginActivity.this,
						msg.getData().getString("str"), Toast.LENGTH_LONG)
						.show();
			}

		}

	};

}
