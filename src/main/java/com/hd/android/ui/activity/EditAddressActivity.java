/*
 * Lets the user edit an existing delivery address that arrives as a map in the launching intent,
 * prefilling the form and posting the changed fields back to the server. On start it downloads the
 * whole region table once and splits it by depth into province, city and county lists. seletear
 * builds a three-wheel picker from those lists, and its confirm handler writes the chosen region
 * text and the three id fields. add validates the form and sends those id fields with the typed
 * text, so the ids set by the picker, or left from the intent, are what gets saved. The picker and
 * its listeners share the cities, areas and wheel fields.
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

public class EditAddressActivity extends SwipeBackBaseActivity {
	private EditText name;
	private EditText phone;
	private EditText address;
	private TextView area;
	private TextView title;
	private TextView button;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_address);
		// The intent extra holds the address being edited. Its address_book_id and address_* keys
		// are read here, in dialogm to preselect the wheels, and in add to identify the record on
		// the server.
		map = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		
		area = (TextView) findViewById(R.id.area);
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		address = (EditText) findViewById(R.id.address);
		title = (TextView) findViewById(R.id.title);
		button = (TextView) findViewById(R.id.button);

		title.setText("修改收货地址");
		button.setText("修改地址");
		// The region request is asynchronous, so the province, city and county lists stay empty
		// until its success callback runs; the prefilled fields below do not depend on it.
		getarealist();
		

		// Starting from the stored ids means that saving without opening the picker sends the
		// original region unchanged.
		address_state_id = map.get("address_state_id");
		address_city_id = map.get("address_city_id");
		address_county_id = map.get("address_county_id");
		area.setText(map.get("address_state")+"-"+map.get("address_city")+"-"+map.get("address_county"));
		name.setText(map.get("address_name"));
		phone.setText(map.get("address_mobile_phone"));
		address.setText(map.get("address_street"));
	}

	@Override
	public void regUIEvent() {

	}
	/**
	 * Flat lists filled by getarealist, each entry keyed by area_id, area_name, parent_id and
	 * depth; the picker filters cities and counties from them by parent_id.
	 */
	private ArrayList<HashMap<String, String>> provinceList = new ArrayList<HashMap<String, String>>();;
	private ArrayList<HashMap<String, String>> cityList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> areaList = new ArrayList<HashMap<String, String>>();
	private void getarealist() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		HttpUtil.getClient().get(
				"https://mall.shop.example/api/account/address/get_all_address_list?&v=3.0.2&p=android", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e,
							JSONObject errorResponse) {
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
							// Only a response whose code is "1" fills the lists; any other code
							// leaves them empty, and a JSONException part way through leaves only
							// the entries parsed so far.
							if (response != null
									&& response.getString("code").equals("1")) {

								JSONArray jsonArray = response
										.getJSONArray("data");
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject obj = jsonArray.getJSONObject(i);
									map.put("area_id", obj.getString("area_id"));
									map.put("area_name",
											obj.getString("area_name"));
									map.put("parent_id",
											obj.getString("parent_id"));
									map.put("depth", obj.getInt("depth") + "");
									// depth 0 = province, 1 = city, 2 = county
									if (obj.getInt("depth") == 0) {
										provinceList.add(map);
									} else if (obj.getInt("depth") == 1) {
										cityList.add(map);
									} else if (obj.getInt("depth") == 2) {
										areaList.add(map);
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
	 * Click handler for the submit button. Fields are checked in form order, and the first empty
	 * one stops the request with a toast, plus focus where it is an edit text.
	 */
	public void add(View view) {
		if (checkEditContentIsNull(name)) {
			showToatWithShort("请输入收件人");
			name.requestFocus();
		} else if (checkEditContentIsNull(phone)) {
			showToatWithShort("电话号码不能为空");
			phone.requestFocus();
		} else if (area.getText().toString().trim().equals("")) {
			showToatWithShort("请选择地区");
		} else if (checkEditContentIsNull(address)) {
			showToatWithShort("请输入详细地址");
			address.requestFocus();
		} else {
			RequestParams params = new RequestParams();
			params.put("token", PreferenceUtil.getStringValue(this, "token"));
			// address_book_id comes only from the intent map, so the server is pointed at that
			// existing entry.
			params.put("address_book_id", map.get("address_book_id"));
			params.put("address_name", name.getText().toString().trim());
			params.put("address_mobile_phone", phone.getText().toString().trim());
			params.put("address_state_id", address_state_id);
			params.put("address_city_id", address_city_id);
			params.put("address_county_id", address_county_id);
			params.put("address_street", address.getText().toString().trim());
			HttpUtil.getClient().post(
					"https://mall.shop.example/api/account/address/change_address?&v=3.0.2&p=android", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
						}

						@Override
						public void onStart() {
							super.onStart();
							showProgressDialog("正在修改", true);
						}

						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							if (response != null) {
								try {
									Log.e("response",
											response.getString("data"));
									// The data key is read before the code, so a response without
									// data throws JSONException and neither toast appears. A code
									// of "1" closes the screen; otherwise the server's msg is
									// shown and the form stays open.
									if (response.getString("code").equals("1")) {
										showToatWithShort("修改地址成功");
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

	}

	/**
	 * Click handler that opens the region picker. cities and areas are shared with dialogm, which
	 * appends to them, so they are emptied first to keep a reopened picker from listing entries
	 * twice.
	 */
	public void seletear(View view) {
		cities.clear();
		areas.clear();

		View view1 = dialogm(provinceList);

		new BigDealDialog(this, new BigDealDialog.OnBtnSureClick() {

			@Override
			public void onSureClick() {
				// The old ids are kept so that if reading a wheel position throws, for example on
				// an empty list, the catch below restores them and the previous region stays
				// selected.
				String oldStateId = address_state_id;
				String oldCityId = address_city_id;
				String oldCountyId = address_county_id;
				address_state_id = "";
				address_city_id = "";
				address_county_id = "";
				try {

					// A city with no counties leaves wheel3 empty; then the text shows only
					// province and city, e.g. "A-B", and the county id stays empty.
					if (wheel3.getViewAdapter().getItemsCount() == 0) {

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
						area.setText(provinceList.get(
								wheel1.getCurrentItem()).get("area_name")
								+ "-"
								+ cities.get(wheel2.getCurrentItem()).get(
										"area_name")
								+ "-"
								+ areas.get(wheel3.getCurrentItem())
										.get("area_name"));
						address_state_id = provinceList.get(
								wheel1.getCurrentItem()).get("area_id");
						address_city_id = cities.get(wheel2.getCurrentItem())
								.get("area_id");
						address_county_id = areas.get(wheel3.getCurrentItem())
								.get("area_id");
					}
				} catch (Exception e) {
					address_state_id = oldStateId;
					address_city_id = oldCityId;
					address_county_id = oldCountyId;
				}
				Log.e("responce", address_state_id + "---" + address_city_id
						+ "---" + address_county_id);
			}
		}).setViewAndTitle(view1, "请选择").show();

	}
	WheelView wheel1;

	/**
	 * Builds the picker view and preselects it from the address in the intent map, not from ids
	 * chosen earlier in this session. The wheels cascade: moving wheel1 refills cities and
	 * counties, moving wheel2 refills counties, and each refill puts the lower wheel back on its
	 * first item.
	 */
	private View dialogm(ArrayList<HashMap<String, String>> data) {
		View view = null;
		view = LayoutInflater.from(this).inflate(R.layout.layout_wheel, null);
		wheel1 = (WheelView) view.findViewById(R.id.wheel_1);
		wheel1.setViewAdapter(new Wheel1Adapter(this, data));

		// area ids of the cities currently shown in wheel2, in the same order
		ArrayList<String> index = new ArrayList<String>();
		for (int i = 0; i < cityList.size(); i++) {
			// Initial cities and counties are filtered by the stored state and city ids, so they
			// match the address loaded from the intent.
			if (cityList.get(i).get("parent_id").equals(map.get("address_state_id"))) {
				index.add(cityList.get(i).get("area_id"));
				cities.add(cityList.get(i));
			}
		}
		for (int i = 0; i < areaList.size(); i++) {
			if (areaList.get(i).get("parent_id").equals(map.get("address_city_id"))) {
				areas.add(areaList.get(i));
			}
		}
		wheel2 = (WheelView) view.findViewById(R.id.wheel_2);
		wheel2.setVisibility(View.VISIBLE);
		wheel3 = (WheelView) view.findViewById(R.id.wheel_3);
		wheel3.setVisibility(View.VISIBLE);

		updateCities(wheel2, cities, 0);
		updateCities(wheel3, areas, 0);

		wheel1.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				cities.clear();
				areas.clear();
				// index is rebuilt together with cities so that position n in wheel2 still maps to
				// index.get(n) in the wheel2 listener.
				index.clear();
				try {
					for (int i = 0; i < cityList.size(); i++) {
						if (cityList.get(i).get("parent_id")
								.equals(provinceList.get(newValue).get("area_id"))) {
							index.add(cityList.get(i).get("area_id"));
							cities.add(cityList.get(i));
						}
					}
					// Counties follow the first city of the new province, matching wheel2 being
					// reset to item 0. A province with no cities makes index.get(0) throw; the
					// empty catch then leaves areas empty and wheel3 blank.
					for (int i = 0; i < areaList.size(); i++) {
						if (areaList.get(i).get("parent_id")
								.equals(index.get(0))) {
							areas.add(areaList.get(i));
						}
					}
				} catch (Exception e) {
				}
				// Both lower wheels get new adapters over the refilled lists and go back to their
				// first item.
				updateCities(wheel2, cities, newValue);
				updateCities(wheel3, areas, newValue);
			}
		});

		wheel2.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				areas.clear();
				for (int i = 0; i < areaList.size(); i++) {
					// newValue is the city's position in wheel2, which indexes the parallel id
					// list built alongside cities.
					if (areaList.get(i).get("parent_id")
							.equals(index.get(newValue))) {
						areas.add(areaList.get(i));
					}
				}
				updateCities(wheel3, areas, newValue);
			}
		});

		// Preselects the wheels to the stored address once the lists and listeners are in place.
		// When an id is not found, wheel2 and wheel3 keep the item 0 set by updateCities.
		for (int i = 0; i < provinceList.size(); i++) {
			if (provinceList.get(i).get("area_id").equals(map.get("address_state_id"))) {
				wheel1.setCurrentItem(i);
			}
		}
		for (int i = 0; i < cities.size(); i++) {
			if (cities.get(i).get("area_id").equals(map.get("address_city_id"))) {
				wheel2.setCurrentItem(i);
			}
		}
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).get("area_id").equals(map.get("address_county_id"))) {
				wheel3.setCurrentItem(i);
			}
		}

		return view;
	}

	/**
	 * Address being edited, replaced in initUI by the map from the intent.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	/**
	 * Text adapter showing area_name for each entry of a region list; the same class serves all
	 * three wheels.
	 */
	private class Wheel1Adapter extends AbstractWheelTextAdapter {
		private ArrayList<HashMap<String, String>> data;

		protected Wheel1Adapter(Context context,
				ArrayList<HashMap<String, String>> data) {
			super(context, R.layout.wheel1_layout, 0);

			this.data = data;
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

	WheelView wheel2, wheel3;
	ArrayList<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> areas = new ArrayList<HashMap<String, String>>();
	/**
	 * Region ids sent by add, set from the intent in initUI and replaced by the picker's confirm
	 * handler.
	 */
	private String address_state_id = "";
	private String address_city_id = "";
	private String address_county_id = "";
	/**
	 * Gives the wheel a new adapter over the given list and moves it to the first item. The
	 * adapter keeps a reference to the list passed in, which is the shared cities or areas list.
	 */
	private void updateCities(WheelView city,
			ArrayList<HashMap<String, String>> cities, int index) {
		city.setViewAdapter(new Wheel1Adapter(this, cities));
		city.setCurrentItem(0);
	}

}
