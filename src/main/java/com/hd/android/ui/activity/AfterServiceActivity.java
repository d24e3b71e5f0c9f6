/*
 * Shows a product's after-sale and service page in a WebView. initUI builds the page URL from the
 * stored token and the "product_id" intent extra. onStart then finds and configures the WebView
 * once, and setWebStyle starts the load. A chrome client drives the progress bar, link clicks load
 * in the same view, and onDestroy tears the WebView down.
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

public class AfterServiceActivity extends SwipeBackBaseActivity {
    WebView mWebView;
    ProgressBar bar;
    String url="";
    private String product_id;
    TextView title;
    @Override
    public void undateUI(Message msg) {

    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_payment);
        title=(TextView)findViewById(R.id.title);
        title.setText("售后与服务");
        product_id = getIntent().getStringExtra("product_id");
        bar = (ProgressBar)findViewById(R.id.myProgressBar);
        // The token and product id are joined into the query as they are; the v and p parameters
        // are fixed.
        url = "http://mall.shop.example/api/products/get_product_desc?token=" + PreferenceUtil.getStringValue(AfterServiceActivity.this, "token") + "&product_id=" + product_id + "&v=3.0.2&p=android";
    }
    @Override
    protected void onStart() {
        // mWebView is null only on the first onStart, so returning to the screen keeps the loaded
        // page instead of loading it again.
        if (mWebView == null) {
            setControl();
            setWebStyle();
        }
        super.onStart();
    }
    private void setControl()
    {
        mWebView = (WebView)findViewById(R.id.webshow);
        mWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value makes it visible again and shows that
                // value. For example, 40 after a link click brings the bar back at 40.
                if(newProgress == 100)
                {
                    bar.setVisibility(View.GONE);
                }
                else
                {
                    if(View.VISIBLE != bar.getVisibility())
                    {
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
        // This is null when the activity is destroyed before onStart ever ran.
        if(mWebView!=null)
        {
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
    class MyWebViewClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true after loading here keeps followed links inside this WebView rather
            // than passing them to another app.
            return true;
        }
    }
}
