/*
 * Shows each cursor row of a multi-recipient message as a recipient count, the comma-separated
 * recipient names and the message text. Its "more" view opens SendMultiUserActivity with the names
 * and phones split into parallel arrays.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.activity.SendMultiUserActivity;

public class ChatMultiUserAdapter extends CursorAdapter {

    public ChatMultiUserAdapter(Context context, Cursor c, int flags) {
	super(context, c, flags);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor c) {
	TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
	TextView tv_usernames = (TextView) view.findViewById(R.id.tv_usernames);
	TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
	TextView tv_moremsg = (TextView) view.findViewById(R.id.tv_moremsg);

	// Columns are read by index (1 names, 2 phones, 3 content, 4 recipient count), so the query's
	// column order has to match.
	tv_num.setText(c.getString(4) + "位收信人：");
	tv_usernames.setText(c.getString(1));
	tv_content.setText(c.getString(3));
	final String phones = c.getString(2);
	final String names = c.getString(1);

	tv_moremsg.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Intent intent = new Intent(context, SendMultiUserActivity.class);
		// Splitting on commas turns "a,b" into two entries; phones and names line up only if both
		// strings list recipients in the same order.
		intent.putExtra("membersphone", phones.split(","));
		intent.putExtra("membersname", names.split(","));
		context.startActivity(intent);
	    }
	});
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	View view = LayoutInflater.from(context).inflate(R.layout.list_item_chatmultiuser, null);
	return view;
    }

}
