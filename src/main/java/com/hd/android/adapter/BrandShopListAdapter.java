/*
 * Binds product maps to rows showing the main title, the subtitle, the price with a yuan sign and
 * a sold count. Rows are reused through a ViewHolder stored in each view's tag. Values go into the
 * text exactly as given, with no formatting of price or count.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hd.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 品牌分类下的商品列表：标题、副标题、价格、已售数量
 */
public class BrandShopListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data;

	public BrandShopListAdapter(ArrayList<HashMap<String, String>> data,
			Context context) {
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
		// Views are looked up once per inflated row. A recycled row takes its holder from the tag,
		// which relies on every row coming from this same layout.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.brandshoplist_item, null);
			holder.main_title = (TextView) convertView.findViewById(R.id.main_title);
			holder.sub_title = (TextView) convertView.findViewById(R.id.tv_des);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = data.get(position);
		holder.main_title.setText(map.get("main_title"));
		holder.sub_title.setText(map.get("sub_title"));
		// A product_price of 12.5 shows as ￥12.5.
		holder.price.setText("￥" + map.get("product_price"));
		// A num of 30 shows as 已售30 件.
		holder.num.setText("已售" + map.get("num") + " 件");
		return convertView;
	}

	class ViewHolder {
		TextView main_title, sub_title, price, num;
	}
}
