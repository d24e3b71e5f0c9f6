/*
 * Lists buy and sell posts from string maps, tagging each as a sale (fenlei "11") or a purchase
 * request ("12"). Each row shows how long ago the post was made, and a delete icon appears only on
 * the current user's own posts. Delete, chat and add-friend taps go to the OnClickCallback with
 * the row's id or map plus its position. Separately, setReadId collects post ids and
 * updateReadState recolours the title of a row that is on screen. convertDIP2PX turns dip values
 * into pixels with this context's screen density.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.DateUtil;
import com.hd.android.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BigCountAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	public ArrayList<Map<String, String>> data;

	private int width;
	private int default_image_width = 0;
	private int default_image_width_1 = 0;
	/**
	 * Post ids added through setReadId, kept free of nulls and duplicates.
	 */
	private ArrayList<String> readIds = new ArrayList<String>();
	private OnClickCallback callback;

	/**
	 * Receives row actions: delete gets the post id, while chat and add-friend get the whole row
	 * map; each also gets the row's position.
	 */
	public interface OnClickCallback {
		void onDelete(String id, int position);

		void onChat(HashMap<String, String> data, int position);

		void onAddFriend(HashMap<String, String> data, int position);
	}

	public BigCountAdapter(ArrayList<Map<String, String>> data,
			Context context, OnClickCallback onClickCallback) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.callback = onClickCallback;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		width = parent.getWidth();
		default_image_width = width / 3;
		default_image_width_1 = width / 2;
		// The cast requires every list element to be a HashMap; any other Map implementation
		// throws ClassCastException here.
		final HashMap<String, String> map = (HashMap<String, String>) data
				.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.list_item_buyandsell_dadan, null);
			viewHolder.type = (TextView) convertView.findViewById(R.id.type);
			viewHolder.tv_buyandsell_title = (TextView) convertView
					.findViewById(R.id.tv_buyandsell_title);
			viewHolder.tv_buyandsell_content = (TextView) convertView
					.findViewById(R.id.tv_buyandsell_content);
			viewHolder.iv_delete = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			viewHolder.tv_buyandsell_username = (TextView) convertView
					.findViewById(R.id.tv_buyandsell_username);
			viewHolder.tv_buyandsell_push_time = (TextView) convertView
					.findViewById(R.id.tv_buyandsell_push_time);
			viewHolder.lin_buyandsell_addfriend = (LinearLayout) convertView
					.findViewById(R.id.lin_buyandsell_addfriend);
			viewHolder.lin_buyandsell_chat = (LinearLayout) convertView
					.findViewById(R.id.lin_buyandsell_chat);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tv_buyandsell_title.setText(map.get("title"));
		viewHolder.tv_buyandsell_content.setText(map.get("content"));
		viewHolder.tv_buyandsell_username.setText(map.get("username"));
		// Any fenlei other than "11" or "12" leaves the type text from the recycled row. A null
		// fenlei throws.
		if (map.get("fenlei").equals("11")) {
			viewHolder.type.setText("【出售】");
		} else if (map.get("fenlei").equals("12")) {
			viewHolder.type.setText("【求购】");
		}
		// The post date must match the pattern "yyyy-MM-dd HH:mm"; it is compared with the current
		// date to produce the relative time text.
		viewHolder.tv_buyandsell_push_time.setText(DateUtil
				.twoDateDistance2(
						DateUtil.parseDateWithString(map.get("date"),
								"yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
		// Ownership is decided by comparing the post's userid with the userid kept in preferences.
		// A map without userid throws.
		if (map.get("userid").equals(
				PreferenceUtil.getStringValue(context, "userid"))) {
			viewHolder.iv_delete.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_delete.setVisibility(View.GONE);
		}
		// All three listeners are rebound on each bind so that a recycled row reports its current
		// map and position.
		viewHolder.iv_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callback.onDelete(map.get("id"), position);
			}
		});
		viewHolder.lin_buyandsell_chat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callback.onChat(map, position);
			}
		});
		viewHolder.lin_buyandsell_addfriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callback.onAddFriend(map, position);
			}
		});

		// A photo value is parsed only when it is present and not the text "null". Text that is
		// not a valid JSON array is caught and printed, so it does not stop the row from being
		// returned.
		if (map.get("photo") != null && !map.get("photo").equals("null")) {
			JSONArray gallery = null;
			try {
				gallery = new JSONArray(map.get("photo"));
				gallery.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView type;
		private TextView tv_buyandsell_title;
		private TextView tv_buyandsell_content;
		private ImageView iv_delete;
		private TextView tv_buyandsell_push_time;
		private TextView tv_buyandsell_username;
		private LinearLayout lin_buyandsell_chat;
		private LinearLayout lin_buyandsell_addfriend;
	}

	public void setReadId(String id) {
		if (id != null && !readIds.contains(id)) {
			readIds.add(id);
		}
	}

	/**
	 * ListView children are indexed from the first visible row. For example, position 12 with
	 * first visible position 10 maps to child 2. A row off screen gives null and is left alone.
	 */
	public void updateReadState(ListView lv, int position) {
		final View v = lv.getChildAt(position
				- lv.getFirstVisiblePosition());
		if (v != null) {
			TextView tvFensi = (TextView) v
					.findViewById(R.id.tv_buyandsell_title);
			tvFensi.setTextColor(context.getResources().getColor(
					R.color.readed));
		}

	}

	/**
	 * Casting to int truncates toward zero, so adding 0.5 with the sign of dip rounds half away
	 * from zero. At density 1.5, dip 3 gives 4.5 + 0.5 = 5, and dip -3 gives -4.5 - 0.5 = -5.
	 */
	public int convertDIP2PX(int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		float f = (float) ((dip >= 0 ? 1 : -1) * 0.5);
		int val = (int) ((dip * density) + f);
		return val;
	}

}
