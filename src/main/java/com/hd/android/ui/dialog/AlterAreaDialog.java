/*
 * Shows a full-screen two-list area picker. The left list is filled by an asynchronous linkage
 * request started from the constructor. The right list is built locally from the sub-area JSON
 * string stored with each left entry. Tapping a left entry with no sub-areas, or any right entry,
 * packs a JSON string with "text" and "cid" keys, passes it to the callback and dismisses. The
 * fields provice and city carry the chosen names between the two click handlers, so a right-list
 * tap relies on an earlier left-list tap having set provice.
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
import com.hd.android.adapter.ChildSimpleItemAdapter;
import com.hd.android.adapter.ParentSimpleItemAdapter;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.ListSeletedCallback;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlterAreaDialog extends Dialog
{
	private ListView lvParent, lvChild;
	private ParentSimpleItemAdapter pa;
	private ChildSimpleItemAdapter ca;
	/**
	 * Each entry holds "cid", "cityName" and "erji", the last being the raw sub-area value copied
	 * from the server response.
	 */
	private ArrayList<HashMap<String, String>> parentCategory = new ArrayList<HashMap<String, String>>();
	/**
	 * Sub-areas of the current left entry, keyed "cid" and "cityName"; cleared and rebuilt on
	 * every left-list tap.
	 */
	private ArrayList<HashMap<String, String>> childs = new ArrayList<HashMap<String, String>>();
	private Context context;
	private AsyncHttpClient httpRequest = HttpUtil.getClient();
	private ListSeletedCallback callback;
	String provice = "";
	String city = "";

	public AlterAreaDialog(Context context, int layout, int style, int width, int height)
	{
		super(context, style);
		setContentView(layout);
		this.setCanceledOnTouchOutside(false);

		// Width and height come from the caller; the two-argument constructor passes -1
		// (MATCH_PARENT) for both, so the window fills the screen.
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
				pa.setIndex(position);
				// Stored before branching so the right-list handler can put this name in front of
				// the child name.
				provice = parentCategory.get(position).get("cityName");
				// "erji" holds the sub-area JSON array, or "0" when there is none
				if (parentCategory.get(position).get("erji").equals("0"))
				{
					city = "";
					// The right list is emptied so entries from an earlier province do not stay
					// visible once a province without sub-areas is chosen.
					childs.clear();
					ca = new ChildSimpleItemAdapter(context, childs);
					lvChild.setAdapter(ca);
					JSONObject json = new JSONObject();
					try
					{
						json.put("text", provice);
						json.put("cid", parentCategory.get(position).get("cid"));
						// The callback gets a JSON string such as {"text":"A","cid":"12"} and an
						// empty second argument.
						callback.onSelected(json.toString(), "");
						AlterAreaDialog.this.dismiss();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					getCitysByJsonArrayString(parentCategory.get(position).get("erji"));
				}
			}
		});

		lvChild.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				ca.setSelected(index);
				city = childs.get(index).get("cityName");
				JSONObject json = new JSONObject();
				try
				{
					// Joins both names with a comma, so province "A" and city "B" give text "A,B",
					// while cid is the city's own id.
					json.put("text", provice + "," + city);
					json.put("cid", childs.get(index).get("cid"));
					callback.onSelected(json.toString(), "");
					AlterAreaDialog.this.dismiss();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});

		// The left list stays empty until the response arrives.
		getProvice();
	}

	public AlterAreaDialog(Context context, ListSeletedCallback callback)
	{
		this(context, R.layout.popup_window_two_listview2, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, -1, -1);
		this.context = context;
		this.callback = callback;
	}

	public void getProvice()
	{
		// On a code of "1", rebuilds parentCategory from the "data" array and replaces the left
		// adapter; any other code leaves the list as it was. A JSON parsing error or a network
		// failure only shows a short toast.
		httpRequest.get("http://www.shop.example/app.php?op=user&act=linkage", new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, JSONObject response)
			{
				super.onSuccess(response);
				try
				{
					if (null != response && response.getString("code").equals("1"))
					{
						parentCategory.clear();
						JSONArray datas = response.getJSONArray("data");
						for (int i = 0; i < datas.length(); i++)
						{
							HashMap<String, String> temp = new HashMap<String, String>();
							temp.put("cid", datas.getJSONObject(i).getString("linkageid"));
							temp.put("cityName", datas.getJSONObject(i).getString("name"));
							temp.put("erji", datas.getJSONObject(i).getString("erji"));
							parentCategory.add(temp);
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

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort("身份数据请求失败：" + e.toString());
			}
		});
	}

	public void getCitysByJsonArrayString(String JsonArrayString)
	{
		try
		{
			childs.clear();
			// Parses the string held in "erji"; each element must carry "linkageid" and "name",
			// and a malformed string ends in a toast with the right list already cleared.
			JSONArray datas = new JSONArray(JsonArrayString);
			for (int i = 0; i < datas.length(); i++)
			{
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("cid", datas.getJSONObject(i).getString("linkageid"));
				temp.put("cityName", datas.getJSONObject(i).getString("name"));
				childs.add(temp);
			}
			ca = new ChildSimpleItemAdapter(context, childs);
			lvChild.setAdapter(ca);
			// Presets city to the first sub-area, so provice and city hold a pairing even before a
			// right-list tap.
			city = childs.get(0).get("cityName");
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
		// Gravity and the dialogWindowAnim style are applied after super.show() has displayed the
		// window.
		super.show();
		this.getWindow().setGravity(Gravity.TOP);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}

}
