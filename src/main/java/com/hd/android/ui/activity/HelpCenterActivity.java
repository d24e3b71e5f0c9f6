/*
 * Shows a static help index. click opens HelpDetailActivity with the clicked view's tag, converted
 * to text, as the "help_id" extra, so a view without a tag sends "null".
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.hd.android.R;

public class HelpCenterActivity extends SwipeBackBaseActivity {

	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_helpcenter);
	}

	@Override
	public void regUIEvent() {
		
	}

	public void click(View view){
		startActivity(new Intent(this,HelpDetailActivity.class).putExtra("help_id",String.valueOf(view.getTag())));
	}

}
