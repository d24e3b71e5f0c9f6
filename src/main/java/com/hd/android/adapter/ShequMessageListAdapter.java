/*
 * Binds a list of reply records, each a string map, to rows showing the replier's name, avatar,
 * reply text, the replied-to post content and a time label. Tapping a row's chat button hands that
 * row's user fields to a CallBackTochat. The caller owns the list and getView reads it by
 * position, so changes show only after the adapter is told to refresh. Row views are recycled
 * through a ViewHolder stored as the view's tag.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 私信列表apdater
 * 
 */
public class ShequMessageListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	public Context context;
	private ArrayList<HashMap<String, String>> datas;
	public CallBackTochat callback;

	/**
	 * Receives the re_username, re_userid, re_avatar and re_mobile values of the tapped row, in
	 * that order.
	 */
	public interface CallBackTochat {
		public void onUserClick(String user_sjm, String userid, String face, String user_mobile);
	}

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public ShequMessageListAdapter(Context context, ArrayList<HashMap<String, String>> datas, CallBackTochat callback) {
		this.context = context;
		this.callback = callback;
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	public int getCount() {
		return this.datas.size();
	}

	public Object getItem(int i) {
		return this.datas.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		final HashMap<String, String> data = datas.get(position);
		// A new row is inflated and its child views are looked up once; a recycled row reuses the
		// holder kept in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_newmsg, null);
			viewHolder.btnChat = (Button) convertView.findViewById(R.id.btn_chat);
			viewHolder.tvReContent = (TextView) convertView.findViewById(R.id.tv_recontent);
			viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tvTieziContent = (TextView) convertView.findViewById(R.id.tv_tiezicontent);
			viewHolder.ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		AQuery aq = new AQuery(convertView);
		aq.id(viewHolder.tvReContent).text(data.get("re_content"));
		aq.id(viewHolder.tvUsername).text(data.get("re_username"));
		aq.id(viewHolder.tvTieziContent).text("回复帖子：" + data.get("content"));
		// The ctime string is parsed with the pattern yyyy-MM-dd HH:mm and passed with the current
		// date to DateUtil.twoDateDistance2, whose result becomes the shown text.
		aq.id(viewHolder.tvPushTime).text(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(data.get("ctime"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
		// Loads the avatar URL into the round image with memory cache off, file cache on, target
		// width 80 and R.drawable.icon as the fallback.
		aq.id(viewHolder.ivIcon).image(data.get("re_avatar"), false, true, 80, R.drawable.icon);
		// The listener is set again on every bind so a recycled button reports the row now shown,
		// not the one it was created for; with no callback the tap does nothing.
		viewHolder.btnChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onUserClick(data.get("re_username"), data.get("re_userid"), data.get("re_avatar"), data.get("re_mobile"));
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		private TextView tvReContent;
		private TextView tvUsername;
		private TextView tvPushTime;
		private RoundConnerImage ivIcon;
		private Button btnChat;
		private TextView tvTieziContent;
	}
}
