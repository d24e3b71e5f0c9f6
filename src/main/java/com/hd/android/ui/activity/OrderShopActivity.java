/*
 * Lists the items of one order, fetched from the server each time the screen resumes, and lets the
 * user open a product or go to its comment screen. getList requests the item list for the order_no
 * extra. It then flattens several lookup objects in the response (SKU properties, pictures,
 * titles, property names and values) into one string map per item. These maps fill the shopdata
 * list shown by OrderShopAdapter. Tapping a row opens the product detail, and the adapter's
 * comment callback opens the comment screen unless the item's status is 5.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.OrderShopAdapter;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShopActivity extends SwipeBackBaseActivity{

	ListView lv_shop;
	OrderShopAdapter adapter;
	String order_no = "";
	/**
	 * Passed to the adapter and filled in place by getList, with notifyDataSetChanged called after
	 * changes.
	 */
	ArrayList<HashMap<String, String>> shopdata = new ArrayList<HashMap<String,String>>();
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_ordershop);
		lv_shop = (ListView) findViewById(R.id.lv_shop);
		order_no = getIntent().getStringExtra("order_no");
		adapter = new OrderShopAdapter(shopdata, getApplicationContext(), new OrderShopAdapter.CallBack() {
			
			@Override
			public void comment(HashMap<String, String> map) {
				// Status is stored as text by getList, so it is compared with "5"; that status
				// shows a toast, and any other status passes the whole item map to the comment
				// screen.
				if(map.get("status").equals("5")){
					showToatWithShort("商品已评价");
				}else{
					startActivity(new Intent(OrderShopActivity.this, PushCommentActivity.class).putExtra("data", map));
				}
			}
		});
		lv_shop.setAdapter(adapter);
		lv_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the product detail screen keyed by the tapped row's product_id.
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
				startActivity(new Intent(OrderShopActivity.this, ShopDetailActivity.class).putExtra("id", map.get("product_id")));
			}
		});
	}

	@Override
	public void regUIEvent() {

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing and redrawing before the refetch means each resume, such as coming back from
		// the comment screen, shows fresh statuses without duplicate rows.
		shopdata.clear();
		adapter.notifyDataSetChanged();
		getList();
	}
	private void getList(){
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(OrderShopActivity.this, "token"));
		params.put("order_no", order_no);
		// A progress dialog is shown in onStart and closed in onFinish; a network failure only
		// shows a toast and leaves the list empty.
		HttpUtil.getClient().get("http://mall.store.example/api/account/order/itemlist?&v=3.0.2&p=android", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort("网络异常，请稍后重试");
			}
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在刷新列表", true);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(response!=null){
					try {
						Log.e("response", response.toString());
						// Code "1" means success; otherwise the server's msg is shown and nothing
						// is added.
						if(response.getString("code").equals("1")){
							int i = 0;
							JSONObject dataObject = response.getJSONObject("data");
							// First pass: one map per item with its basic fields, in response
							// order.
							JSONArray cart_list = dataObject.getJSONArray("item_info");
							for (i = 0; i < cart_list.length(); i++) {
								HashMap<String,String> cartmap = new HashMap<String, String>();
								JSONObject cartObject = cart_list.getJSONObject(i);
								cartmap.put("order_no", cartObject.getString("order_no"));
								cartmap.put("item_num", cartObject.getString("item_num"));
								cartmap.put("price", cartObject.getString("price"));
								cartmap.put("sku_id", cartObject.getString("sku_id"));
								cartmap.put("product_id", cartObject.getString("product_id"));
								cartmap.put("status", cartObject.getInt("status")+"");
								shopdata.add(cartmap);
							}
							// Later passes join each item to lookup objects keyed by sku_id or
							// product_id. A missing key throws and jumps to the catch, which skips
							// the final redraw.
							JSONObject sku_listobject = dataObject.getJSONObject("pd_sku_list");
							for (i = 0; i < shopdata.size(); i++) {
								HashMap<String, String> listmap = shopdata.get(i);
								JSONObject jsonObject = sku_listobject.getJSONObject(listmap.get("sku_id"));
								listmap.put("properties_id", jsonObject.getString("properties_id"));
							}
							JSONObject product_listobject = dataObject.getJSONObject("product_list");
							for (i = 0; i < shopdata.size(); i++) {
								HashMap<String, String> listmap = shopdata.get(i);
								JSONObject jsonObject = product_listobject.getJSONObject(listmap.get("product_id"));
								listmap.put("pic_url", jsonObject.getString("pic_url"));
							}
							JSONObject pd_title_listobject = dataObject.getJSONObject("pd_title_list");
							for (i = 0; i < shopdata.size(); i++) {
								HashMap<String, String> listmap = shopdata.get(i);
								JSONObject jsonObject = pd_title_listobject.getJSONObject(listmap.get("product_id"));
								listmap.put("main_title", jsonObject.getString("main_title"));
							}
							JSONObject propnameobject = dataObject.getJSONObject("prop").getJSONObject("propname");
							for (i = 0; i < shopdata.size(); i++) {
								HashMap<String, String> listmap = shopdata.get(i);
								// properties_id is a ;-separated list of propertyId:valueId pairs.
								// For example, "1:10;2:20" stores the p_name of property 1 under
								// key "1" and that of property 2 under key "2".
								String[] s = listmap.get("properties_id").split(";");
								for (int j = 0; j < s.length; j++) {
									String[] s2 = s[j].split(":");
									JSONObject jsonObject = propnameobject.getJSONObject(s2[0]);
									listmap.put(s2[0], jsonObject.getString("p_name"));
								}
							}
							JSONObject propvalueobject = dataObject.getJSONObject("prop").getJSONObject("propvalue");
							for (i = 0; i < shopdata.size(); i++) {
								HashMap<String, String> listmap = shopdata.get(i);
								// Values are looked up per product, then by valueId, and appended
								// to the name stored above. For example, key "1" turns from N into
								// N:V.
								JSONObject jsonObject = propvalueobject.getJSONObject(listmap.get("product_id"));
								String[] s = listmap.get("properties_id").split(";");
								for (int j = 0; j < s.length; j++) {
									String[] s2 = s[j].split(":");
									JSONObject jsonObject2 = jsonObject.getJSONObject(s2[1]);
									listmap.put(s2[0], listmap.get(s2[0])+":"+jsonObject2.getString("p_value"));
								}
							}
							for (i = 0; i < shopdata.size(); i++) {
								HashMap<String, String> listmap = shopdata.get(i);
								String[] s = listmap.get("properties_id").split(";");
								// Reset so each item's summary starts empty; each name:value entry
								// is appended with two trailing spaces, giving "N1:V1  N2:V2  ".
								listmap.put("value", "");
								for (int j = 0; j < s.length; j++) {
									String[] s2 = s[j].split(":");
									listmap.put("value", listmap.get("value")+listmap.get(s2[0])+"  ");
								}
							}
							adapter.notifyDataSetChanged();
						}else{
							showToatWithShort(response.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToatWithShort("数据异常");
					}
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the dialog from onStart is
				// closed either way.
				dimissProgressDialog();
			}
		});
	}

}
