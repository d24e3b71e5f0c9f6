/*
 * Runs the inherited screen setup first, then sets its own title text.
 */
package com.hd.android.ui.activity;

/**
 * 商品图文详情：与售后与服务同一页面（get_product_desc），只是标题不同
 */
public class GraphicDetailsActivity extends AfterServiceActivity {

	@Override
	public void initUI() {
		super.initUI();
		title.setText("图文详情");
	}
}
