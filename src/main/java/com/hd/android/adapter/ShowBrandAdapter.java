/*
 * Supplies the cells of a brand grid from a list of strings: a string starting with "http" is
 * loaded as an image through the shared image loader, and anything else is shown as text. Each
 * cell reuses convertView when one is given and switches which child is visible for each item.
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

/**
 * 用户资料里的品牌格子。品牌是图片地址时显示图片，否则显示品牌名
 */
public class ShowBrandAdapter extends BaseAdapter {

	private ArrayList<String> data;
	private Context context;

	public ShowBrandAdapter(ArrayList<String> data, Context context) {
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
		if (convertView == null) {
			// Inflated without a parent, so the layout's root params are not applied; the lint
			// warning for this is suppressed.
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_brand, null);
		}
		ImageView iv_brand = (ImageView) convertView.findViewById(R.id.iv_brand);
		TextView tv_brand = (TextView) convertView.findViewById(R.id.tv_brand);
		String brand = data.get(position);
		// Also true for "https" addresses; both visibilities are set in each branch because a
		// recycled cell may still be showing the other kind.
		if (brand.startsWith("http")) {
			iv_brand.setVisibility(View.VISIBLE);
			tv_brand.setVisibility(View.GONE);
			ApplicationContext.imageLoader.displayImage(brand, iv_brand, ApplicationContext.options);
		} else {
			iv_brand.setVisibility(View.GONE);
			tv_brand.setVisibility(View.VISIBLE);
			tv_brand.setText(brand);
		}
		return convertView;
	}
}
