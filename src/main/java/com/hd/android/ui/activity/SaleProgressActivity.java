/*
 * Shows the progress of a cancellation ("1") or after-sale ("2") request for the order number
 * passed in the intent. initUI sets the labels for the type, then getinfo fetches the record using
 * the stored token, order_no and type. It maps the returned status to a progress image, a status
 * text and a highlight. The request time is shown converted from a seconds timestamp, and call()
 * offers a dialog that dials the service line.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleProgressActivity extends SwipeBackBaseActivity {

	TextView title, start, finish, order_status, type, time, money, reason;
	/**
	 * Both defaults are replaced in initUI by the intent extras "order_no" and "type"; a "type"
	 * other than "1" or "2" keeps the layout's own labels.
	 */
	String order_no = "1";
	String type_sale = "1";
	ImageView iv_img;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_saleprogress);
		title = (TextView) findViewById(R.id.title);
		start = (TextView) findViewById(R.id.start);
		finish = (TextView) findViewById(R.id.finish);
		order_status = (TextView) findViewById(R.id.order_status);
		type = (TextView) findViewById(R.id.type);
		time = (TextView) findViewById(R.id.time);
		money = (TextView) findViewById(R.id.money);
		reason = (TextView) findViewById(R.id.reason);
		iv_img = (ImageView) findViewById(R.id.iv_img);
		order_no = getIntent().getStringExtra("order_no");
		type_sale = getIntent().getStringExtra("type");
		if (type_sale.equals("1")) {
			title.setText("取消订单");
			start.setText("申请退款");
			type.setText("你申请取消订单");
		} else if (type_sale.equals("2")) {
			title.setText("申请售后");
			start.setText("申请售后");
			type.setText("你申请售后服务");
		}
		getinfo();
	}

	@Override
	public void regUIEvent() {

	}

	public void getinfo() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(getApplicationContext(), "token"));
		params.put("order_no",order_no);
		params.put("type", type_sale);
		HttpUtil.getClient().get(
				"http://mall.app.example/api/aftersale/get_cancelorder?&v=3.0.2&p=android", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在获取", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								if (response.getString("code").equals("1")) {
									JSONObject jsonObject = response.getJSONObject("data");
									// Status "0" is waiting. Both "1" (approved) and "2"
									// (rejected) show the final progress image and turn the finish
									// label red. Any other status leaves the image and text
									// unchanged.
									if (jsonObject.getString("status").equals("0")) {
										iv_img.setImageResource(R.drawable.progress_two);
										order_status.setText("等待处理");
									}else if(jsonObject.getString("status").equals("1")){
										iv_img.setImageResource(R.drawable.progress_three);
										order_status.setText("申请已通过");
										finish.setTextColor(getResources().getColor(R.color.red));
									}else if (jsonObject.getString("status").equals("2")) {
										order_status.setText("申请未通过");
										iv_img.setImageResource(R.drawable.progress_three);
										finish.setTextColor(getResources().getColor(R.color.red));
									} 
									// Only a cancellation shows a refund amount; the after-sale
									// view hides that row.
									if(type_sale.equals("1")){
										money.setText("退款金额："+jsonObject.getString("total_amount")+"元");
									}else if (type_sale.equals("2")) {
										money.setVisibility(View.GONE);
									}
									reason.setText("售后说明："+jsonObject.getString("user_reason"));
									// "time" is expected to be Unix seconds as a string, which
									// getStrTime formats.
									time.setText(getStrTime(jsonObject.getString("time")));
								} else {
									showToatWithShort(response.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}
	//时间戳转换
	public static String getStrTime(String cc_time) {
        String re_StrTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");    
        // A non-numeric string makes Long.valueOf throw NumberFormatException. The seconds are
        // multiplied by 1000 to get milliseconds and formatted in the device time zone. For
        // example, "86400" gives "1970-01-02 00:00" in UTC.
        long lcc_time = Long.valueOf(cc_time);    
        re_StrTime = sdf.format(new Date(lcc_time * 1000L));    
        return re_StrTime;
    }
	//拨打电话
	public void call(View v){
    	// Confirming the dialog places the call at once with ACTION_CALL rather than opening the
    	// dialer, which on Android needs the CALL_PHONE permission.
    	new BaseDialog(this, "联系客服", "客服热线\n000-0000000", new BaseDialog.OnBtnSureClick(){

			@Override
			public void onSureClick() {
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+"000-0000000"));
				startActivity(intent);
			}
    	}, true).show();
    }
}
