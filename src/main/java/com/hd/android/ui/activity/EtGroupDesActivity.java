/*
 * Shows a chat group's description passed in the intent and, only when the ownerid extra equals
 * the stored userid, lets that user edit it and post it to the server. Other users see a read-only
 * text view, while the owner sees the edit box, a character counter and a save button. save
 * reports success to the caller with RESULT_OK and closes the screen.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑群组描述页
 */
public class EtGroupDesActivity extends SwipeBackBaseActivity {
	private TextView tvDes;
	private TextView tvCount;
	private Button btn_ok;
	private EditText etDes;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_etgroupdes);
		tvDes = (TextView) findViewById(R.id.tv_des);
		tvCount = (TextView) findViewById(R.id.tv_count);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		etDes = (EditText) findViewById(R.id.et_des);
		if (getIntent().getStringExtra("data") != null) {
			tvDes.setText(getIntent().getStringExtra("data"));
			etDes.setText(getIntent().getStringExtra("data"));
		} else {
			etDes.setHint("请输入群组简介");
		}
		// The counter is refreshed on each edit and shows the length over 160. The line after the
		// listener sets it once for the prefilled text, since setText ran before the watcher was
		// attached.
		etDes.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				tvCount.setText(s.length() + "/160");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		tvCount.setText(etDes.length()+"/160");
		// Places the cursor after the prefilled text.
		etDes.setSelection(TextUtil.getEditText(etDes).length());
		// only the group owner may edit the description
		if (getIntent().getStringExtra("ownerid") != null && getIntent().getStringExtra("ownerid").equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))) {
			tvDes.setVisibility(View.GONE);
			btn_ok.setVisibility(View.VISIBLE);
			etDes.setVisibility(View.VISIBLE);
		} else {
			tvDes.setVisibility(View.VISIBLE);
			btn_ok.setVisibility(View.GONE);
			etDes.setVisibility(View.GONE);
		}
	}

	@Override
	public void regUIEvent() {

	}

	/**
	 * Click handler for the save button; sends the group id from the intent and the full,
	 * untrimmed text of the edit box.
	 */
	public void save(View view) {
		RequestParams params = new RequestParams();
		params.put("chatgroup_id", getIntent().getStringExtra("groupid"));
		params.put("descscription", etDes.getText().toString());
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient()
				.post("http://www.shop.example/app.php?op=im&act=update", params,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(Throwable e,
									JSONObject errorResponse) {
								super.onFailure(e, errorResponse);
								ApplicationContext.showToatWithShort("更新群组详情失败");
							}

							@Override
							public void onSuccess(JSONObject response) {
								super.onSuccess(response);
								try {
									// Success is judged by msg equal to "ok". A different msg, a
									// missing msg key or a network failure all show the same
									// failure toast and keep the screen open.
									if (response.getString("msg").equals("ok")) {
										setResult(RESULT_OK);
										finish();
									} else {
										ApplicationContext.showToatWithShort("更新群组详情失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ApplicationContext.showToatWithShort("更新群组详情失败");
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}

						});
	}
}
