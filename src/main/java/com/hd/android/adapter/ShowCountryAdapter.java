/*
 * Supplies a grid of plain text cells, one per string in the list, reusing convertView when the
 * grid passes one back.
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

/**
 * 用户资料里的版本格子，每项一个版本名
 */
public class ShowCountryAdapter extends BaseAdapter {

	private ArrayList<String> data;
	private Context context;

	public ShowCountryAdapter(ArrayList<String> data, Context context) {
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
			// Only inflated when no recycled cell is offered; the text is overwritten on every
			// call, so reused cells show the right name.
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_country, null);
		}
		((TextView) convertView.findViewById(R.id.tv_country)).setText(data.get(position));
		return convertView;
	}
}
