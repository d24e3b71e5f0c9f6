package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Binds post maps to list_item_push_layout rows. Collect and delete taps are reported back by row
 * position through OnCollect.
 */
public class NewsAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> datas;
	private LayoutInflater inflater;
	private boolean deleteAble = false; // 判断是否显示删除
	private OnCollect callback;
	public Context context;
	private boolean isShowRed = false;//是否显示小红点
	/**
	 * Ids of posts already read. A row whose "id" is in this list gets the readed title colour.
	 * setReadId keeps null and duplicates out.
	 */
	private ArrayList<String> readIds = new ArrayList<String>();

	public NewsAdapter(Context context, ArrayList<HashMap<String, String>> datas, OnCollect callback) {
		this.callback = callback;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.datas = datas;

	}

	/**
	 * 存储已读id
	 * @param id
	 */
	public void setReadId(String id) {
		if(null != id && !readIds.contains(id)){
			readIds.add(id);
		}
	}
	
	/**
	 * 更新阅读状态的item颜色为灰色
	 */
	public void updateReadState(ListView lv,int position){
		// ListView children are only the visible rows, so the adapter position is shifted by the
		// first visible position. For example, position 12 with first visible 10 is child 2. An
		// off-screen row gives null and is skipped.
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (v == null) return;  
		TextView tvFensi = (TextView) v.findViewById(R.id.tv_title);
		tvFensi.setTextColor(context.getResources().getColor(R.color.readed));
	}
	
	/**
	 * 隐藏item的小红点
	 */
	public void deleteRedPoint(ListView lv,int position){
		// Uses the same visible-child offset as updateReadState. Only the on-screen view is
		// changed here; getView decides the dot again when the row is bound.
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (v == null) return;  
		ImageView iv_red = (ImageView) v.findViewById(R.id.iv_red);
		iv_red.setVisibility(View.GONE);
	}

	/**
	 * 是否显示删除按钮
	 * 
	 * @param deleteAble
	 */
	public void setDeleteAble(boolean deleteAble) {
		this.deleteAble = deleteAble;
	}

	/**
	 * 是否显示小红点
	 * @param isShowRed
	 */
	public void setShowRed(boolean isShowRed) {
		this.isShowRed = isShowRed;
	}
	
	public boolean isShowRed(){
		return this.isShowRed;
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
			convertView = inflater.inflate(R.layout.list_item_push_layout, null);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_push_time);
			viewHolder.ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_icon);
			viewHolder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect);
			viewHolder.ivRed = (ImageView) convertView.findViewById(R.id.iv_red);
			viewHolder.TvCount = (TextView) convertView.findViewById(R.id.tv_count);
			viewHolder.type = (TextView) convertView.findViewById(R.id.type);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		AQuery aq = new AQuery(convertView);
		aq.id(viewHolder.tvTitle).text(data.get("title"));
		// Both branches set the colour because a recycled row may still show the previous post's
		// colour.
		if(readIds.contains(data.get("id"))){
			viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.readed));
		}else{
			viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.black));
		}
		// The dot shows only for ids in ApplicationContext's getTieZiIds. When isShowRed is false,
		// the dot's visibility is not touched here.
		if(isShowRed){
			if(ApplicationContext.getInstance().getTieZiIds().contains(data.get("id"))){
				viewHolder.ivRed.setVisibility(View.VISIBLE);
			}else{
				viewHolder.ivRed.setVisibility(View.GONE);
			}
		}
		
		// catid "11" labels the row 【出售】 and "12" labels it 【求购】. catid must be present, since
		// equals is called on it.
		if(data.get("catid").equals("11")){
			viewHolder.type.setText("【出售】");
		}else if(data.get("catid").equals("12")){
			viewHolder.type.setText("【求购】");
		}

		aq.id(viewHolder.tvContent).text(data.get("content"));
		aq.id(viewHolder.tvUsername).text(data.get("username"));
		// date must match yyyy-MM-dd HH:mm and is shown as its distance from the current date via
		// twoDateDistance2.
		aq.id(viewHolder.tvPushTime).text(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(data.get("date"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
		aq.id(viewHolder.TvCount).text(data.get("comment"));

		ApplicationContext.imageLoader.displayImage(data.get("avatar"), viewHolder.ivIcon, ApplicationContext.options, null);

		// iscolle must be present. "yes" shows the collected icon; any other value shows the
		// uncollected one.
		if (data.get("iscolle").equals("yes")) {
			aq.id(viewHolder.ivCollect).image(R.drawable.icon_collected);
		} else {
			aq.id(viewHolder.ivCollect).image(R.drawable.icon_uncollected);
		}

		// Listeners are set again on every bind, so a recycled row reports its current position
		// rather than the one it was inflated for.
		viewHolder.ivCollect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onClick(position);
			}
		});

		if (deleteAble) {
			viewHolder.tvDelete.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvDelete.setVisibility(View.GONE);
		}

		viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onDelete(position);

			}
		});
		return convertView;
	}

	class ViewHolder {
		private TextView tvTitle; // 标题
		private TextView type; // 文章类型
		private TextView tvUsername; // 发帖人
		private TextView tvContent; // 内容
		private TextView tvPushTime; // 发文时间
		private TextView tvDelete; // 删除
		private RoundConnerImage ivIcon; // 头像
		private ImageView ivCollect; // 收藏
		private ImageView ivRed; // 小红点
		private TextView TvCount; //评论数
	}

	public interface OnCollect {
		void onClick(int position);

		void onDelete(int position);
	}

}
