/*
 * Lists the user's orders fetched with order_status "2" in a pull-to-refresh list and routes each
 * row's two action buttons to other screens or to in-place server updates. getList loads pages
 * into shoplist, the list MyAllorderListAdapter was built on. It clears that list on onResume or
 * pull-down and appends to it on load-more, while page records the last page whose reply was read.
 * receive_good and cancal send one order number with the stored token. When the server answers
 * code "1", they overwrite order_status in the row's own map, so the adapter redraws it with no
 * reload.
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

/**
 * Description：待收货订单列表
 * 
 */
public class MyReceiptActivity extends SwipeBackBaseActivity {
	/**
	 * Refresh and load-more on this view both lead to getList, and every reply ends its loading
	 * indicator through onRefreshComplete.
	 */
	HDNetPullToRefreshListView lv_allorder;
	MyAllorderListAdapter adapter;
	TextView title;

	/**
	 * Backing list passed to the adapter by reference; getList clears and fills this same object
	 * so the adapter keeps seeing it.
	 */
	ArrayList<HashMap<String, String>> shoplist = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds only the orders parsed from the latest reply; it is emptied at the start of each reply
	 * before rows are built.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Inflated in initUI; its search button only shows a toast.
	 */
	private LinearLayout viewHead;
	/**
	 * Last page requested whose answer was read. getList increments first, so 0 means the next request is page 1; each
	 * load-more then asks for the following page.
	 */
	int page = 0;

