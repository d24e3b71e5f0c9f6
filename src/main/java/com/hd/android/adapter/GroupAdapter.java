/*
 * Renders group maps held by the ArrayAdapter base, whose getItem supplies the map for each row.
 * Each row shows the name and now_count followed by the character for people.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hd.android.R;

import java.util.List;
import java.util.Map;

/**
 * 我的群组：群名和人数
 */
public class GroupAdapter extends ArrayAdapter<Map<String, String>> {

	private LayoutInflater inflater;

	/**
	 * The res id goes only to the base class. Rows are always built from row_group, not from res.
	 */
	public GroupAdapter(Context context, int res, List<Map<String, String>> groups) {
		super(context, res, groups);
		inflater = LayoutInflater.from(context);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_group, null);
		}
		Map<String, String> map = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(map.get("name"));
		((TextView) convertView.findViewById(R.id.text_membersnum)).setText(map.get("now_count") + "人");
		return convertView;
	}
}
