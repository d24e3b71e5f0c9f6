/*
 * Shows the user's orders fetched with order_status "0" in a pull-to-refresh list, and routes each
 * row's two action buttons to other screens or to server calls that update the row in place.
 * getList fills shoplist, the list that backs MyAllorderListAdapter. It replaces the rows on
 * onResume or pull-down and appends them on load-more, and the page field tracks which page to ask
 * for next. receive_good and cancal each send one order number. When the server answers code "1",
 * they rewrite order_status in the same map the adapter holds, so that row redraws without a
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
 * Description：待支付订单列表
 * 
 */
public class MyPaymentActivity extends SwipeBackBaseActivity {
	/**
	 * List view that drives loading: its refresh and loadMore callbacks call getList, and each
	 * reply ends with onRefreshComplete on it.
	 */
	HDNetPullToRefreshListView lv_allorder;
	MyAllorderListAdapter adapter;
	TextView title;

	/**
	 * Rows shown by the adapter, which is handed this exact list object in initUI, so it is
	 * cleared and appended in place and never reassigned.
	 */
	ArrayList<HashMap<String, String>> shoplist = new ArrayList<HashMap<String, String>>();
	/**
	 * Scratch buffer for one page of parsed orders; cleared on every reply and copied into
	 * shoplist only after every row has received its value entry.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Header inflated in initUI; its search button only shows a toast.
	 */
	private LinearLayout viewHead;
	/**
	 * Last page requested that got an answer. getList increments before sending, so resetting to 0 makes the next
	 * request page 1, and each load-more then asks for 2, 3 and so on.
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
		title.setText("待支付");

		lv_allorder = (HDNetPullToRefreshListView) findViewById(R.id.shop_list);
		// Both callbacks branch on the row's order_status string, and cancel also on
		// order_s_status; a value with no matching branch does nothing. Every branch either passes
		// order_no to another activity or hands the row map itself to a request method.
		adapter = new MyAllorderListAdapter(shoplist,
				getApplicationContext(),
				new MyAllorderListAdapter.onCliCkCallBack() {

					@Override
					public void goPay(HashMap<String, String> map) {
						
						// "0" opens OrderPayTActivity, "2" confirms receipt in place, "4" opens
						// OrderShopActivity, and "6" and "7" both open SaleProgressActivity, told
						// apart only by the type extra "1" or "2".
						if (map.get("order_status").equals("0")) {
							startActivity(new Intent(MyPaymentActivity.this,
									OrderPayTActivity.class).putExtra(
									"order_no", map.get("order_no")));

						} else if (map.get("order_status").equals("2")) {
							receive_good(map);
						} else if (map.get("order_status").equals("4")) {
							startActivity(new Intent(MyPaymentActivity.this,
									OrderShopActivity.class).putExtra(
									"order_no", map.get("order_no")));

						} else if (map.get("order_status").equals("6")) {
							startActivity(new Intent(MyPaymentActivity.this,
									SaleProgressActivity.class)
									.putExtra("order_no", map.get("order_no"))
									.putExtra("type", "1"));

						} else if (map.get("order_status").equals("7")) {
							startActivity(new Intent(MyPaymentActivity.this,
									SaleProgressActivity.class)
									.putExtra("order_no", map.get("order_no"))
									.putExtra("type", "2"));

						}
					}

					@Override
					public void cancel(HashMap<String, String> map) {

						// "0" cancels through the server; "1", "4" and "5" choose an after-sale
						// screen from order_s_status, e.g. status "4" with order_s_status "3"
						// opens SaleProgressActivity with type "2", while "4" with "1" does
						// nothing.
						if (map.get("order_status").equals("0")) {
							cancal(map);

						} else if (map.get("order_status").equals("1")) {
							if (map.get("order_s_status").equals("0")) {
								startActivity(new Intent(
										MyPaymentActivity.this,
										AfterSaleActivity.class).putExtra(
										"order_no", map.get("order_no")));

							} else if (map.get("order_s_status").equals("1")
									|| map.get("order_s_status").equals("2")) {
								startActivity(new Intent(
										MyPaymentActivity.this,
										SaleProgressActivity.class).putExtra(
										"order_no", map.get("order_no"))
										.putExtra("type", "1"));

							}
						} else if (map.get("order_status").equals("4")
								|| map.get("order_status").equals("5")) {
							if (map.get("order_s_status").equals("0")) {
								startActivity(new Intent(
										MyPaymentActivity.this,
										AfterSale2Activity.class).putExtra(
										"order_no", map.get("order_no")));

							} else if (map.get("order_s_status").equals("3")) {
								startActivity(new Intent(
										MyPaymentActivity.this,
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
		// Only shows a toast; no search request is made.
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
				// The item is the HashMap from shoplist at that position, cast back so its
				// order_no can be read.
				HashMap<String, String> map = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				startActivity(new Intent(MyPaymentActivity.this,
						MyOrderDeatilActivity.class).putExtra("order_no",
						map.get("order_no")));

			}
		});
		lv_allorder.setListener(new HDNetPullToRefreshListView.onRefresh() {

			@Override
			public void refresh() {
				// Reset so getList's increment asks for page 1 and, with isclear true, replaces
				// the rows instead of adding to them.
				page = 0;
				getList(true);
			}

			@Override
			public void loadMore() {
				// No reset: page keeps its last value, so after pages 1 and 2 have loaded this
				// requests page 3 and appends.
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
		// Reloads from page 1 whenever the activity returns to the foreground, so status changes
		// made in screens started from here appear on return.
		page = 0;
		getList(true);
	}

	/**
	 * Sends the row's order_no with the stored token. On code "1" it sets that same map's
	 * order_status to "4" and redraws, so the row's buttons then follow the "4" branches. Any
	 * other code shows the server's msg, and a network failure shows a fixed toast.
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
	 * Posts the row's order_no with the token. Code "1" marks the row "3" in place, and other
	 * codes show msg. A network failure only ends with the dialog being dismissed.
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
	 * Requests the next page of status "0" orders; isclear true empties the current rows, while
	 * false appends to them. The clearing happens inside onSuccess rather than before sending, so
	 * a refresh whose request fails leaves the old rows on screen.
	 */
	private void getList(final boolean isclear) {
		// The page number is incremented before the request and stepped back if no reply arrives.
		page++;
		RequestParams params = new RequestParams();
		params.put("token",
				PreferenceUtil.getStringValue(getApplicationContext(), "token"));
		params.put("page", page+"");
		params.put("order_status", "0");

		HttpUtil.getClient().get("https://mall.example/api/account/order/list?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					// Set on any successful HTTP reply before parsing, so a reply whose JSON fails
					// to parse still keeps page advanced; only a failed request rolls it back.
					private boolean replied = false;

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);

					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在获取列表", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						replied = true;

						if (response != null) {
							try {
								if (isclear) {
									shoplist.clear();
									adapter.notifyDataSetChanged();
								}
								list.clear();
								Log.e("response", response.toString());

								// Any code other than "1" shows msg and leaves shoplist as it is,
								// which is already empty when isclear was true.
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

									// item_arr is an object keyed by order number, and each row's
									// value is its entry. A missing key makes getString throw, so
									// none of this page is copied into shoplist and the catch
									// shows the failure toast.
									JSONObject json = jsonObject
											.getJSONObject("item_arr");

									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> map = list
												.get(i);

										map.put("value", json.getString(map
												.get("order_no")));
									}

									// Copying only after both loops finish means shoplist never
									// receives a half-built page.
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> map = list
												.get(i);

										shoplist.add(map);
									}

									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response.getString("msg"));

								}

							} catch (JSONException e) {

								e.printStackTrace();
								showToatWithShort("获取列表失败");
							}

						}
						lv_allorder.onRefreshComplete();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
						lv_allorder.onRefreshComplete();
						// Worked case: pages 1 and 2 have loaded and load-more raises page to 3.
						// The request fails, onSuccess never runs, and page drops back to 2, so
						// the next load-more asks for 3 again.
						if (!replied) {
							page--;
						}
					}

				});

	}

}
