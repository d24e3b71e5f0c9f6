/*
 * Shows a two-column area picker. The left list holds a fixed first row plus top-level entries
 * fetched from the server at construction. The right list is filled from the tapped entry's
 * embedded child array. A leaf left row reports through the callback and closes; otherwise a
 * right-row tap does. The click handlers and loaders share parentCategory, childs and province.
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
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAreaDialog extends Dialog{
	
	private ListView lvParent;
	private ListView lvChild;
	
	private ParentSimpleItemAdapter pa;
	private ChildSimpleItemAdapter ca;
	
	/**
	 * Rows map cid and cityName; rows after index 0 also carry erji, the children's JSON array
	 * text, or "0" when there are none.
	 */
	private ArrayList<HashMap<String, String>> parentCategory = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> childs = new ArrayList<HashMap<String, String>>();
	//省份与城市数据请求
	private AsyncHttpClient httpRequest = HttpUtil.getClient();
	
	private Context context;
	private ListSeletedCallback callback;
	
	/**
	 * Index of the entry whose children are shown; -1 until one is opened, and registration mode
	 * reports nothing while it stays -1.
	 */
	private int province=-1;
	

	/**
	 * Wires the window and both handlers, then starts the top-level request; context and callback
	 * are assigned by the three-argument constructor after this body returns, so they are read
	 * only from later clicks and responses.
	 */
	public GroupAreaDialog(final Context context, int layout, int style, int width, int height,final boolean isRegist) {
		super(context, style);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = width;
		wl.height = height;
		getWindow().setAttributes(wl);
		
		lvParent = (ListView) findViewById(R.id.lv_parnet);
		lvChild = (ListView) findViewById(R.id.lv_child);
		
		lvParent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Re-tapping the highlighted row does nothing, so children are not rebuilt.
				if(pa.getCurrent()!=index){
					pa.setIndex(index);
					// index 0 is tested first because that row has no erji key, where get("erji")
					// would return null.
					if(index==0||parentCategory.get(index).get("erji").equals("0")){
						// Emptied and rebound so no stale children stay visible after a leaf pick.
						childs.clear();
						ca = new ChildSimpleItemAdapter(context, childs);
						lvChild.setAdapter(ca);
						
						if(index==0){
							callback.onSelected("", "全国");
						}else{
							callback.onSelected(parentCategory.get(index).get("cid"), parentCategory.get(index).get("cityName"));
						}
						
						dismiss();
					}else{
						province=index;
						getCitysByJsonArrayString(parentCategory.get(index).get("erji"),parentCategory.get(index).get("cid"),parentCategory.get(index).get("cityName"));
					}
				}
				
				
			}
			
		});
		
		lvChild.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				ca.setSelected(index);
				if(isRegist){
					if(province!=-1){
						// Example: province A with child B reports A-B; picking row 0, the
						// province itself, reports A-A.
						callback.onSelected(childs.get(index).get("cid"), parentCategory.get(province).get("cityName")+"-"+childs.get(index).get("cityName"));
					}
				}else{
					// Other modes label the choice "pro,child", where pro is the province name
					// stored on each child row; row 0 (the province itself) has none.
					callback.onSelected(childs.get(index).get("cid"), (childs.get(index).get("pro")==null?"":childs.get(index).get("pro")+",")+childs.get(index).get("cityName"));
				}
				dismiss();
			}
			
		});
		
		// Asynchronous; the left list stays empty until the response arrives.
		getProvice();
	}
	
	public GroupAreaDialog(Context context,boolean isRegist, ListSeletedCallback callback) {
		this(context, R.layout.popup_window_two_listview, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,isRegist);
		this.context=context;
		this.callback=callback;
	}

	public void getProvice(){
		httpRequest.get("http://www.app-server.example/app.php?op=user&act=linkage", new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(response);
				
				try {
					// A missing response or a code other than "1" leaves the previous list as it
					// was.
					if (response != null&&response.getString("code").equals("1")) {
						parentCategory.clear();
						JSONArray datas = response.getJSONArray("data");
						
						// Synthetic first row with an empty cid, reported as-is when picked.
						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("cid", "");
						temp.put("cityName", "全国");
						parentCategory.add(temp);
						
						for (int i = 0; i < datas.length(); i++) {
							HashMap<String, String> temp1 = new HashMap<String, String>();
							temp1.put("cid", datas.getJSONObject(i).getString("linkageid"));
							temp1.put("cityName", datas.getJSONObject(i).getString("name"));
							temp1.put("erji", datas.getJSONObject(i).getString("erji"));
							parentCategory.add(temp1);
						}

						pa = new ParentSimpleItemAdapter(context, parentCategory);
						lvParent.setAdapter(pa);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ApplicationContext.showToatWithShort("JSONException："+e.toString());
				}
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				
				ApplicationContext.showToatWithShort("省份数据获取失败："+e.toString());
			}
			
		});
	}
	
	/**
	 * Loads children from the server by id instead of embedded JSON; a null id sends nothing, and
	 * unlike getCitysByJsonArrayString no parent row or pro key is added.
	 */
	public void getCitys(String cityId){
		if(cityId!=null){
			RequestParams p = new RequestParams();
			p.put("id", cityId);
			httpRequest.get("http://www.app-server.example/app.php?op=user&act=linkage", p, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(response);
					
					try {
						if (response != null&&response.getString("code").equals("1")) {
							childs.clear();
							JSONArray datas = response.getJSONArray("data");
							for (int i = 0; i < datas.length(); i++) {
								HashMap<String, String> temp = new HashMap<String, String>();
								temp.put("cid", datas.getJSONObject(i).getString("linkageid"));
								temp.put("cityName", datas.getJSONObject(i).getString("name"));
								childs.add(temp);
							}

							ca = new ChildSimpleItemAdapter(context, childs);
							lvChild.setAdapter(ca);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ApplicationContext.showToatWithShort("JSONException："+e.toString());
					}
				}
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					ApplicationContext.showToatWithShort("城市数据请求失败："+e.toString());
				}
				
			});
		}
	}
	
	/**
	 * Parses the erji text of the tapped entry. Row 0 repeats the parent (pid, cityName) so the
	 * parent itself can be chosen, and each later row gets pro = cityName for the child label.
	 * Example: an array of two items yields three rows. On invalid JSON a toast is shown and the
	 * list is not rebound.
	 */
	public void getCitysByJsonArrayString(String JsonArrayString,String pid,String cityName){
		
		try {
			childs.clear();
			JSONArray datas = new JSONArray(JsonArrayString);
			
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("cid", pid);
			temp.put("cityName", cityName);
			childs.add(temp);
			
			for (int i = 0; i < datas.length(); i++) {
				HashMap<String, String> temp1 = new HashMap<String, String>();
				temp1.put("cid", datas.getJSONObject(i).getString("linkageid"));
				temp1.put("cityName", datas.getJSONObject(i).getString("name"));
				temp1.put("pro", cityName);
				childs.add(temp1);
			}

			ca = new ChildSimpleItemAdapter(context, childs);
			lvChild.setAdapter(ca);
		} catch (JSONException e) {
			e.printStackTrace();
			ApplicationContext.showToatWithShort("JSONException："+e.toString());
		}
		
	}
	
	@Override
	public void show() {
		// Gravity and animation are set once the window is shown; the tab indicator is revealed on
		// every show.
		super.show();
		findViewById(R.id.tab_iv_b).setVisibility(View.VISIBLE);
		getWindow().setGravity(Gravity.TOP);	
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}

}
