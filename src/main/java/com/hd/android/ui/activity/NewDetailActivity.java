/*
 * Shows one news item: the title and HTML body arrive as Intent extras, and initUI puts them into
 * a TextView and a WebView. regUIEvent wires a button that switches the WebView text zoom between
 * two sizes, and onDestroy releases the WebView before the superclass runs.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.hd.android.R;

/**
 * 新闻详情：content为HTML正文，可切换字体大小
 */
public class NewDetailActivity extends SwipeBackBaseActivity {
	WebView wbContent;
	Button btnFont;
	TextView title;
	/**
	 * Starts false, so the first tap on btnFont switches to the large size.
	 */
	private boolean isBigFont = false;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_new_detail);
		title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));
		btnFont = (Button) findViewById(R.id.btn_font);
		wbContent = (WebView) findViewById(R.id.wb_content);
		wbContent.getSettings().setSupportZoom(true);
		wbContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		String content = getIntent().getStringExtra("content");
		// The base URL is null, and a missing "content" extra loads an empty page instead of null.
		wbContent.loadDataWithBaseURL(null, content == null ? "" : content,
				"text/html", "utf-8", null);
	}

	@Override
	public void regUIEvent() {
		btnFont.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 大字体/标准字体切换
				isBigFont = !isBigFont;
				// 130 makes text 30 percent larger and 100 is the standard size; the button label
				// always names the size the next tap will switch to.
				wbContent.getSettings().setTextZoom(isBigFont ? 130 : 100);
				btnFont.setText(isBigFont ? "小字" : "大字");
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (wbContent != null) {
			// The null check covers the case where initUI never ran.
			wbContent.destroy();
		}
		super.onDestroy();
	}
}
