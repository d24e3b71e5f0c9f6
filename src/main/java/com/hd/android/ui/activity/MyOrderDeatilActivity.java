/*
 * Shows the details of a single order, named by the "order_no" intent extra, and lets the user act
 * on it. initUI binds the views and calls getOrderInfo once. Its response fills the header text,
 * picks a status label and the text and visibility of the two action views tv_edit and tv_ok, and
 * inflates one row per purchased item into lin_order. The response also stores order_status and
 * order_s_status in fields. The click handlers cancel and goPay read those fields to choose which
 * screen to open or which request to send, so their result depends on the last successful load.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderDeatilActivity extends SwipeBackBaseActivity {
	/**
	 * tv_edit and tv_ok are the two action views; onSuccess sets their labels per state, and the
	 * branches of cancel and goPay follow the same state combinations.
	 */
	TextView tv_order_status, tv_name, tv_address, tv_order_no, tv_time,
			tv_price, tv_style, tv_number, tv_edit, tv_ok, pay_type;
	/**
	 * Read from the intent in initUI, sent with every request and passed as an extra to every
	 * screen this activity opens.
	 */
	String order_no = "";
	/**
	 * Holds one map per entry of item_info, keyed by field name; later passes in onSuccess add
	 * picture, title and property keys to the same maps.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Stays "0" until a load succeeds, so a click before then goes to the awaiting-payment branch
	 * of cancel and goPay.
	 */
	String order_status = "0";
	/**
	 * Sub-status read together with order_status to tell apart refund and after-sale states; also
	 * "0" until loaded.
	 */
	String order_s_status = "0";
	LinearLayout lin_call, lin_peisong, lin_order;

	@Override
	public void undateUI(Message msg) {

	}

	/**
	 * The views must be bound before getOrderInfo runs, because its response handler writes
	 * straight into them.
	 */
	@Override
	public void initUI() {
		setContentView(R.layout.activity_order_detail);
		order_no = this.getIntent().getStringExtra("order_no");
		tv_order_status = (TextView) findViewById(R.id.tv_order_status);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_order_no = (TextView) findViewById(R.id.tv_order_no);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_style = (TextView) findViewById(R.id.tv_style);
		pay_type = (TextView) findViewById(R.id.pay_type);
		tv_number = (TextView) findViewById(R.id.tv_number);
		tv_edit = (TextView) findViewById(R.id.tv_edit);
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		lin_call = (LinearLayout) findViewById(R.id.lin_call);
		lin_peisong = (LinearLayout) findViewById(R.id.lin_peisong);
		lin_order = (LinearLayout) findViewById(R.id.lin_order);
		getOrderInfo();
	}

	/**
	 * Sends a GET with the stored token and order_no. The progress dialog opens in onStart and
	 * closes in onFinish, so it closes after both success and failure. onFailure only calls super,
	 * so a network failure leaves the views as the layout defines them and shows no message.
	 */
	private void getOrderInfo() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(
				getApplicationContext(), "token"));
		params.put("order_no", order_no);

		HttpUtil.getClient().get(
				"https://mall.shop.example/api/account/order/detail?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在获取", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								// A code of "1" means the data can be used. Any other code shows
								// the server's msg. A missing key throws JSONException, which the
								// catch turns into a generic toast.
								if (response.getString("code").equals("1")) {
									Log.e("response", response.toString());
									JSONObject json = response
											.getJSONObject("data");
									tv_order_no.setText("订单编号:"
											+ json.getString("order_no"));
									tv_time.setText(json.getString("create_at"));
									tv_price.setText("￥"
											+ json.getString("total_amount"));
									order_status = json
											.getString("order_status");
									order_s_status = json
											.getString("order_s_status");
									// optString gives an empty string when payment_id is absent,
									// so neither branch matches and pay_type keeps its layout
									// text.
									if (json.optString("payment_id").equals("1")) {
										pay_type.setText("实付款(不含运费)");
									} else if (json.optString("payment_id")
											.equals("2")) {
										pay_type.setText("货到付款(不含运费)");
									}
									// Chooses the status label and button states from
									// order_status. For example, status "4" with sub-status "3"
									// shows the after-sale label, "查看进度" on tv_edit and "评价" on
									// tv_ok. A combination that is not listed, such as status "4"
									// with sub-status "2", leaves both buttons as the layout or an
									// earlier state set them.
									if (json.getString("order_status").equals(
											"0")) {
										tv_order_status.setText("等待付款");
										tv_edit.setText("取消订单");
										tv_ok.setText("去支付");
										tv_edit.setVisibility(View.VISIBLE);
										tv_ok.setVisibility(View.VISIBLE);
									} else if (json.getString("order_status")
											.equals("1")) {
										// For a paid order, online payment ("1") offers either
										// cancelling or viewing refund progress, depending on the
										// sub-status. Cash on delivery ("2") hides both buttons.
										if (json.optString("payment_id").equals(
												"1")) {
											if (order_s_status.equals("0")) {
												tv_order_status.setText("已付款");
												tv_edit.setText("取消订单");
												tv_edit.setVisibility(View.VISIBLE);
												tv_ok.setVisibility(View.GONE);
											} else if (order_s_status
													.equals("1")
													|| order_s_status
															.equals("2")) {
												tv_order_status
														.setText("已申请退款");
												tv_edit.setText("查看进度");
												tv_edit.setVisibility(View.VISIBLE);
												tv_ok.setVisibility(View.GONE);
											}
										} else if (json.optString("payment_id")
												.equals("2")) {
											tv_order_status.setText("已付款");
											tv_edit.setVisibility(View.GONE);
											tv_ok.setVisibility(View.GONE);
										}
									} else if (json.getString("order_status")
											.equals("2")) {
										tv_order_status.setText("待收货");
										tv_edit.setVisibility(View.GONE);
										tv_ok.setVisibility(View.VISIBLE);
										tv_ok.setText("确认收货");
									} else if (json.getString("order_status")
											.equals("3")) {
										tv_order_status.setText("订单已取消");
										tv_edit.setVisibility(View.GONE);
										tv_ok.setVisibility(View.GONE);
									} else if (json.getString("order_status")
											.equals("4")) {
										if (order_s_status.equals("0")
												|| order_s_status.equals("1")
												|| order_s_status.equals("4")
												|| order_s_status.equals("5")
												|| order_s_status.equals("6")) {
											tv_order_status.setText("订单未评价");
											tv_edit.setText("申请售后");
											tv_edit.setVisibility(View.VISIBLE);
											tv_ok.setVisibility(View.VISIBLE);
											tv_ok.setText("评价");
										} else if (order_s_status.equals("3")) {
											tv_order_status.setText("已申请售后");
											tv_edit.setText("查看进度");
											tv_edit.setVisibility(View.VISIBLE);
											tv_ok.setVisibility(View.VISIBLE);
											tv_ok.setText("评价");
										}
									} else if (json.getString("order_status")
											.equals("5")) {
										if (order_s_status.equals("0")
												|| order_s_status.equals("1")
												|| order_s_status.equals("4")
												|| order_s_status.equals("5")
												|| order_s_status.equals("6")) {
											tv_order_status.setText("订单已完成");
											tv_edit.setText("申请售后");
											tv_edit.setVisibility(View.VISIBLE);
											tv_ok.setVisibility(View.GONE);
										} else if (order_s_status.equals("3")) {
											tv_order_status.setText("已申请售后");
											tv_edit.setText("查看进度");
											tv_edit.setVisibility(View.VISIBLE);
											tv_ok.setVisibility(View.GONE);
										}
									} else if (json.getString("order_status")
											.equals("6")) {
										tv_order_status.setText("订单取消中");
										tv_edit.setVisibility(View.GONE);
										tv_ok.setText("查看进度");
										tv_ok.setVisibility(View.VISIBLE);
									} else if (json.getString("order_status")
											.equals("7")) {
										tv_order_status.setText("订单售后中");
										tv_edit.setVisibility(View.GONE);
										tv_ok.setText("查看进度");
										tv_ok.setVisibility(View.VISIBLE);
									}
									// Only the first pkg_info entry is used. An empty array throws
									// JSONException, which skips the rest of the method, including
									// the item rows, while keeping the text already set above.
									JSONArray address = json
											.getJSONArray("pkg_info");
									JSONObject address_json = address
											.getJSONObject(0);
									tv_name.setText(address_json
											.getString("first_name")
											+ "  "
											+ address_json.getString("phone"));
									tv_address.setText(address_json
											.getString("g_state")
											+ address_json
													.getString("g_city")
											+ address_json
													.getString("g_county")
											+ address_json
													.getString("address1"));
									tv_style.setText(address_json
											.getString("delivery_name"));
									tv_number.setText(address_json
											.getString("express_no"));

									// Items are collected first and then joined with lookup
									// objects keyed by product_id or sku_id. A key missing from
									// any lookup throws and stops every later pass.
									JSONArray item_info = json
											.getJSONArray("item_info");
									for (int i = 0; i < item_info.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject json1 = item_info
												.getJSONObject(i);
										map.put("order_no",
												json1.getString("order_no"));
										map.put("item_num",
												json1.getString("item_num"));
										map.put("price",
												json1.getString("price"));
										map.put("sku_id",
												json1.getString("sku_id"));
										map.put("product_id",
												json1.getString("product_id"));
										list.add(map);
									}
									// product_list maps product_id to an object that carries the
									// picture URL for the row image.
									JSONObject product_list = json
											.getJSONObject("product_list");
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> hashMap = list
												.get(i);
										JSONObject product_json = product_list
												.getJSONObject(hashMap
														.get("product_id"));
										hashMap.put("pic_url", product_json
												.getString("pic_url"));
									}
									JSONObject pd_title_list = json
											.getJSONObject("pd_title_list");
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> hashMap = list
												.get(i);
										JSONObject pd_title_json = pd_title_list
												.getJSONObject(hashMap
														.get("product_id"));
										hashMap.put("main_title",
												pd_title_json
														.getString("main_title"));
									}
									// pd_sku_list maps sku_id to properties_id. properties_id is a
									// ";"-separated list of "propertyId:valueId" pairs that the
									// next three passes parse.
									JSONObject pd_sku_list = json
											.getJSONObject("pd_sku_list");
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> hashMap = list
												.get(i);
										JSONObject pd_sku_json = pd_sku_list
												.getJSONObject(hashMap
														.get("sku_id"));
										hashMap.put("properties_id",
												pd_sku_json
														.getString("properties_id"));

									}
									// For each pair, this pass stores the property name under the
									// property id as its own key. For example, properties_id
									// "7:21;8:30" yields keys "7" and "8" holding the names of
									// those properties.
									JSONObject propname = json.getJSONObject(
											"prop").getJSONObject("propname");
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> hashMap = list
												.get(i);
										String value = hashMap.get(
												"properties_id").toString();
										String[] split = value.split(";");
										for (int j = 0; j < split.length; j++) {
											String[] split2 = split[j]
													.split(":");
											JSONObject propname_json = propname
													.getJSONObject(split2[0]);
											hashMap.put(split2[0],
													propname_json
															.getString("p_name"));
										}
									}
									// Looks up each value id inside this product's propvalue
									// object and appends ":" plus p_value to the name stored in
									// the previous pass. It must run after that pass, because it
									// concatenates onto that entry; "7" then holds something like
									// "Color:Red".
									JSONObject propvalue = json.getJSONObject(
											"prop").getJSONObject("propvalue");
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> hashMap = list
												.get(i);
										JSONObject propvalue_json = propvalue
												.getJSONObject(hashMap
														.get("product_id"));
										String propertys = hashMap.get(
												"properties_id").toString();
										String[] split2 = propertys.split(";");
										for (int j = 0; j < split2.length; j++) {
											String[] split3 = split2[j]
													.split(":");
											JSONObject propvalue_json_value = propvalue_json
													.getJSONObject(split3[1]);
											hashMap.put(
													split3[0],
													hashMap.get(split3[0])
															+ ":"
															+ propvalue_json_value
																	.getString("p_value"));
										}
									}
									// Joins the "name:value" entries in properties_id order, each
									// followed by two spaces. Continuing the example, "value"
									// becomes "Color:Red  Size:L  ", which is shown as the row's
									// title text.
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> hashMap = list
												.get(i);
										String value = hashMap.get("properties_id").toString();
										String[] split = value.split(";");
										// Resets "value" to empty first so that the concatenation
										// below does not start from a missing entry.
										hashMap.put("value", "");
										for (int j = 0; j < split.length; j++) {
											String string = split[j];
											String[] split2 = string.split(":");
											hashMap.put("value", hashMap.get("value")+ hashMap.get(split2[0]) +"  ");
										}
									}
									// Clears the container before adding rows so the rows match
									// list.
									lin_order.removeAllViews();
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> h = list.get(i);
										// Inflated with no parent; each row is attached to
										// lin_order at the end of the loop.
										View view_order = LayoutInflater.from(
												MyOrderDeatilActivity.this)
												.inflate(
														R.layout.view_orderdetail,
														null);
										ImageView image1 = (ImageView) view_order
												.findViewById(R.id.image1);
										TextView good_name = (TextView) view_order
												.findViewById(R.id.good_name);
										TextView title = (TextView) view_order
												.findViewById(R.id.title);
										TextView price = (TextView) view_order
												.findViewById(R.id.price);
										TextView num = (TextView) view_order
												.findViewById(R.id.num);
										// 拿到imageloader图片
										ApplicationContext.imageLoader.displayImage(
												h.get("pic_url"), image1,
												ApplicationContext.options);
										good_name.setText(h.get("main_title"));
										title.setText(h.get("value"));
										price.setText("￥" + h.get("price"));
										num.setText("x" + h.get("item_num"));
										lin_order.addView(view_order);
									}
								} else {
									showToatWithShort(response.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToatWithShort("订单信息获取失败");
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
	 * Acts on tv_edit's current meaning. An unpaid order is cancelled by request. For a paid order
	 * with sub-status "0", AfterSaleActivity opens; with sub-status "1" or "2", refund progress
	 * opens with type "1". For statuses "4" and "5", AfterSale2Activity opens, or after-sale
	 * progress opens with type "2". Any other state does nothing.
	 */
	public void cancel(View view) {
		// The cancel request is sent immediately, with no confirmation dialog.
		if (order_status.equals("0")) {
			cancal();
		} else if (order_status.equals("1")) {
			if (order_s_status.equals("0")) {
				// 申请售后
				startActivity(new Intent(MyOrderDeatilActivity.this,
						AfterSaleActivity.class).putExtra("order_no", order_no));
			} else if (order_s_status.equals("1") || order_s_status.equals("2")) {
				// 查看进度
				startActivity(new Intent(MyOrderDeatilActivity.this,
						SaleProgressActivity.class).putExtra("order_no",
						order_no).putExtra("type", "1"));
			}
		} else if (order_status.equals("4") || order_status.equals("5")) {
			if (order_s_status.equals("0") || order_s_status.equals("1")
					|| order_s_status.equals("4") || order_s_status.equals("5")
					|| order_s_status.equals("6")) {
				// "申请售后"
				startActivity(new Intent(MyOrderDeatilActivity.this,
						AfterSale2Activity.class).putExtra("order_no", order_no));
			} else if (order_s_status.equals("3")) {
				// "查看进度"
				startActivity(new Intent(MyOrderDeatilActivity.this,
						SaleProgressActivity.class).putExtra("order_no",
						order_no).putExtra("type", "2"));
			}
		}
	}

	/**
	 * Acts on tv_ok's current meaning: pay, confirm receipt, review, or view progress. The
	 * progress type is "1" for the cancelling state "6" and "2" for the after-sale state "7".
	 * Status "5" has no branch, matching onSuccess, which hides tv_ok for that status.
	 */
	public void goPay(View view) {
		if (order_status.equals("0")) {
			// "去支付"
			startActivity(new Intent(MyOrderDeatilActivity.this,
					OrderPayTActivity.class).putExtra("order_no", order_no));
			// Finishing here means that going back from the payment screen does not return to this
			// screen.
			finish();
		} else if (order_status.equals("2")) {
			// "确认收货"
			receive_good();
		} else if (order_status.equals("4")) {
			// "评价"
			startActivity(new Intent(MyOrderDeatilActivity.this,
					OrderShopActivity.class).putExtra("order_no", order_no));
		} else if (order_status.equals("6")) {
			// "查看进度"
			startActivity(new Intent(MyOrderDeatilActivity.this,
					SaleProgressActivity.class).putExtra("order_no", order_no)
					.putExtra("type", "1"));
		} else if (order_status.equals("7")) {
			// "查看进度"
			startActivity(new Intent(MyOrderDeatilActivity.this,
					SaleProgressActivity.class).putExtra("order_no", order_no)
					.putExtra("type", "2"));
		}
	}

	/**
	 * Sends the confirm-receipt GET. On code "1" the activity closes. Another code shows the
	 * server's msg, and a network failure shows a fixed failure toast.
	 */
	private void receive_good() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(
				getApplicationContext(), "token"));
		params.put("order_no", order_no);

		HttpUtil.getClient().get(
				"https://mall.shop.example/api/account/order/receive_goods?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {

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
									finish();
								} else {
									showToatWithShort(response
											.getString("msg"));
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
	 * Sends the cancel request as a POST. On code "1" the activity closes, and another code shows
	 * msg. onFailure only calls super, so a network failure shows no message.
	 */
	private void cancal() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(
				getApplicationContext(), "token"));
		params.put("order_no", order_no);
	
		HttpUtil.getClient().post(
				"https://mall.shop.example/api/aftersale/cancelorder?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {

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
									finish();
								} else {
									showToatWithShort(response
											.getString("msg"));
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

	@Override
	public void regUIEvent() {

	}

	/**
	 * Shows a confirmation dialog with the support line. Confirming starts ACTION_CALL, which on
	 * Android places the call directly instead of opening the dialer and needs the CALL_PHONE
	 * permission.
	 */
	public void call(View view) {
		new BaseDialog(MyOrderDeatilActivity.this, "联系客服",
				"客服热线\n000-00000000",
				new BaseDialog.OnBtnSureClick() {

					@Override
					public void onSureClick() {
						Intent intent = new Intent(Intent.ACTION_CALL,
							    Uri.parse("tel:000-00000000"));
						startActivity(intent);
					}
				}, true).show();

	}
}
