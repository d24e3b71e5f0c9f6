/*
 * Binds recommended product maps to grid cells with an image, title, price and sold count. Each
 * cell's views are kept in a ViewHolder stored in its tag. The image loads from pic_url through
 * the shared image loader and options.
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
 * 推荐商品格子：图片、标题、价格、已售数量
 */
public class ShopListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data;

	public ShopListAdapter(ArrayList<HashMap<String, String>> data, Context context) {
		this.data = data;
		this.context = context;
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
		// A cell is inflated with no parent and its four views are found once. A recycled cell
		// gets them back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gridshoplist_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.main_title = (TextView) convertView.findViewById(R.id.main_title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = data.get(position);
		holder.main_title.setText(map.get("main_title"));
		// A product_price of 99 shows as ￥99, and a num of 3 shows as 已售3 件.
		holder.price.setText("￥" + map.get("product_price"));
		holder.num.setText("已售" + map.get("num") + " 件");
		// Requested on every bind, so a reused cell is pointed at this item's image.
		ApplicationContext.imageLoader.displayImage(map.get("pic_url"), holder.image, ApplicationContext.options);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView main_title, price, num;
	}
}
