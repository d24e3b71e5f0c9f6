/*
 * Shows one help article in a WebView, chosen by the "help_id" intent extra. initUI sets the
 * header title from that id and builds the request URL from the stored token and the id. onStart
 * wires the WebView and loads that URL only on its first run, so it depends on initUI having
 * already set url and bar. A progress bar follows page loading, and onDestroy tears the WebView
 * down.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.PreferenceUtil;

public class HelpDetailActivity extends SwipeBackBaseActivity{

	WebView mWebView;
	String url = "";
	ProgressBar bar;

	TextView tv_title;
	
	/**
	 * Overwritten in initUI by the intent extra, so this default only stands until then.
	 */
	private String help_id = "1";

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_payment);
		tv_title = (TextView) findViewById(R.id.title);
		
		help_id = getIntent().getStringExtra("help_id");
		// Ids "1" to "8" each select a fixed title; any other id leaves the layout's own title
		// text in place.
		if(help_id.equals("1"))
		{
			tv_title.setText("修改密码");
		}else if(help_id.equals("2"))
		{
			tv_title.setText("收不到验证码");
		}else if(help_id.equals("3"))
		{
			tv_title.setText("退款&售后");
		}else if(help_id.equals("4"))
		{
			tv_title.setText("售后标准");
		}else if(help_id.equals("5"))
		{
			tv_title.setText("付款方式");
		}else if(help_id.equals("6"))
		{
			tv_title.setText("付款不成功");
		}else if(help_id.equals("7"))
		{
			tv_title.setText("如何选择物流");
		}else if(help_id.equals("8"))
		{
			tv_title.setText("查询物流信息");
		}
 
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		// The token is read from preferences each time initUI runs, and help_id is appended
		// exactly as received.
		url = "https://mall.shop.example/api/help/get_help?token=" + PreferenceUtil.getStringValue(this, "token")+"&help_id="+help_id+"&v=3.0.2&p=android";
	}

	@Override
	public void regUIEvent() {

	}

	@Override
	protected void onStart() {
		// The null check makes the WebView setup and page load happen once; later onStart calls,
		// for example after returning to the screen, do not reload the page.
		if (mWebView == null) {
			setControl();
			setWebStyle();
		}
		super.onStart();
	}
	
	private void setControl()
	{
		mWebView = (WebView) findViewById(R.id.webshow);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					// A new load after a finished one starts below 100 while the bar is GONE, so
					// the bar is made visible again before its progress is set.
					if (View.VISIBLE != bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
	
	private void setWebStyle()
	{
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new MyWebViewClient());
	}
	
	@Override
	protected void onDestroy() {
		// Guards the case where onStart never ran and the WebView was never looked up.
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

	class MyWebViewClient extends WebViewClient {
		/**
		 * Returning true after loading the URL here keeps every followed link inside this same
		 * WebView instead of handing it elsewhere.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}
