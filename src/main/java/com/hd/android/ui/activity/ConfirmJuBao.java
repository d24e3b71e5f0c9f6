/*
 * Asks the user to confirm a report against another user's post and then submits it. initUI builds
 * the question from the jubaoType and username intent extras, and QueRenJubao posts the stored
 * user id, the report type and the tzid extra to the backend. A reply whose code is "1" shows the
 * success dialog and starts a three-second timer whose finish closes the activity. Any other code
 * shows the server's msg instead.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.dialog.JubaoSuccessDialog;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ConfirmJuBao extends SwipeBackBaseActivity {

	/**
	 * Runs for 3000 ms with 1000 ms ticks; only its onFinish does anything.
	 */
	private TimeCount time = new TimeCount(3000, 1000);

	private JubaoSuccessDialog dialog;

	private int type;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_confirmjunbao);
		TextView tv1 = (TextView) findViewById(R.id.tv_jubao_first);
		TextView tv2 = (TextView) findViewById(R.id.tv_jubao_second);
		type = getIntent().getIntExtra("jubaoType", 0);
		tv1.setText("您确定举报" + getIntent().getStringExtra("username") + "的帖子");
		// Types 1 to 4 choose the second line of the question; the default 0 or any other value
		// leaves that view's layout text.
		switch (type) {
		case 1:
			tv2.setText("是虚假信息吗");
			break;
		case 2:
			tv2.setText("是出售假货吗");
			break;
		case 3:
			tv2.setText("是辱骂他人吗");
			break;
		case 4:
			tv2.setText("是反动或色情吗");
			break;

		default:
			break;
		}
	}

	@Override
	public void regUIEvent() {

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the timer from calling finish() after the activity is gone, and
		// dismissing the dialog keeps it from outliving its window.
		time.cancel();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	public void QueRenJubao(View v) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("report_type", type + "");
		params.put("report_reason", "");
		params.put("report_ztid", getIntent().getStringExtra("tzid") + "");
		HttpUtil.getClient().post("http://www.app-backend.example/app.php?op=list&act=y_zhuti_report", params,
				new JsonHttpResponseHandler() {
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
						// optString turns a numeric 1 into "1" as well, so either form counts as
						// success.
						if (!response.optString("code").equals("1")) {
							showToatWithShort(response.optString("msg"));
							return;
						}
						// The dialog is created once and reused if the report is confirmed again.
						if (dialog == null) {
							dialog = new JubaoSuccessDialog(ConfirmJuBao.this);
						}
						dialog.show();
						time.start();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}

				});

	}

	// Closes the activity once the countdown has run out.
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		@SuppressLint("NewApi")
		public void onFinish() {
			ConfirmJuBao.this.finish();
		}

		@Override
		@SuppressLint("NewApi")
		public void onTick(long millisUntilFinished) {
		}
	}
}
