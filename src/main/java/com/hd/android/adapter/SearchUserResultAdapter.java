/*
 * Shows user search results with a name, profile text, avatar and an add-friend button. Button
 * taps go to a GuanzhuCallBack with that row's map. getView sets the button's state from the
 * "friend" and "userid" entries and hides the button on the signed-in user's own row.
 * updateFocusState later patches one visible row in place, without touching the backing map or
 * notifying the adapter.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUserResultAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> datas;
	private LayoutInflater inflater;
	private GuanzhuCallBack callback;
	public Context context;

	public SearchUserResultAdapter(Context context,
			ArrayList<HashMap<String, String>> datas, GuanzhuCallBack callback) {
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
			convertView = inflater.inflate(R.layout.list_item_addperson, null);
			viewHolder.btnGuanzhu = (Button) convertView
					.findViewById(R.id.btn_guanzhu);
			viewHolder.tvSjm = (TextView) convertView.findViewById(R.id.tv_sjm);
			viewHolder.tvFensi = (TextView) convertView
					.findViewById(R.id.tv_fensi);
			viewHolder.ivIcon = (RoundConnerImage) convertView
					.findViewById(R.id.iv_user_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		AQuery aq = new AQuery(convertView);

		aq.id(viewHolder.tvSjm).text(map.get("username"));
		aq.id(viewHolder.tvFensi).text(map.get("jianjie"));
		// The avatar URL comes from the "avart" key and is loaded through the shared image loader
		// and options in ApplicationContext.
		ApplicationContext.imageLoader.displayImage(map.get("avart"),
				viewHolder.ivIcon, ApplicationContext.options, null);
		viewHolder.btnGuanzhu.setText("加好友");
		// Every map must hold "friend" and "userid", or these equals calls throw; a "friend" value
		// other than yes or no keeps the enabled state and background the reused button already
		// had.
		if (map.get("friend").equals("yes")) {
			viewHolder.btnGuanzhu.setClickable(false);
			viewHolder.btnGuanzhu.setEnabled(false);
			viewHolder.btnGuanzhu
					.setBackgroundResource(R.color.tab_text_color_normal);
		} else if (map.get("friend").equals("no")) {
			viewHolder.btnGuanzhu.setClickable(true);
			viewHolder.btnGuanzhu.setEnabled(true);
			viewHolder.btnGuanzhu
					.setBackgroundResource(R.drawable.btn_blue_shape_round);
		}
		// Compares against the userid saved in preferences, so the current user's own entry shows
		// no button.
		if (map.get("userid").equals(
				PreferenceUtil.getStringValue(context, "userid"))) {
			viewHolder.btnGuanzhu.setVisibility(View.GONE);
		} else {
			viewHolder.btnGuanzhu.setVisibility(View.VISIBLE);
		}
		// Set again on every bind so a recycled button reports the map of the row it now shows.
		viewHolder.btnGuanzhu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onClick(map);
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		private Button btnGuanzhu; // 关注按钮
		private TextView tvSjm; // 手机号
		private TextView tvFensi; // 粉丝数
		private RoundConnerImage ivIcon; // 头像
	}

	public interface GuanzhuCallBack {
		void onClick(HashMap<String, String> map);
	}

	public void updateFocusState(ListView lv, int position, String fensisum,
			String guanzhu) {
		// ListView children cover only on-screen rows, so the adapter position is shifted by the
		// first visible one: with first visible 5, position 7 is child 2. An off-screen row gives
		// null and is left alone.
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (v == null)
			return;
		TextView tvFensi = (TextView) v.findViewById(R.id.tv_fensi);
		Button btnGuanzhu = (Button) v.findViewById(R.id.btn_guanzhu);
		tvFensi.setText(fensisum);
		// These edits live only on the view; the next getView for this row resets the button text
		// from the map.
		if (guanzhu.equals("yes")) {
			btnGuanzhu.setText("取消");
			btnGuanzhu.setBackgroundResource(R.drawable.btn_gray_shape_round);
		} else {
			btnGuanzhu.setText("关注");
			btnGuanzhu.setBackgroundResource(R.drawable.btn_blue_shape_round);
		}
	}

}
