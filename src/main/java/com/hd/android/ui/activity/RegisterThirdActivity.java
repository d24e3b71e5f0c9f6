/*
 * Handles the last registration step: it takes the field map built by the earlier screens and adds
 * the region, business type and description to it. Registration runs in two stages. First, a
 * background task creates a chat-server account keyed by the phone number. Only when that task
 * reports "ok" is the form posted to the register endpoint. If the map carries a "userhead" path,
 * the avatar upload follows a successful registration and opens RegisterWaitActivity when it ends;
 * otherwise the registration success opens it directly. Province data is fetched on start, and
 * region choice goes through AreaDialog, which writes zoneId.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.hd.android.R;
import com.hd.android.ui.dialog.AreaDialog;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.ListSeletedCallback;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterThirdActivity extends BaseActivity {

	private HashMap<String, String> info;
	private EditText etDes;
	/**
	 * Sent as "diqu" when the user never opens the region dialog; the AreaDialog callback in
	 * getCity replaces it with the chosen id.
	 */
	private String zoneId = "328";// 地区

	private RadioGroup rbSX;
	private TextView tvZone;
	private AreaDialog ad;
	private ArrayList<HashMap<String, String>> provices = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> citys = new ArrayList<HashMap<String, String>>();
	private int proIndex = 0;

	/**
	 * Business type code 1, 2 or 3, kept in step with the radio group and stored under "shangxing"
	 * in next().
	 */
	private int sx = 1;

	private String targetPath = Environment
			.getExternalStorageDirectory().getPath() + "/HDNetTakePhotoCaches/";

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_register_third);
		// The map from the previous step; next() adds keys to it and register() reads "username",
		// "password", "phone", "brand", "version" and "userhead" from it.
		info = (HashMap<String, String>) getIntent()
				.getSerializableExtra("info");
		etDes = getEditText(R.id.et_jianjie);
		rbSX = getRadioGroup(R.id.rb_sx);
		tvZone = getTextView(R.id.tv_zone_sel);

		rbSX.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids other than the three known buttons leave sx unchanged.
				switch (checkedId) {
				case R.id.rb_lss:
					sx = 1;
					break;
				case R.id.rb_pfs:
					sx = 2;
					break;

				case R.id.rb_fws:
					sx = 3;
					break;

				default:
					break;
				}
			}
		});

		// Loads the province list once at startup so it is filled before any region lookup.
		getProvice();

	}

	public void getProvice() {
		HttpUtil.getClient().get(
				"http://www.app.example/app.php?op=user&act=linkage",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								// Only code "1" replaces the list, and clearing first keeps
								// repeated loads from adding duplicates. Each entry keeps the raw
								// "erji" string so getCitys can parse the sub-entries later.
								if (response.getString("code").equals("1")) {
									provices.clear();
									JSONArray datas = response
											.getJSONArray("data");
									for (int i = 0; i < datas.length(); i++) {
										HashMap<String, String> temp = new HashMap<String, String>();
										temp.put("id", datas.getJSONObject(i)
												.getString("linkageid"));
										temp.put("name", datas.getJSONObject(i)
												.getString("name"));
										temp.put("erji", datas.getJSONObject(i)
												.getString("erji"));
										provices.add(temp);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToatWithShort("数据错误");
						}
					};

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("请求失败");
					};

				});
	}

	/**
	 * Parses an "erji" JSON array string into citys as id/name maps. For example,
	 * [{"linkageid":"5","name":"A"}] yields one entry {id=5, name=A}. Null or blank input returns
	 * at once, and "0" leaves citys as it was. If parsing fails partway, citys holds only the
	 * entries added before the error, because it was cleared first.
	 */
	public void getCitys(String erji) {
		if (erji == null || erji.trim().equals("")) {
			return;
		} else {
			try {
				if (!erji.equals("0")) {
					JSONArray datas = new JSONArray(erji);
					citys.clear();
					for (int i = 0; i < datas.length(); i++) {
						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("id",
								datas.getJSONObject(i).getString("linkageid"));
						temp.put("name",
								datas.getJSONObject(i).getString("name"));
						citys.add(temp);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("JSONException", "JSONException=" + e.toString());
			}
		}
	}

	@Override
	public void regUIEvent() {

	}

	public void next(View v) {
		// The description is the only field required here. The other values in info were gathered
		// before this screen.
		if (!TextUtil.checkIsInput(etDes)) {
			showToatWithShort("请输入简介");
			etDes.requestFocus();
		} else {
			info.put("diqu", zoneId);
			info.put("shangxing", sx + "");
			info.put("miaoshu", TextUtil.getEditText(etDes));

			// Only the phone number goes to the background task; register(info) runs later from
			// onPostExecute.
			new RegisterTask().execute(info.get("phone"));
		}
	}

	/**
	 * 注册用户
	 */
	private void register(HashMap<String, String> info) {
		if (info == null) {
			showToatWithShort("数据不完整");
		} else {
			RequestParams params = new RequestParams();
			params.put("username", info.get("username"));
			params.put("password", info.get("password"));
			params.put("email", "");
			params.put("tel", info.get("phone"));
			params.put("diqu", info.get("diqu"));
			params.put("product", info.get("brand"));
			// The map's "brand" and "version" are sent under the server's own names "product" and
			// "banben".
			params.put("banben", info.get("version"));// 版本号
			params.put("sx", info.get("shangxing"));
			params.put("jianjie", info.get("miaoshu"));

			HttpUtil.getClient().post(
					"https://www.app.example/app.php?op=user&act=doreg", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
							// Dismisses the progress dialog that RegisterTask.onPreExecute opened;
							// onFinish dismisses it again whichever way the request ends.
							dimissProgressDialog();
							showToatWithShort(e.toString());
						}

						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							try {
								Log.e("sdfsadf", response.toString());
								if (response.getString("code").equals("1")) {
									// 上传照片
									if (info.get("userhead") != null) {
										// The new account's phpssouid from the response "data"
										// object becomes the userid for the avatar upload.
										uploadUserHead(
												info.get("userhead"),
												response.getJSONObject("data")
														.getString("phpssouid"));
									} else {

										// With no avatar, moves on straight away: opens the
										// waiting screen, returns RESULT_OK to the caller and
										// closes.
										startActivity(new Intent(
												getApplicationContext(),
												RegisterWaitActivity.class));
										setResult(RESULT_OK, getIntent());
										finish();
									}
								} else {
									showToatWithShort(response.getString("msg"));
								}

							} catch (Exception e) {
								// Any failure here, including a missing "code", "msg" or "data"
								// key, shows the same generic error.
								showToatWithShort("数据错误");
							}
						}

						@Override
						public void onFinish() {
							dimissProgressDialog();
							super.onFinish();
						}
					});
		}
	}

	public void uploadUserHead(String filePath, String userid) {
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		try {
			// A missing file is only logged, and the request below is still sent without "img".
			params.put("img", new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		HttpUtil.getClient().post(
				"http://www.app.example/app.php?op=user&act=editavater", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在上传头像……", false);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("头像上传失败");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								// Nothing is done on success because navigation happens in
								// onFinish.
								if (response.getString("code").equals("1")) {

								} else {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showToatWithShort("头像上传失败");
							}
						}
					}

					@Override
					public void onFinish() {
						// onFinish runs after both success and failure, so the waiting screen
						// opens and this screen closes however the upload ends.
						super.onFinish();
						dimissProgressDialog();
						startActivity(new Intent(getApplicationContext(),
								RegisterWaitActivity.class));
						setResult(RESULT_OK, getIntent());
						finish();
					}

				});
	}

	public void getCity(View v) {
		// The dialog is built once and reused; its callback stores the picked id in zoneId and
		// shows the name.
		if (ad == null) {
			ad = new AreaDialog(this, true, new ListSeletedCallback() {

				@Override
				public void onSelected(String id, String name) {
					zoneId = id;
					tvZone.setText(name);
				}
			});
		}

		ad.show();
	}

	/**
	 * 注册用户
	 */
	private class RegisterTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在注册，请稍后……", true);
		}

		@Override
		protected String doInBackground(String... params) {
			String s;
			try {
				// Creates the chat account using the phone number as the username.
				EMChatManager.getInstance().createAccountOnServer(params[0],
						"123456");
				s = "ok";
			} catch (EaseMobException e) {
				if (e != null && e.getMessage() != null) {
					String errorMsg = e.getMessage();

					if (errorMsg
							.indexOf("EMNetworkUnconnectedException") != -1) {
						s = "网络异常，请检查网络！";
					} else if (errorMsg.indexOf("conflict") != -1) {
						s = "ok";// 已经注册过，不需要再注册
					} else {
						s = "注册失败: " + e.getMessage();
					}
				} else {
					s = "注册失败: " + "未知异常";
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "ok" is the only success value; any other string is an error message to show.
			if (result.equals("ok")) {
				// 提交注册申请
				register(info);
			} else {
				showToatWithShort(result);
			}
		}

	}
}
