package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hd.android.R;

/**
 * 网页浏览（社区广告、新闻、报价链接）
 */
public class WebviewActivity extends SwipeBackBaseActivity {
	WebView mWebView;
	ProgressBar bar;
	String url;
	TextView title;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_webview);
		title = (TextView) findViewById(R.id.title);
		if (getIntent().getStringExtra("title") != null) {
			title.setText(getIntent().getStringExtra("title"));
		}
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		url = getIntent().getStringExtra("url");
	}

	@Override
	protected void onStart() {
		setControl();
		setWebStyle();
		super.onStart();
	}

	private void setControl() {
		mWebView = (WebView) findViewById(R.id.webshow);
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					if (View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String t) {
				super.onReceivedTitle(view, t);
				if (getIntent().getStringExtra("title") == null && t != null) {
					title.setText(t);
				}
			}
		});
	}

	private void setWebStyle() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();
		if (url != null) {
			mWebView.loadUrl(url);
		} else {
			bar.setVisibility(View.GONE);
		}
		mWebView.setWebViewClient(new MyWebViewClient());
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.clearHistory();
			mWebView.removeAllViewsInLayout();
			mWebView.clearDisappearingChildren();
			mWebView.clearFocus();
			mWebView.clearView();
			mWebView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void regUIEvent() {

	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
