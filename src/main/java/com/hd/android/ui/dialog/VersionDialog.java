/*
 * Top-anchored single-choice dialog whose rows come from the server. The constructor sends the
 * request; on any non-null response it adds a leading all-versions row, then one row per entry of
 * data.banben.setting. Row 0 reports an empty code, and row n reports the value of array entry
 * n-1. datas feeds the adapter while arrays keeps the raw entries, aligned with that offset of
 * one.
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.SimpleItemAdapter;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.ListSeletedCallback;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息
 *
 */
public class VersionDialog extends Dialog {

	private ListView lv;
	private SimpleItemAdapter adapter;
	private List<String> datas = new ArrayList<String>();
	/**
	 * Null until a code "1" response arrives; then entry i matches datas row i+1.
	 */
	private JSONArray arrays;
	private ListSeletedCallback callback;
	
	private AsyncHttpClient httpRequest = HttpUtil.getClient();
	
	public VersionDialog(Context context, int layout, int style, int width, int height) {
		super(context, style);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = width;
		wl.height = height;
		getWindow().setAttributes(wl);
		
		lv = (ListView) findViewById(R.id.lv_single_item);
		adapter = new SimpleItemAdapter(context, datas);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int index, long id) {
				
				adapter.selected(index);
				
				try {
					
					// If arrays was never set only row 0 exists, so the else branch runs only
					// after a successful load.
					if(index==0){
						callback.onSelected("", datas.get(index));
					}else{
						// Example: with setting entries X and Y, tapping row 2 reports Y's value
						// and Y's name.
						callback.onSelected(arrays.getJSONObject(index-1).getString("value"), datas.get(index));
					}
				}catch (JSONException e) {
					e.printStackTrace();
					// A malformed entry reports nothing, but the dialog still closes.
					Log.e("version","version="+e.toString());
				}
				
				dismiss();
			}
			
		});
		
		httpRequest.get("http://www.app-server.example/app.php?op=user&act=banben", new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(response);

				if (response != null) {
					
					// Added for any non-null response, even if the code is not "1". In that case
					// the list holds only this row.
					datas.add("全部版本");
					// Notified at once so the leading row shows even if the parsing below fails.
					adapter.notifyDataSetChanged();
					
					try {

						if (response.getString("code").equals("1")) {
							// A JSONException anywhere on this path keeps the rows added so far
							// and shows a toast.
							arrays = response.getJSONObject("data").getJSONObject("banben").getJSONArray("setting");
							
							for (int i = 0; i < arrays.length(); i++) {
								
								datas.add(arrays.getJSONObject(i).getString("name"));
							}
							adapter.notifyDataSetChanged();
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ApplicationContext.showToatWithShort("JSONException："+e.toString());
					}

				}
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				
				ApplicationContext.showToatWithShort("获取版本信息失败："+e.toString());
			}
			
		});
	}
	
	public VersionDialog(Context context, ListSeletedCallback callback) {
		this(context, R.layout.popup_window_single_listview, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		// callback is set after delegation, so it is read only in the click handler.
		this.callback = callback;
	}
	
	@Override
	public void show() {
		super.show();
		findViewById(R.id.tab_iv_c).setVisibility(View.VISIBLE);
		getWindow().setGravity(Gravity.TOP);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}
}
