/*
 * Top-anchored single-choice dialog listing four fixed merchant types. Tapping a row highlights
 * it, reports a code and the row's label through the callback, then closes. Row 0 maps to an empty
 * code and rows 1 to 3 to "1", "2" and "3".
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.SimpleItemAdapter;
import com.hd.android.util.ListSeletedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家类型
 *
 */
public class ShangxingDialog extends Dialog {
	
	private ListView lv;
	private SimpleItemAdapter adapter;
	/**
	 * Order matters: each label's position fixes the code sent in the click handler.
	 */
	private List<String> datas = new ArrayList<String>();
	
	private ListSeletedCallback callback;

	public ShangxingDialog(Context context, int layout, int style, int width, int height) {
		super(context, style);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = width;
		wl.height = height;
		getWindow().setAttributes(wl);
		
		lv = (ListView) findViewById(R.id.lv_single_item);
		
		datas.add("全部");
		datas.add("零售商");
		datas.add("批发商");
		datas.add("服务商");
		
		adapter = new SimpleItemAdapter(context, datas);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int index, long id) {
				
				adapter.selected(index);
				
				// The first row sends an empty code; an index above 3 would report nothing but
				// still close.
				if(index==0){
					callback.onSelected("", datas.get(index));
				}else if(index==1){
					callback.onSelected("1", datas.get(index));
				}else if(index==2){
					callback.onSelected("2", datas.get(index));
				}else if(index==3){
					callback.onSelected("3", datas.get(index));
				}
				
				dismiss();
			}
			
		});
	}
	
	public ShangxingDialog(Context context, ListSeletedCallback callback) {
		this(context, R.layout.popup_window_single_listview, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		// callback is assigned after the delegated constructor, so it is read only in the click
		// handler.
		this.callback = callback;
	}
	
	@Override
	public void show() {
		super.show();
		// Reveals the tab indicator on every show before positioning the window.
		findViewById(R.id.tab_iv_a).setVisibility(View.VISIBLE);
		
		getWindow().setGravity(Gravity.TOP);	
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}
}
