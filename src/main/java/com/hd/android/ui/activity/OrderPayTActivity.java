/*
 * Opens the payment page for an existing unpaid order in a WebView, using the order_no extra
 * together with the stored login token. The WebView is created and loaded in onStart only while
 * mWebView is still null, so the page loads once per activity instance. Links stay inside the
 * WebView and a progress bar follows loading. The page can call goOrderDetailActivity through the
 * bridge named startActivity to jump to the order detail screen and close this one. Analytics page
 * timing runs between onResume and onPause.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.hd.android.R;
import com.hd.android.util.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

public class OrderPayTActivity extends SwipeBackBaseActivity{

	WebView mWebView;
	ProgressBar bar;
	String url = "";
	/**
	 * Holds the order number from the order_no extra; it is sent to the server as the invoice
	 * parameter.
	 */
	private String order_id;
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_payment);
		//未支付订单
		order_id = getIntent().getStringExtra("order_no");
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		//未支付订单URL
		url = "http://mall.store.example/api/account/wangyin/pay?"+"token="+PreferenceUtil.getStringValue(this, "token")+"&invoice="+order_id+"&v=3.0.2&p=android";
        
	}
	@Override
	protected void onStart() {
		// Null only before the first start, so returning to the activity does not reload the
		// payment page.
		if (mWebView == null) {
			setControl();
			setWebStyle();
		}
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
                    if (View.VISIBLE != bar.getVisibility()) {
                    	bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
		// Page scripts reach WebAppInterface under the name startActivity; only annotated methods
		// are callable.
		mWebView.addJavascriptInterface(new WebAppInterface(OrderPayTActivity.this), "startActivity");
	}
	@Override
	public void regUIEvent() {
		
	}

	
    private void setWebStyle() {
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.getSettings().setSupportZoom(true);
    	mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	mWebView.requestFocus();
        // Loaded with a plain GET; the token and invoice travel in the query string.
        mWebView.loadUrl(url);
    	mWebView.setWebViewClient(new MyWebViewClient());
	}
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url_) { 
			// Keeps followed links inside this WebView.
			view.loadUrl(url_);
			return true;
		}
	}
    @Override
    protected void onDestroy() {
        // Guarded because the WebView exists only after the first onStart.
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
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void goOrderDetailActivity(String order_no){
        	// Uses the order number passed by the page, not order_id, then finishes so Back skips
        	// the payment page.
        	startActivity(new Intent(OrderPayTActivity.this, MyOrderDeatilActivity.class).putExtra("order_no", order_no));
        	finish();
        }
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Paired with onPageEnd in onPause under the same page name.
    	MobclickAgent.onPageStart("OrderPayTActivity");
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("OrderPayTActivity");
    }
}
