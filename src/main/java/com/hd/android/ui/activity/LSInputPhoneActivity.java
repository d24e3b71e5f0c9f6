/*
 * Phone-number step of a password reset. getCode checks the number's format, asks for confirmation
 * in a dialog, then CheckMoblie asks the server whether the number is registered. If it is,
 * CheckMoblie starts a 60-second lock on the get-code button, and sendCode makes a random code and
 * posts it to an SMS gateway. next compares the entered code with verifyCode and opens
 * LSInputNewPasswordActivity with the number as "tel". verifyCode is the state shared between
 * sendCode and next.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LSInputPhoneActivity extends BaseActivity{

	private EditText etPhone, etCode;
	private TextView tv_getcode, tv_zone_code;
	/**
	 * 60000 ms in total with a tick every 1000 ms, so the button shows a falling seconds count for
	 * about a minute.
	 */
	private TimeCount time = new TimeCount(60000, 1000);
	/**
	 * 0 means no code has been generated yet; next rejects any entry while it is 0.
	 */
	int verifyCode = 0;
	
	
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_lp_input_phone);
		etPhone = getEditText(R.id.et_phone);
		etCode = getEditText(R.id.et_code);
		tv_getcode = getTextView(R.id.tv_getcode);
		tv_zone_code = getTextView(R.id.tv_zone_code);
	}

	@Override
	public void regUIEvent() {
		
	}

	public void getCode(View v)
	{
		if(!TextUtil.checkIsInput(etPhone))
		{
			showToatWithShort("请输入手机号码");
			etPhone.requestFocus();
		}else
		{
			if(isIegalPhoneNumber(getEditTextString(etPhone)))
			{
				new BaseDialog(this, "温馨提示", "我们将发送验证码到这个号码：" + getEditTextString(etPhone), new BaseDialog.OnBtnSureClick() {
					
					@Override
					public void onSureClick() {
						CheckMoblie();
					}
				}, false).show();
			}else
			{
				showToatWithShort("手机号码非法，请重新输入");
			}
		}
	}
	
	public void next(View v)
	{
		if(!TextUtil.checkIsInput(etPhone))
		{
			showToatWithShort("请输入手机号码");
			etPhone.requestFocus();
		}
		else
		{
			if(TextUtil.checkIsInput(etCode))
			{
				// The comparison is on strings: if sendCode produced 4821, the entry "4821"
				// passes, while "04821" or " 4821" fails.
				if(verifyCode != 0 && getEditTextString(etCode).equals(String.valueOf(verifyCode)))
				{
					startActivity(new Intent(this, LSInputNewPasswordActivity.class).putExtra("tel", getEditTextString(etPhone)) ) ;
					finish();
				}else
				{
					showToatWithShort("验证码输入错误");
				}
			}else
			{
				etCode.requestFocus();
				showToatWithShort("请输入验证码");
			}
		}
	}
	
	public boolean isIegalPhoneNumber(String number)
	{
		// matches() must cover the whole string: exactly 11 digits, the first not 0. "12345678901"
		// passes, but "01234567890" and any 10-digit number fail.
		Pattern p = Pattern.compile("[1-9][0-9]{10}");
		Matcher m = p.matcher(number);
		return m.matches();
	}
	
	public void CheckMoblie()
	{
		RequestParams params = new RequestParams();
		params.put("mobile", getEditTextString(etPhone));
		HttpUtil.getClient().post("http://www.shop.example/app.php?op=user&act=mobilechace", 
				params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort(e.toString());
						dimissProgressDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if(response != null)
						{
							try {
								// getJSONObject and getString throw when "data" or "is" is
								// missing, which shows the data-error toast instead.
								if(response.getJSONObject("data").getString("is").equals("yes"))
								{
									// The countdown starts before the SMS request, so the button
									// stays locked even if sending fails.
									time.start();
									sendCode(getEditTextString(etPhone));
								}else
								{
									showToatWithLong("该号码未注册");
									etPhone.requestFocus();
								}
							} catch (JSONException e) {
								showToatWithLong("数据错误");
							}
						}
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("手机号码检查中……", false);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
			});
	}
	
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@SuppressLint("NewApi")
		@Override
		public void onFinish() {
			tv_getcode.setClickable(true);
			tv_getcode.setText("获取验证码");
			tv_getcode.setBackgroundResource(R.drawable.edit_regist_getverificationcode_shape);
		}

		@SuppressLint("NewApi")
		@Override
		public void onTick(long millisUntilFinished) {
			tv_getcode.setClickable(false);
			tv_getcode.setBackgroundResource(R.drawable.regist_getverificationcode_press_shape);
			// Integer division drops the fraction, so 59400 ms left shows as 59. The format string
			// from R.string.daojishi takes that one number.
			tv_getcode.setText(String.format(getResStr(R.string.daojishi),
					millisUntilFinished / 1000));
		}
	};
	
	private void sendCode(String mobile)
	{
		// four-digit code in 1000..9999
		verifyCode = new SecureRandom().nextInt(9000) + 1000;
		RequestParams params = new RequestParams();
        params.put("account", "YOUR_SMS_ACCOUNT");  
        params.put("pswd", "YOUR_SMS_PASSWORD");  
        params.put("mobile", mobile);
        params.put("msg", "您的验证码是"+verifyCode+"，如非本人操作，请忽略本短信");  
        params.put("needstatus", "true");
        // The gateway's host and port come from the "sms.gateway" system property, with a built-in
        // default when it is unset.
        HttpUtil.getClient().post("http://" + System.getProperty("sms.gateway", "203.0.113.10:80") + "/msg/HttpBatchSendSM", params, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort(e.toString());
				dimissProgressDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(response != null)
				{
					// The gateway's reply is only logged; whether next accepts a code does not
					// depend on it.
					Log.e("asdasd", response.toString());
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在获取...", false);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
        });
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks, so the timer no longer updates tv_getcode after the
		// activity is destroyed.
		time.cancel();
		super.onDestroy();
	}
	
}
