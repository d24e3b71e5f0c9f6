/*
 * Shows a full-screen single-list brand picker filled by a request started in the constructor. The
 * list adapter is bound once to datas. The response adds a fixed all-brands label, followed by
 * each "name" from data.product.setting. The raw array is kept in arrays so a tapped row can be
 * mapped back to its "value". A tap passes that value, or an empty string for the first row, plus
 * the row text to the callback and then dismisses.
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

public class BrandDialog extends Dialog
{
	private ListView lv;
	private SimpleItemAdapter adapter;
	/**
	 * The same list object is handed to the adapter, so adding to it and calling
	 * notifyDataSetChanged refreshes the view.
	 */
	private List<String> datas = new ArrayList<String>();
	private AsyncHttpClient httpRequest = HttpUtil.getClient();
	private ListSeletedCallback callback;
	JSONArray arrays;

	public BrandDialog(Context context, int layout, int style, int width, int height)
	{
		super(context, style);
		setContentView(layout);
		this.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		this.getWindow().setAttributes(lp);

		lv = (ListView) findViewById(R.id.lv_single_item);

		adapter = new SimpleItemAdapter(context, datas);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				adapter.selected(index);
				// index 0 is the "all brands" entry, the rest map to arrays shifted by one
				if (index == 0)
				{
					callback.onSelected("", datas.get(index));
				}
				else
				{
					try
					{
						// Tapping index 3 reads element 2 of arrays and passes its "value". If
						// reading it fails, the trace is printed and no callback is made, but the
						// dialog is still dismissed.
						callback.onSelected(arrays.getJSONObject(index - 1).getString("value"), datas.get(index));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
				BrandDialog.this.dismiss();
			}
		});

		httpRequest.get("http://www.shop.example/app.php?op=user&act=banben", new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, JSONObject response)
			{
				super.onSuccess(response);
				if (null != response)
				{
					// The fixed label is added for any non-null response, so a reply with another
					// code leaves a list of just that row.
					datas.add("全部品牌");
					try
					{
						if (response.getString("code").equals("1"))
						{
							arrays = response.getJSONObject("data").getJSONObject("product").getJSONArray("setting");
							for (int i = 0; i < arrays.length(); i++)
							{
								datas.add(arrays.getJSONObject(i).getString("name"));
							}
							adapter.notifyDataSetChanged();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						ApplicationContext.showToatWithShort("JSONException：" + e.toString());
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort("获取型号信息失败：" + e.toString());
			}
		});
	}

	public BrandDialog(Context context, ListSeletedCallback callback)
	{
		this(context, R.layout.popup_window_single_listview, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, -1, -1);
		this.callback = callback;
	}

	@Override
	public void show()
	{
		super.show();
		findViewById(R.id.tab_iv_d).setVisibility(View.VISIBLE);
		this.getWindow().setGravity(Gravity.TOP);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}

}