	@Override
	public void undateUI(Message msg) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public void initUI() {
		setContentView(R.layout.activity_allorder);
		title = (TextView) findViewById(R.id.title);
		title.setText("待收货");

		lv_allorder = (HDNetPullToRefreshListView) findViewById(R.id.shop_list);
		// goPay and cancel read the row's status strings and either open another activity with its
		// order_no or pass the map to a request that edits it in place; unmatched values fall
		// through with no effect.
		adapter = new MyAllorderListAdapter(shoplist,
				getApplicationContext(),
				new MyAllorderListAdapter.onCliCkCallBack() {

					@Override
					public void goPay(HashMap<String, String> map) {
						// Routing by order_status: "0" goes to OrderPayTActivity, "2" calls
						// receive_good, "4" goes to OrderShopActivity, and "6" or "7" go to
						// SaleProgressActivity with type "1" or "2" respectively.
						if (map.get("order_status").equals("0")) {
							startActivity(new Intent(MyReceiptActivity.this,
									OrderPayTActivity.class).putExtra(
									"order_no", map.get("order_no")));

						} else if (map.get("order_status").equals("2")) {
							receive_good(map);
						} else if (map.get("order_status").equals("4")) {
							startActivity(new Intent(MyReceiptActivity.this,
									OrderShopActivity.class).putExtra(
									"order_no", map.get("order_no")));

						} else if (map.get("order_status").equals("6")) {
							startActivity(new Intent(MyReceiptActivity.this,
									SaleProgressActivity.class)
									.putExtra("order_no", map.get("order_no"))
									.putExtra("type", "1"));

						} else if (map.get("order_status").equals("7")) {
							startActivity(new Intent(MyReceiptActivity.this,
									SaleProgressActivity.class)
									.putExtra("order_no", map.get("order_no"))
									.putExtra("type", "2"));

						}
					}

					@Override
					public void cancel(HashMap<String, String> map) {

						// For "4" or "5", order_s_status "0" or "1" both open AfterSale2Activity
						// and "3" opens SaleProgressActivity with type "2"; under "1",
						// order_s_status "1" and "2" share the type "1" progress screen.
						if (map.get("order_status").equals("0")) {
							cancal(map);

						} else if (map.get("order_status").equals("1")) {
							if (map.get("order_s_status").equals("0")) {
								startActivity(new Intent(
										MyReceiptActivity.this,
										AfterSaleActivity.class).putExtra(
										"order_no", map.get("order_no")));

							} else if (map.get("order_s_status").equals("1")
									|| map.get("order_s_status").equals("2")) {
								startActivity(new Intent(
										MyReceiptActivity.this,
										SaleProgressActivity.class).putExtra(
										"order_no", map.get("order_no"))
										.putExtra("type", "1"));

							}
						} else if (map.get("order_status").equals("4")
								|| map.get("order_status").equals("5")) {
							if (map.get("order_s_status").equals("0")
									|| map.get("order_s_status").equals("1")) {
								startActivity(new Intent(
										MyReceiptActivity.this,
										AfterSale2Activity.class).putExtra(
										"order_no", map.get("order_no")));

							} else if (map.get("order_s_status").equals("3")) {
								startActivity(new Intent(
										MyReceiptActivity.this,
										SaleProgressActivity.class).putExtra(
										"order_no", map.get("order_no"))
										.putExtra("type", "2"));

							}
						}
					}
				});
		viewHead = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.view_buyandsellpage_head, null);
		RelativeLayout search = (RelativeLayout) viewHead
				.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// No query is sent; the button only gives feedback.
				showToatWithShort("搜索中..");
			}
		});
		lv_allorder.setAdapter(adapter);
		lv_allorder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns the shoplist map at that position; only its order_no is forwarded to the
				// detail screen.
				HashMap<String, String> map = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				startActivity(new Intent(MyReceiptActivity.this,
						MyOrderDeatilActivity.class).putExtra("order_no",
						map.get("order_no")));

			}
		});
		lv_allorder.setListener(new HDNetPullToRefreshListView.onRefresh() {

			@Override
			public void refresh() {
				// Zeroed so the increment in getList requests page 1, and isclear true makes the
				// reply replace the rows.
				page = 0;
				getList(true);
			}

			@Override
			public void loadMore() {
				// Continues from the current page; e.g. with page at 1 this asks for page 2 and
				// appends those rows.
				getList(false);
			}
		});

	}

	@Override
	public void regUIEvent() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the list is rebuilt from page 1 and shows
		// statuses changed in screens opened from here.
		page = 0;
		getList(true);
	}

	/**
	 * On code "1" the row map's order_status becomes "4", so goPay on that row afterwards opens
	 * OrderShopActivity. Other codes show msg from the reply, and a failed request shows a fixed
	 * toast.
	 */
	private void receive_good(final HashMap<String, String> map) {
		RequestParams params = new RequestParams();
		params.put("token",
				PreferenceUtil.getStringValue(getApplicationContext(), "token"));

		params.put("order_no", map.get("order_no"));

		HttpUtil.getClient().get("https://mall.example/api/account/order/receive_goods?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("确认收货失败");

					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在取消", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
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

					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}

				});

	}

	/**
	 * Posts the order number with the token, and a code "1" reply sets the row's status to "3" in
	 * place. A non-"1" code shows msg, while a failed request gives no message.
	 */
	private void cancal(final HashMap<String, String> map) {
		RequestParams params = new RequestParams();
		params.put("token",
				PreferenceUtil.getStringValue(getApplicationContext(), "token"));

		params.put("order_no", map.get("order_no"));

		HttpUtil.getClient().post("https://mall.example/api/aftersale/cancelorder?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);

					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在取消", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);

						if (response != null) {
							try {
								if (response.getString("code").equals("1")) {
									map.put("order_status", "3");
									adapter.notifyDataSetChanged();
								} else {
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

	/**
	 * Fetches one page of status "2" orders. Rows are replaced when isclear is true and appended
	 * otherwise, and the clear runs only once a non-null reply arrives.
	 */
	private void getList(final boolean isclear) {
		// Incremented before sending and rolled back in onFinish if the reply was not read.
		page++;
		RequestParams params = new RequestParams();
		params.put("token",
				PreferenceUtil.getStringValue(getApplicationContext(), "token"));
		params.put("page", page+"");
		params.put("order_status", "2");

		HttpUtil.getClient().get("https://mall.example/api/account/order/list?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);

					}

					// Set once the reply has been read, so onFinish can roll page back otherwise.
					private boolean loaded = false;

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在获取列表", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);

						if (response != null) {
							try {
								if (isclear) {
									shoplist.clear();
									adapter.notifyDataSetChanged();
								}
								list.clear();
								Log.e("response", response.toString());

								// A non-"1" code shows msg and adds nothing; with isclear true the
								// rows were already emptied above.
								if (response.getString("code").equals("1")) {

									JSONObject jsonObject = response
											.getJSONObject("data");

									JSONArray array = jsonObject
											.getJSONArray("order_list");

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
										map.put("total_amount", object.getString("total_amount"));
										map.put("order_s_status",
												object.getString("order_s_status"));
										map.put("payment_id",
												object.optString("payment_id"));
										list.add(map);
									}

									// Each row's value is looked up in item_arr by its order_no.
									// One absent key throws, which skips the copy below, leaves
									// loaded false and so also rolls page back.
									JSONObject json = jsonObject
											.getJSONObject("item_arr");

									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> map = list
												.get(i);

										map.put("value", json.getString(map
												.get("order_no")));
									}

									// Runs only after every row has its value, so a parse error
									// leaves shoplist without any of this page.
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> map = list
												.get(i);

										shoplist.add(map);
									}

									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response.getString("msg"));

								}
								// Reached for both code "1" and an error code, so either counts as
								// read; a JSONException skips this line.
								loaded = true;

							} catch (JSONException e) {

								e.printStackTrace();
							}

						}
						lv_allorder.onRefreshComplete();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
						lv_allorder.onRefreshComplete();
						// Example: page 2 has loaded and load-more sends page 3. If the request
						// fails or its JSON cannot be read, page returns to 2, so the next
						// load-more retries page 3.
						if (!loaded) {
							page--;
						}
					}

				});

	}

}
