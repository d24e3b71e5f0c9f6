/*
 * Shows a full-screen two-list area picker that reports a plain id and display name to the
 * callback instead of JSON. The left list is fetched from the constructor and gets a fixed
 * nation-wide entry at index 0. Choosing that entry, or a province without sub-areas, answers at
 * once. Otherwise the right list is built from the province's stored sub-area string, with the
 * province itself as its first row. The isRegist flag, captured by the right-list handler, decides
 * whether the reported name carries the province prefix, using the province index saved on the
 * left tap.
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
import com.hd.android.adapter.ChildSimpleItemAdapter;
import com.hd.android.adapter.ParentSimpleItemAdapter;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.ListSeletedCallback;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaDialog extends Dialog
{
	private ListView lvParent, lvChild;
	private ParentSimpleItemAdapter pa;
	private ChildSimpleItemAdapter ca;
	private ArrayList<HashMap<String, String>> parentCategory = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> childs = new ArrayList<HashMap<String, String>>();
	private Context context;
	private AsyncHttpClient httpRequest = HttpUtil.getClient();
	private ListSeletedCallback callback;
	/**
	 * Index into parentCategory of the province whose sub-areas are shown; -1 until such a
	 * province is tapped.
	 */
	private int province = -1;

	public AreaDialog(Context context, int layout, int style, int width, int height, final boolean isRegist)
	{
		super(context, style);
		setContentView(layout);
		this.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		this.getWindow().setAttributes(lp);

		lvParent = (ListView) findViewById(R.id.lv_parnet);
		lvChild = (ListView) findViewById(R.id.lv_child);

		lvParent.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A repeat tap on the already highlighted row does nothing, so the right list is
				// not rebuilt.
				if (pa.getCurrent() != position)
				{
					pa.setIndex(position);
					// position 0 is the "whole country" entry; "erji" is "0" when there are no sub-areas
					if (position == 0 || parentCategory.get(position).get("erji").equals("0"))
					{
						childs.clear();
						ca = new ChildSimpleItemAdapter(context, childs);
						lvChild.setAdapter(ca);
						// The fixed entry reports an empty id; other provinces without sub-areas
						// report their own cid and name.
						if (position == 0)
							callback.onSelected("", "全国");
						else
							callback.onSelected(parentCategory.get(position).get("cid"), parentCategory.get(position).get("cityName"));
						AreaDialog.this.dismiss();
					}
					else
					{
						// Remembered so the right-list handler can look up the province name in
						// registration mode.
						province = position;
						getCitysByJsonArrayString(parentCategory.get(position).get("erji"), parentCategory.get(position).get("cid"), parentCategory.get(position).get("cityName"));
					}
				}
			}
		});

		lvChild.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				ca.setSelected(index);
				if (isRegist)
				{
					// If no province index was recorded the callback is skipped, yet the dialog
					// still closes below.
					if (province != -1)
					{
						// In registration mode the name becomes "Province-City", so province "X"
						// and sub-area "Y" give "X-Y"; the first right row is the province itself,
						// so tapping it gives "X-X".
						callback.onSelected(childs.get(index).get("cid"), parentCategory.get(province).get("cityName") + "-" + childs.get(index).get("cityName"));
					}
				}
				else
				{
					// Outside registration mode only the child's own name is reported.
					callback.onSelected(childs.get(index).get("cid"), childs.get(index).get("cityName"));
				}
				AreaDialog.this.dismiss();
			}
		});

		getProvice();
	}

	public AreaDialog(Context context, boolean isRegist, ListSeletedCallback callback)
	{
		this(context, R.layout.popup_window_two_listview, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, -1, -1, isRegist);
		this.context = context;
		this.callback = callback;
	}

	public void getProvice()
	{
		// Success requires a non-null response with code "1". The response is logged, the
		// nation-wide entry with an empty cid is added first, then one entry per server element,
		// and a new adapter replaces the old one. Failures and JSON errors only show a short
		// toast.
		httpRequest.get("http://www.shop.example/app.php?op=user&act=linkage", new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, JSONObject response)
			{
				super.onSuccess(response);
				if (null != response)
				{
					Log.e("response", response.toString());
					try
					{
						if (response.getString("code").equals("1"))
						{
							parentCategory.clear();
							JSONArray datas = response.getJSONArray("data");
							HashMap<String, String> temp = new HashMap<String, String>();
							temp.put("cid", "");
							temp.put("cityName", "全国");
							parentCategory.add(temp);
							for (int i = 0; i < datas.length(); i++)
							{
								HashMap<String, String> temp1 = new HashMap<String, String>();
								temp1.put("cid", datas.getJSONObject(i).getString("linkageid"));
								temp1.put("cityName", datas.getJSONObject(i).getString("name"));
								temp1.put("erji", datas.getJSONObject(i).getString("erji"));
								parentCategory.add(temp1);
							}
							pa = new ParentSimpleItemAdapter(context, parentCategory);
							lvParent.setAdapter(pa);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						ApplicationContext.showToatWithShort("JSONException：" + e.toString());
					}
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort("省份数据获取失败：" + e.toString());
			}
		});
	}

	/**
	 * Fetches the sub-areas of cityId from the server with an "id" parameter instead of reading a
	 * stored string; a null id sends nothing. On code "1" it replaces the right list with the
	 * returned entries only, without the province row that getCitysByJsonArrayString adds.
	 */
	public void getCitys(String cityId)
	{
		if (null != cityId)
		{
			RequestParams params = new RequestParams();
			params.put("id", cityId);
			httpRequest.get("http://www.shop.example/app.php?op=user&act=linkage", params, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, JSONObject response)
				{
					super.onSuccess(response);
					try
					{
						if (null != response && response.getString("code").equals("1"))
						{
							childs.clear();
							JSONArray datas = response.getJSONArray("data");
							for (int i = 0; i < datas.length(); i++)
							{
								HashMap<String, String> temp = new HashMap<String, String>();
								temp.put("cid", datas.getJSONObject(i).getString("linkageid"));
								temp.put("cityName", datas.getJSONObject(i).getString("name"));
								childs.add(temp);
							}
							ca = new ChildSimpleItemAdapter(context, childs);
							lvChild.setAdapter(ca);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						ApplicationContext.showToatWithShort("JSONException：" + e.toString());
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse)
				{
					super.onFailure(e, errorResponse);
					ApplicationContext.showToatWithShort("城市数据请求失败：" + e.toString());
				}
			});
		}
	}

	public void getCitysByJsonArrayString(String JsonArrayString, String pid, String cityName)
	{
		try
		{
			childs.clear();
			JSONArray datas = new JSONArray(JsonArrayString);

			// The province goes first with its own cid, so choosing the first right row picks the
			// whole province.
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("cid", pid);
			temp.put("cityName", cityName);
			childs.add(temp);

			for (int i = 0; i < datas.length(); i++)
			{
				HashMap<String, String> temp1 = new HashMap<String, String>();
				temp1.put("cid", datas.getJSONObject(i).getString("linkageid"));
				temp1.put("cityName", datas.getJSONObject(i).getString("name"));
				childs.add(temp1);
			}
			ca = new ChildSimpleItemAdapter(context, childs);
			lvChild.setAdapter(ca);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			ApplicationContext.showToatWithShort("JSONException：" + e.toString());
		}
	}

	@Override
	public void show()
	{
		super.show();
		// The tab_iv_b view is made visible on every show; nothing in this class hides it again.
		findViewById(R.id.tab_iv_b).setVisibility(View.VISIBLE);
		this.getWindow().setGravity(Gravity.TOP);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}

}
