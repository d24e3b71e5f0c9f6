/*
 * Lists the signed-in account's saved delivery addresses so the user can pick one and return it to
 * the calling screen. initUI builds the adapter over addressdata and registers the row click.
 * onResume empties the list and refetches it through getaddlist each time the screen comes to the
 * front, including after returning from the add-address screen. getaddlist posts the stored token,
 * turns each returned address into a map of strings and notifies the adapter. A tapped row's map
 * is handed back with result code 2.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.AddressListAdapter;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelAddressActivity extends SwipeBackBaseActivity {
	AddressListAdapter adapter;
	ListView lv_address;
	ArrayList<HashMap<String, String>> addressdata = new ArrayList<HashMap<String, String>>();
	String address_id = "";

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_myaddress);

		lv_address = (ListView) findViewById(R.id.lv_address);
		adapter = new AddressListAdapter(addressdata, getApplicationContext());
		lv_address.setAdapter(adapter);
		// The caller's "id" extra is copied into every row as address_id, and is null if the
		// caller passed none.
		address_id = getIntent().getStringExtra("id");
		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cast matches the map type that getaddlist stores in addressdata.
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
				// Hand the chosen address back to the caller
				setResult(2, new Intent().putExtra("data", map));
				finish();
			}
		});
	}

	@Override
	public void regUIEvent() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();

	}

	private void refresh() {
		// Clearing before the fetch keeps a resume from showing rows twice; the list stays empty
		// while the request runs.
		addressdata.clear();
		adapter.notifyDataSetChanged();
		getaddlist();
	}

	private void getaddlist() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		HttpUtil.getClient()
				.post("http://mall.shop.example/api/account/address/get_reciver_address_list?&v=3.0.2&p=android",
						params, new JsonHttpResponseHandler() {
							@Override
							public void onFailure(Throwable e,
							                      JSONObject errorResponse) {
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
								if (response != null) {
									try {
										if (response.getString("code").equals(
												"1")) {
											JSONArray array = response
													.getJSONArray("data");
											for (int i = 0; i < array.length(); i++) {
												JSONObject object = array
														.getJSONObject(i);
												HashMap<String, String> map = new HashMap<String, String>();
												// optInt falls back to 0 for a missing or
												// non-numeric field, so such ids become "0" instead
												// of throwing; optString falls back to an empty
												// string.
												map.put("address_book_id",
														object.optInt("address_book_id")
																+ "");
												map.put("address_city",
														object.optString("address_city"));
												map.put("address_city_id",
														object.optInt("address_city_id")
																+ "");
												map.put("address_county",
														object.optString("address_county"));
												map.put("address_county_id",
														object.optInt("address_county_id")
																+ "");
												map.put("address_mobile_phone",
														object.optString("address_mobile_phone"));
												map.put("address_name",
														object.optString("address_name"));
												map.put("address_state",
														object.optString("address_state"));
												map.put("address_state_id",
														object.optInt("address_state_id")
																+ "");
												map.put("address_street",
														object.optString("address_street"));
												map.put("is_default",
														object.optInt("is_default")
																+ "");
												map.put("address_id", address_id);
												addressdata.add(map);
											}
											// An empty reply skips this notify, which is enough
											// because refresh already notified the adapter after
											// clearing.
											if (addressdata.size() > 0) {
												adapter.notifyDataSetChanged();

											}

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
	 * Opens the add-address screen unless isFastDoubleClick reports a repeated tap; the new
	 * address then shows up through the onResume reload.
	 */
	public void add(View v) {
		if (!isFastDoubleClick()) {
			startActivity(AddressActivity.class);
		}
	}

}
