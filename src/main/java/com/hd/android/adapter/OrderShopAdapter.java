/*
 * Binds the products of one order to rows with an image, product title, spec value, price,
 * quantity and comment button. The button reads 已评价 when status is "5" and 评价 otherwise. Every
 * tap, in either state, hands the row's map to CallBack.comment, and the host decides what to do
 * for an item already commented.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订单里的商品：图片、标题、规格、价格、数量，每项有评价按钮（status 为 "5" 时显示已评价），点按钮交给
 * CallBack.comment
 */
public class OrderShopAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private CallBack callBack;

	public OrderShopAdapter(ArrayList<HashMap<String, String>> data,
			Context context, CallBack callBack) {
		this.data = data;
		this.context = context;
		this.callBack = callBack;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.order_shop, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.good_name = (TextView) convertView.findViewById(R.id.good_name);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> map = data.get(position);
		holder.good_name.setText(map.get("main_title"));
		// good_name gets main_title and title gets value, so the view names do not match the keys.
		holder.title.setText(map.get("value"));
		holder.price.setText("￥" + map.get("price"));
		// An item_num of 2 shows as x2.
		holder.tv_num.setText("x" + map.get("item_num"));
		// Only the exact string "5" counts. A missing status shows the 评价 label.
		holder.comment.setText("5".equals(map.get("status")) ? "已评价" : "评价");
		ApplicationContext.imageLoader.displayImage(map.get("pic_url"), holder.image, ApplicationContext.options);
		// Bound anew each time, so the callback gets this position's map, not the map the recycled
		// row showed before.
		holder.comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callBack.comment(map);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView good_name, title, price, tv_num, comment;
	}

	public interface CallBack {
		void comment(HashMap<String, String> map);
	}
}
