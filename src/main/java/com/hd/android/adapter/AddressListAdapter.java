/*
 * Shows one row per address map. The first line holds the name and mobile number. The next line
 * joins state, city, county and street with no separator. Each row also has a default tag when
 * is_default is "1" and a checked or unchecked mark. The adapter keeps a reference to the caller's
 * list, so changes to it appear after notifyDataSetChanged. Rows are recycled through a ViewHolder
 * kept in each view's tag.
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择收货地址：姓名、电话、地址，当前选中的地址（address_book_id 等于 address_id）打勾，默认地址标出
 */
public class AddressListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data;

	public AddressListAdapter(ArrayList<HashMap<String, String>> data,
			Context context) {
		this.data = data;
		this.context = context;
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.myaddress_item, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.isdefault = (TextView) convertView.findViewById(R.id.isdefault);
			viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = data.get(position);
		viewHolder.name.setText(map.get("address_name") + " "
				+ map.get("address_mobile_phone"));
		viewHolder.address.setText(map.get("address_state")
				+ map.get("address_city") + map.get("address_county")
				+ map.get("address_street"));
		// Any value other than exactly "1", including a missing key, hides the tag and frees its
		// space.
		viewHolder.isdefault.setVisibility("1".equals(map.get("is_default")) ? View.VISIBLE : View.GONE);
		// The mark is checked only when address_book_id is present and equals address_id in the
		// same map. A missing address_book_id leaves it unchecked.
		if (map.get("address_book_id") != null
				&& map.get("address_book_id").equals(map.get("address_id"))) {
			viewHolder.check.setImageResource(R.drawable.shop_sel_yes);
		} else {
			viewHolder.check.setImageResource(R.drawable.shop_sel_no);
		}
		return convertView;
	}

	class ViewHolder {
		TextView name, address, isdefault;
		ImageView check;
	}
}
