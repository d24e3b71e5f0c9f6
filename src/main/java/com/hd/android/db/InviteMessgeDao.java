/*
 * Holds a DBManager built from the given context and declares nothing else.
 */
package com.hd.android.db;

import android.content.Context;

/**
 * 邀请消息数据访问（使用DBManager的消息库）
 */
public class InviteMessgeDao {

	private DBManager dbManager;

	public InviteMessgeDao(Context context) {
		dbManager = new DBManager(context);
	}
}
