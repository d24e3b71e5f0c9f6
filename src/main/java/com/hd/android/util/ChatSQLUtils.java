/*
 * Stores records of group messages in a private SQLite database file with one table of names,
 * phones, content and recipient count. The constructor opens or creates the database; insert
 * creates the table if needed, querExec returns rows newest first, and closeDB closes the
 * database. The Cursor from querExec is left for the caller to close.
 */
package com.hd.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 群发消息记录（本地SQLite）
 */
public class ChatSQLUtils {

	private static final String DB_NAME = "multiuserchat.db";
	private static final String TABLE = "multiuserchat";
	private SQLiteDatabase db;

	public ChatSQLUtils(Context context) {
		db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	/** 建表：_id, names(逗号分隔), phones(逗号分隔), content, num(收信人数) */
	public void createTable() {
		db.execSQL("create table if not exists " + TABLE
				+ " (_id integer primary key autoincrement, names text, phones text, content text, num integer)");
	}

	public boolean isTableExit() {
		Cursor c = db.rawQuery(
				"select count(*) from sqlite_master where type = 'table' and name = ?",
				new String[] { TABLE });
		// count(*) always yields one row; the result is true when the table is listed in
		// sqlite_master.
		boolean result = c.moveToFirst() && c.getInt(0) > 0;
		c.close();
		return result;
	}

	public boolean isDataInTheTable() {
		// SQLite raises an error here if the table does not exist, so isTableExit is the check to
		// run first.
		Cursor c = db.rawQuery("select count(*) from " + TABLE, null);
		boolean result = c.moveToFirst() && c.getInt(0) > 0;
		c.close();
		return result;
	}

	/** 记录一次群发 */
	public void insert(String names, String phones, String content, int num) {
		// Creating first lets insert work on a fresh or dropped database.
		createTable();
		// Values are bound as parameters, so text with quotes or commas is stored as is.
		db.execSQL("insert into " + TABLE
				+ " (names, phones, content, num) values (?, ?, ?, ?)",
				new Object[] { names, phones, content, num });
	}

	/** 全部记录，新的在前；列 0=_id 1=names 2=phones 3=content 4=num */
	public Cursor querExec() {
		return db.rawQuery("select _id, names, phones, content, num from "
				+ TABLE + " order by _id desc", null);
	}

	public void deleteTable() {
		db.execSQL("drop table if exists " + TABLE);
	}

	public void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
