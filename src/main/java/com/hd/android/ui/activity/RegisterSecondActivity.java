/*
 * Second registration step: loads selectable brand models and product versions from the server
 * into two multi-select grids and passes the choices on. initUI reads the "info" map from the
 * previous step, binds each GridView to a MultipleSelectAdapter over its list, and then fetches
 * both lists. regUIEvent hands taps to the adapters by position. next requires at least one chosen
 * row in each grid, adds the choices to info as comma-separated "brand" and "version" values, and
 * starts RegisterThirdActivity with request code 10, passing a RESULT_OK from it back to its own
 * caller.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.hd.android.R;
import com.hd.android.adapter.MultipleSelectAdapter;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择品牌型号和产品版本
 *
 */
public class RegisterSecondActivity extends BaseActivity {
    private GridView gvModel;
    private GridView gvBanben;
    /**
     * Holds username, password and phone from RegisterFirstActivity; next adds brand and version
     * and hands the same map on.
     */
    private HashMap<String, String> info;
    private MultipleSelectAdapter modelAdapter;
    private MultipleSelectAdapter versionAdapter;

    /**
     * Each row map holds "text" for the label and "value" for the submitted id; a "select" entry
     * that parses as true marks the row as chosen, and a missing entry counts as not chosen.
     */
    private ArrayList<HashMap<String, String>> models = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> versions = new ArrayList<HashMap<String, String>>();

    @Override
    public void undateUI(Message msg) {
    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_register_second);
        gvModel = (GridView) findViewById(R.id.gv_model);
        gvBanben = (GridView) findViewById(R.id.gv_banben);
        info = (HashMap<String, String>) getIntent().getSerializableExtra("info");
        modelAdapter = new MultipleSelectAdapter(this, models);
        gvModel.setAdapter(modelAdapter);
        versionAdapter = new MultipleSelectAdapter(this, versions);
        gvBanben.setAdapter(versionAdapter);
        // Called after both adapters are set, so notifyDataSetChanged in the response refreshes
        // grids that are already bound.
        getBrandAndVersion();
    }

    public void getBrandAndVersion() {
        HttpUtil.getClient().get("http://www.app.example/app.php?op=user&act=banben",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(response);
                        try {
                            if (response != null) {
                                // Only code "1" fills the lists; any other code leaves both grids
                                // empty without a message.
                                if (response.getString("code").equals("1")) {
                                    // Models come from data.product.setting and versions from
                                    // data.banben.setting; each entry's "name" becomes the row's
                                    // "text" and its "value" the row's "value".
                                    JSONArray datas = response.getJSONObject("data").getJSONObject("product").getJSONArray("setting");
                                    for (int i = 0; i < datas.length(); i++) {
                                        HashMap<String, String> temp = new HashMap<String, String>();
                                        temp.put("text", datas.getJSONObject(i).getString("name"));
                                        temp.put("value", datas.getJSONObject(i).getString("value"));
                                        models.add(temp);
                                    }
                                    modelAdapter.notifyDataSetChanged();
                                    // Parsed after the model grid has been refreshed, so a
                                    // JSONException in this part still leaves the models on screen
                                    // and shows the data-error toast.
                                    datas = response.getJSONObject("data").getJSONObject("banben").getJSONArray("setting");
                                    for (int i = 0; i < datas.length(); i++) {
                                        HashMap<String, String> temp = new HashMap<String, String>();
                                        temp.put("text", datas.getJSONObject(i).getString("name"));
                                        temp.put("value", datas.getJSONObject(i).getString("value"));
                                        versions.add(temp);
                                    }
                                    versionAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToatWithShort("数据错误");
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                        showToatWithShort("请求失败");
                    }
                }
        );
    }

    @Override
    public void regUIEvent() {
        gvModel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Only the position goes to the adapter; the selection helpers below read the
                // chosen state back from the "select" entries of the row maps.
                modelAdapter.selectItem(position);
            }
        });
        gvBanben.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                versionAdapter.selectItem(position);

            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler. Models are checked before versions, so with
     * nothing chosen only the model message appears.
     */
    public void next(View v) {
        if (!isSelectModel()) {
            showToatWithShort("至少选择一个品牌型号");
        } else if (!isSelectVersion()) {
            showToatWithShort("至少选择一个产品版本");
        } else {
            // These puts change the map read in initUI, so running next again after returning
            // overwrites both keys with the current selection.
            info.put("brand", getSelectModel());
            info.put("version", getSelectVersion());
            Intent i = new Intent(getApplicationContext(),
                    RegisterThirdActivity.class);
            i.putExtra("info", info);
            startActivityForResult(i, 10);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // This activity's own launch intent is returned with RESULT_OK, so
            // RegisterFirstActivity receives request 10 with RESULT_OK and closes too.
            this.setResult(resultCode, getIntent());
            finish();
        }
    }

    /**
     * Returns at the first row whose "select" parses true; Boolean.parseBoolean treats null as
     * false, and an empty list returns false.
     */
    private boolean isSelectModel() {
        for (int i = 0; i < models.size(); i++) {
            if (Boolean.parseBoolean(models.get(i).get("select")))
                return true;
        }
        return false;
    }

    /**
     * Joins the values of chosen rows with commas in list order; s stays empty until the first
     * match, so chosen values 2 and 5 give "2,5", one match gives "5", and none gives "".
     */
    private String getSelectVersion() {
        String result = "";
        String s = "";
        for (int i = 0; i < versions.size(); i++) {

            if (Boolean.parseBoolean(versions.get(i).get("select"))) {
                result += s.length() == 0 ? "" : s;
                result += versions.get(i).get("value").toString();
                s = ",";
            }
        }
        return result;
    }

    /**
     * Builds the brand string from models with the same comma-joining rule as getSelectVersion.
     */
    private String getSelectModel() {
        String result = "";
        String s = "";
        for (int i = 0; i < models.size(); i++) {

            if (Boolean.parseBoolean(models.get(i).get("select"))) {
                result += s.length() == 0 ? "" : s;
                result += models.get(i).get("value").toString();
                s = ",";
            }
        }
        return result;
    }

    private boolean isSelectVersion() {
        for (int i = 0; i < versions.size(); i++) {
            if (Boolean.parseBoolean(versions.get(i).get("select")))
                return true;
        }
        return false;
    }
}
