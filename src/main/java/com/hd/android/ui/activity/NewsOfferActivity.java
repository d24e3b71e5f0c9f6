/*
 * Shows one fixed web page in a WebView, with a progress bar that follows loading and back
 * navigation that returns to that start page before closing. initUI sets the layout, clears the
 * unread count of one chat conversation, and stores the start URL. onStart expects that URL and
 * the progress bar to be set already when it builds the WebView. The title-bar back button and the
 * hardware Back key share one rule: if another page is showing, reload the start page; otherwise
 * finish.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.hd.android.R;

public class NewsOfferActivity extends SwipeBackBaseActivity{

	WebView mWebView;
	ProgressBar bar;
	String url = "";
	TextView title;
	EMConversation conversation;
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_payment);
		//IM小红点
		conversation = EMChatManager.getInstance().getConversation("12345678900");
		// Resetting here marks that conversation as read each time this screen is set up.
		conversation.resetUnsetMsgCount();
		title = (TextView) findViewById(R.id.title);
		title.setText("新闻报价");
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		url = "http://www.store.example/portal.php?m=content&c=index&a=tuis_list_new";
        
	}
	@Override
	protected void onStart() {
		// mWebView is null only before the first start, so the WebView is wired and the page
		// loaded once, not again each time the activity comes back to the foreground.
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
                // At 100 the load is done and the bar is hidden. Any lower value shows the bar
                // again if needed and sets its progress; for example, 40 sets the progress to 40.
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
	}
	@Override
	public void regUIEvent() {
		
	}
	@Override
	public void back(View v){
		// A null URL (nothing loaded yet) or the start page itself leaves nowhere to go back to,
		// so the activity closes. Any other page reloads the start URL instead of stepping back
		// through history.
		if(mWebView.getUrl()!=null&&!mWebView.getUrl().equals(url)){
			mWebView.loadUrl(url);
		}else{
			NewsOfferActivity.this.finish();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is acted on and consumed by returning true; other keys and
		// actions go to the default dispatch.
		if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			if(mWebView.getUrl()!=null&&!mWebView.getUrl().equals(url)){
				mWebView.loadUrl(url);
			}else{
				NewsOfferActivity.this.finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
    private void setWebStyle() {
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.getSettings().setSupportZoom(true);
    	mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	mWebView.requestFocus();
        mWebView.loadUrl(url);
    	mWebView.setWebViewClient(new MyWebViewClient());
	}
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url_) { 
			// Loads every clicked link in this same WebView and returns true, so navigation stays
			// inside the activity.
			view.loadUrl(url_);
			return true;
		}
	}
    @Override
    protected void onDestroy() {
        // Guarded because the WebView is only created in onStart; history and child views are
        // cleared before destroy() releases it.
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
	
}
