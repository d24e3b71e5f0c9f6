/*
 * Shows a list of saved addresses, each row with the name and phone, the address parts joined
 * together, and an image marking the default address. The edit, delete and set-default controls
 * each report the row's map and position to the OnClickCallback given at construction; the adapter
 * itself changes no data. Widgets are cached in a ViewHolder kept as the row's tag, and a new
 * LayoutInflater is got on each getView call.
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

public class MyAddressListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list is kept by reference, so a change the caller makes to a map is seen by
	 * this adapter.
	 */
	private ArrayList<HashMap<String, String>> data;
	OnClickCallback callback;

	public MyAddressListAdapter(ArrayList<HashMap<String, String>> data,
			Context context, OnClickCallback callback) {
		this.data = data;
		this.context = context;
		this.callback = callback;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.address_item, null);

			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.address = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.tv_edit = (TextView) convertView
					.findViewById(R.id.tv_edit);
			viewHolder.tv_del = (TextView) convertView.findViewById(R.id.tv_del);
			viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
			viewHolder.isdefault=(TextView) convertView.findViewById(R.id.isdefault);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> map = data.get(position);

		// Name and phone are joined by a single space; a missing key shows up as the text "null"
		// through string concatenation.
		viewHolder.name
				.setText(map.get("address_name") + " "
						+ map.get("address_mobile_phone"));
		// The address parts are joined with no separator, so state "A", city "B", county "C" and
		// street "D" show as "ABCD".
		viewHolder.address.setText(map.get("address_state")
				+ map.get("address_city") + map.get("address_county")
				+ map.get("address_street"));
		// Listeners are set again on every bind so they capture this row's map and position, not
		// those of a recycled row.
		viewHolder.tv_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onEditor(map, position);
			}
		});
		viewHolder.tv_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.onDelete(map, position);
			}
		});
		
		// "1" shows the selected image and "0" the unselected one; any other value keeps whatever
		// image the recycled view had.
		if(map.get("is_default").equals("1")){
			viewHolder.check.setImageResource(R.drawable.shop_sel_yes);
		}else if(map.get("is_default").equals("0")){
			viewHolder.check.setImageResource(R.drawable.shop_sel_no);
		}
		viewHolder.isdefault.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is read when the click happens, so the request is sent only while the
				// address is not the default, and once the caller sets it to "1" further taps do
				// nothing.
				if(map.get("is_default").equals("0")){
					callback.onAddDefault(map, position);
				}
				
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		TextView name, address, tv_edit, tv_del,isdefault;
		ImageView check;
	}

	/**
	 * Each method gets the row's own map and its list position.
	 */
	public interface OnClickCallback {
		void onDelete(HashMap<String, String> map, int position);

		void onEditor(HashMap<String, String> map, int position);
		
		void onAddDefault(HashMap<String, String> map, int position);
	}

}
