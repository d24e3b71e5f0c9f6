/*
 * Shows a full-screen drop-down popup holding one list of strings; tapping a row marks it on the
 * adapter and closes the popup. The inflater constructor builds the content and binds the data.
 * setDatas swaps the list later. show refreshes the adapter, reveals one of four tab indicators
 * chosen by index, and anchors the popup below a view.
 */
package com.hd.android.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.hd.android.R;
import com.hd.android.adapter.SimpleItemAdapter;

import java.util.List;

public class SingleListPopupWindow extends PopupWindow {

	private View v;
	private Context context;
	private ListView lv;
	private List<String> datas;
	private SimpleItemAdapter adapter;
	
	/**
	 * Only this constructor inflates the layout and finds the list, which setDatas and show rely
	 * on.
	 */
	public SingleListPopupWindow(Context context, LayoutInflater inflater, List<String> datas) {
		super(context);
		this.context = context;
		this.datas = datas;
		
		v = inflater.inflate(R.layout.popup_window_single_listview, null);
		setContentView(v);
		
		lv = (ListView) v.findViewById(R.id.lv_single_item);
		setDatas(datas);
		
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A non-null background together with setOutsideTouchable lets a touch outside the popup
		// dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		update();
	}
	
	public SingleListPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleListPopupWindow(Context context) {
		super(context);
	}
	
	public void setDatas(List<String> datas) {
		 this.datas = datas;
		 // A null list keeps the previous adapter and click handler; a non-null one gets a fresh
		 // adapter and handler on each call.
		 if(datas != null) {
			 adapter = new SimpleItemAdapter(context, datas);
			 lv.setAdapter(adapter);
			 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {

					// The handler reads the adapter field at click time, so it always marks rows
					// on the newest adapter.
					adapter.selected(index);
					//关闭弹出窗口
					SingleListPopupWindow.this.dismiss();
				}
			});
		 }
	}
	
	public void show(View anchor, int index, int xoff, int yoff) {
		
		// This needs an adapter, so show must follow a setDatas call with a non-null list.
		adapter.notifyDataSetChanged();
		
		// Index 0 to 3 makes tab_iv_a to tab_iv_d visible; any other index changes none, and
		// nothing in this class hides an indicator again.
		switch (index) {
		case 0: 
			v.findViewById(R.id.tab_iv_a).setVisibility(View.VISIBLE);
			break;
		case 1: 
			v.findViewById(R.id.tab_iv_b).setVisibility(View.VISIBLE);
			break;
		case 2: 
			v.findViewById(R.id.tab_iv_c).setVisibility(View.VISIBLE);
			break;
		case 3: 
			v.findViewById(R.id.tab_iv_d).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		update();
		showAsDropDown(anchor, xoff, yoff);
	}
}
