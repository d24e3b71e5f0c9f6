/*
 * Shows pinned posts as plain rows of title, poster nickname and date, all placed as given with no
 * formatting.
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
 * 社区首页的置顶帖子：标题、发帖人昵称、发布时间
 */
public class RemendTeiziAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> data;
	private Context context;

	public RemendTeiziAdapter(ArrayList<HashMap<String, String>> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the layout is reused. The three text views are looked up again on every bind
		// because no holder is kept.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_remmend_tiezi, null);
		}
		// The date string is shown raw, unlike the post list that turns dates into a time relative
		// to now.
		HashMap<String, String> map = data.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(map.get("title"));
		((TextView) convertView.findViewById(R.id.tv_username)).setText(map.get("nickname"));
		((TextView) convertView.findViewById(R.id.tv_time)).setText(map.get("date"));
		return convertView;
	}
}
