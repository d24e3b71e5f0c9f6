/*
 * Lists the user's saved addresses fetched from the server and lets each row be edited, deleted or
 * made the default through adapter callbacks. The addressdata list holds the rows: refresh empties
 * it and notifies the adapter, then getaddlist refills it from the response. Delete and
 * set-default post the row's address_book_id and call refresh when the server returns code "1".
 * onResume also refreshes, so the list is reloaded every time the screen returns, including after
 * the edit and add screens close.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.MyAddressListAdapter;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAddressActivity extends SwipeBackBaseActivity {

    ListView lv_address;

    /**
     * One map per address, with every field stored as a string. getaddlist fills it, refresh
     * empties it, and initUI hands it to the adapter.
     */
    ArrayList<HashMap<String, String>> addressdata = new ArrayList<HashMap<String, String>>();

    @Override
    public void undateUI(Message msg) {

    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_myaddress);
        lv_address = (ListView) findViewById(R.id.lv_address);

        // Each callback receives the map of the tapped row and passes it to the matching request
        // or screen.
        adapter = new MyAddressListAdapter(addressdata, getApplicationContext(), new MyAddressListAdapter.OnClickCallback() {
            @Override
            public void onEditor(HashMap<String, String> map, int position) {
                addressEdit(map);
            }

            @Override
            public void onDelete(HashMap<String, String> map, int position) {
                addressDelete(map);
            }

            @Override
            public void onAddDefault(HashMap<String, String> map, int position) {
                addressDefalut(map);
            }
        });

        lv_address.setAdapter(adapter);

    }

    // 编辑地址
    private void addressEdit(HashMap<String, String> map) {
        // The whole row map is sent as the "data" extra. HashMap is Serializable, so the
        // Serializable overload of putExtra is used.
        startActivity(new Intent(this, EditAddressActivity.class).putExtra("data", map));
    }

    // 删除地址
    private void addressDelete(HashMap<String, String> map) {
        RequestParams params = new RequestParams();
        params.put("token", PreferenceUtil.getStringValue(this, "token"));
        // The id was stored through optInt, so a row whose id was missing in the list response
        // sends "0".
        params.put("address_book_id", map.get("address_book_id"));
        HttpUtil.getClient().post("http://shop.example/api/account/address/disable_address?&v=3.0.2&p=android", params, new JsonHttpResponseHandler() {

            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
            }

            public void onStart() {
                super.onStart();
                // The progress dialog opened here is closed in onFinish, which runs after both
                // success and failure.
                showProgressDialog("请稍后", true);
            }

            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (response != null) {
                    try {
                        if (response.getString("code").equals("1")) {
                            // On success the whole list is reloaded from the server rather than
                            // removing the row locally.
                            refresh();
                        } else
                            showToatWithShort(response.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onFinish() {
                super.onFinish();
                dimissProgressDialog();
            }

        });
    }

    // 设为默认
    private void addressDefalut(HashMap<String, String> map) {
        RequestParams params = new RequestParams();
        params.put("token", PreferenceUtil.getStringValue(this, "token"));
        params.put("address_book_id", map.get("address_book_id"));
        HttpUtil.getClient().post("http://shop.example/api/account/address/set_address_default?&v=3.0.2&p=android", params, new JsonHttpResponseHandler() {

            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
            }

            public void onStart() {
                super.onStart();
                showProgressDialog("请稍后", true);
            }

            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (response != null) {
                    try {
                        if (response.getString("code").equals("1")) {
                            // As with delete, the list is refetched so the is_default flags of
                            // every row come from the server.
                            refresh();
                        } else
                            showToatWithShort(response.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onFinish() {
                super.onFinish();
                dimissProgressDialog();
            }

        });
    }

    /**
     * Assigned in initUI. refresh calls notifyDataSetChanged on it, so initUI must have run before
     * the first onResume.
     */
    MyAddressListAdapter adapter;

    @Override
    public void regUIEvent() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // The list is cleared and the adapter notified before the request, so the screen stays
        // empty while loading and remains empty if the request fails.
        addressdata.clear();
        adapter.notifyDataSetChanged();
        getaddlist();
    }

    private void getaddlist() {
        RequestParams params = new RequestParams();
        params.put("token", PreferenceUtil.getStringValue(this, "token"));
        HttpUtil.getClient().post("http://shop.example/api/account/address/get_reciver_address_list?&v=3.0.2&p=android", params, new JsonHttpResponseHandler() {

            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
            }

            public void onStart() {
                super.onStart();
                // The dialog stays up until onFinish for both outcomes.
                showProgressDialog("正在刷新列表", true);
            }

            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (response != null) {
                    try {
                        Log.e("resp", response.toString());
                        // Only code "1" is parsed. Any other code shows the server's "msg" as a
                        // toast.
                        if (response.getString("code").equals("1")) {
                            JSONArray array = response.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                // optInt gives 0 for a missing or non-numeric value, and + ""
                                // turns it into a string. For example, a missing is_default is
                                // stored as "0". Text fields use optString, which gives "" when
                                // the key is missing.
                                map.put("address_book_id", object.optInt("address_book_id") + "");
                                map.put("address_city", object.optString("address_city"));
                                map.put("address_city_id", object.optInt("address_city_id") + "");
                                map.put("address_county", object.optString("address_county"));
                                map.put("address_county_id", object.optInt("address_county_id") + "");
                                map.put("address_mobile_phone", object.optString("address_mobile_phone"));
                                map.put("address_name", object.optString("address_name"));
                                map.put("address_state", object.optString("address_state"));
                                map.put("address_state_id", object.optInt("address_state_id") + "");
                                map.put("address_street", object.optString("address_street"));
                                map.put("is_default", object.optInt("is_default") + "");
                                addressdata.add(map);
                            }
                            // The list was already cleared and notified in refresh, so an empty
                            // "data" array needs no further notify and the list stays empty.
                            if (addressdata.size() > 0)
                                adapter.notifyDataSetChanged();
                        } else
                            showToatWithShort(response.getString("msg"));
                    } catch (JSONException e) {
                        // A missing "code", a missing "data" array or a non-object entry stops
                        // parsing here.
                        e.printStackTrace();
                    }
                }
            }

            public void onFinish() {
                super.onFinish();
                dimissProgressDialog();
            }

        });
    }

    public void add(View v) {
        // Opening the add screen is gated by isFastDoubleClick. The new address appears through
        // the onResume refresh when this screen returns.
        if (!isFastDoubleClick())
            startActivity(AddressActivity.class);
    }

}
