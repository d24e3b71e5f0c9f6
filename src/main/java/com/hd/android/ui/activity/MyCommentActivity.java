/*
 * Shows a paged, pull-to-refresh list of the user's orders, fetched with order_status 4. Each row
 * can lead to payment, receipt confirmation, cancellation or after-sale screens, depending on its
 * order_status and order_s_status strings. initUI builds the adapter and wires refresh and
 * load-more to getList. getList advances the shared page counter before each request and appends
 * the parsed rows to shoplist, which the adapter renders. receive_good and cancal send one order
 * number; when the server returns code "1", they edit that row's map in place and redraw.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.MyAllorderListAdapter;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentActivity extends SwipeBackBaseActivity{
	
	/**
	 * Renders shoplist directly, so every change to shoplist must be followed by
	 * notifyDataSetChanged to reach the screen.
	 */
	MyAllorderListAdapter adapter;
	/**
	 * Rows shown by the adapter; each map holds one order's fields as strings, plus a "value"
	 * entry copied from item_arr.
	 */
	ArrayList<HashMap<String, String>> shoplist = new ArrayList<HashMap<String, String>>();
	/**
	 * Scratch buffer for a single response page; it is cleared before parsing and its maps are
	 * then appended to shoplist.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	HDNetPullToRefreshListView lv_allorder;
	TextView title;
	private LinearLayout viewHead;
	/**
	 * Last requested page number. getList increments it before sending, so 0 means the next
	 * request asks for page 1, and onFailure steps it back so a retry asks for the same page.
	 */
	int page = 0;

	@Override
	public void initUI() {
		setContentView(R.layout.activity_allorder);
		title = (TextView) findViewById(R.id.title);
		title.setText("待评价");
		lv_allorder = (HDNetPullToRefreshListView) findViewById(R.id.shop_list);
		// Both callbacks receive the row's own map, so receive_good and cancal can change its
		// order_status in place and a redraw shows the new state without refetching.
		adapter = new MyAllorderListAdapter(shoplist,
				getApplicationContext(),new MyAllorderListAdapter.onCliCkCallBack() {
					
					@Override
					public void goPay(HashMap<String, String> map) {
						// Statuses other than 0, 2, 4, 6 and 7 do nothing here; 6 and 7 open the
						// same progress screen, told apart only by the "type" extra "1" or "2".
						if (map.get("order_status").equals("0")) {
							//待付款
							startActivity(new Intent(MyCommentActivity.this, OrderPayTActivity.class).putExtra("order_no", map.get("order_no")));
						}else if (map.get("order_status").equals("2")) {
							//确认收货
							receive_good(map);
						}else if (map.get("order_status").equals("4")) {
							//物流详情
							startActivity(new Intent(MyCommentActivity.this, OrderShopActivity.class).putExtra("order_no", map.get("order_no")));
						}else if (map.get("order_status").equals("6")) {
							//退款成功
							startActivity(new Intent(MyCommentActivity.this, SaleProgressActivity.class).putExtra("order_no", map.get("order_no")).putExtra("type", "1"));
						}else if (map.get("order_status").equals("7")) {
							//退货成功
							startActivity(new Intent(MyCommentActivity.this, SaleProgressActivity.class).putExtra("order_no", map.get("order_no")).putExtra("type", "2"));
						}
						
					}
					
					@Override
					public void cancel(HashMap<String, String> map) {
						// For order_status 1 the action depends on the after-sale status: 0 opens
						// the application screen, 1 or 2 opens progress with type "1", and any
						// other value does nothing.
						if (map.get("order_status").equals("0")) {
							//待付款****取消订单
							cancal(map);
						}else if (map.get("order_status").equals("1")) {
							
							if (map.get("order_s_status").equals("0")) {
								//未申请
								startActivity(new Intent(MyCommentActivity.this, AfterSaleActivity.class).putExtra("order_no", map.get("order_no")));
							}else if (map.get("order_s_status").equals("1") || map.get("order_s_status").equals("2")) {
								//查看进度
								startActivity(new Intent(MyCommentActivity.this, SaleProgressActivity.class).putExtra("order_no", map.get("order_no")).putExtra("type", "1"));
							}
						}else if(map.get("order_status").equals("4") || map.get("order_status").equals("5")){
							// For order_status 4 or 5, after-sale statuses 0, 1, 4, 5 and 6 open
							// the return application, 3 opens return progress with type "2", and 2
							// or unlisted values do nothing.
							if (map.get("order_s_status").equals("0") || map.get("order_s_status").equals("1") || 
									map.get("order_s_status").equals("4") || map.get("order_s_status").equals("5") || 
									map.get("order_s_status").equals("6")) {
								//申请退货
								startActivity(new Intent(MyCommentActivity.this, AfterSale2Activity.class).putExtra("order_no", map.get("order_no")));
							}else if (map.get("order_s_status").equals("3")) {
								//退货详情
								startActivity(new Intent(MyCommentActivity.this, SaleProgressActivity.class).putExtra("order_no", map.get("order_no")).putExtra("type", "2"));
							}
						}
						
						
					}
				});
		viewHead = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.view_buyandsellpage_head, null);
		RelativeLayout search = (RelativeLayout) viewHead
				.findViewById(R.id.search);
		// Tapping the search area only shows a short toast; no request is sent.
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToatWithShort("搜索中..");
			}
		});
		
		lv_allorder.setAdapter(adapter);
		lv_allorder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				HashMap<String, String> map = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				// Only the tapped row's order_no is passed on; the detail screen gets nothing else
				// from this list.
				startActivity(new Intent(MyCommentActivity.this, MyOrderDeatilActivity.class).putExtra("order_no", map.get("order_no")));
			}
		});
		lv_allorder.setListener(new HDNetPullToRefreshListView.onRefresh() {

			@Override
			public void refresh() {
				// Resetting to 0 makes getList request page 1, and isclear true replaces the rows
				// instead of appending.
				page = 0;
				getList(true);
			}

			@Override
			public void loadMore() {
				// Leaves page as is, so getList asks for the next page and appends its rows to the
				// existing ones.
				getList(false);
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one, so changes made in the screens opened
		// above show up after returning; the list restarts at page 1.
		page = 0;
		getList(true);
	}
	
	@Override
	public void regUIEvent() {
		
	}
	// 收货
	private void receive_good(final HashMap<String, String> map) {
		RequestParams params = new RequestParams();
		// Token is read from preferences; the same token parameter is sent with all three requests
		// in this class.
		params.put("token",
				PreferenceUtil.getStringValue(getApplicationContext(), "token"));
		params.put("order_no", map.get("order_no"));
		HttpUtil.getClient().get(
				"http://mall.shop.example/api/account/order/receive_goods?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("确认收货失败");
					};

					public void onStart() {
						super.onStart();
						showProgressDialog("正在取消", true);
					};

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								// Only code "1" counts as success; the row is moved to status 4
								// locally, and other codes show the server's msg text.
								if (response.getString("code").equals("1")) {
									map.put("order_status", "4");
									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};

					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}
	// 取消订单
		private void cancal(final HashMap<String, String> map) {
			RequestParams params = new RequestParams();
			params.put("token",
					PreferenceUtil.getStringValue(getApplicationContext(), "token"));
			params.put("order_no", map.get("order_no"));
			HttpUtil.getClient().post(
					"http://mall.shop.example/api/aftersale/cancelorder?&v=3.0.2&p=android",
					params, new JsonHttpResponseHandler() {
						public void onFailure(Throwable e, JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
						};

						public void onStart() {
							super.onStart();
							showProgressDialog("正在取消", true);
						};

						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							if (response != null) {
								try {
									if (response.getString("code").equals("1")) {
										// On success the row is marked 3 in place and stays
										// visible until the next reload replaces the rows.
										map.put("order_status", "3");
										adapter.notifyDataSetChanged();
									} else {
										showToatWithShort(response.getString("msg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};

						public void onFinish() {
							super.onFinish();
							dimissProgressDialog();
						}
					});
		}
	private void getList(final boolean isclear) {
		// Increment before sending: after a reset the first call sends page=1, and the next
		// loadMore sends page=2.
		page = page + 1;
		RequestParams params = new RequestParams();
		params.put("token",
				PreferenceUtil.getStringValue(getApplicationContext(), "token"));
		params.put("page", page + "");
		params.put("order_status", "4");
		HttpUtil.getClient().get(
				"http://mall.shop.example/api/account/order/list?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								// Clearing waits for a non-null response, so the old rows stay
								// visible while loading and when the request fails.
								if (isclear) {
									shoplist.clear();
									adapter.notifyDataSetChanged();
								}
								list.clear();
								Log.e("response",response.toString());
								if (response.getString("code").equals("1")) {
									JSONObject jsonObject = response
											.getJSONObject("data");
									JSONArray array = jsonObject
											.getJSONArray("order_list");
									// getString throws JSONException if a required field is
									// missing, which stops parsing before any of this page reaches
									// shoplist; payment_id uses optString and becomes "" when
									// absent.
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array
												.getJSONObject(i);
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("order_no",
												object.getString("order_no"));
										map.put("order_status",
												object.getString("order_status"));
										map.put("create_at",
												object.getString("create_at"));
										map.put("total_amount",
												object.getString("total_amount"));
										map.put("order_s_status",
												object.getString("order_s_status"));
										map.put("payment_id",
												object.optString("payment_id"));
										list.add(map);
									}
									// item_arr is looked up by each row's order_no; optString
									// yields "" for orders without an entry, so every row gets a
									// "value" key.
									JSONObject json = jsonObject.getJSONObject("item_arr");
									for (int i = 0; i <list.size(); i++) {
										HashMap<String, String> map = list.get(i);
										map.put("value", json.optString(map.get("order_no")));
									}
									for (int j = 0; j < list.size(); j++) {
										HashMap<String, String> maps = list.get(j);
										shoplist.add(maps);
									}
									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						// Stops the refresh indicator even when the response is null or the JSON
						// failed to parse; onFinish calls it again.
						lv_allorder.onRefreshComplete();
					}

					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
						lv_allorder.onRefreshComplete();
					}

					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// Undoes the increment made before the request, so the next loadMore asks
						// for the same page number again.
						page = page - 1;
					};

					public void onStart() {
						super.onStart();
						showProgressDialog("正在获取列表", true);
					};
				});
	}

	@Override
	public void undateUI(Message msg) {

	}

}
