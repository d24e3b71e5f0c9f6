/*
 * Shows the shopping cart as a list of string maps, one per cart line, kept in shopdata, which the
 * adapter reads directly. Every resume reloads the list: getList fetches the cart and joins
 * several lookup objects from the response into each row. Adapter callbacks and click listeners
 * then toggle flags in those maps, change a quantity through updatenum, or remove lines through
 * delete_shop, which reloads the list. cal_money and delnum recompute the total, the counters and
 * the select-all box after each selection change. The bottom bar switches between a pay mode and a
 * delete mode through edit_list and save_list.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.MyCarListAdapter;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShopCarActivity extends SwipeBackBaseActivity {
	ListView lv_shopcar;
	private CheckBox ck_sel;
	private TextView tv_pay, total_money, tv_delete;
	private TextView edit_list;
	private TextView save_list;
	LinearLayout no_List;
	private TextView all;
	private RelativeLayout buttom;
	/**
	 * Row maps shared with the adapter by reference; flags such as "isselect", "isshow" and
	 * "status" are strings, so checks compare with equals against "true", "false" or "0".
	 */
	ArrayList<HashMap<String, String>> shopdata = new ArrayList<HashMap<String, String>>();
	MyCarListAdapter adapter;
	/**
	 * Scratch lists refilled on each delete click.
	 */
	private ArrayList<String> proid_list = new ArrayList<String>();
	private ArrayList<String> skuid_list = new ArrayList<String>();
	/**
	 * True while cal_money or delnum sets ck_sel from code, so the check listener returns early
	 * instead of rewriting every row's selection.
	 */
	private boolean syncingCheck = false;

	@Override
	public void initUI() {
		setContentView(R.layout.activity_shopcar);
		lv_shopcar = (ListView) findViewById(R.id.lv_shop);
		ck_sel = (CheckBox) findViewById(R.id.ck_sel);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		total_money = (TextView) findViewById(R.id.total_money);
		tv_delete = (TextView) findViewById(R.id.tv_delete);
		edit_list = (TextView) findViewById(R.id.edit_list);
		save_list = (TextView) findViewById(R.id.save_list);
		all = (TextView) findViewById(R.id.all);
		buttom = (RelativeLayout) findViewById(R.id.buttom);
		no_List = (LinearLayout) findViewById(R.id.no_List);

		// Each callback receives the row map itself, so writes to it land in shopdata and appear
		// on the next notifyDataSetChanged.
		adapter = new MyCarListAdapter(shopdata, getApplicationContext(),
				new MyCarListAdapter.onClick() {
					@Override
					public void delete(HashMap<String, String> map) {
						updatenum(map, false);
					}

					@Override
					public void add(HashMap<String, String> map) {
						updatenum(map, true);
					}

					@Override
					public void showEdit(HashMap<String, String> map) {
						// A row whose status is not "0" cannot enter per-row editing; only a toast
						// is shown.
						if (!map.get("status").equals("0")) {
							showToatWithShort("该商品已下架");
						} else {
							map.put("isshow", "true");
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void hideEdit(HashMap<String, String> map) {
						if (!map.get("status").equals("0")) {
							showToatWithShort("该商品已下架");
						} else {
							map.put("isshow", "false");
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void select(HashMap<String, String> map) {
						// Rows with a status other than "0" are refused while edit_list is visible
						// (pay mode); in delete mode edit_list is hidden, so they can be selected
						// for removal.
						if (!map.get("status").equals("0")
								&& edit_list.getVisibility() == View.VISIBLE) {
							showToatWithShort("该商品已下架");
						} else {
							// Flips the string flag; any value other than "true" or "false" is
							// left as it is.
							if (map.get("isselect").equals("false")) {
								map.put("isselect", "true");
							} else if (map.get("isselect").equals("true")) {
								map.put("isselect", "false");
							}
							// Both methods set ck_sel, and delnum runs last, so its count decides
							// the box. Example: three rows all selected, one with status "1":
							// cal_money counts 2 of 3 and unchecks, then delnum counts 3 of 3 and
							// checks.
							cal_money();
							delnum();
							adapter.notifyDataSetChanged();
						}
					}
				});
		lv_shopcar.setAdapter(adapter);
		lv_shopcar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				// Tapping a row whose status is not "0" shows a toast instead of opening the
				// detail screen.
				if (!map.get("status").equals("0")) {
					showToatWithShort("该商品已下架");
				} else {
					if (!isFastDoubleClick())
						startActivity(new Intent(MyShopCarActivity.this,
								ShopDetailActivity.class).putExtra("id",
								map.get("product_id")));
				}
			}
		});
		ck_sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Skips the bulk update when ck_sel changes from code rather than from the user.
				if (syncingCheck)
					return;
				if (isChecked) {
					for (int i = 0; i < shopdata.size(); i++) {
						shopdata.get(i).put("isselect", "true");

					}
				} else {
					for (int i = 0; i < shopdata.size(); i++) {
						shopdata.get(i).put("isselect", "false");
					}
				}
				adapter.notifyDataSetChanged();
				cal_money();
				delnum();
			}
		});
	}

	/**
	 * Sums price times quantity over rows that are selected and have status "0", and counts them
	 * for the pay label. Example: price "12.5" with quantity "3" plus price "4" with quantity "1"
	 * gives 41.5 and a count of 2. Each counted row needs numeric price and quantity strings.
	 */
	private void cal_money() {
		double money = 0.00;
		int index = 0;
		for (int i = 0; i < shopdata.size(); i++) {
			HashMap<String, String> map = shopdata.get(i);
			if (map.get("isselect").equals("true")) {
				if (map.get("status").equals("0")) {
					money = money
							+ Double.parseDouble(map.get("price"))
							* Integer.parseInt(map.get("quantity"));
					index++;
				}

			}
		}
		// Rounds to cents: 41.499 becomes 4149.9, rounds to 4150, then 41.5; the double prints
		// without trailing zeros, so 41.50 shows as 41.5.
		total_money.setText("￥" + Math.round(money * 100) / 100.0);
		tv_pay.setText("结算( " + index + " )");
		if (index == 0) {
			tv_pay.setText("结算");
		}
		syncingCheck = true;
		// With an empty cart the count 0 equals size 0, so the box is checked.
		if (index == shopdata.size()) {
			ck_sel.setChecked(true);
		} else {
			ck_sel.setChecked(false);
		}
		syncingCheck = false;
	}

	/**
	 * Counts every selected row whatever its status, because delete mode may remove any row; the
	 * count feeds the delete label and the select-all box.
	 */
	private void delnum() {
		int index = 0;
		for (int i = 0; i < shopdata.size(); i++) {
			if (shopdata.get(i).get("isselect").equals("true")) {
				index++;
			}
		}
		tv_delete.setText("删除( " + index + " )");
		if (index == 0) {
			tv_delete.setText("删除");
		}
		syncingCheck = true;
		if (index == shopdata.size()) {
			ck_sel.setChecked(true);
		} else {
			ck_sel.setChecked(false);
		}
		syncingCheck = false;
	}

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getList appends to shopdata, so the list is cleared first; otherwise each resume would
		// duplicate every row.
		shopdata.clear();
		adapter.notifyDataSetChanged();
		getList();
	}

	/**
	 * Checks the new quantity locally, posts it, and writes it into the row only when the server
	 * answers code "1". Example: quantity 5 with allquantity 5 gives 6 on add, which is refused;
	 * quantity 1 gives 0 on subtract, which is also refused.
	 */
	private void updatenum(final HashMap<String, String> map, boolean isadd) {
		int buynum = Integer.parseInt(map.get("quantity"));
		int allnum = Integer.parseInt(map.get("allquantity"));
		if (isadd) {
			if (buynum + 1 > allnum) {
				showToatWithShort("购买数量超出范围");
				return;
			} else {
				buynum = buynum + 1;
			}

		} else {
			if (buynum - 1 == 0) {
				showToatWithShort("购买数量超出范围");
				return;
			} else {
				buynum = buynum - 1;
			}
		}
		// Held in a final local so the asynchronous success callback can store it.
		final String newnum = buynum + "";
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("sku_id", map.get("sku_id"));
		params.put("sku_price", map.get("price"));
		params.put("sku_num", buynum + "");
		HttpUtil.getClient().post("https://mall.shop.example/api/cart/update?&v=3.0.2&p=android", params,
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
						try {
							if (response != null) {
								if (response.getString("code").equals("1")) {
									map.put("quantity", newnum);
									cal_money();
									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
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
	 * The empty-state view appears only when no rows exist; otherwise the rows already shown stay
	 * visible.
	 */
	private void showListFailure() {
		showToatWithShort("网络异常");
		if (shopdata.size() == 0) {
			edit_list.setVisibility(View.GONE);
			buttom.setVisibility(View.GONE);
			save_list.setVisibility(View.GONE);
			no_List.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The response data holds cart_list plus lookup objects keyed by sku_id (sku_list), by
	 * product_id (products, ptitle, prop.propvalue) and by property id (prop.propname). Each pass
	 * below adds keys to every row, and later passes read keys written by earlier ones, so their
	 * order matters.
	 */
	private void getList() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		HttpUtil.getClient().get("https://mall.shop.example/api/cart/cart_list?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showListFailure();
					}

					@Override
					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						showListFailure();
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在刷新列表", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								if (response.getString("code").equals("1")) {
									JSONObject jsonObject = response
											.getJSONObject("data");
									JSONArray cart_list = jsonObject
											.getJSONArray("cart_list");
									for (int i = 0; i < cart_list.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject object = cart_list
												.getJSONObject(i);
										map.put("sku_id",
												object.getString("sku_id"));
										map.put("product_id",
												object.getString("product_id"));
										map.put("price",
												object.getString("price"));
										// optInt yields 0 when quantity is missing or not a
										// number.
										map.put("quantity",
												object.optInt("quantity") + "");
										map.put("time",
												object.getString("created_at"));
										shopdata.add(map);
									}
									JSONObject sku_list = jsonObject
											.getJSONObject("sku_list");
									// Each row's sku_id must have an entry; a missing one throws
									// JSONException, and the catch block below clears the whole
									// list.
									for (int i = 0; i < shopdata.size(); i++) {
										HashMap<String, String> datamap = shopdata
												.get(i);
										JSONObject object = sku_list
												.getJSONObject(datamap
														.get("sku_id"));
										datamap.put("properties_id",
												object.getString("properties_id"));
										datamap.put("allquantity",
												object.getString("quantity"));

									}
									JSONObject products = jsonObject
											.getJSONObject("products");
									for (int i = 0; i < shopdata.size(); i++) {
										HashMap<String, String> datamap = shopdata
												.get(i);
										JSONObject object = products
												.getJSONObject(datamap
														.get("product_id"));
										datamap.put("original_price",
												object.getString("original_price"));
										datamap.put("pic_url",
												object.getString("pic_url"));
										// optString gives "" when approve_status is missing, and
										// "" fails every comparison with "0".
										datamap.put("status",
												object.optString("approve_status"));

									}
									JSONObject ptitle = jsonObject
											.getJSONObject("ptitle");
									for (int i = 0; i < shopdata.size(); i++) {
										HashMap<String, String> datamap = shopdata
												.get(i);
										JSONObject object = ptitle
												.getJSONObject(datamap
														.get("product_id"));
										datamap.put("main_title",
												object.getString("main_title"));
										datamap.put("sub_title",
												object.getString("sub_title"));
									}
									JSONObject propname = jsonObject.getJSONObject(
											"prop").getJSONObject("propname");
									for (int i = 0; i < shopdata.size(); i++) {
										HashMap<String, String> datamap = shopdata
												.get(i);
										// properties_id is a ';'-separated list of id pairs joined
										// by ':'. For each pair, the first id becomes a row key
										// holding that property's p_name, so "1:10;2:20" adds keys
										// "1" and "2".
										String[] key = datamap.get(
												"properties_id")
												.split(";");
										for (int j = 0; j < key.length; j++) {
											String[] key2 = key[j].split(":");
											JSONObject object = propname
													.getJSONObject(key2[0]);
											datamap.put(key2[0],
													object.getString("p_name"));

										}

									}
									JSONObject propvalue = jsonObject
											.getJSONObject("prop")
											.getJSONObject("propvalue");

									for (int i = 0; i < shopdata.size(); i++) {
										HashMap<String, String> datamap = shopdata
												.get(i);
										// Property values are looked up per product, then by the
										// second id of each pair, and appended after the name, so
										// key "1" becomes its p_name, a colon, then the p_value.
										JSONObject jsonObject2 = propvalue
												.getJSONObject(datamap
														.get("product_id"));
										String[] key = datamap.get(
												"properties_id")
												.split(";");
										for (int j = 0; j < key.length; j++) {
											String[] key2 = key[j].split(":");
											JSONObject object = jsonObject2
													.getJSONObject(key2[1]);
											datamap.put(key2[0],
													datamap.get(key2[0])
															+ ":"
															+ object.getString("p_value"));

										}
									}
									for (int i = 0; i < shopdata.size(); i++) {
										HashMap<String, String> datamap = shopdata
												.get(i);
										String[] key = datamap.get(
												"properties_id")
												.split(";");
										// Joins the name:value strings of all pairs in order, each
										// followed by two spaces, into the single "value" string.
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
										// Every loaded row starts unselected and out of per-row
										// editing.
										datamap.put("isshow", "false");
										datamap.put("isselect", "false");
									}
									adapter.notifyDataSetChanged();
									if (shopdata.size() == 0) {
										edit_list.setVisibility(View.GONE);
										buttom.setVisibility(View.GONE);
										save_list.setVisibility(View.GONE);
										no_List.setVisibility(View.VISIBLE);
									}
								} else {
									if (shopdata.size() == 0) {
										edit_list.setVisibility(View.GONE);
										buttom.setVisibility(View.GONE);
										save_list.setVisibility(View.GONE);
										no_List.setVisibility(View.VISIBLE);
									}
									showToatWithShort(response.getString("msg"));
								}
								// If the box was checked, unchecking it here runs its listener,
								// which clears every row's selection and recomputes the labels.
								ck_sel.setChecked(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Rows added before the parse error are dropped rather than left half
							// filled.
							shopdata.clear();
							adapter.notifyDataSetChanged();
							showToatWithShort("数据异常");
							ck_sel.setChecked(false);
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
		edit_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Enters delete mode: the pay button and total are hidden, the delete button is
				// shown, and the selection is cleared.
				tv_pay.setVisibility(View.GONE);
				tv_delete.setVisibility(View.VISIBLE);
				total_money.setVisibility(View.GONE);
				all.setText("全选");
				edit_list.setVisibility(View.GONE);
				tv_delete.setText("删除");
				save_list.setVisibility(View.VISIBLE);
				for (int i = 0; i < shopdata.size(); i++) {
					shopdata.get(i).put("isselect", "false");
				}
				adapter.notifyDataSetChanged();
				ck_sel.setChecked(false);
			}
		});
		save_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to pay mode with the labels reset and every row unselected.
				tv_pay.setVisibility(View.VISIBLE);
				tv_delete.setVisibility(View.GONE);
				total_money.setVisibility(View.VISIBLE);
				total_money.setText("￥0.0");
				tv_pay.setText("结算");
				all.setText("合计");
				edit_list.setVisibility(View.VISIBLE);
				save_list.setVisibility(View.GONE);
				for (int i = 0; i < shopdata.size(); i++) {
					shopdata.get(i).put("isselect", "false");
				}
				adapter.notifyDataSetChanged();
				ck_sel.setChecked(false);
			}
		});
		tv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start from the current selection only
				proid_list.clear();
				skuid_list.clear();
				for (int i = 0; i < shopdata.size(); i++) {
					HashMap<String, String> map = shopdata.get(i);
					if (map.get("isselect").equals("true")) {
						proid_list.add(map.get("product_id"));
						skuid_list.add(map.get("sku_id"));
					}
				}
				// Product ids are deduplicated through a HashSet, while sku ids keep one entry per
				// selected row. Example: two selected SKUs of product "7" give two sku ids and one
				// product id. HashSet order is unspecified, so the two arrays are not aligned by
				// index.
				HashSet h = new HashSet(proid_list);
				proid_list.clear();
				proid_list.addAll(h);
				String[] product_id = new String[proid_list.size()];
				for (int i = 0; i < proid_list.size(); i++) {
					product_id[i] = proid_list.get(i);
				}
				String[] sku_id = new String[skuid_list.size()];
				for (int i = 0; i < skuid_list.size(); i++) {
					sku_id[i] = skuid_list.get(i);
				}
				// The selection is empty only when no sku id was collected.
				if (sku_id.length == 0) {
					showToatWithShort("您还没有选择商品哦");
				} else {
					delete_shop(product_id, sku_id);
				}
			}
		});
		tv_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only selected rows with status "0" reach the order screen; the ArrayList of maps
				// goes into the Intent as a Serializable extra.
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < shopdata.size(); i++) {
					HashMap<String, String> map = shopdata.get(i);
					if (map.get("isselect").equals("true")) {
						if (map.get("status").equals("0"))
							list.add(map);
					}
				}
				if (list.size() == 0) {
					showToatWithShort("您还没有选择商品哦");
				} else {
					startActivity(new Intent(MyShopCarActivity.this,
							ShopOrderActivity.class).putExtra("data", list));
				}
			}
		});
	}

	/**
	 * Posts both id arrays. On code "1" the rows are cleared and getList reloads them from the
	 * server, instead of removing rows locally.
	 */
	private void delete_shop(String[] product_id, String[] sku_id) {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("sku_id", sku_id);
		params.put("product_id", product_id);
		HttpUtil.getClient().post("https://mall.shop.example/api/cart/delete?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在删除", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								if (response.getString("code").equals("1")) {
									tv_delete.setText("删除");
									shopdata.clear();
									adapter.notifyDataSetChanged();
									getList();
								} else {
									showToatWithShort(response.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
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
	 * Takes a View so it can act as a click handler; it closes this screen.
	 */
	public void go(View v) {
		finish();
	}
}
