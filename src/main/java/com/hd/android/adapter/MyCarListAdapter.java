/*
 * Binds shopping-cart entries, each a string map, to rows that show a name, spec text, price,
 * quantity, thumbnail, a selection mark and an optional status label. Each row has two modes
 * chosen by the isshow field: a read mode showing the price and "x n", and an edit mode showing a
 * quantity editor and a save button. The adapter never changes the data itself. Every tap passes
 * the row's map to the onClick callback, so changes to fields such as isselect, isshow or quantity
 * must be made by the caller and followed by a refresh before they appear.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCarListAdapter extends BaseAdapter {
	/**
	 * Held by reference, so caller edits to these maps show on the next bind.
	 */
	private ArrayList<HashMap<String, String>> data;
	private Context context;
	private onClick click;

	public MyCarListAdapter(ArrayList<HashMap<String, String>> data,
			Context context, onClick click) {
		this.data = data;
		this.context = context;
		this.click = click;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holder pattern: views are found once per inflated row and kept in the tag for reuse.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_shop, null);
			holder.good_name = (TextView) convertView
					.findViewById(R.id.good_name);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.save = (TextView) convertView.findViewById(R.id.save);
			holder.lin_edit = (LinearLayout) convertView
					.findViewById(R.id.lin_edit);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.delete = (ImageView) convertView.findViewById(R.id.delete);
			holder.add = (ImageView) convertView.findViewById(R.id.add);
			holder.ed_num = (EditText) convertView.findViewById(R.id.ed_num);
			holder.ck_sel = (ImageView) convertView.findViewById(R.id.ck_sel);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> map = data.get(position);
		holder.good_name.setText(map.get("main_title"));
		holder.title.setText(map.get("value"));
		// The price gets a yuan sign. A quantity of "3" reads "x 3" in read mode, and the same raw
		// value fills the edit box.
		holder.price.setText("￥" + map.get("price"));
		holder.tv_num.setText("x " + map.get("quantity"));
		holder.ed_num.setText(map.get("quantity"));
		ApplicationContext.imageLoader.displayImage(map.get("pic_url"),
				holder.image, ApplicationContext.options);
		// isselect is compared as the strings "true" and "false"; any other value keeps the mark
		// the view already shows.
		if(map.get("isselect").equals("false")){
			holder.ck_sel.setImageResource(R.drawable.shop_sel_no);
		}else if(map.get("isselect").equals("true")){
			holder.ck_sel.setImageResource(R.drawable.shop_sel_yes);
		}
		// A status of "0" hides the status label, and any other value shows it.
		if(map.get("status").equals("0")){
			holder.status.setVisibility(View.GONE);
		}else
			holder.status.setVisibility(View.VISIBLE);
		// The two modes are exclusive: edit mode hides the price and the count text, and read mode
		// hides the editor and the save button.
		if(map.get("isshow").equals("true")){
			holder.save.setVisibility(View.VISIBLE);
			holder.lin_edit.setVisibility(View.VISIBLE);
			holder.price.setVisibility(View.GONE);
			holder.tv_num.setVisibility(View.GONE);
		}else if(map.get("isshow").equals("false")){
			holder.save.setVisibility(View.GONE);
			holder.lin_edit.setVisibility(View.GONE);
			holder.price.setVisibility(View.VISIBLE);
			holder.tv_num.setVisibility(View.VISIBLE);
		}
		// Tapping the count asks the caller to enter edit mode, and save asks it to leave edit
		// mode. The adapter toggles nothing itself.
		holder.tv_num.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.showEdit(map);
			}
		});
		holder.save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.hideEdit(map);
			}
		});
		holder.add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.add(map);
			}
		});
		holder.delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.delete(map);
			}
		});
		holder.ck_sel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.select(map);
			}
		});
		return convertView;
	}

	public class ViewHolder {
		private TextView good_name;
		private TextView title;
		private TextView price;
		private TextView tv_num;
		private TextView save;
		private LinearLayout lin_edit;
		private ImageView image;
		private ImageView delete;    
		private ImageView add;
		private EditText  ed_num;
		private ImageView ck_sel;
		private TextView status;
	}
	/**
	 * Five row actions, each given the row's own map so the caller can update it in place.
	 */
	public interface onClick{
		public void add(HashMap<String, String> map);
		public void delete(HashMap<String, String> map);
		public void showEdit(HashMap<String, String> map);
		public void hideEdit(HashMap<String, String> map);
		public void select(HashMap<String, String> map);
	}
}
