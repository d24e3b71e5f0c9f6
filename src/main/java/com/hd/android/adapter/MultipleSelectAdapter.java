/*
 * Keeps each cell's selection in its own map as the string "true" or "false", so the state lives
 * in the caller's list and survives view recycling. selectItem flips that string and refreshes.
 * getView reads it back to check the box and to choose white or dark text.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.hd.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多选格子：每项显示 "text"，选中与否记在该项的 "select"（"true"/"false"）里
 */
public class MultipleSelectAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> datas;

	public MultipleSelectAdapter(Context context,
			ArrayList<HashMap<String, String>> datas) {
		this.context = context;
		this.datas = datas;
	}

	/**
	 * 切换一项的选中状态并刷新
	 */
	public void selectItem(int position) {
		HashMap<String, String> map = datas.get(position);
		// Boolean.parseBoolean treats a missing or unknown value as false, so the first toggle of
		// such an item stores "true".
		map.put("select", String.valueOf(!Boolean.parseBoolean(map.get("select"))));
		notifyDataSetChanged();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.list_layout_checkbox, null);
		}
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		HashMap<String, String> map = datas.get(position);
		// Read the same way as in selectItem, so the display and the toggling always agree.
		boolean select = Boolean.parseBoolean(map.get("select"));
		checkBox.setText(map.get("text"));
		checkBox.setChecked(select);
		checkBox.setTextColor(select ? Color.WHITE : 0xFF333333);
		return convertView;
	}
}
