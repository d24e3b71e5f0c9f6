/*
 * Collects a free-text report and posts it to the server. confirm checks that the text field has
 * input before calling sendJuBaoContent. sendJuBaoContent sends the user id from preferences, a
 * fixed report type, the text, and the "tzid" intent extra. A progress dialog spans the request
 * from onStart to onFinish, and a success dialog appears when the reply's code is "1".
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.hd.android.R;
import com.hd.android.ui.dialog.JubaoSuccessDialog;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class JubaoActivity extends SwipeBackBaseActivity{

	private EditText text;
	private JubaoSuccessDialog dialog;
	
	
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_junbao);
		text = (EditText) findViewById(R.id.et_jubao_content);
	}

	@Override
	public void regUIEvent() {
		
	}
	
	public void confirm(View v)
	{
		if(!TextUtil.checkIsInput(text))
		{
			showToatWithShort("请输入举报内容");
		}else
		{
			sendJuBaoContent();
		}
	}
	
	public void sendJuBaoContent()
	{
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("report_type", "5");
		params.put("report_reason", text.getText().toString());
		// Concatenating with "" turns a missing extra into the string "null" rather than passing
		// null.
		params.put("report_ztid", getIntent().getStringExtra("tzid")+"");
		HttpUtil.getClient().post("http://www.shop.example/app.php?op=list&act=y_zhuti_report",
				params, new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("请稍候……", true);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// optString yields "" when "code" is absent, so a reply without a code is
						// handled like a rejection and shows its "msg" value.
						if(!response.optString("code").equals("1"))
						{
							showToatWithShort(response.optString("msg"));
							return;
						}
						// The success dialog is created on first success and reused for later
						// reports from the same screen.
						if(dialog==null)
							dialog = new JubaoSuccessDialog(JubaoActivity.this);
						dialog.show();
					}

					@Override
					public void onFinish() {
						// onFinish follows both success and failure, so the progress dialog closes
						// either way.
						super.onFinish();
						dimissProgressDialog();
					}
		});
	}

}
