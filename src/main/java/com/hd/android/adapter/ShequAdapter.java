/*
 * Shows the community module list. Each row takes its title from "name", and rows at positions 0
 * to 3 get a fixed logo. Tapping a row opens BuyAndSellPageActivity with that row's "typeid" and
 * "userid" as extras, unless isFastDoubleClick rejects the tap.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.activity.BuyAndSellPageActivity;

import java.util.ArrayList;
import java.util.Map;

public class ShequAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Map<String, String>> data;
	/**
	 * Static, so the 500 ms window is shared by every instance of this adapter; because it starts
	 * at 0, the first tap always passes.
	 */
	private static long lastClickTime;
	private boolean isFastDoubleClick() {
	    long time = System.currentTimeMillis();
	    long timeD = time - lastClickTime;
	    // Only accepted taps move lastClickTime. Taps at 0, 300 and 600 ms give accept, reject
	    // (300 < 500) and accept (600 - 0 ≥ 500).
	    if (timeD < 500) {   
	        return true;   
	    }   
	    lastClickTime = time;   
	    return false;   
	}
	
	public ShequAdapter(Context context,ArrayList<Map<String, String>> data) {
		super();
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// No holder is kept, so the child views are looked up again on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_shequ, null);
		}
		
		final Map<String, String> map = data.get(position);
		RelativeLayout ll = (RelativeLayout) convertView.findViewById(R.id.ll_shequ_list_item);
		
		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_module_title);
		ImageView iv_logo = (ImageView) convertView.findViewById(R.id.iv_module_logo);
		
		tv_title.setText(map.get("name"));
		
		// Positions from 4 on match no case and keep whatever logo the reused view last showed.
		switch (position) {
		case 0:
			iv_logo.setImageResource(R.drawable.shequ_qunaxin);
			break;
		case 1:
			iv_logo.setImageResource(R.drawable.shequ_ershou);
			break;
		case 2:
			iv_logo.setImageResource(R.drawable.shqu_peijian);
			break;
		case 3:
			iv_logo.setImageResource(R.drawable.shequ_weihuo);
			break;
		
		}
		
		ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(isFastDoubleClick())return;
				Intent intent = new Intent(context, BuyAndSellPageActivity.class);
				intent.putExtra("typeid", map.get("typeid"));
				intent.putExtra("userid", map.get("userid"));
				context.startActivity(intent);			
			}
		});
		
		return convertView;
	}


	

}
