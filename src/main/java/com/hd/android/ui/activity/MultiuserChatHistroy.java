/*
 * Shows stored multi-user chat history in a list backed by a database cursor, and lets the user
 * start a group message or wipe the history. initUI builds the view and the ChatSQLUtils helper.
 * Each onResume swaps in a fresh cursor and adapter, and onDestroy closes the last cursor before
 * closing the database.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.ChatMultiUserAdapter;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.ChatSQLUtils;

public class MultiuserChatHistroy extends SwipeBackBaseActivity {
	ListView lv ;
	ChatSQLUtils utils;
	Cursor c;
	ChatMultiUserAdapter adapter;
	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_multiuserchathistory);
		lv = (ListView) findViewById(R.id.list);
		utils = new ChatSQLUtils(this);
	}

	@Override
	public void regUIEvent() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The earlier cursor is closed before the new query replaces it, so each return to the
		// screen leaves only one cursor open.
		if (c != null) {
			c.close();
		}
		c = utils.querExec();
		adapter = new ChatMultiUserAdapter(this, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		lv.setAdapter(adapter);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (c != null) {
			c.close();
		}
		utils.closeDB();
	}

	public void sendMsg(View v){
		startActivity(new Intent(this,GroupPickContactsActivity.class));
	}
	public void cleanAll(View v){
		new BaseDialog(this, "系统通知", "是否删除聊天记录？", new BaseDialog.OnBtnSureClick() {
			@Override
			public void onSureClick() {
				// The table is deleted only after the user confirms the dialog, and the activity
				// then finishes instead of requerying the list.
				utils.deleteTable();
				finish();
			}
		}, false).show();
	}
}
