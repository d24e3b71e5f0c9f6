/*
 * Entry screen for adding people: one button searches by the typed user name, and the other opens
 * the phone contact matcher.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.hd.android.R;
import com.hd.android.util.TextUtil;

public class AddPersonActivity extends SwipeBackBaseActivity {

	private EditText edit;

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_addperson);
		edit = (EditText) findViewById(R.id.edit_search_user);
	}

	@Override
	public void regUIEvent() {
	}

	/**
	 * Blank input only shows a toast. Otherwise the typed text goes to SearchResultActivity under
	 * the key username.
	 */
	public void getPhoneFriends(View v) {
		if (!TextUtil.checkIsInput(edit)) {
			showToatWithShort("请输入用户名");
			return;
		}
		Intent i=new Intent(AddPersonActivity.this, SearchResultActivity.class);
		i.putExtra("username",TextUtil.getEditText(edit));
		startActivity(i);
	}

	public void getLocalFriend(View v) {
		Intent i = new Intent(AddPersonActivity.this, AddLocalFriendsActivity.class);
		startActivity(i);
	}

}
