/*
 * Submits a new order by posting a URL built from the cart lines, address, delivery choice and
 * remark into a WebView, then lets the loaded page hand control back to native code. initUI reads
 * the extras and builds the URL; the remark is URI-encoded, and a missing remark is written as the
 * text null. onStart wires the WebView and posts the URL only once, so returning to the activity
 * does not submit the order again. The page can call goOrderDetailActivity through the bridge
 * named startActivity, which opens the order detail screen and closes this one.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.HashMap;

public class OrderPayActivity extends SwipeBackBaseActivity{

	WebView mWebView;
	ProgressBar bar;
	String url = "";
	private String address_id,delivery_id;
	private String buyer_remark = "";
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	StringBuffer buffer = new StringBuffer();
	/**
	 * Set on the first onStart so the order request is posted at most once per activity instance.
	 */
	private boolean orderPosted = false;
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_payment);
		// The data extra is required, because the loop below reads its size; each map is one cart
		// line with sku_id and quantity keys.
		list = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("data");
		address_id = getIntent().getStringExtra("address_id");
		//提交订单
		buyer_remark = getIntent().getStringExtra("buyer_remark");
		delivery_id = getIntent().getStringExtra("delivery_id");
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			// Appends one itemids[sku]=quantity pair per line and puts & only between pairs. For
			// example, lines (sku 7, qty 2) and (sku 9, qty 1) give itemids[7]=2&itemids[9]=1.
			buffer.append("itemids["+map.get("sku_id")+"]="+map.get("quantity"));
			if(i<list.size()-1){
				buffer.append("&");
			}
			
		}
		//订单URL
		url = "https://mall.store.example/api/account/order/add?"+"token="+PreferenceUtil.getStringValue(OrderPayActivity.this, "token")+"&"+buffer.toString()+"&addressid="+address_id+"&payment_id=1&buyer_remark="+(buyer_remark == null ? null : Uri.encode(buyer_remark))+"&delivery_id="+delivery_id+"&v=3.0.2&p=android";
        
	}
	@Override
	protected void onStart() {
		if (!orderPosted) {
			orderPosted = true;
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
		// Exposes WebAppInterface to page scripts under the name startActivity; only its
		// @JavascriptInterface methods can be called from the page.
		mWebView.addJavascriptInterface(new WebAppInterface(OrderPayActivity.this), "startActivity");
	}
	@Override
	public void regUIEvent() {
		
	}

	
    private void setWebStyle() {
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.getSettings().setSupportZoom(true);
    	mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	mWebView.requestFocus();
        // Sends a POST with no body; all order parameters travel in the query string built in
        // initUI.
        mWebView.postUrl(url, null);
    	mWebView.setWebViewClient(new MyWebViewClient());
	}
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url_) { 
			// Keeps every followed link inside this WebView instead of handing it to another app.
			view.loadUrl(url_);
			return true;
		}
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
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void goOrderDetailActivity(String order_no){
        	// The order number comes from the page's script call; finishing afterwards removes the
        	// payment page from the back stack.
        	startActivity(new Intent(OrderPayActivity.this, MyOrderDeatilActivity.class).putExtra("order_no", order_no));
        	finish();
        }
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Paired with onPageEnd in onPause under the same name so the analytics library can time
    	// this screen.
    	MobclickAgent.onPageStart("OrderPayActivity");
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("OrderPayActivity");
    }
	
}
