/*
 * Collects a delivery address and posts it to the server. initUI loads the whole region tree once
 * and splits the entries by depth into provinceList, cityList and areaList. seletear builds a
 * dialog with three linked wheels, whose city and district lists are filtered by parent_id from
 * those flat lists. Confirming the dialog writes the chosen ids and a joined label. add checks the
 * four inputs and sends the ids with the name, phone and street.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.AbstractWheelTextAdapter;
import com.hd.android.ui.dialog.BigDealDialog;
import com.hd.android.ui.view.WheelView;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.OnWheelChangedListener;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends SwipeBackBaseActivity {

	private TextView area;
	private EditText name, address, phone;
	/**
	 * Created by dialogm each time the picker opens. onSureClick reads their current items.
	 */
	WheelView wheel1, wheel2, wheel3;
	// 全局的省市县数据集合
	private ArrayList<HashMap<String, String>> provinceList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> cityList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> areaList = new ArrayList<HashMap<String, String>>();
	// 省市更换时data改变
	ArrayList<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> areas = new ArrayList<HashMap<String, String>>();

	/**
	 * Set only by onSureClick. An empty county id means the chosen city had no districts.
	 */
	private String address_state_id = "", address_city_id = "",
			address_county_id = "";

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_address);
		area = (TextView) findViewById(R.id.area);
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		address = (EditText) findViewById(R.id.address);
		// The request is asynchronous. seletear needs it to have finished, because dialogm reads
		// provinceList.get(0).
		getarealist();
	}

	@Override
	public void regUIEvent() {

	}

	private void getarealist() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		HttpUtil.getClient().get("http://mall.tradeapp.example/api/account/address/get_all_address_list?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("列表初始化", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								// Only code 1 fills the lists. Other codes, failures and parse
								// errors leave them as they are and show no message.
								if (response.getString("code").equals("1")) {
									JSONArray la = response.getJSONArray("data");
									for (int i = 0; i < la.length(); i++) {
										HashMap<String, String> hashMap = new HashMap<String, String>();
										JSONObject jo = la.getJSONObject(i);
										hashMap.put("area_id",
												jo.getString("area_id"));
										hashMap.put("area_name",
												jo.getString("area_name"));
										hashMap.put("parent_id",
												jo.getString("parent_id"));
										// depth is read as an int and stored as its decimal
										// string. Entries with any depth other than 0, 1 or 2 are
										// dropped.
										hashMap.put("depth",
												jo.getInt("depth") + "");
										if (jo.getInt("depth") == 0) {
											provinceList.add(hashMap);
										} else if (jo.getInt("depth") == 1) {
											cityList.add(hashMap);
										} else if (jo.getInt("depth") == 2) {
											areaList.add(hashMap);
										}
									}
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
	 * Validates in this order: name, phone, region label, street. It stops at the first failure
	 * with a toast. The region check uses the label because onSureClick clears it first and leaves
	 * it empty whenever a selection could not be resolved.
	 */
	public void add(View v) {
		if (checkEditContentIsNull(name)) {
			showToatWithShort("请输入收件人");
			name.requestFocus();
			return;
		}
		if (checkEditContentIsNull(phone)) {
			showToatWithShort("电话号码不能为空");
			phone.requestFocus();
			return;
		}
		if (area.getText().toString().trim().equals("")) {
			showToatWithShort("请选择地区");
			return;
		}
		if (checkEditContentIsNull(address)) {
			showToatWithShort("请输入详细地址");
			address.requestFocus();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("address_name", name.getText().toString().trim());
		params.put("address_mobile_phone", phone.getText().toString().trim());
		// These ids come from the last confirmed picker selection.
		params.put("address_state_id", address_state_id);
		params.put("address_city_id", address_city_id);
		params.put("address_county_id", address_county_id);
		params.put("address_street", address.getText().toString().trim());
		HttpUtil.getClient().post("http://mall.tradeapp.example/api/account/address/add_address?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在新增", true);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								// Code 1 closes the screen. Any other code shows the server's msg
								// and keeps the form.
								if (response.getString("code").equals("1")) {
									showToatWithShort("新增地址成功");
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
	 * cities and areas are cleared first because dialogm appends to them for the first province.
	 */
	public void seletear(View v) {

		cities.clear();
		areas.clear();
		View wheelArea = dialogm(provinceList);
		new BigDealDialog(this, new BigDealDialog.OnBtnSureClick() {
			@Override
			public void onSureClick() {
				// Resets the ids and the label first, so a lookup that fails below leaves both
				// empty. For example, when the province has no cities, cities.get throws and the
				// catch keeps them empty.
				address_state_id = address_city_id = address_county_id = "";
				area.setText("");
				try {
					// A city without districts gives a two-part label such as A-B and no county
					// id. Otherwise the label has three parts and all three ids are set.
					if (wheel3.getViewAdapter().getItemsCount() == 0) {
						// 只有省 市 1
						area.setText(provinceList.get(
								wheel1.getCurrentItem()).get("area_name")
								+ "-"
								+ cities.get(wheel2.getCurrentItem()).get(
										"area_name"));
						address_state_id = provinceList.get(
								wheel1.getCurrentItem()).get("area_id");
						address_city_id = cities.get(wheel2.getCurrentItem())
								.get("area_id");
					} else {
						// 省市区
						area.setText(provinceList.get(
								wheel1.getCurrentItem()).get("area_name")
								+ "-"
								+ cities.get(wheel2.getCurrentItem()).get(
										"area_name")
								+ "-"
								+ areas.get(wheel3.getCurrentItem()).get(
										"area_name"));
						address_state_id = provinceList.get(
								wheel1.getCurrentItem()).get("area_id");
						address_city_id = cities.get(wheel2.getCurrentItem())
								.get("area_id");
						address_county_id = areas.get(wheel3.getCurrentItem())
								.get("area_id");
					}
				} catch (Exception e) {
				}
				Log.e("responce", address_state_id + "---" + address_city_id
						+ "---" + address_county_id);
			}
		}).setViewAndTitle(wheelArea, "请选择").show();
	}

	/**
	 * Builds the three-wheel picker. It requires provinceList to be non-empty and its first
	 * province to have at least one city, because provinceList.get(0) and index.get(0) are read
	 * without checks. index holds the area_id of each entry in cities at the same position, so
	 * wheel2 item k maps to index.get(k) when districts are looked up.
	 */
	private View dialogm(
			final ArrayList<HashMap<String, String>> provinceList) {
		View parentView = LayoutInflater.from(this).inflate(
				R.layout.layout_wheel, null);

		wheel1 = ((WheelView) parentView.findViewById(R.id.wheel_1));
		wheel1.setViewAdapter(new Wheel1Adapter(this, provinceList));

		final ArrayList<String> index = new ArrayList<String>();
		for (int i = 0; i < cityList.size(); i++) {
			if (cityList.get(i).get("parent_id")
					.equals(provinceList.get(0).get("area_id"))) {
				index.add(cityList.get(i).get("area_id"));
				cities.add(cityList.get(i));
			}
		}
		for (int i = 0; i < areaList.size(); i++) {
			if (areaList.get(i).get("parent_id").equals(index.get(0))) {
				areas.add(areaList.get(i));
			}
		}

		wheel2 = ((WheelView) parentView.findViewById(R.id.wheel_2));
		wheel2.setVisibility(View.VISIBLE);
		wheel3 = ((WheelView) parentView.findViewById(R.id.wheel_3));
		wheel3.setVisibility(View.VISIBLE);

		updateCities(wheel2, cities, 0);
		updateCities(wheel3, areas, 0);

		// On a province change, cities and index are rebuilt for the new province and areas for
		// its first city. If the province has no cities, index.get(0) throws, the catch keeps
		// areas empty, and both lower wheels show nothing.
		wheel1.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				cities.clear();
				areas.clear();
				index.clear();
				try {
					for (int i = 0; i < cityList.size(); i++) {
						if (cityList.get(i).get("parent_id")
								.equals(provinceList.get(newValue).get("area_id"))) {
							index.add(cityList.get(i).get("area_id"));
							cities.add(cityList.get(i));
						}
					}

					for (int i = 0; i < areaList.size(); i++) {
						if (areaList.get(i).get("parent_id")
								.equals(index.get(0))) {
							areas.add(areaList.get(i));
						}
					}
				} catch (Exception e) {
				}

				// Both lower wheels get new adapters and return to their first item, which matches
				// the first city used to fill areas.
				updateCities(wheel2, cities, newValue);
				updateCities(wheel3, areas, newValue);
			}

		});

		// On a city change only areas is rebuilt, using index.get(newValue), which is the area_id
		// of that city in cities.
		wheel2.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				areas.clear();
				for (int i = 0; i < areaList.size(); i++) {
					if (areaList.get(i).get("parent_id")
							.equals(index.get(newValue))) {
						areas.add(areaList.get(i));
					}
				}
				updateCities(wheel3, areas, newValue);
			}

		});

		// Starts all three wheels on their first items, which are the entries used to fill cities
		// and areas above.
		wheel1.setCurrentItem(0);
		wheel2.setCurrentItem(0);
		wheel3.setCurrentItem(0);
		return parentView;
	}

	// 更新城市信息
	private void updateCities(WheelView city,
			ArrayList<HashMap<String, String>> cities, int index) {
		// Replaces the wheel's adapter with one over the given list and selects its first item.
		city.setViewAdapter(new Wheel1Adapter(this, cities));
		city.setCurrentItem(0);
	}

	/**
	 * Wheel adapter that shows the area_name of each map in its list. It keeps the list reference,
	 * so the item count follows the list's current size.
	 */
	private class Wheel1Adapter extends AbstractWheelTextAdapter {

		private ArrayList<HashMap<String, String>> data;

		protected Wheel1Adapter(Context context,
				ArrayList<HashMap<String, String>> items) {
			super(context, R.layout.wheel1_layout, 0);
			this.data = items;
			setItemTextResource(R.id.tv_wheel1);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			return data.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return data.get(index).get("area_name");
		}

		@Override
		public int getItemTextResource() {
			return super.getItemTextResource();
		}
	}
}
