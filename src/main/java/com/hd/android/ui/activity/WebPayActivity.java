/*
 * Opens a web payment page in a WebView, with a progress dialog shown while each page loads and a
 * toast when loading fails. Every link followed stays inside this WebView.
 */
package com.hd.android.ui.activity;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hd.android.R;

public class WebPayActivity extends BaseActivity {
	private WebView wbPay;

	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_fufei_web);

		wbPay = (WebView) findViewById(R.id.wb_pay);
		wbPay.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showProgressDialog("加载中……", true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dimissProgressDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showToatWithShort("加载失败");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// trade_no is the current time in milliseconds, so each load of the page sends a different
		// value.
		wbPay.loadUrl("http://tradeapp.example/pay/alipayapi.php?trade_no=" + System.currentTimeMillis()
				+ "&subject=示例网会员年费&total_fee=1200");

	}

	@Override
	public void regUIEvent() {

	}

}
