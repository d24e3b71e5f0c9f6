/*
 * Lets the user pick one or more brand models and product versions from two grids of options
 * fetched from the server. Each option is a map with "text" and "value", and each grid's adapter
 * holds the matching list. On confirm, both lists must have at least one item whose "select" reads
 * as true. The chosen values and texts, comma-joined, are then returned to the caller with
 * RESULT_OK.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.hd.android.R;
import com.hd.android.adapter.MultipleSelectAdapter;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBrandAndModel extends SwipeBackBaseActivity{

	private GridView gvModel;
	private GridView gvBanben;
	private MultipleSelectAdapter modelAdapter;
	private MultipleSelectAdapter versionAdapter;
	private ArrayList<HashMap<String, String>> models = new ArrayList<HashMap<String,String>>();
	private ArrayList<HashMap<String, String>> versions = new ArrayList<HashMap<String,String>>();
	/**
	 * Comma-joined display texts of the chosen items. They are built up by getSelectModel and
	 * getSelectVersion, which append to these fields rather than reset them.
	 */
	private String brandText = "";
	private String versionText = "";
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_brand_model);
		gvModel = (GridView) findViewById(R.id.gv_model);
		gvBanben = (GridView) findViewById(R.id.gv_banben);
		modelAdapter = new MultipleSelectAdapter(this, models);
		gvModel.setAdapter(modelAdapter);
		versionAdapter = new MultipleSelectAdapter(this, versions);
		gvBanben.setAdapter(versionAdapter);
		getBrandAndVersion();
	}
	public void getBrandAndVersion(){
		// Data comes from data.product.setting (models) and data.banben.setting (versions). Each
		// entry's "name" becomes "text" and its "value" becomes "value".
		HttpUtil.getClient().get("http://www.app-host.example/app.php?op=user&act=banben",new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode,JSONObject response){
				super.onSuccess(response);
				try{
				    // Only code "1" fills the grids. Any other code leaves both grids empty.
				    if(response != null && response.getString("code").equals("1")){
				    JSONArray datas = response.getJSONObject("data").getJSONObject("product").getJSONArray("setting");
				    for(int i=0;i<datas.length();i++){
				    	HashMap<String, String> temp = new HashMap<String, String>();
				    	temp.put("text", datas.getJSONObject(i).getString("name"));
				    	temp.put("value", datas.getJSONObject(i).getString("value"));
				    	// Items are appended, so a second call would add duplicates. initUI calls
				    	// this once.
				    	models.add(temp);
				     }
				    modelAdapter.notifyDataSetChanged();
				    datas = response.getJSONObject("data").getJSONObject("banben").getJSONArray("setting");
				    for(int i=0;i<datas.length();i++){
				    	HashMap<String, String> temp = new HashMap<String, String>();
				    	temp.put("text", datas.getJSONObject(i).getString("name"));
				    	temp.put("value", datas.getJSONObject(i).getString("value"));
				    	versions.add(temp);
				    }
				    versionAdapter.notifyDataSetChanged();
				}
				}catch(JSONException e){
					e.printStackTrace();
					showToatWithShort("JSONException："+e.toString());
				}
			}
			@Override
			public void onFailure(Throwable e,JSONObject errorResponse) {
				super.onFailure(e,errorResponse);
				showToatWithShort("请求失败："+e.toString());
			}
		});
	}

	@Override
	public void regUIEvent() {
		gvModel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid forwards the tapped position to its own adapter. The checks below
				// later read each item's "select" entry.
				modelAdapter.selectItem(position);
			}
		});
		gvBanben.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				versionAdapter.selectItem(position);
			}
		});
	}
	
	public void finish(View v){
		if (!isSelectModel()) {
			showToatWithShort("至少选择一个品牌型号");
		}else if (!isSelectVersion()) {
			showToatWithShort("至少选择一个产品版本");
		}else {
			// The results go on the intent that started this screen, as "brand", "version",
			// "brandText" and "versionText", and it is then returned as the result.
			getIntent()
			.putExtra("brand", getSelectModel())
			.putExtra("version",getSelectVersion())
			.putExtra("brandText", brandText)
			.putExtra("versionText", versionText);
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	
	/**
	 * True as soon as any model's "select" parses as true. A missing or non-"true" value counts as
	 * false, and an empty list gives false.
	 */
	private boolean isSelectModel() {
		boolean result = false;
		for (int i = 0; i < models.size(); i++) {
			if (Boolean.parseBoolean(models.get(i).get("select"))) {
				result = true;
				break;
			}else {
				result = false;
			}
		}
		return result;
	}
	/**
	 * Joins the values of the selected versions with commas and appends their texts to versionText
	 * the same way. Example: if the second and fourth are selected with values "2" and "4", the
	 * result is "2,4".
	 */
	private String getSelectVersion() {
		String result = "";
		String split =""; 
		for (int i = 0; i < versions.size(); i++) {
			if (Boolean.parseBoolean(versions.get(i).get("select"))) {
				result+=(split.length()==0?"":split)+versions.get(i).get("value").toString();
				versionText+=(split.length()==0?"":split)+versions.get(i).get("text").toString();
				split = ",";
			}
		}
		return result;
	}
	
	private String getSelectModel() {
		String result = "";
		String split =""; 
		for (int i = 0; i < models.size(); i++) {
			if (Boolean.parseBoolean(models.get(i).get("select"))) {
				// split is empty before the first match, so no leading comma is added. After that,
				// each match is prefixed with ",".
				result+=(split.length()==0?"":split)+models.get(i).get("value").toString();
				brandText+=(split.length()==0?"":split)+models.get(i).get("text").toString();
				split = ",";
			}
		}
		return result;
	}
	
	private boolean isSelectVersion() {
		boolean result = false;
		for (int i = 0; i < versions.size(); i++) {
			if (Boolean.parseBoolean(versions.get(i).get("select"))) {
				result = true;
				break;
			}else {
				result = false;
			}
		}
		return result;
	}
}
