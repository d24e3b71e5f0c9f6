/*
 * Binds a list of order records, each a string map, to rows that show an order number, an amount
 * with a payment label, a strip of product thumbnails, a status text and up to two action buttons.
 * The payment_id and order_status fields, and order_s_status for some statuses, decide the status
 * text, the button labels and which buttons are visible. Taps on either button pass the row's map
 * to the onCliCkCallBack given at construction: cancel for the left button and goPay for the right
 * one. The caller then decides what the tap means from the map's fields.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAllorderListAdapter extends BaseAdapter{
	/**
	 * Held by reference, not copied, so getCount and getView always read the caller's current
	 * list; changes show after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String,String>> data;
	private Context context;
	private onCliCkCallBack callback;
	public MyAllorderListAdapter(ArrayList<HashMap<String,String>> data,Context context,onCliCkCallBack callback){
		this.data=data;
		this.context=context;
		this.callback=callback;
		
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// One inflater serves both the row layout and each thumbnail view added below.
		LayoutInflater inflater=LayoutInflater.from(context);
		ViewHolder viewHolder=null;
		// Holder pattern: child views are looked up once per newly inflated row and stored as its
		// tag, so recycled rows skip findViewById.
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView=inflater.inflate(R.layout.myorder_item,null);
			viewHolder.order_no=(TextView) convertView.findViewById(R.id.order_no);
			viewHolder.order_status=(TextView) convertView.findViewById(R.id.order_status);
			viewHolder.money=(TextView) convertView.findViewById(R.id.money);
			viewHolder.tv_cancal=(TextView) convertView.findViewById(R.id.tv_cancal);
			viewHolder.tv_pay=(TextView) convertView.findViewById(R.id.tv_pay);
			viewHolder.pay_type=(TextView)convertView.findViewById(R.id.pay_type);
			viewHolder.img=(LinearLayout) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
			
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// A recycled row still holds the previous order's thumbnails, so they are removed before
		// new ones are added; otherwise images would pile up on each rebind.
		viewHolder.img.removeAllViews();
		final HashMap<String,String> map=data.get(position);
		try {
			// The "value" field holds a JSON object string whose pic_url array lists image URLs,
			// and one view_order_image view is inflated per URL. If the JSON is malformed or the
			// key is missing, the exception is only logged, and the row binds with no thumbnails.
			JSONArray array = new JSONObject(map.get("value")).getJSONArray("pic_url");
			for (int i = 0; i < array.length(); i++) {
				View view = inflater.inflate(R.layout.view_order_image, null);
				ImageView image1 = (ImageView) view.findViewById(R.id.image1);
				ApplicationContext.imageLoader.displayImage(array.get(i).toString(), image1,ApplicationContext.options);
				viewHolder.img.addView(view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only payment_id "1" or "2" sets the label before the amount; any other value leaves it
		// as it is.
		if(map.get("payment_id").equals("1")){
			viewHolder.pay_type.setText("实付款: ￥");
		}else if(map.get("payment_id").equals("2")){
			viewHolder.pay_type.setText("货到付款: ￥");
		}
		viewHolder.order_no.setText(map.get("order_no"));
		viewHolder.money.setText(map.get("total_amount"));
		// Each branch sets the visibility of both buttons, because rows are recycled. Example:
		// order_status "1", payment_id "1", order_s_status "0" shows the paid text with only the
		// left button, labelled cancel order. With order_s_status "1" or "2", the left button
		// reads view progress instead.
		if(map.get("order_status").equals("0")){
			viewHolder.order_status.setText("等待付款");
			viewHolder.tv_cancal.setText("取消订单");
			viewHolder.tv_pay.setText("去支付");
			viewHolder.tv_cancal.setVisibility(View.VISIBLE);
			viewHolder.tv_pay.setVisibility(View.VISIBLE);
		}else if(map.get("order_status").equals("1")){
			if (map.get("payment_id").equals("1")) {
				if (map.get("order_s_status").equals("0")) {
					viewHolder.order_status.setText("已付款");
					viewHolder.tv_cancal.setText("取消订单");
					viewHolder.tv_cancal.setVisibility(View.VISIBLE);
					viewHolder.tv_pay.setVisibility(View.GONE);
				} else if (map.get("order_s_status").equals("1")
						|| map.get("order_s_status").equals("2")) {
					viewHolder.order_status.setText("已申请退款");
					viewHolder.tv_cancal.setText("查看进度");
					viewHolder.tv_cancal.setVisibility(View.VISIBLE);
					viewHolder.tv_pay.setVisibility(View.GONE);
				}
			} else if (map.get("payment_id").equals("2")) {
				viewHolder.order_status.setText("已付款");
				viewHolder.tv_cancal.setVisibility(View.GONE);
				viewHolder.tv_pay.setVisibility(View.GONE);
			}
		}else if(map.get("order_status").equals("2")){
			viewHolder.order_status.setText("待收货");
			viewHolder.tv_cancal.setVisibility(View.GONE);
			viewHolder.tv_pay.setVisibility(View.VISIBLE);
			viewHolder.tv_pay.setText("确认收货");
		}else if(map.get("order_status").equals("3")){
			viewHolder.order_status.setText("订单已取消");
			viewHolder.tv_cancal.setVisibility(View.GONE);
			viewHolder.tv_pay.setVisibility(View.GONE);
		}else if(map.get("order_status").equals("4")){
			if(map.get("order_s_status").equals("0")
				||map.get("order_s_status").equals("1")
				||map.get("order_s_status").equals("4")
				||map.get("order_s_status").equals("5")
				||map.get("order_s_status").equals("6")){
				viewHolder.order_status.setText("订单未评价");
				viewHolder.tv_cancal.setText("申请售后");
				viewHolder.tv_cancal.setVisibility(View.VISIBLE);
				viewHolder.tv_pay.setVisibility(View.VISIBLE);
				viewHolder.tv_pay.setText("评价");
			}else if (map.get("order_s_status").equals("3")) {
				viewHolder.order_status.setText("已申请售后");
				viewHolder.tv_cancal.setText("查看进度");
				viewHolder.tv_cancal.setVisibility(View.VISIBLE);
				viewHolder.tv_pay.setVisibility(View.VISIBLE);
				viewHolder.tv_pay.setText("评价");
			}
		}else if(map.get("order_status").equals("5")){
			if(map.get("order_s_status").equals("0")
					||map.get("order_s_status").equals("1")
					||map.get("order_s_status").equals("4")
					||map.get("order_s_status").equals("5")
					||map.get("order_s_status").equals("6")){
				viewHolder.order_status.setText("订单已完成");
				viewHolder.tv_cancal.setText("申请售后");
				viewHolder.tv_cancal.setVisibility(View.VISIBLE);
				viewHolder.tv_pay.setVisibility(View.GONE);
			}else if(map.get("order_s_status").equals("3")){
				viewHolder.order_status.setText("已申请售后");
				viewHolder.tv_cancal.setText("查看进度");
				viewHolder.tv_cancal.setVisibility(View.VISIBLE);
				viewHolder.tv_pay.setVisibility(View.GONE);
			}
			
		}else if(map.get("order_status").equals("6")){
			viewHolder.order_status.setText("订单取消中");
			viewHolder.tv_cancal.setVisibility(View.GONE);
			viewHolder.tv_pay.setText("查看进度");
			viewHolder.tv_pay.setVisibility(View.VISIBLE);
		}
		else if(map.get("order_status").equals("7")){
			viewHolder.order_status.setText("订单售后中");
			viewHolder.tv_cancal.setVisibility(View.GONE);
			viewHolder.tv_pay.setText("查看进度");
			viewHolder.tv_pay.setVisibility(View.VISIBLE);
		}
		
		// Listeners are reattached on every bind so that a recycled row captures the current row's
		// map and not the one it first showed.
		viewHolder.tv_cancal.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.cancel(map);
			}
		});
		viewHolder.tv_pay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.goPay(map);
			}
		});
		return convertView;
	}
	
	/**
	 * The method names match the button positions (left and right), not their labels, which change
	 * with the order status.
	 */
	public interface onCliCkCallBack{
		public void cancel(HashMap<String,String> map);
		public void goPay(HashMap<String,String> map);
	}
	
	class ViewHolder{
		private TextView order_no;
		private TextView order_status;
		private TextView money;
		private TextView tv_cancal;
		private TextView tv_pay;
		private TextView pay_type;
		private LinearLayout img;
	}

}
