/*
 * Shows an order confirmation screen for the cart lines passed in the intent's "data" extra, then
 * places the order. initUI turns those lines into a buy_goods query and calls getOrderList, whose
 * callback parses the prices, property names and values into the data maps, adds one row per item,
 * and fills the totals, the default address and the delivery option. The address can be swapped
 * through SelAddressActivity, and the radio group sets payment_id. gopay then either hands off to
 * OrderPayActivity or runs check_pay_res and then submit. The fields address_id, delivery_id and
 * payment_id carry state between these steps.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopOrderActivity extends SwipeBackBaseActivity {

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_goods_order);

		googinfo = (LinearLayout) findViewById(R.id.googinfo);
		allmoney = (TextView) findViewById(R.id.allmoney);
		zkmoney = (TextView) findViewById(R.id.zk_money);
		delivery_name = (TextView) findViewById(R.id.delivery_name);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_address = (TextView) findViewById(R.id.tv_address);
		et_content = (EditText) findViewById(R.id.et_content);
		group_style = (RadioGroup) findViewById(R.id.group_style);

		// The extra must hold a list of maps, each with sku_id and quantity; if the extra is
		// absent, list is null and the loop below throws.
		list = (ArrayList<HashMap<String, String>>) getIntent()
				.getSerializableExtra("data");
		// Two lines, sku 11 with quantity 2 and sku 12 with quantity 1, give
		// "buy_goods[11]=2&buy_goods[12]=1", with "&" only between entries.
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			buffer.append("buy_goods[" + map.get("sku_id") + "]="
					+ map.get("quantity"));
			if (i < list.size() - 1) {
				buffer.append("&");
			}
		}

		// This runs after the views are bound and buffer is built, because the request URL reads
		// buffer and the response callback writes into those views.
		getOrderList();

		group_style.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only these two ids change payment_id, so the field keeps its default of 1 until
				// the user picks. gopay sends 1 to OrderPayActivity and 2 to check_pay_res.
				switch (checkedId) {
				case R.id.rb_online:
					payment_id = 1;
					break;
				case R.id.rb_no:
					payment_id = 2;
					break;
				}
			}
		});
	}

	/**
	 * The token goes in the POST body and the cart lines go in the query string that initUI built.
	 */
	private void getOrderList() {
		RequestParams params = new RequestParams();
		params.put("token",
				PreferenceUtil.getStringValue(ShopOrderActivity.this, "token"));
		HttpUtil.getClient().post(
				"http://mall.example/api/account/order/confirm?"
						+ buffer.toString() + "&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在提交请求", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								Log.e("response", response.toString());
								// A code of "1" means success; any other code shows the server's
								// msg instead.
								if (response.getString("code").equals("1")) {
									JSONObject object = response
											.getJSONObject("data");
									JSONObject product_info = object
											.getJSONObject("product_info");
									// The loop walks the intent's list rather than the response,
									// so every sku_id must be a key in product_info; otherwise
									// getJSONObject throws and the rest of the parsing is skipped
									// by the catch.
									for (int i = 0; i < list.size(); i++) {
										HashMap<String, String> map = list
												.get(i);
										JSONObject info = product_info
												.getJSONObject(map.get("sku_id"));
										HashMap<String, String> datamap = new HashMap<String, String>();
										datamap.put("price",
												info.getString("price"));
										datamap.put("sku_id",
												info.getString("sku_id"));
										datamap.put("product_id",
												info.getString("product_id"));
										datamap.put(
												"properties_id",
												info.getString("properties_id"));
										datamap.put("pic_url",
												info.getString("pic_url"));
										datamap.put("original_price",
												info.getString("original_price"));
										datamap.put("main_title",
												info.getString("main_title"));
										datamap.put("sub_title",
												info.getString("sub_title"));
										datamap.put("count",
												info.getString("count"));
										// The per-item discount is count times diff_price. For
										// example, count "3" and diff_price "1.5" store "4.5".
										// count must parse as an int.
										datamap.put(
												"zk_money",
												(Integer.parseInt(info
														.getString("count")) * Double
														.parseDouble(info
																.getString("diff_price")))
														+ "");
										data.add(datamap);
									}
									JSONObject prop = object
											.getJSONObject("prop");
									JSONObject propname = prop
											.getJSONObject("propname");
									// properties_id holds "nameId:valueId" pairs joined by ";".
									// This first pass stores the property name under its nameId
									// key.
									for (int i = 0; i < data.size(); i++) {
										HashMap<String, String> datamap = data
												.get(i);
										String[] key = datamap.get(
												"properties_id").split(";");
										for (int j = 0; j < key.length; j++) {
											String[] key2 = key[j].split(":");
											JSONObject object2 = propname
													.getJSONObject(key2[0]);
											datamap.put(key2[0],
													object2.getString("p_name"));
										}
									}
									JSONObject propvalue = prop
											.getJSONObject("propvalue");
									// Values are looked up per product_id and appended to the
									// name. With properties_id "5:9", name 5 "Color" and value 9
									// "Red", the entry "5" becomes "Color:Red".
									for (int i = 0; i < data.size(); i++) {
										HashMap<String, String> datamap = data
												.get(i);
										JSONObject jsonObject2 = propvalue
												.getJSONObject(datamap
														.get("product_id"));
										String[] key = datamap.get(
												"properties_id").split(";");
										for (int j = 0; j < key.length; j++) {
											String[] key2 = key[j].split(":");
											JSONObject object2 = jsonObject2
													.getJSONObject(key2[1]);
											datamap.put(
													key2[0],
													datamap.get(key2[0])
															+ ":"
															+ object2.getString("p_value"));
										}
									}
									// The third pass joins the pairs in properties_id order, each
									// followed by two spaces, e.g. "Color:Red  Size:L  ". The row
									// title shows this text.
									for (int i = 0; i < data.size(); i++) {
										HashMap<String, String> datamap = data
												.get(i);
										String[] key = datamap.get(
												"properties_id").split(";");
										datamap.put("value", "");
										for (int j = 0; j < key.length; j++) {
											String[] key2 = key[j].split(":");
											datamap.put(
													"value",
													datamap.get("value")
															+ datamap
																	.get(key2[0])
															+ "  ");
										}
									}
									// product_price goes through Double, so a value of "12" is
									// shown as "12.0".
									allmoney.setText(""
											+ Double.parseDouble(object
													.getString("product_price")));
									for (int i = 0; i < data.size(); i++) {
										HashMap<String, String> map = data
												.get(i);
										// Adds every item's zk_money into the zk_money field.
										zk_money += Double.parseDouble(map
												.get("zk_money"));
									}
									// This rounds to two decimals, e.g. 4.456 becomes
									// Math.round(445.6)=446 and then 4.46.
									zkmoney.setText(Math.round(zk_money * 100) / 100.0 + "");

									for (int i = 0; i < data.size(); i++) {
										HashMap<String, String> map = data
												.get(i);
										// Inflates one lin_buy_shop row per item and appends it to
										// googinfo in data order.
										View view = LinearLayout
												.inflate(
														ShopOrderActivity.this,
														R.layout.lin_buy_shop,
														null);
										ImageView image = (ImageView) view
												.findViewById(R.id.image);
										TextView good_name = (TextView) view
												.findViewById(R.id.good_name);
										TextView title = (TextView) view
												.findViewById(R.id.title);
										TextView price = (TextView) view
												.findViewById(R.id.price);
										TextView old_price = (TextView) view
												.findViewById(R.id.old_price);
										TextView tv_num = (TextView) view
												.findViewById(R.id.tv_num);
										ApplicationContext.imageLoader.displayImage(
												map.get("pic_url"), image,
												ApplicationContext.options);
										good_name.setText(map
												.get("main_title") + " "
												+ map.get("sub_title"));
										title.setText(map.get("value"));
										price.setText("￥" + map.get("price"));
										old_price.setText("￥"
												+ map.get("original_price"));
										old_price.getPaint().setFlags(
												Paint.STRIKE_THRU_TEXT_FLAG
														| Paint.ANTI_ALIAS_FLAG);
										tv_num.setText("x " + map.get("count"));
										googinfo.addView(view);
									}
									// 查询默认地址
									if (object.has("default_address")) {
										JSONObject address = object
												.getJSONObject("default_address");
										tv_name.setText(address
												.getString("address_name"));
										tv_phone.setText(address
												.getString("address_mobile_phone"));
										tv_address.setText(address
												.getString("address_state")
												+ address
														.getString("address_city")
												+ address
														.getString("address_county")
												+ address
														.getString("address_street"));
										address_id = address
												.getString("address_book_id");
									}
									// 快递json
									JSONArray array = object
											.getJSONArray("deliver_info");
									JSONObject jsonObject = array
											.getJSONObject(0);
									delivery_id = jsonObject.optString(
											"delivery_id");
									delivery_name.setText(jsonObject
											.getString("delivery_name"));
								} else {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// A JSONException at any step ends the parsing. If no address has
								// been set by then, placeholder texts are shown in the address
								// fields.
								if (address_id.equals("-1")) {
									tv_name.setText("暂无收货人");
									tv_phone.setText("");
									tv_address.setText("请添加收货地址");
								}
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
	 * Opens SelAddressActivity with the current address_id under request code 1, which
	 * onActivityResult checks for.
	 */
	public void address(View v) {
		startActivityForResult(new Intent(ShopOrderActivity.this,
				SelAddressActivity.class).putExtra("id", address_id), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with result code 2 is handled. The returned "data" map must contain the
		// address fields, and it replaces both the displayed address and address_id.
		if (requestCode == 1 && resultCode == 2) {
			HashMap<String, String> map = (HashMap<String, String>) data
					.getSerializableExtra("data");
			tv_name.setText(map.get("address_name"));
			tv_phone.setText(map.get("address_mobile_phone"));
			tv_address.setText(map.get("address_state") + map.get("address_city")
					+ map.get("address_county") + map.get("address_street"));
			address_id = map.get("address_book_id");
		}
	}

	public void gopay(View v) {
		// "-1" means no address has been chosen. The confirm dialog text is taken from the
		// displayed name, phone and address.
		if (address_id.equals("-1")) {
			showToatWithShort("请添加收货地址");
		} else {
			new BaseDialog(ShopOrderActivity.this, "确认收货地址", tv_name.getText()
					+ " " + tv_phone.getText() + "\n" + tv_address.getText(),
					new BaseDialog.OnBtnSureClick() {

						@Override
						public void onSureClick() {
							// Online payment passes the original intent list (not the parsed
							// data), the address, the remark and the delivery id, then closes this
							// screen.
							if (payment_id == 1) {
								startActivity(new Intent(ShopOrderActivity.this,
										OrderPayActivity.class)
										.putExtra("data", list)
										.putExtra("address_id", address_id)
										.putExtra(
												"buyer_remark",
												et_content.getText().toString()
														.toString())
										.putExtra("delivery_id", delivery_id));
								finish();
							} else if (payment_id == 2) {
								check_pay_res(address_id);
							}
						}
					}, false).show();
		}
	}

	/**
	 * The address is checked on the server first, and submit only runs when the response code is
	 * "1".
	 */
	private void check_pay_res(String address_id) {
		RequestParams params = new RequestParams();
		params.put(
				"token",
				PreferenceUtil.getStringValue(
						ShopOrderActivity.this.getApplicationContext(), "token"));
		params.put("address_book_id", address_id);

		HttpUtil.getClient().get(
				"http://mall.example/api/account/address/check_after_pay_res?&v=3.0.2&p=android",
				params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("请稍后", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								if (response.getString("code").equals("1")) {
									submit();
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

	private void submit() {
		// This local buffer hides the field of the same name. It rebuilds the item query using the
		// itemids[...] key instead of buy_goods.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			buffer.append("itemids[" + map.get("sku_id") + "]="
					+ map.get("quantity"));
			if (i < list.size() - 1)
				buffer.append("&");
		}
		// the remark is user text and must be encoded to stay one query value
		String remark = et_content.getText().toString().toString();
		// If encoding fails, the remark is sent as it was typed.
		try {
			remark = URLEncoder.encode(remark, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// payment_id is always 2 in this URL because submit is only reached from the payment_id 2
		// branch. The token goes in the query here, not in the body.
		String url = "http://mall.example/api/account/order/add?token="
				+ PreferenceUtil.getStringValue(ShopOrderActivity.this, "token")
				+ "&" + buffer.toString() + "&addressid=" + address_id
				+ "&payment_id=2&buyer_remark="
				+ remark + "&delivery_id="
				+ delivery_id + "&v=3.0.2&p=android";
		HttpUtil.getClient().post(url, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
			}

			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在提交订单", true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (response != null) {
					try {
						Log.e("asdasd", response.toString());
						// On success the full response JSON goes to NoPayOrderActivity as a
						// string, and this screen finishes.
						if (response.getString("code").equals("1")) {
							startActivity(new Intent(ShopOrderActivity.this
									.getApplicationContext(),
									NoPayOrderActivity.class).putExtra("data",
									response.toString()));
							finish();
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
	 * Cart lines from the intent. They are read by initUI, the response parser, submit and the
	 * OrderPayActivity hand-off.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	private EditText et_content;
	private TextView tv_name, tv_phone, tv_address;
	LinearLayout googinfo;
	TextView allmoney, zkmoney, delivery_name;

	/**
	 * Display maps with one per item, in list order, filled only by getOrderList's callback.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	StringBuffer buffer = new StringBuffer();
	/**
	 * The discount total shown in zkmoney; only getOrderList's callback adds to it.
	 */
	double zk_money = 0.00;

	/**
	 * "-1" means no shipping address yet. A default address from the response or a result from
	 * SelAddressActivity replaces it.
	 */
	String address_id = "-1";

	RadioGroup group_style;
	/**
	 * Stays "1" until the first deliver_info entry overwrites it.
	 */
	String delivery_id = "1";
	private int payment_id = 1;
}
