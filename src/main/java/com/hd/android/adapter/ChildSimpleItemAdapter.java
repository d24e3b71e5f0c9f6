/*
 * Lists city names taken from maps keyed "cityName" and highlights one selected row. setSelected
 * stores the index and refreshes the list. getView draws the selected row in white on the panel
 * colour, and the others with the item background and a colour selector loaded from XML.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hd.android.R;

import java.util.HashMap;
import java.util.List;

public class ChildSimpleItemAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> datas;
	/**
	 * Selected row index; it starts at 0, so the first city is highlighted until setSelected is
	 * called.
	 */
	private int position;
	private ColorStateList seletedColor;
	public ChildSimpleItemAdapter(Context context,List<HashMap<String, String>> datas) {
		this.context = context;
		this.datas = datas;
		// The selector is parsed once here; any parse exception is ignored, and finally closes the
		// parser either way.
		XmlResourceParser xrp = context.getResources().getXml(R.drawable.city_item_text_seletor);
		try {
			seletedColor = ColorStateList.createFromXml(context.getResources(), xrp);
		} catch (Exception e) {
		} finally {
			xrp.close();
		}
	}
	
	/**
	 * Replaces the list without refreshing it; the new rows show on the next notifyDataSetChanged,
	 * such as the one setSelected makes.
	 */
	public void setDatas(List<HashMap<String, String>> datas){
		this.datas = datas;
	}
	
	public void setSelected(int position){
		this.position = position;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (null == view) {
			view = LayoutInflater.from(context).inflate(R.layout.list_layout_single_item2, null);
			viewHolder = new ViewHolder();
			view.setTag(viewHolder);

            viewHolder.item = (TextView) view.findViewById(R.id.tv_city_name);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.item.setText(datas.get(position).get("cityName"));

		// Both branches set text colour and background, so a recycled row never keeps another
		// position's highlight.
		if (this.position == position) {
			viewHolder.item.setTextColor(context.getResources().getColor(R.color.white));
			viewHolder.item.setBackgroundColor(context.getResources().getColor(R.color.app_panel_bg));
		} else {
			viewHolder.item.setBackgroundResource(R.drawable.city_item_bg);
			viewHolder.item.setTextColor(seletedColor);
		}

		return view;
	}

	static class ViewHolder {
	    TextView item;
	}
}
