/*
 * Fills two grids from the comma-separated "pinpai" and "banben" intent extras. initUI turns each
 * piece into a map whose "text" and "value" are both that piece, then hands the two lists to
 * NoMultipleSelectAdapter instances. regUIEvent wires nothing, and undateUI ignores handler
 * messages.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.widget.GridView;

import com.hd.android.R;
import com.hd.android.adapter.NoMultipleSelectAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 品牌版本展示
 * 
 */
public class BrandVersionActivity extends SwipeBackBaseActivity {

	private GridView gvModel;
	private NoMultipleSelectAdapter modelAdapter;
	private NoMultipleSelectAdapter versionAdapter;
	private GridView gvBanben;
	private ArrayList<HashMap<String, String>> models = new ArrayList<>();
	private ArrayList<HashMap<String, String>> versions = new ArrayList<>();

	@Override
	public void initUI() {
		setContentView(R.layout.activity_brand_version_info);

		gvModel = (GridView) findViewById(R.id.gv_model);
		gvBanben = (GridView) findViewById(R.id.gv_banben);

		// A missing extra leaves models empty, so the grid shows nothing. Example: "A,B" gives two
		// entries, A and B, while "" gives one empty entry.
		if (getIntent().getStringExtra("pinpai") != null) {
			String[] pinpais = getIntent().getStringExtra("pinpai").split(",");
			// A zero-length array comes only from text made entirely of commas, such as ",", and
			// then the whole raw string becomes the single entry.
			if (pinpais == null || pinpais.length == 0) {
				HashMap<String, String> temp = new HashMap<>();
				temp.put("text", getIntent().getStringExtra("pinpai"));
				temp.put("value", getIntent().getStringExtra("pinpai"));
				models.add(temp);
			} else {
				for (String model : pinpais) {
					HashMap<String, String> temp = new HashMap<>();
					temp.put("text", model);
					temp.put("value", model);
					models.add(temp);
				}
			}
		}

		// Parsed the same way as "pinpai", filling versions instead.
		if (getIntent().getStringExtra("banben") != null) {
			String[] banbens = getIntent().getStringExtra("banben").split(",");
			if (banbens == null || banbens.length == 0) {
				HashMap<String, String> temp = new HashMap<>();
				temp.put("text", getIntent().getStringExtra("banben"));
				temp.put("value", getIntent().getStringExtra("banben"));
				versions.add(temp);
			} else {
				for (String banben : banbens) {
					HashMap<String, String> temp = new HashMap<>();
					temp.put("text", banben);
					temp.put("value", banben);
					versions.add(temp);
				}
			}

		}
		// Both adapters are built even when their lists are empty.
		modelAdapter = new NoMultipleSelectAdapter(this, models);
		gvModel.setAdapter(modelAdapter);
		versionAdapter = new NoMultipleSelectAdapter(this, versions);
		gvBanben.setAdapter(versionAdapter);

	}

	@Override
	public void regUIEvent() {

	}

	@Override
	public void undateUI(Message msg) {

	}

}
