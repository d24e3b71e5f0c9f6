/*
 * Shows each map's text in a checkbox from list_layout_checkbox2 and keeps no selection state.
 * Unlike the selectable grid, it never reads or writes a select key and has no toggle method.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.hd.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 只读的格子：每项显示 "text"，不能选
 */
public class NoMultipleSelectAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> datas;

	public NoMultipleSelectAdapter(Context context,
			ArrayList<HashMap<String, String>> datas) {
		this.context = context;
		this.datas = datas;
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_layout_checkbox2, null);
		}
		// The checked state is never set here. Whatever the layout, or an earlier use of the
		// recycled view, gave it stays as it was.
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		checkBox.setText(datas.get(position).get("text"));
		return convertView;
	}
}
