/*
 * Binds a list of reply records to rows showing the username, the original post title, the reply
 * content and how long ago the reply was dated. Each row view is inflated once and then reused
 * through a ViewHolder kept in the view's tag. Only the first row gets fresh layout params with a
 * top margin. Every later row gets back the params that were captured when its view was inflated.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SDHTAdatper extends BaseAdapter {

	@SuppressLint("HandlerLeak")
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
		}
	};

	boolean isWDHT,isSDHF;
	private ArrayList<HashMap<String, String>> datas;
	private LayoutInflater inflater;

	Context context;

	public SDHTAdatper(Context context, ArrayList<HashMap<String, String>> datas, boolean isWDHT, boolean isSDHF) {
		this.context = context;
		this.datas = datas;
		inflater = LayoutInflater.from(context);
		this.isWDHT = isWDHT;
		this.isSDHF = isSDHF;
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

		final HashMap<String, String> data = datas.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_sdhf, null);
			viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvYuantie = (TextView) convertView.findViewById(R.id.tv_yuantie);
			viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.ll_item);
			// Captured before any margin change, so a view recycled away from position 0 can get
			// its inflated params back; this may be null if the layout had none.
			viewHolder.layoutParams = viewHolder.layout.getLayoutParams();
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		AQuery aq = new AQuery(convertView);

		aq.id(viewHolder.tvUsername).text(data.get("username"));
		aq.id(viewHolder.tvYuantie).text("原帖:" + data.get("title"));
		aq.id(viewHolder.tvTitle).text("回复:" + data.get("content"));
		// The "date" string must match yyyy-MM-dd HH:mm; DateUtil turns it, together with the
		// current date, into the displayed relative time.
		aq.id(viewHolder.tvPushTime).text(DateUtil.twoDateDistance3(DateUtil.parseDateWithString(data.get("date"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));

		// setMargins takes pixels, so the first row sits 20 px lower than the rest whatever the
		// screen density.
		if (position == 0) {
			LinearLayout.LayoutParams lp_layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			lp_layout.setMargins(0, 20, 0, 0);
			viewHolder.layout.setLayoutParams(lp_layout);
		} else if (viewHolder.layoutParams != null) {
			viewHolder.layout.setLayoutParams(viewHolder.layoutParams);
		}

		return convertView;
	}

	class ViewHolder {
		private TextView tvUsername;
		private TextView tvYuantie;
		private TextView tvTitle;
		private TextView tvPushTime;
		private LinearLayout layout;
		private ViewGroup.LayoutParams layoutParams;
	}

}
