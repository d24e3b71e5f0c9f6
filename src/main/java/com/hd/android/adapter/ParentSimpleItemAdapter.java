/*
 * Backs a single-choice list of cities. Each row shows the "cityName" value of its map, and the
 * row whose position equals currentIndex gets a left-border background. Callers move the selection
 * with setIndex, which forces a rebind, and read it back with getCurrent.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;

import java.util.HashMap;
import java.util.List;

public class ParentSimpleItemAdapter extends BaseAdapter{

	private Context context;

	/**
	 * Starts at 0, so the first row is drawn as selected until setIndex is called; an index
	 * outside 0..getCount()-1 highlights no row.
	 */
	private int currentIndex = 0;

	private List<HashMap<String, String>> datas;

	/**
	 * notifyDataSetChanged sends the visible rows back through getView, which repaints both the
	 * old and the new selection.
	 */
	public void setIndex(int index) {
		this.currentIndex = index;
		notifyDataSetChanged();
	}
	
	public int getCurrent() {
		return currentIndex;
	}



	public ParentSimpleItemAdapter(Context context,
			List<HashMap<String, String>> datas) {
		super();
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_layout_single_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.item = (TextView) convertView
					.findViewById(R.id.tv_item_name);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.layout);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.item.setText(datas.get(position).get("cityName"));

		// Both branches set a background, so a reused row that was selected before loses its
		// highlight.
		if (currentIndex == position) {
			holder.layout.setBackgroundResource(R.drawable.list_item_selete_left_border);// 根据选中的item改变背景颜色
		} else {
			holder.layout.setBackgroundResource(R.drawable.single_item_selector2);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView item;
		LinearLayout layout;
	}

}
