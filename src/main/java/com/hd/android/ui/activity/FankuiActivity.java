/*
 * Collects free-text feedback, posts it with the stored userid and closes the screen when the
 * server answers with code "1".
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FankuiActivity extends SwipeBackBaseActivity {
	private EditText et1;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_fankui);
		et1 = getEditText(R.id.et_yijian);
	}

	@Override
	public void regUIEvent() {

	}

	/**
	 * Click handler that overloads Activity.finish by its View parameter; empty input only shows a
	 * toast and focuses the field.
	 */
	public void finish(View v) {
		if (getEditTextString(et1).equals("")) {
			showToatWithShort("请输入您的意见");
			et1.requestFocus();
		} else {
			fankui(getEditTextString(et1));
		}
	}

	private void fankui(String content) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("content", content);
		HttpUtil.getClient().post("http://www.shop.example/app.php?op=user&act=fankui",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// The progress dialog opened here is dismissed in onFinish, whatever the
						// outcome.
						showProgressDialog("数据提交中……", true);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// On a network failure the exception text itself is shown as the toast.
						ApplicationContext.showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								if (response.getString("code").equals("1")) {
									showToatWithShort("提交成功，感谢你的反馈");
									// This is the no-argument Activity.finish, not the click
									// handler above, so it closes the screen without validating
									// again.
									finish();
								} else {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ApplicationContext.showToatWithShort("JSONException:"+e.toString());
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

}
