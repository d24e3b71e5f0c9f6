/*
 * Builds and submits a bulk buy or sell listing form. Each fixed-choice field is filled from a
 * wheel dialog: showSelection picks an option array and a target field, dialogm builds the wheel,
 * which tracks the chosen position, and onclick writes the chosen option into the field. Choosing
 * "其他" for the product opens a second dialog for free text. The lock row is shown only when the
 * product is "苹果". push validates every field, maps the type to a category code, posts the form,
 * and on code "1" returns RESULT_OK and finishes.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.AbstractWheelTextAdapter;
import com.hd.android.adapter.ArrayWheelAdapter;
import com.hd.android.ui.dialog.BigDealDialog;
import com.hd.android.ui.view.WheelView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DataForBigDeal;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.OnWheelChangedListener;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBigDealActivity extends SwipeBackBaseActivity {
	/**
	 * Option array of the wheel dialog that is open now; showSelection sets it and onclick reads
	 * it.
	 */
	String[] data = null;
	TextView type, volume, product, edition, lock, quality;
	EditText model, color, price, num;
	private EditText edit;
	RelativeLayout rel_4;
	View view_4;
	/**
	 * Entries 1 to 6 match the textview_index values set in showSelection, so textview_index - 1
	 * addresses the field to fill. The last four entries are typed fields that only push checks.
	 * Entry 3 is the lock field.
	 */
	TextView[] seTextViews;
	/**
	 * Wheel position in the open dialog; the wheel's changing listener updates it.
	 */
	int data_index = 0;
	int textview_index = 1;
	/**
	 * Category code sent as fenlei. It keeps its previous value when the type text matches neither
	 * option.
	 */
	String fenlei="11";

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_push_bigcount);

		rel_4 = (RelativeLayout) findViewById(R.id.rel_4);
		view_4 = (View) findViewById(R.id.view_4);
		type = (TextView) findViewById(R.id.type);
		volume = (TextView) findViewById(R.id.volume);
		product = (TextView) findViewById(R.id.product);
		model = (EditText) findViewById(R.id.model);
		edition = (TextView) findViewById(R.id.edition);
		lock = (TextView) findViewById(R.id.lock);
		color = (EditText) findViewById(R.id.color);
		quality = (TextView) findViewById(R.id.quality);
		price = (EditText) findViewById(R.id.price);
		num = (EditText) findViewById(R.id.num);

		// The order must stay in step with the textview_index values and with the i != 3 lock
		// check in push.
		seTextViews = new TextView[] { type, product, edition, lock, volume,
				quality, model, color, price, num };
	}

	@Override
	public void regUIEvent() {

	}

	public void showSelection(View view) {
		switch (view.getId()) {
		case R.id.rel_0:
			data = DataForBigDeal.TYPE;
			textview_index = 1;
			break;

		case R.id.rel_1:
			data = DataForBigDeal.PRODUCT;
			textview_index = 2;
			break;

		case R.id.rel_3:
			data = DataForBigDeal.EDITION;
			textview_index = 3;
			break;

		case R.id.rel_4:
			data = DataForBigDeal.LOCK;
			textview_index = 4;
			break;

		case R.id.rel_9:
			data = DataForBigDeal.VOLUME;
			textview_index = 5;
			break;

		case R.id.rel_6:
			data = DataForBigDeal.QUALITY;
			textview_index = 6;
			break;

		}
		// The wheel starts at item 0 and its listener fires only on a change. Without this reset,
		// a position left from an earlier, longer list could index past the end of the new array.
		data_index = 0;
		View contentView = dialogm(data);
		new BigDealDialog(this, onclick).setViewAndTitle(contentView, "请选择")
				.show();
	}

	BigDealDialog.OnBtnSureClick onclick = new BigDealDialog.OnBtnSureClick() {
		@Override
		public void onSureClick() {
			// For example, tapping rel_1 sets textview_index to 2, so seTextViews[1], the product
			// field, receives PRODUCT[data_index].
			seTextViews[textview_index - 1].setText(data[data_index]);

			// "其他" is turned back into the placeholder "请选择". The product branch below then asks
			// for free text, and push rejects any other field left at the placeholder.
			if (data[data_index].equals("其他"))
				seTextViews[textview_index - 1].setText("请选择");
		// Only the product field needs follow-up: either the free-text dialog or the lock row's
		// visibility.
		if (textview_index == 2) {
			if (product.getText().toString().equals("请选择")) {
				View contentView = LayoutInflater.from(
						PushBigDealActivity.this).inflate(
						R.layout.edit_product, null);
				edit = (EditText) contentView.findViewById(R.id.edit);
				new BigDealDialog(PushBigDealActivity.this, editOnClick)
						.setViewAndTitle(contentView, "请输入").show();
			} else {
				// The lock row is visible only for this product, and push requires a lock value
				// only in that case.
				if(product.getText().toString().equals("苹果")){
					rel_4.setVisibility(View.VISIBLE);
					view_4.setVisibility(View.VISIBLE);
				}else{
					rel_4.setVisibility(View.GONE);
					view_4.setVisibility(View.GONE);
				}
			}
		}
	}
	};

	BigDealDialog.OnBtnSureClick editOnClick = new BigDealDialog.OnBtnSureClick() {
		@Override
		public void onSureClick() {
			// On empty input a toast is shown and the product keeps the placeholder, so push will
			// still reject it.
			if (edit.getText().toString().toString().equals(""))
				showToatWithShort("请输入信息");
			else {
				product.setText(edit.getText().toString().trim());
				if(product.getText().toString().equals("苹果")){
					rel_4.setVisibility(View.VISIBLE);
					view_4.setVisibility(View.VISIBLE);
				}else{
					rel_4.setVisibility(View.GONE);
					view_4.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * 选项滚轮视图
	 * 
	 * @param data
	 * @return
	 */
	private View dialogm(String[] data) {
		// Inflates a single wheel showing five rows of data. Selection changes are mirrored into
		// data_index and read by onclick when the dialog is confirmed.
		View view = LayoutInflater.from(this).inflate(R.layout.layout_wheel,
				null);

		// wheel1
		WheelView wheel1 = (WheelView) view.findViewById(R.id.wheel_1);
		wheel1.setVisibleItems(5);
		wheel1.setViewAdapter(new Wheel1Adapter(this, data));
		String cities[][] = DataForBigDeal.CITIES;
		wheel1.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				data_index = newValue;
			}
		});
		wheel1.setCurrentItem(0);
		return view;
	}

	/**
	 * Updates the city wheel
	 */
	private void updateCities(WheelView city, String cities[][], int index) {
		// Fills the wheel from one row of a two-dimensional array, at text size 18, and moves the
		// wheel back to its first item.
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this,
				cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
	}

	/**
	 * Adapter for selection items
	 */
	private class Wheel1Adapter extends AbstractWheelTextAdapter {
		// Item texts
		private String wheel1[];

		/**
		 * Constructor
		 */
		protected Wheel1Adapter(Context context, String wheel1[]) {
			// Item rows use wheel1_layout, and the text goes into tv_wheel1, which is set just
			// below.
			super(context, R.layout.wheel1_layout, 0);
			this.wheel1 = wheel1;

			setItemTextResource(R.id.tv_wheel1);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			return wheel1.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return wheel1[index];
		}
	}

	public void push(View v) {
		// A lock that is still at the placeholder for this product is rejected before the loop
		// runs.
		if (product.getText().toString().trim().equals("苹果")
				&& lock.getText().toString().equals("请选择")) {
			showToatWithShort("请输入完整信息");
			return;
		} else {
			for (int i = 0; i < seTextViews.length; i++) {
				// Index 3 is the lock field, which may be hidden. It is required to be non-empty
				// only when the product is "苹果". Every other field must be non-blank and must not
				// equal the placeholder.
				if (i != 3) {
					if (seTextViews[i].getText().toString().equals("请选择")
							|| seTextViews[i].getText().toString().trim()
									.equals("")) {
						showToatWithShort("请输入完整信息");
						return;
					}
				} else if (i == 3
						&& product.getText().toString().equals("苹果")
						&& lock.getText().toString().trim().equals("")) {
						showToatWithShort("请输入完整信息");
						return;
				}
			}
			if(type.getText().toString().equals("出售"))
			{
				fenlei="11";
			}
			else if(type.getText().toString().equals("求购"))
			{
				fenlei="12";
			}
			// The quantity must be at least 10, so for example "8" is rejected with a toast.
			if (Long.parseLong(num.getText().toString()) < 10) {
				showToatWithShort("数量不能小于10台");
				return;
			}
			RequestParams param = new RequestParams();
			param.put("userid",
					PreferenceUtil.getStringValue(getApplicationContext(),
							"userid"));
			param.put("product", product.getText().toString().trim());
			// has_lock defaults to a single space and is overwritten only for "苹果".
			param.put("has_lock"," ");
			if (product.getText().toString().equals("苹果")) {
				param.put("has_lock", lock.getText().toString().trim());
			}
			param.put("model", TextUtil.getEditText(model));
			param.put("edition", edition.getText().toString());

			// color_mem joins color and volume with a space. For example, color "Black" and volume
			// "64G" send "Black 64G". A volume of "无" sends the color with a trailing space.
			if (volume.getText().toString().equals("无")) {
				param.put("color_mem", TextUtil.getEditText(color) + " ");
			} else
				param.put("color_mem", TextUtil.getEditText(color) + " "
						+ volume.getText().toString());
			param.put("quality", quality.getText().toString());
			param.put("price", TextUtil.getEditText(price));
			param.put("num", TextUtil.getEditText(num));
			param.put("fenlei",fenlei);
			HttpUtil.getClient().post("http://www.market.example/app.php?op=list&act=add_largebill", param,
					new JsonHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							showProgressDialog("发布信息中,请稍后……", false);
						}

						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
							showToatWithShort(e.toString());
						}

						@Override
						public void onFinish() {
							super.onFinish();
							dimissProgressDialog();
						}

						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							if (response != null) {
								// 处理返回数据
								try {
									// Code "1" ends the screen with RESULT_OK, and code "-1" shows
									// the server's msg. Any other code does nothing.
									if (response.getString("code").equals("1")) {
										showToatWithShort("发布成功");
										setResult(RESULT_OK, getIntent());
										finish();
									} else if (response.getString("code")
											.equals("-1")) {
										showToatWithShort(response
												.getString("msg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ApplicationContext
											.showToatWithShort("JSONException:"
													+ e.toString());
								}
							}
						}
					});
		}
	}
}
