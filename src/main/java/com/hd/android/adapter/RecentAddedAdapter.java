/*
 * Shows recently added friends as rows of avatar and username, one row per map in the list the
 * caller passes in.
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
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.Map;

/**
 * 最近添加的好友：头像和昵称
 */
public class RecentAddedAdapter extends BaseAdapter {

	private ArrayList<Map<String, String>> data;
	private Context context;

	public RecentAddedAdapter(ArrayList<Map<String, String>> data, Context context) {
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_recentadded, null);
		}
		// Views are looked up on every bind because no holder is kept in the tag.
		RoundConnerImage ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_user_icon);
		TextView tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
		Map<String, String> map = data.get(position);
		// A missing username key leaves the name empty.
		tvUsername.setText(map.get("username"));
		// avatar is the image URL. The shared options apply, and the null listener means no load
		// callbacks.
		ApplicationContext.imageLoader.displayImage(map.get("avatar"), ivIcon, ApplicationContext.options, null);
		return convertView;
	}
}
