/*
 * Shows a directory of users, each a string map, as rows with name, a short description, a
 * certified or uncertified label, an avatar and an add-friend button. Tapping the button hands the
 * row's map to a GuanzhuCallBack. getView sets the button's state from the friend flag and hides
 * it on the current user's own row. updateFocusState changes a visible row in place after a follow
 * change without touching the list data, so a later rebind of that row shows getView's values
 * again.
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

/**
 * 
 * @description:黄页item
 */
public class YellowItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	public Context context;
	private ArrayList<HashMap<String, String>> datas;
	private GuanzhuCallBack callback;

	public interface GuanzhuCallBack {
		public void onClick(HashMap<String, String> data);
	}

	public YellowItemAdapter(Context context, ArrayList<HashMap<String, String>> datas, GuanzhuCallBack callback) {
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
		final HashMap<String, String> map = datas.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_yellow, null);
			viewHolder.btnGuanzhu = (Button) convertView.findViewById(R.id.btn_guanzhu);
			viewHolder.tvSjm = (TextView) convertView.findViewById(R.id.tv_sjm);
			viewHolder.tvAuthority = (TextView) convertView.findViewById(R.id.tv_authority);
			viewHolder.tvFensi = (TextView) convertView.findViewById(R.id.tv_fensi);
			viewHolder.ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_user_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AQuery aq = new AQuery(convertView);
		aq.id(viewHolder.tvSjm).text(map.get("username"));
		aq.id(viewHolder.tvFensi).text(map.get("jianjie"));
		// Only the exact value yes counts as certified; any other value shows the uncertified
		// label.
		aq.id(viewHolder.tvAuthority).text(map.get("isren").equals("yes") ? "已认证" : "未认证");
		ApplicationContext.imageLoader.displayImage(map.get("avart"), viewHolder.ivIcon, ApplicationContext.options, null);
		// The button text is reset on every bind because updateFocusState may have changed it on
		// this recycled view.
		viewHolder.btnGuanzhu.setText("加好友");
		// Existing friends get a disabled grey button and others an enabled blue one; both states
		// are set explicitly since the view may be recycled from the other case.
		if (map.get("friend").equals("yes")) {
			viewHolder.btnGuanzhu.setClickable(false);
			viewHolder.btnGuanzhu.setEnabled(false);
			viewHolder.btnGuanzhu.setBackgroundResource(R.drawable.btn_gray_shape_round);
		} else {
			viewHolder.btnGuanzhu.setClickable(true);
			viewHolder.btnGuanzhu.setEnabled(true);
			viewHolder.btnGuanzhu.setBackgroundResource(R.drawable.btn_blue_shape_round);
		}
		// Hiding the button on the current user's own entry depends on the userid stored in
		// preferences matching the row's userid.
		if (map.get("userid").equals(PreferenceUtil.getStringValue(context, "userid"))) {
			viewHolder.btnGuanzhu.setVisibility(View.GONE);
		} else {
			viewHolder.btnGuanzhu.setVisibility(View.VISIBLE);
		}
		// The listener captures this row's map, so a recycled button passes the entry now shown.
		viewHolder.btnGuanzhu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onClick(map);
			}
		});

		return convertView;
	}

	class ViewHolder {
		private TextView tvSjm;
		private TextView tvFensi;
		private TextView tvAuthority;
		private RoundConnerImage ivIcon;
		private Button btnGuanzhu;
	}

	/**
	 * Updates the tv_fensi text and the button of an on-screen row, using the list position minus
	 * the first visible position as the child index; a row scrolled off screen gives null and is
	 * skipped. A guanzhu of yes shows a grey button with the cancel text, and any other value a
	 * blue button with the follow text.
	 */
	public void updateFocusState(ListView lv, int position, String fensisum, String guanzhu) {
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (v != null) {
			TextView tvFensi = (TextView) v.findViewById(R.id.tv_fensi);
			Button btnGuanzhu = (Button) v.findViewById(R.id.btn_guanzhu);
			tvFensi.setText(fensisum);
			if (guanzhu.equals("yes")) {
				btnGuanzhu.setText("取消");
				btnGuanzhu.setBackgroundResource(R.drawable.btn_gray_shape_round);
			} else {
				btnGuanzhu.setText("关注");
				btnGuanzhu.setBackgroundResource(R.drawable.btn_blue_shape_round);
			}
		}
	}
}
