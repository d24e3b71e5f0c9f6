/*
 * Backs a list of friend requests, each row a string map read by the keys nickname, message,
 * avatar and status. getView reuses row views through a holder stored in each view's tag. It fills
 * in the text and avatar, then shows either an agree button or a status label according to the
 * status code. Tapping agree passes that row's map to the OnCollect callback given to the
 * constructor. The adapter keeps the caller's list itself rather than a copy.
 */
package com.hd.android.adapter;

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
import java.util.HashMap;

/**
 * 申请通知的adapter
 */
public class AddfriendListAdapter extends BaseAdapter {

	public Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> datas;

	/**
	 * Called from every row's agree click without a null check, so it must be set before any row
	 * is tapped.
	 */
	private OnCollect callback;

	public AddfriendListAdapter(Context context,
			ArrayList<HashMap<String, String>> datas, OnCollect onCollect) {
		this.callback = onCollect;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.datas = datas;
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
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, String> data = datas.get(position);
		ViewHolder viewHolder;
		// Views are inflated and looked up only for a fresh row. A recycled row brings its holder
		// back through the tag, so findViewById runs once per view.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_addfriend, null);
			viewHolder.message = (TextView) convertView
					.findViewById(R.id.message);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.agree = (TextView) convertView.findViewById(R.id.agree);
			viewHolder.ivIcon = (RoundConnerImage) convertView
					.findViewById(R.id.avatar);
			viewHolder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.name.setText(data.get("nickname"));

		viewHolder.message.setText(data.get("message"));

		// A missing message, or the literal string "null", is replaced with the fallback text,
		// overwriting what was set just above.
		if (data.get("message") == null || "null".equals(data.get("message"))) {
			viewHolder.message.setText("没有附加消息");
		}

		ApplicationContext.imageLoader.displayImage(data.get("avatar"),
				viewHolder.ivIcon, ApplicationContext.options, null);

		// Status "1" shows the agree button, and "2" or "3" show the label with accepted or
		// rejected text. Any other value leaves both views as the recycled row had them. A missing
		// status throws here.
		if (data.get("status").equals("1")) {
			viewHolder.status.setVisibility(View.GONE);
			viewHolder.agree.setVisibility(View.VISIBLE);
		} else if (data.get("status").equals("2")) {
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.agree.setVisibility(View.GONE);
			viewHolder.status.setText("已同意");
		} else if (data.get("status").equals("3")) {
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.agree.setVisibility(View.GONE);
			viewHolder.status.setText("已拒绝");
		}
		// The listener is reattached on every bind so that a recycled row reports its current map,
		// not the one it was built for.
		viewHolder.agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onClick(data);
			}
		});

		return convertView;
	}

	public interface OnCollect {
		void onClick(HashMap<String, String> data);
	}

	class ViewHolder {
		private TextView message;
		private TextView name;
		private TextView status;
		private TextView agree;
		private RoundConnerImage ivIcon;
	}
}
