/*
 * Lets the user pick one or more entries in each of three grids, for model, version and condition,
 * and returns the chosen labels as a "tags" extra. initUI binds the adapters to empty lists of
 * maps and calls getBrandAndVersion, which fills the lists from the server response and refreshes
 * the grids. Each map holds "text" and "value", and each list starts with a "不限" entry whose value
 * is "-1". save checks that each grid has a selection, then joins the selected texts into one
 * comma-separated string.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.hd.android.R;
import com.hd.android.adapter.MultipleSelectAdapter;
import com.hd.android.ui.view.MyGridView;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTagsActivity extends SwipeBackBaseActivity {

	MyGridView gvModel;
	MyGridView gvBanben;
	MyGridView gv_newofold;
	private MultipleSelectAdapter modelAdapter;
	private MultipleSelectAdapter versionAdapter;
	private MultipleSelectAdapter newOrOldAdapter;
	/**
	 * These texts are appended to by the getSelect methods and are never reset, so each must run
	 * only once per save.
	 */
	private String brandText = "";
	private String versionText = "";
	private String newOrOldText = "";
	/**
	 * Each map holds "text", "value" and, once set, a "select" flag stored as the text "true" or
	 * "false".
	 */
	private ArrayList<HashMap<String, String>> models = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> versions = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> newOrOld = new ArrayList<HashMap<String, String>>();

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_grouptags);
		// The adapters share these list instances, so adding to a list and calling
		// notifyDataSetChanged refreshes its grid.
		modelAdapter = new MultipleSelectAdapter(GroupTagsActivity.this, models);
		versionAdapter = new MultipleSelectAdapter(GroupTagsActivity.this,
				versions);
		newOrOldAdapter = new MultipleSelectAdapter(GroupTagsActivity.this,
				newOrOld);
		gvModel = (MyGridView) findViewById(R.id.gv_model);
		gvModel.setAdapter(modelAdapter);
		gvBanben = (MyGridView) findViewById(R.id.gv_version);
		gvBanben.setAdapter(versionAdapter);
		gv_newofold = (MyGridView) findViewById(R.id.gv_new_or_old);
		gv_newofold.setAdapter(newOrOldAdapter);
		getBrandAndVersion();
	}

	@Override
	public void regUIEvent() {
		gvModel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				modelAdapter.selectItem(position);
			}
		});
		gvBanben.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				versionAdapter.selectItem(position);
			}
		});
		gv_newofold.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				newOrOldAdapter.selectItem(position);
			}
		});
	}

	public void getBrandAndVersion() {
		HttpUtil.getClient().get("http://www.market.example/app.php?op=user&act=banben",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(response);
						try {
							// A null response or a code other than "1" adds nothing, which leaves
							// every grid empty so save can never pass its checks.
							if (response == null
									|| !response.getString("code")
											.equals("1")) {
							} else {
								JSONArray datas = null;
								// 添加不限
								// 型号
								datas = response.getJSONObject("data")
										.getJSONObject("product")
										.getJSONArray("setting");
								// The loop runs length + 1 times: i == 0 adds the "不限" entry, and
								// each later i reads datas[i - 1]. Three settings from the server
								// therefore give four entries.
								for (int i = 0; i <= datas.length(); i++) {
									HashMap<String, String> temp = new HashMap<String, String>();
									if (i == 0) {
										temp.put("text", "不限");
										temp.put("value", "-1");
									} else {
										temp.put("text", datas.getJSONObject(
												i - 1).getString("name"));
										temp.put("value", datas.getJSONObject(
												i - 1).getString("value"));
									}
									models.add(temp);
								}
								modelAdapter.notifyDataSetChanged();
								// 版本
								datas = response.getJSONObject("data")
										.getJSONObject("banben")
										.getJSONArray("setting");
								for (int i = 0; i <= datas.length(); i++) {
									HashMap<String, String> temp = new HashMap<String, String>();
									if (i == 0) {
										temp.put("text", "不限");
										temp.put("value", "-1");
									} else {
										temp.put("text", datas.getJSONObject(
												i - 1).getString("name"));
										temp.put("value", datas.getJSONObject(
												i - 1).getString("value"));
									}
									versions.add(temp);
								}
								versionAdapter.notifyDataSetChanged();

								// 新旧情况
								String[] newOrOldLabels = { "不限", "全新", "二手",
										"翻新", "尾货" };
								for (int i = 0; i < newOrOldLabels.length; i++) {
									HashMap<String, String> temp = new HashMap<String, String>();
									temp.put("text", newOrOldLabels[i]);
									if (i == 0) {
										temp.put("value", "-1");
									} else {
										temp.put("value", i + "");
									}
									newOrOld.add(temp);
								}
								newOrOldAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse error after the model list has been filled leaves that grid
							// populated while the later ones stay empty.
							showToatWithShort("JSONException："
									+ e.toString());
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("请求失败：" + e.toString());
					}

				});
	}

	private boolean isSelectModel() {
		for (int i = 0; i < models.size(); i++) {
			// Boolean.parseBoolean returns false for null, so a row without a "select" key counts
			// as unselected.
			if (Boolean.parseBoolean(models.get(i).get("select"))) {
				return true;
			}
		}
		return false;
	}

	private boolean isSelectNewOrOld() {
		for (int i = 0; i < newOrOld.size(); i++) {
			if (Boolean.parseBoolean(newOrOld.get(i).get("select"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the selected values joined with commas and, as a side effect, appends the matching
	 * texts to versionText. For example, selected rows with values 2 and 5 and texts X and Y
	 * return "2,5" and add "X,Y".
	 */
	private String getSelectVersion() {
		String values = "";
		String separator = "";
		for (int i = 0; i < versions.size(); i++) {
			if (Boolean.parseBoolean(versions.get(i).get("select"))) {
				values += (separator.length() == 0 ? "" : separator)
						+ (versions.get(i).get("value").toString());
				versionText += (separator.length() == 0 ? "" : separator)
						+ (versions.get(i).get("text").toString());
				separator = ",";
			}
		}
		return values;
	}

	private String getSelectModel() {
		String values = "";
		String separator = "";
		for (int i = 0; i < models.size(); i++) {
			if (Boolean.parseBoolean(models.get(i).get("select"))) {
				values += (separator.length() == 0 ? "" : separator)
						+ (models.get(i).get("value").toString());
				brandText += (separator.length() == 0 ? "" : separator)
						+ (models.get(i).get("text").toString());
				separator = ",";
			}
		}
		return values;
	}

	private String getSelectNewOrOld() {
		String values = "";
		String separator = "";
		for (int i = 0; i < newOrOld.size(); i++) {
			if (Boolean.parseBoolean(newOrOld.get(i).get("select"))) {
				values += (separator.length() == 0 ? "" : separator)
						+ (newOrOld.get(i).get("value").toString());
				newOrOldText += (separator.length() == 0 ? "" : separator)
						+ (newOrOld.get(i).get("text").toString());
				separator = ",";
			}
		}
		return values;
	}

	private boolean isSelectVersion() {
		for (int i = 0; i < versions.size(); i++) {
			if (Boolean.parseBoolean(versions.get(i).get("select"))) {
				return true;
			}
		}
		return false;

	}

	/**
	 * The checks run in the order model, version, condition, and only the first missing group is
	 * reported. The tags then read brand, version and condition texts joined by commas, for
	 * example "不限,X,全新". They are put on the intent that started this screen and returned with it
	 * as the result.
	 */
	public void save(View view) {
		if (!isSelectModel()) {
			showToatWithShort("至少选择一个品牌型号");
		} else if (!isSelectVersion()) {
			showToatWithShort("至少选择一个产品版本");
		} else if (!isSelectNewOrOld()) {
			showToatWithShort("至少选择一种新旧情况");
		} else {
			getSelectVersion();
			getSelectModel();
			getSelectNewOrOld();
			String tags = brandText + "," + versionText + "," + newOrOldText;
			getIntent().putExtra("tags", tags);
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
}
