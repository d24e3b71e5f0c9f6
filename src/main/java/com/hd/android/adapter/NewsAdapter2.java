/*
 * Binds news maps to rows with a thumbnail, title, description and date. Each row's views are
 * reused through a ViewHolder in its tag. The date is shown as the raw string. The thumbnail loads
 * from the thumb URL through the shared image loader and options.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 资讯列表：缩略图、标题、摘要、日期
 */
public class NewsAdapter2 extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> news;

	public NewsAdapter2(Context context, ArrayList<HashMap<String, String>> news) {
		this.context = context;
		this.news = news;
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public Object getItem(int position) {
		return news.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Holder lookups happen only when a row is inflated. Recycled rows read the holder back,
		// so every row must come from list_item_new_layout.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_new_layout, null);
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = news.get(position);
		viewHolder.tvTitle.setText(map.get("title"));
		viewHolder.tvContent.setText(map.get("description"));
		viewHolder.tvDate.setText(map.get("date"));
		// Issued on every bind, so a recycled row is asked to show the current item's thumbnail.
		ApplicationContext.imageLoader.displayImage(map.get("thumb"), viewHolder.ivIcon, ApplicationContext.options);
		return convertView;
	}

	class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle, tvContent, tvDate;
	}
}
