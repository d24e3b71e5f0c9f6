/*
 * Lists brand maps as text rows. The row whose issel equals "true" gets the selected color, and
 * every other row gets the normal color. Each bind sets a fresh click listener that hands that
 * row's own map to the CallBack. The host decides what selection means, and must update issel and
 * refresh for a color to change.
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
 * 更多品牌分类：显示 pcname，issel 为 "true" 的一项高亮，点一项交给 CallBack.select
 */
public class BrandAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private CallBack callBack;

	public BrandAdapter(ArrayList<HashMap<String, String>> data,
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.brand_item, null);
		}
		TextView tv_brand = (TextView) convertView.findViewById(R.id.tv_brand);
		final HashMap<String, String> map = data.get(position);
		tv_brand.setText(map.get("pcname"));
		// Any other value, including a missing key, counts as not selected.
		if ("true".equals(map.get("issel"))) {
			tv_brand.setTextColor(context.getResources().getColor(R.color.brand_sel));
		} else {
			tv_brand.setTextColor(context.getResources().getColor(R.color.brand_nor));
		}
		// Replaced on every bind, so a recycled row never reports the map of the position it
		// showed before.
		tv_brand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callBack.select(map);
			}
		});
		return convertView;
	}

	public interface CallBack {
		void select(HashMap<String, String> map);
	}
}
