/*
 * Lists chat sessions, one map per row, bound through a recycled ViewHolder. Each row shows the
 * other user's name, a relative time, the last content, an unread badge and an avatar. Tapping the
 * avatar hands that row's "userid" to the onClickCallback given to the constructor.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> datas;
	private LayoutInflater inflater;
	private onClickCallback callback;

	public Context context;

	public SessionAdapter(Context context,
			ArrayList<HashMap<String, String>> datas, onClickCallback callback) {
		this.context = context;
		this.callback = callback;
		inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, String> map = datas.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_session, null);
			viewHolder.tvUsername = (TextView) convertView
					.findViewById(R.id.tv_username);

			viewHolder.tvDate = (TextView) convertView
					.findViewById(R.id.tv_date);

			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.tvUnreadCount = (TextView) convertView
					.findViewById(R.id.tv_unread_count);
			viewHolder.ivIcon = (RoundConnerImage) convertView
					.findViewById(R.id.iv_user_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		AQuery aq = new AQuery(convertView);

		aq.id(viewHolder.tvUsername).text(map.get("username"));
		// "datetime" must match yyyy-MM-dd HH:mm:ss; DateUtil renders it relative to the current
		// date.
		aq.id(viewHolder.tvDate).text(
				DateUtil.twoDateDistance2(DateUtil.parseDateWithString(
						map.get("datetime"), "yyyy-MM-dd HH:mm:ss"), DateUtil
						.getCurrentDate()));

		aq.id(viewHolder.tvContent).text(map.get("content"));

		// A missing or non-numeric "unread" makes parseInt throw NumberFormatException, which
		// leaves count at 0 and hides the badge. "3" shows a badge reading 3, while "0" or "-1"
		// hide it.
		int count = 0;
		try {
			count = Integer.parseInt(map.get("unread"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// The visibility is set on both paths because a recycled badge may still be visible from
		// an earlier row.
		if (count < 1) {
			viewHolder.tvUnreadCount.setVisibility(View.GONE);
		} else {
			viewHolder.tvUnreadCount.setVisibility(View.VISIBLE);
			aq.id(viewHolder.tvUnreadCount).text(map.get("unread"));
		}
		// AQuery fetches the avatar URL with the memory cache off, the file cache on and a target
		// width of 60.
		aq.id(viewHolder.ivIcon).image(map.get("avatar"), false, true, 60, 0);

		// Set again on every bind so a recycled icon reports the userid of the row it now shows.
		viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onIconClick(map.get("userid"));
			}
		});
		
		
		return convertView;
	}

	class ViewHolder {
		private TextView tvUsername;
		private TextView tvDate;
		private TextView tvContent;
		private TextView tvUnreadCount;
		private RoundConnerImage ivIcon; // 头像
	}

	public interface onClickCallback {
		void onIconClick(String userId);
	}

}
