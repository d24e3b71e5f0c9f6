/*
 * Reuses AfterServiceActivity's page but takes the title and URL from Intent extras, falling back
 * to an empty title and "about:blank".
 */
package com.hd.android.ui.activity;

/**
 * 网页：打开 url 指定的页面（广告、新闻、报价链接），标题为 title（可无）
 */
public class WebviewActivity extends AfterServiceActivity {

	@Override
	public void initUI() {
		// Runs first; the inherited title and url are set only after it.
		super.initUI();
		String t = getIntent().getStringExtra("title");
		title.setText(t != null ? t : "");
		url = getIntent().getStringExtra("url");
		if (url == null) {
			url = "about:blank";
		}
	}
}
