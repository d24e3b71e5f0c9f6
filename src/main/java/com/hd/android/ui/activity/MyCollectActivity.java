/*
 * Lists the user's favourite products and offers an edit mode for selecting several of them and
 * removing them in one request. getList fetches the list and merges three JSON sections keyed by
 * product_id into one HashMap per product. Each map carries the string flags "isselect" and
 * "isshow", which the adapter reads. The edit and save buttons switch those flags and the
 * visibility of the delete bar. The delete click collects the selected ids, and a successful
 * removal reloads the whole list. The list is loaded in initUI and again after each successful
 * removal.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.CollectShopAdapter;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectActivity extends SwipeBackBaseActivity{
ListView listView;
CollectShopAdapter adapter;
private TextView edit,save,delete;
ArrayList<HashMap<String, String>> shopdata = new ArrayList<>();
/**
 * Scratch state for the delete click: index counts the selected rows and idslist gathers their
 * ids.
 */
ArrayList<String> idslist=new ArrayList<>();
int index=0;

@Override
public void undateUI(Message msg) {
	
}

@Override
public void initUI() {
	setContentView(R.layout.activity_mycollect);
	listView=(ListView) findViewById(R.id.shop_list);
	edit=(TextView) findViewById(R.id.edit);
	save=(TextView) findViewById(R.id.save);
	delete=(TextView) findViewById(R.id.buttom);
	adapter=new CollectShopAdapter(shopdata, getApplicationContext(),  new CollectShopAdapter.CallBack() {
		
		@Override
		public void select(HashMap<String, String> map) {
			// Flips the row's flag; only "true" and "false" are handled, and getList always sets
			// "false" first.
			if(map.get("isselect").equals("false")){
				map.put("isselect", "true");
			}
			else if(map.get("isselect").equals("true")){
				map.put("isselect", "false");
			}
			adapter.notifyDataSetChanged();
		}
	});
	listView.setAdapter(adapter);
	getList();
	
}

private void getList() {
	RequestParams params=new RequestParams();
	params.put("token", PreferenceUtil.getStringValue(getApplicationContext(), "token"));
	HttpUtil.getClient().get("https://mall.shop.example/api/products/collect_product_list?&v=3.0.2&p=android", params, new JsonHttpResponseHandler(){

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
		}

		@Override
		public void onStart() {
			super.onStart();
			showProgressDialog("正在获取列表", true);
			// Clearing at the start of every request keeps rows from doubling when getList runs
			// again after a removal.
			shopdata.clear();
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				if(response!=null){
					Log.e("response", response.toString());
					if(response.getString("code").equals("1")){
						JSONObject object=response.getJSONObject("data");
						JSONArray array=object.getJSONArray("product_info");
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, String> map=new HashMap<>();
							JSONObject json=array.getJSONObject(i);
							map.put("product_id", json.getString("product_id"));
							map.put("product_price", json.getString("product_price"));
							// Swaps the size suffix in the image URL to ask for a larger picture;
							// a URL without that suffix is left unchanged.
							map.put("pic_url", json.getString("pic_url").replace("_100x100", "_560x560"));
							shopdata.add(map);
						}
						// Titles and counts come in separate objects keyed by product_id; a
						// missing id throws JSONException, and the catch then empties the whole
						// list.
						JSONObject jsonObject=object.getJSONObject("product_title");
						for (int i = 0; i < shopdata.size(); i++) {
							HashMap<String, String> map=shopdata.get(i);
							JSONObject object2=jsonObject.getJSONObject(map.get("product_id"));
							map.put("main_title", object2.getString("main_title"));
							map.put("sub_title", object2.getString("sub_title"));
						}
						JSONObject jsonObject2=object.getJSONObject("product_total_num");
						for (int i = 0; i < shopdata.size(); i++) {
							HashMap<String, String> map=shopdata.get(i);
							map.put("num", jsonObject2.getString(map.get("product_id")));
						}
						for (int i = 0; i < shopdata.size(); i++) {
							HashMap<String,String> map=shopdata.get(i);
							map.put("isselect", "false");
							// New rows follow the current mode: if save is visible, edit mode is
							// on and the reloaded rows show their selectors.
							if(save.getVisibility()==View.VISIBLE){
								map.put("isshow", "true");
							}
							else {
								map.put("isshow", "false");
							}				
						}
						adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {

				e.printStackTrace();
				shopdata.clear();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dimissProgressDialog();
		}
		
	});
	
}

@Override
public void regUIEvent() {
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, String> map=(HashMap<String, String>) parent.getItemAtPosition(position);
			startActivity(new Intent(MyCollectActivity.this, ShopDetailActivity.class).putExtra("id", map.get("product_id")));
			
		}
	});
	edit.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Entering edit mode shows the selector on every row and reveals the delete bar.
			edit.setVisibility(View.GONE);
			save.setVisibility(View.VISIBLE);
			for (int i = 0; i < shopdata.size(); i++) {
				HashMap<String, String> map=shopdata.get(i);
				map.put("isshow", "true");	
			}
			adapter.notifyDataSetChanged();
            delete.setVisibility(View.VISIBLE);
		}
	});
	save.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			edit.setVisibility(View.VISIBLE);
			save.setVisibility(View.GONE);
			for (int i = 0; i < shopdata.size(); i++) {
				HashMap<String, String> map=shopdata.get(i);
				// Leaving edit mode also clears every selection, so the next edit starts with
				// nothing chosen.
				map.put("isshow", "false");	
				map.put("isselect", "false");
			}
			adapter.notifyDataSetChanged();
            if(delete.getVisibility()==View.VISIBLE){
            	delete.setVisibility(View.GONE);
            }
		}
	});
    delete.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Two passes: the first counts the selected rows to size the array, the second
			// collects their ids. For example, 3 of 5 selected gives index=3 and a 3-element ids
			// array.
			index=0;
			idslist.clear();
	        for (int i = 0; i < shopdata.size(); i++) {
				if(shopdata.get(i).get("isselect").equals("true")){
					index++;
				}
			}
	        // With nothing selected no request is sent; only a toast is shown.
	        if(index!=0){
	        	String[] ids=new String[index];
	        	for (int i = 0; i < shopdata.size(); i++) {
					HashMap<String, String> map=shopdata.get(i);
					if(map.get("isselect").equals("true")){						
						idslist.add(map.get("product_id"));
					}
				}
	        	for (int i = 0; i < index; i++) {
					ids[i]=idslist.get(i);
				}
	        	deleteShop(ids);
	        	
	        }
	        else {
				showToatWithShort("还没选择商品哦");
			}
		}
	});
	
}

private void deleteShop(String[] ids) {
	RequestParams params=new RequestParams();
	params.put("token", PreferenceUtil.getStringValue(this, "token"));
	// All selected ids go in one request under the single product_id parameter.
	params.put("product_id", ids);
	HttpUtil.getClient().get("https://mall.shop.example/api/products/cancel_collect?&v=3.0.2&p=android", params, new JsonHttpResponseHandler(){

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
		}

		@Override
		public void onStart() {
			super.onStart();
			showProgressDialog("取消收藏", true);
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			if(response!=null){
				try {
					if(response.getString("code").equals("1")){
						// On success the list is refetched rather than trimmed locally, so rows
						// and counts come from the server again.
						shopdata.clear();
						getList();
					}
					else{
						showToatWithShort(response.getString("msg"));
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dimissProgressDialog();
		}
		
	});
	
}
}
