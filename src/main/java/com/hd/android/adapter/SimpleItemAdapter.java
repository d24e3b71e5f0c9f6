/*
 * Shows a single-column list of strings and highlights one row chosen through selected(). The
 * selection is only an index, compared with each position while rows are bound.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;

import java.util.List;

/**
 * 单列文字列表，selected 标出的那一项用选中的背景
 */
public class SimpleItemAdapter extends BaseAdapter {

	private Context context;
	private List<String> datas;
	/** 选中的位置，-1 表示没有 */
	private int selectedIndex = -1;

	public SimpleItemAdapter(Context context, List<String> datas) {
		this.context = context;
		this.datas = datas;
	}

	/**
	 * Storing the index and calling notifyDataSetChanged redraws the visible rows; for example
	 * selected(2) gives row 2 the left-border background, while -1 or any index outside the list
	 * leaves every row unmarked.
	 */
	public void selected(int index) {
		this.selectedIndex = index;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.list_layout_single_item, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.tv_item_name);
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout);
		item.setText(datas.get(position));
		// Both branches set a background because a recycled row may have been the selected one.
		if (selectedIndex == position) {
			layout.setBackgroundResource(R.drawable.list_item_selete_left_border);
		} else {
			layout.setBackgroundResource(R.drawable.single_item_selector2);
		}
		return convertView;
	}
}
