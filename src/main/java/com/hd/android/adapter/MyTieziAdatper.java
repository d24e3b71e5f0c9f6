/*
 * Binds post maps to rows showing the title, the content, the author name, a publish time made
 * relative to now and the comment count. The avatar is loaded through the shared image loader into
 * a round-cornered image. Row views come from a ViewHolder kept in the tag, and text is set
 * through an AQuery wrapped around the row.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我发的帖子：标题、内容、头像、昵称、发布时间和评论数
 */
public class MyTieziAdatper extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> datas;

	public MyTieziAdatper(Context context, ArrayList<HashMap<String, String>> datas) {
		this.context = context;
		this.datas = datas;
		inflater = LayoutInflater.from(context);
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> data = datas.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_wdtz, null);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_push_time);
			viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
			viewHolder.ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A new AQuery is made for every bind. Here it only wraps the row for the chained text
		// calls below.
		AQuery aq = new AQuery(convertView);
		aq.id(viewHolder.tvTitle).text(data.get("title"));
		aq.id(viewHolder.tvContent).text(data.get("content"));
		aq.id(viewHolder.tvUsername).text(data.get("username"));
		// The date string must match yyyy-MM-dd HH:mm, for example 2000-01-02 08:30. It is parsed
		// and passed with the current date to DateUtil.twoDateDistance2, whose returned text is
		// shown.
		aq.id(viewHolder.tvPushTime).text(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(data.get("date"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
		aq.id(viewHolder.tvCount).text(data.get("comment"));
		// The trailing null passes no loading listener.
		ApplicationContext.imageLoader.displayImage(data.get("avatar"), viewHolder.ivIcon, ApplicationContext.options, null);
		return convertView;
	}

	/**
	 * The fields are private but still reachable from the enclosing adapter, because this is an
	 * inner class.
	 */
	class ViewHolder {
		private TextView tvTitle;
		private TextView tvContent;
		private TextView tvUsername;
		private TextView tvPushTime;
		private TextView tvCount;
		private RoundConnerImage ivIcon;
	}
}
