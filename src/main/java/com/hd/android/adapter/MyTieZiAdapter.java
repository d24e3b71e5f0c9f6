/*
 * Binds post records, each a string map, to rows showing a title, content, author, avatar,
 * relative post time, comment count, favourite icon, and optional delete button and red dot. The
 * owner sets two flags: deleteAble shows the delete button, and isShowRed lets each bind set the
 * red dot from the id set in ApplicationContext.getInstance().getTieZiIds(). Ids recorded through
 * setReadId change the title colour on the next bind, while updateReadState and deleteRedPoint
 * patch a row already on screen without a rebind. Taps on the favourite icon and the delete button
 * report the row position to OnCollect.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MyTieZiAdapter extends BaseAdapter {

	private boolean deleteAble = false;
	private boolean isShowRed = false;
	public Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> datas;
	private OnCollect callback;
	/**
	 * Ids of posts marked read, checked in getView to pick the title colour.
	 */
	private ArrayList<String> readIds = new ArrayList<String>();

	public MyTieZiAdapter(Context context,
			ArrayList<HashMap<String, String>> datas, OnCollect callback) {
		this.callback = callback;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	/**
	 * Null ids are ignored and duplicates are skipped, so each id appears at most once.
	 */
	public void setReadId(String id) {
		if (id != null && !readIds.contains(id))
			readIds.add(id);
	}

	/**
	 * The adapter position is turned into a child index of the visible rows: position 12 with
	 * first visible 10 gives child 2. An off-screen row yields null and nothing changes. The id is
	 * not recorded, so setReadId is also needed for the colour to survive a rebind.
	 */
	public void updateReadState(ListView lv, int position) {
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (v != null) {
			TextView tvFensi = (TextView) v.findViewById(R.id.tv_title);
			tvFensi.setTextColor(context.getResources().getColor(R.color.readed));
		}
	}

	/**
	 * Uses the same position-to-child mapping. The dot can reappear on a later bind with isShowRed
	 * on if the id is still in the global set.
	 */
	public void deleteRedPoint(ListView lv, int position) {
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (v != null) {
			ImageView iv_red = (ImageView) v.findViewById(R.id.iv_red);
			iv_red.setVisibility(View.GONE);
		}
	}

	public void setDeleteAble(boolean deleteAble) {
		this.deleteAble = deleteAble;
	}

	public void setShowRed(boolean isShowRed) {
		this.isShowRed = isShowRed;
	}

	public boolean isShowRed() {
		return isShowRed;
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
		HashMap<String, String> data = datas.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_my_tiezi, null);
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.tvDelete = (TextView) convertView
					.findViewById(R.id.tv_delete);
			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.tvUsername = (TextView) convertView
					.findViewById(R.id.tv_username);
			viewHolder.tvPushTime = (TextView) convertView
					.findViewById(R.id.tv_push_time);
			viewHolder.ivIcon = (RoundConnerImage) convertView
					.findViewById(R.id.iv_icon);
			viewHolder.ivCollect = (ImageView) convertView
					.findViewById(R.id.iv_collect);
			viewHolder.ivRed = (ImageView) convertView
					.findViewById(R.id.iv_red);
			viewHolder.TvCount = (TextView) convertView
					.findViewById(R.id.tv_count);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();
		AQuery aq = new AQuery(convertView);
		aq.id(viewHolder.tvTitle).text(data.get("title"));
		// The read colour wins over black only for ids passed to setReadId.
		if (readIds.contains(data.get("id")))
			viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.readed));
		else
			viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.black));
		// With isShowRed off, the red dot's visibility is not touched here.
		if (isShowRed) {
			if (ApplicationContext.getInstance().getTieZiIds().contains(data.get("id")))
				viewHolder.ivRed.setVisibility(View.VISIBLE);
			else
				viewHolder.ivRed.setVisibility(View.GONE);
		}
		aq.id(viewHolder.tvContent).text(data.get("content"));
		aq.id(viewHolder.tvUsername).text(data.get("username"));
		// The date string is parsed with the pattern yyyy-MM-dd HH:mm and compared with the
		// current date to give the shown distance text.
		aq.id(viewHolder.tvPushTime).text(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(data.get("date"),"yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
		aq.id(viewHolder.TvCount).text(data.get("comment"));
		ApplicationContext.imageLoader.displayImage(data.get("avatar"), viewHolder.ivIcon, ApplicationContext.options,null);
		// Only the exact value "yes" shows the collected icon; anything else shows the uncollected
		// one.
		if (data.get("iscolle").equals("yes")) 
			aq.id(viewHolder.ivCollect).image(R.drawable.icon_collected);
		else 
			aq.id(viewHolder.ivCollect).image(R.drawable.icon_uncollected);
		// The callbacks get the position captured at this bind, not the map, so the caller looks
		// the item up in its own list.
		viewHolder.ivCollect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onClick(position);
			}
		});
		// The delete button's visibility follows deleteAble on every bind, so a change to the flag
		// shows after a refresh.
		if (deleteAble) 
			viewHolder.tvDelete.setVisibility(View.VISIBLE);
		else 
			viewHolder.tvDelete.setVisibility(View.GONE);
		viewHolder.tvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onDelete(position);
			}
		});

		return convertView;
	}

	public interface OnCollect {
		public void onClick(int position);
		public void onDelete(int position);
	}

	class ViewHolder {
		private TextView tvTitle;
		private TextView tvContent;
		private TextView tvUsername;
		private TextView tvPushTime;
		private TextView tvDelete;
		private RoundConnerImage ivIcon;
		private ImageView ivCollect;
		private ImageView ivRed;
		private TextView TvCount;
	}

}
