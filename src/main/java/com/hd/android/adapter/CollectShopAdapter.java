/*
 * Binds favorite product maps to grid cells with an image, title, price and sold count. Two string
 * flags in each map drive an edit mode: isshow shows or hides the select box, and isselect picks
 * its checked or unchecked image. Tapping the box passes the cell's map to the CallBack. The
 * adapter never changes either flag itself, so the host must flip isselect and refresh. Images
 * load through the shared image loader with its shared options.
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
 * 收藏的商品：图片、标题、价格、已售数量。编辑状态（isshow 为 "true"）显示勾选框，勾选状态由 isselect 决定，
 * 点勾选框交给 CallBack.select
 */
public class CollectShopAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private CallBack callBack;

	public CollectShopAdapter(ArrayList<HashMap<String, String>> data,
			Context context, CallBack callBack) {
		this.data = data;
		this.context = context;
		this.callBack = callBack;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.collectgrid_item, null);
			holder.ck_sel = (ImageView) convertView.findViewById(R.id.ck_sel);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.main_title = (TextView) convertView.findViewById(R.id.main_title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> map = data.get(position);
		holder.main_title.setText(map.get("main_title"));
		holder.price.setText("￥" + map.get("product_price"));
		holder.num.setText("已售" + map.get("num") + " 件");
		// Called on every bind, including for recycled cells, so each cell asks for its current
		// pic_url.
		ApplicationContext.imageLoader.displayImage(map.get("pic_url"),
				holder.image, ApplicationContext.options);
		// Both flags count as set only for the exact string "true". Missing keys mean the box is
		// hidden and unchecked.
		if ("true".equals(map.get("isshow"))) {
			holder.ck_sel.setVisibility(View.VISIBLE);
		} else {
			holder.ck_sel.setVisibility(View.GONE);
		}
		// The image is set even while the box is hidden, so it is already right when edit mode
		// turns on.
		if ("true".equals(map.get("isselect"))) {
			holder.ck_sel.setImageResource(R.drawable.shop_sel_yes);
		} else {
			holder.ck_sel.setImageResource(R.drawable.shop_sel_no);
		}
		// A new listener per bind captures this position's map rather than the map from an earlier
		// use of the cell.
		holder.ck_sel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callBack.select(map);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView ck_sel, image;
		TextView main_title, price, num;
	}

	public interface CallBack {
		void select(HashMap<String, String> map);
	}
}
