/*
 * Looks up a device by serial or IMEI number on a remote warranty-check page and shows the model,
 * IMEI, phone-support status and hardware-warranty status parsed from the reply. The screen
 * switches between two panels: search holds the input and showmsg holds the results. A successful
 * lookup hides search and shows showmsg, and check_other switches them back. search posts the
 * encoded number, and its async handler shows and hides the progress dialog in onStart and
 * onFinish. onSuccess cuts each field out of the page text between fixed markers, and any
 * exception while parsing ends in an error toast instead.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CheckPhoneActivity extends SwipeBackBaseActivity {

	LinearLayout search;

	LinearLayout showmsg;

	EditText et_search;

	TextView phone_model;

	TextView imei;

	TextView active;

	TextView tele_status;

	TextView warranty_status;

	TextView time;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_checkphone);
		search = getLinearLayout(R.id.search);
		showmsg = getLinearLayout(R.id.showmsg);
		et_search = getEditText(R.id.et_search);
		phone_model = getTextView(R.id.phone_model);
		imei = getTextView(R.id.imei);
		active = getTextView(R.id.active);
		tele_status = getTextView(R.id.tele_status);
		warranty_status = getTextView(R.id.warranty_status);
		time = getTextView(R.id.time);
	}

	// Turns an English date such as "March 5, 2015" into year/month/day form.
	private String todate(String date) {
		// Commas are removed first, so "March 5, 2015" splits into [March, 5, 2015]; an unmatched
		// month name is kept as written, and fewer than three words makes the final index throw.
		String[] ss = date.replace(",", "").split(" ");
		if (ss[0].equals("December")) {
			ss[0] = "12";
		} else if (ss[0].equals("November")) {
			ss[0] = "11";
		} else if (ss[0].equals("October")) {
			ss[0] = "10";
		} else if (ss[0].equals("September")) {
			ss[0] = "9";
		} else if (ss[0].equals("August")) {
			ss[0] = "8";
		} else if (ss[0].equals("July")) {
			ss[0] = "7";
		} else if (ss[0].equals("June")) {
			ss[0] = "6";
		} else if (ss[0].equals("May")) {
			ss[0] = "5";
		} else if (ss[0].equals("April")) {
			ss[0] = "4";
		} else if (ss[0].equals("March")) {
			ss[0] = "3";
		} else if (ss[0].equals("February")) {
			ss[0] = "2";
		} else if (ss[0].equals("January")) {
			ss[0] = "1";
		}
		// Joins year, month and day with the Chinese date characters, e.g. "March 5, 2015" becomes
		// 2015年3月5日.
		return ss[2] + "年" + ss[0] + "月" + ss[1] + "日";
	}

	@Override
	public void regUIEvent() {
	}

	public void check_other(View v) {
		search.setVisibility(View.VISIBLE);
		showmsg.setVisibility(View.GONE);
	}

	public void search(View v) {
		// Empty input only shows a prompt and sends no request.
		if (getEditTextString(et_search).equals("")) {
			showToatWithShort("请输入序列号或者IMEI号");
			return;
		}
		String sn;
		try {
			// UTF-8 encoding keeps spaces and symbols from breaking the query string; the raw text
			// is used only if the charset is reported unsupported.
			sn = URLEncoder.encode(getEditTextString(et_search), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			sn = getEditTextString(et_search);
		}
		// num is a random six-digit value: (a value in [0,1) × 9 + 1) × 100000 is truncated to an
		// int, giving 100000 to 999999.
		HttpUtil.getClient().post("http://selfsolve.apple.com/wcResults.do?sn="
				+ sn + "&num="
				+ (int) ((Math.random() * 9 + 1) * 100000),
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						showToatWithShort("请检查您的网络是否正常");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在查询...", false);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							// Each field is the text between one marker and the next; adding the
							// marker length plus one also skips the single character after the
							// marker. A missing marker makes indexOf return -1, substring throws,
							// and the catch below handles it.
							String model = content.substring(
									content.indexOf("warrantyPage.warrantycheck.displayProductInfo")
											+ "warrantyPage.warrantycheck.displayProductInfo".length() + 1,
									content.indexOf("warrantyPage.warrantycheck.displayPHSupportInfo"))
									.trim();

							String tel = content.substring(
									content.indexOf("warrantyPage.warrantycheck.displayPHSupportInfo")
											+ "warrantyPage.warrantycheck.displayPHSupportInfo".length() + 1,
									content.indexOf("warrantyPage.warrantycheck.displayHWSupportInfo"))
									.trim();

							String weixiu = content.substring(
									content.indexOf("warrantyPage.warrantycheck.displayHWSupportInfo")
											+ "warrantyPage.warrantycheck.displayHWSupportInfo".length() + 1,
									content.indexOf("warrantyPage.warrantycheck.displayEligibilityInfo"))
									.trim();

							// The end date is the second <br/> segment of the hardware text after
							// "Date: "; it is extracted before the true/false check, so a reply
							// without it fails the whole lookup even when coverage has expired.
							String date = weixiu.split("<br/>")[1].substring(weixiu.split("<br/>")[1].indexOf("Date: ")
									+ "Date: ".length());
							// model is a comma-separated list of quoted items: index 1 is shown as
							// the model and index 3 as the IMEI, with quotes stripped.
							phone_model.setText(model.split(",")[1].replace("'", "").trim());
							imei.setText(model.split(",")[3].replace("'", "").trim());
							active.setText("已激活");
							// The first comma field is a true/false flag; any other value leaves
							// the label's text and colour unchanged.
							if (tel.split(",")[0].equals("false")) {
								tele_status.setTextColor(getResources().getColor(R.color.red_2));
								tele_status.setText("已过期");
							} else if (tel.split(",")[0].equals("true")) {
								tele_status.setTextColor(getResources().getColor(R.color.green_2));
								tele_status.setText("未过期");
							}
							// Expired coverage hides the end-date line; active coverage fills it
							// through todate and shows it.
							if (weixiu.split(",")[0].equals("false")) {
								warranty_status.setText("已过期");
								time.setVisibility(View.GONE);
								warranty_status.setTextColor(getResources().getColor(R.color.red_2));
							} else if (weixiu.split(",")[0].equals("true")) {
								warranty_status.setText("未过期");
								warranty_status.setTextColor(getResources().getColor(R.color.green_2));
								time.setText("(" + todate(date) + ")");
								time.setVisibility(View.VISIBLE);
							}
							showmsg.setVisibility(View.VISIBLE);
							search.setVisibility(View.GONE);
						} catch (Exception e) {
							showToatWithShort("请输入正确的序列号或者IMEI号");
						}
					}
				});
	}

	@Override
	public void back(View v) {
		ApplicationContext.getInstance();
		// Hides the soft keyboard tied to et_search before the activity closes.
		ApplicationContext.closeKeybord(et_search, CheckPhoneActivity.this);
		finish();
	}

}
