/*
 * Shows a full-screen two-column chooser. The left list holds top-level entries fetched from a
 * linkage endpoint; tapping one fetches its sub-entries into the right list, and tapping one of
 * those marks it and closes the popup. The inflater constructor builds the views and starts the
 * first request at once, so the left list fills in asynchronously. Both requests parse the same
 * JSON into maps keyed "cid" and "cityName". currentCid ties getCitys to its replies so that only
 * the latest one is drawn.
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
import com.hd.android.adapter.ChildSimpleItemAdapter;
import com.hd.android.adapter.ParentSimpleItemAdapter;
import com.hd.android.adapter.SimpleItemAdapter;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoListPopupWindow extends PopupWindow{
	
	private View v;
	private Context context;
	private AsyncHttpClient httpRequest = HttpUtil.getClient();
	/**
	 * Rows for the left list; each map holds "cid" from linkageid and "cityName" from name.
	 */
	private ArrayList<HashMap<String, String>> parentCategory = new ArrayList<HashMap<String, String>>();
	private HashMap<String, ArrayList<HashMap<String, String>>> childCategory = new HashMap<String, ArrayList<HashMap<String,String>>>();
	private ParentSimpleItemAdapter pa;
	private ChildSimpleItemAdapter ca;
	private ArrayList<HashMap<String, String>> childs = new ArrayList<HashMap<String,String>>();
	private SimpleItemAdapter adapter;
	private ArrayList<HashMap<String, String>> currentChildCategroy = new ArrayList<HashMap<String,String>>();
	
	private ListView lvParent;
	private ListView lvChild;
	/**
	 * This is the id of the last parent passed to getCitys; replies for any other id are dropped.
	 */
	private String currentCid;

	public TwoListPopupWindow(Context context) {
		super(context);
	}

	public TwoListPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only this constructor creates the views and registers both click handlers; the other two
	 * leave them unset.
	 */
	public TwoListPopupWindow(Context context, LayoutInflater inflater) {
		super(context);
		this.context = context;
		v = inflater.inflate(R.layout.popup_window_two_listview, null);
		setContentView(v);
		
		lvParent = (ListView) v.findViewById(R.id.lv_parnet);
		lvChild = (ListView) v.findViewById(R.id.lv_child);
		
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		update();
		
		// Starts the top-level request; the left list stays empty, and so unclickable, until its
		// reply sets pa.
		getProvice();
		
	  lvParent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int p,
					long id) {

				// pa is set by the time a row can be tapped, and the tapped row's cid is the id
				// sent to getCitys.
				String cid = parentCategory.get(p).get("cid");
				// A request goes out only when getCurrent() differs from the tapped position.
				if(pa.getCurrent() != p) {
					
					pa.setIndex(p);
					getCitys(cid);
				}
			}
		});
	  
	  lvChild.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				ca.setSelected(position);
				//关闭弹出窗口
				TwoListPopupWindow.this.dismiss();
			}
		});
	
	}
	
	//获取省份
	public void getProvice() {
		
		httpRequest.get("http://www.api.example/app.php?op=user&act=linkage", new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				
				super.onSuccess(response);

				try {
					
					// A code other than "1" leaves parentCategory and its adapter as they were,
					// with no message; the rows are cleared only after this check.
					if(response != null && response.getString("code").equals("1")) {
						
						parentCategory.clear();
						
						JSONArray datas = response.getJSONArray("data");
						
						for(int i = 0; i < datas.length() ; i++) {
							
							HashMap<String, String> temp = new HashMap<String, String>();
							
							temp.put("cid", datas.getJSONObject(i).getString("linkageid"));
							temp.put("cityName", datas.getJSONObject(i).getString("name"));
							
							parentCategory.add(temp);
						}
						
						pa = new ParentSimpleItemAdapter(context, parentCategory);
						lvParent.setAdapter(pa);
						
					} 
					
				} catch (JSONException e) {
					
					// A missing key or wrong value type in the reply lands here and is shown as a
					// short toast.
					e.printStackTrace();
					ApplicationContext.showToatWithShort("JSONException：" + e.toString());
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) { 
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort("请求失败：" + e.toString());
			}
		});
	}
	
	
	
	
	//获取市
	public void getCitys(final String cityId) {
		
		// Null, empty or whitespace-only ids return before any request, leaving currentCid and the
		// right list unchanged.
		if(cityId == null || cityId.trim().equals("")) {
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("id", cityId);
		// This is recorded before the request is sent, so a later call overrides it. For example,
		// tapping parent A then B sets currentCid to B, and A's reply, if it arrives afterwards,
		// is discarded.
		currentCid = cityId;
		
		httpRequest.get("http://www.api.example/app.php?op=user&act=linkage", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				
				super.onSuccess(response);

				try {
					
					if(response != null && response.getString("code").equals("1")) {
						
						// Only the response for the most recently requested parent is shown.
						if(!cityId.equals(currentCid)) {
							return;
						}
						childs.clear();
						
						JSONArray datas = response.getJSONArray("data");
						
						for(int i = 0; i < datas.length() ; i++) {
							
							HashMap<String, String> temp = new HashMap<String, String>();
							
							temp.put("cid", datas.getJSONObject(i).getString("linkageid"));
							temp.put("cityName", datas.getJSONObject(i).getString("name"));
							
							childs.add(temp);
						}
						
						// Each accepted reply rebuilds the child adapter over the same childs
						// list.
						ca = new ChildSimpleItemAdapter(context, childs);
						lvChild.setAdapter(ca);

					} 
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					ApplicationContext.showToatWithShort("JSONException：" + e.toString());
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) { 
				super.onFailure(e, errorResponse);
				// Network or HTTP failures only toast; the right list keeps its previous rows.
				ApplicationContext.showToatWithShort("请求失败：" + e.toString());
			}
		});
	}
	
	/**
	 * Unlike the single-list popup, show refreshes no adapter; it only reveals the tab indicator
	 * for index 0 to 3 and anchors the popup.
	 */
	public void show(View anchor, int index, int xoff, int yoff) {
		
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
