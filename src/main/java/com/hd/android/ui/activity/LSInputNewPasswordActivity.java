/*
 * Final step of a password reset. alter requires input in the new-password field, then
 * resetPassword posts it together with the phone number passed in as the "tel" extra. When the
 * server returns code "1", the activity blanks the saved "password" preference and closes;
 * otherwise it shows the server's message.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.hd.android.R;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LSInputNewPasswordActivity extends BaseActivity{

	private EditText etPwd2;
	
	
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_lp_input_password);
		etPwd2 = getEditText(R.id.et_pwd2);
	}

	private void resetPassword()
	{
		// The dialog is shown before the request is built and is closed in onFinish after either
		// outcome.
		showProgressDialog("数据请求中", true);
		RequestParams params = new RequestParams();
		params.put("mobile", getIntent().getStringExtra("tel"));
		params.put("password", getEditTextString(etPwd2));
		
		HttpUtil.getClient().post("http://www.shop.example/app.php?op=user&act=updatepass", params, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort(e.toString());
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(response != null)
				{
					try {
						// getString throws JSONException when "code" or "msg" is missing, which
						// lands in the catch below.
						if(response.getString("code").equals("1"))
						{
							showToatWithShort("修改成功，请重新登录");
							// Blanks the stored "password" preference, so no earlier saved value
							// remains after the change.
							PreferenceUtil.setStringValue(getApplicationContext(), "password", "");
							finish();
						}else
						{
							showToatWithShort(response.getString("msg"));
						}
							
					} catch (JSONException e) {
						e.printStackTrace();
						showToatWithShort("数据异常");
						dimissProgressDialog();
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
		});
	}
	
	@Override
	public void regUIEvent() {
		
	}

	public void alter(View v)
	{
		// The request is sent only when TextUtil.checkIsInput accepts the field; otherwise focus
		// returns to it.
		if(!TextUtil.checkIsInput(etPwd2))
		{
			showToatWithShort("请输入新密码");
			etPwd2.requestFocus();
		}else
		{
			resetPassword();
		}
	}
}
