/*
 * Shows the order number and total amount of an order that has been placed but not paid, parsed
 * from the JSON string in the data extra. The buttons either close the screen or open the order
 * detail screen for the order number shown.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.hd.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NoPayOrderActivity extends SwipeBackBaseActivity{

	TextView finish,order_no,money,seeorder,back;
	String data;
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_nopay_order);
		finish = (TextView) findViewById(R.id.finish);
		order_no = (TextView) findViewById(R.id.order_no);
		money = (TextView) findViewById(R.id.money);
		seeorder = (TextView) findViewById(R.id.seeorder);
		back = (TextView) findViewById(R.id.back);
		data = getIntent().getStringExtra("data");
		try {
			// Expects an outer object with a nested data object. A missing order_no throws before
			// either field is set. A missing total_amount makes optString return an empty string,
			// so only the currency sign is shown.
			JSONObject jsonObject = new JSONObject(data);
			JSONObject dataObject = jsonObject.getJSONObject("data");
			order_no.setText(dataObject.getString("order_no"));
			money.setText("￥"+dataObject.optString("total_amount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void regUIEvent() {
		finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		seeorder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The order number is read back from the text view, so it carries what initUI
				// displayed; finishing afterwards means Back from the detail screen does not
				// return here.
				startActivity(new Intent(NoPayOrderActivity.this, MyOrderDeatilActivity.class).putExtra("order_no", order_no.getText().toString()));
			    finish();
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
