/*
 * Shows the user's reply posts as rows with the reply text, the original post's title and a time
 * label derived from the post date. Each row view is recycled through a ViewHolder kept in its
 * tag. The holder also keeps the row container's inflated layout params, so getView can swap them
 * out for the first row and restore them for the rest.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 我的回贴list adapter
 * 
 */
public class WDHTAdatper extends BaseAdapter {
	private ArrayList<HashMap<String, String>> datas;
	Context context;
	private LayoutInflater inflater;

	@SuppressLint("HandlerLeak")
	Handler	handler;

	public WDHTAdatper(Context context, ArrayList<HashMap<String, String>> datas) {
		this.context = context;
		this.datas = datas;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int arg0) {
		return datas.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		ViewHolder viewHolder;
		final HashMap<String, String> data = datas.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_wdht, null);
			viewHolder.tvYuantie = (TextView) convertView.findViewById(R.id.tv_yuantie);
			viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.ll_item);
			// Captured once at inflation so that a recycled view last shown at position 0 can get
			// back its own params when bound to another position.
			viewHolder.defaultParams = viewHolder.layout.getLayoutParams();
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AQuery aq = new AQuery(convertView);
		aq.id(viewHolder.tvTitle).text(data.get("content"));
		aq.id(viewHolder.tvYuantie).text("原帖:" + data.get("title"));
		// Only the day part is parsed, so any trailing time text is ignored and
		// DateUtil.twoDateDistance3 gets midnight of that day together with the current date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d;
		try {
			d = sdf.parse(data.get("date"));

			Log.e("ctime", "" + d.getTime());
			Log.e("dtime", "" + d.getTime());
			aq.id(viewHolder.tvPushTime).text(
					DateUtil.twoDateDistance3(
							d, DateUtil.getCurrentDate()));

		} catch (ParseException e) {
			// On a parse failure the time view is not updated, so it keeps whatever text the view
			// already had.
			e.printStackTrace();
		}
		// Only the first row gets a 20 px top margin, with params of MATCH_PARENT in both
		// directions. Other positions get back the layout params the row was inflated with.
		if (position == 0) {
			LinearLayout.LayoutParams lp_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp_layout.setMargins(0, 20, 0, 0);
			viewHolder.layout.setLayoutParams(lp_layout);

		} else if (viewHolder.defaultParams != null) {
			viewHolder.layout.setLayoutParams(viewHolder.defaultParams);
		}

		return convertView;
	}

	class ViewHolder {
		private LinearLayout layout;
		private ViewGroup.LayoutParams defaultParams;
		private TextView tvTitle;
		private TextView tvYuantie;
		private TextView tvPushTime;
	}

}
