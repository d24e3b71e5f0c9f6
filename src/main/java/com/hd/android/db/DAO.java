package com.hd.android.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAO {

	
	
	public static boolean insertMessage(SQLiteDatabase db, String userid,JSONObject json)
	{
		boolean result = true;
		if (db == null || !db.isOpen()||json==null)
		{
			return false;
		}
		try
		{
			db.execSQL("insert into message(userid,fromid,content,isread)values(?,?,?,?)", new String[]{userid,json.getString("userid"),json.getString("jsonStr"),"0"});
		} catch (SQLException e)
		{
			result = false;
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}catch(JSONException e)
		{
			result=false;
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}
		return result;
	}
	public static boolean deleteAllMessage(SQLiteDatabase db,String userid)
	{
		boolean result = true;
		if (db == null || !db.isOpen())
		{
			return false;
		}
		try
		{
			db.execSQL("delete from message where userid = ?",new String[]{userid});
		} catch (SQLException e)
		{
			result = false;
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}
		return result;
	}
	public static boolean deleteMessageByUserid(SQLiteDatabase db,String userid,String toUserid)
	{
		boolean result = true;
		if (db == null || !db.isOpen())
		{
			return false;
		}
		try
		{
			db.execSQL("delete from message where userid = ? and fromid = ?",new String[]{userid,toUserid});
		} catch (SQLException e)
		{
			result = false;
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}
		return result;
	}
	/**
	 * 更新已阅读消息
	 * @param userid
	 */
	public static void updateReaded(SQLiteDatabase db,String userid,String fromid)
	{
		if (db == null || !db.isOpen())
		{
			return;
		}
		try
		{
			db.execSQL("update message set isread=1 where isread=0 and userid = ? and fromid=?",new String[]{userid,fromid});
		} catch (SQLException e)
		{
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}
	}
	/**
	 * 查询是否有未阅读消息
	 * @param userid
	 * @return
	 */
	public static int hasUnreadMessage(SQLiteDatabase db,String userid)
	{
		int total = 0;
		if (db == null || !db.isOpen())
		{
			return total;
		}
		try
		{
			Cursor cursor = db.rawQuery("select count (*) as c from message where isread=0 and userid = ?", new String[]
			{ userid });
			if (null != cursor && cursor.getCount() > 0)
			{
				cursor.moveToNext();
				total = cursor.getInt(cursor.getColumnIndex("c"));
				cursor.close();
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}
		return total;
	}
	public static boolean insertMessage(SQLiteDatabase db, String userid,JSONObject json,boolean isRead)
	{
		boolean result = true;
		if (db == null || !db.isOpen()||json==null)
		{
			return false;
		}
		try
		{
			db.execSQL("insert into message(userid,fromid,content,isread)values(?,?,?,?)", new String[]{userid,json.getString("userid"),json.getString("jsonStr"),isRead?"1":"0"});
		} catch (SQLException e)
		{
			result = false;
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}catch(JSONException e)
		{
			result=false;
			e.printStackTrace();
			Log.e("JSONException", "JSONException:" + e.toString());
		}
		return result;
	}
	
	public static JSONArray getMessages(SQLiteDatabase db, String userid,String toUserid){
		JSONArray list = null;
		if (db == null || !db.isOpen())
		{
			return list;
		}
		JSONObject json;
		Cursor c;
		int offset=0;
		int limit=10;
		try
		{
			c=db.rawQuery("SELECT count(*) as total FROM message where userid=? and fromid =? and isread=0;",new String[]{userid,toUserid});
			if (null != c && c.moveToNext() )
			{
				int total = c.getInt(c.getColumnIndex("total"));
				if(total>10) limit=total;
				c.close();
			}
			c=db.rawQuery("SELECT count(*) as total FROM message where userid=? and fromid =?;",new String[]{userid,toUserid});
			if (null != c && c.moveToNext() )
			{
				int total = c.getInt(c.getColumnIndex("total"));
				offset=total-limit;
				c.close();
				if(offset<0) offset=0;
			}
			
			c = db.rawQuery("select * from message where userid=? and fromid =? limit ?,? ", new String[] { userid,toUserid,String.valueOf(offset),String.valueOf(limit) });
			if (null != c && c.getCount() > 0)
			{

				list = new JSONArray();
				
				while (c.moveToNext())
				{
					json = new JSONObject(c.getString(c.getColumnIndex("content")));
					list.put(json);
				}
				c.close();
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}catch(JSONException e)
		{
			e.printStackTrace();
			Log.e("JSONException", "JSONException:" + e.toString());
		}
		return list;
	}
	public static JSONArray getSession(SQLiteDatabase db, String userid){
		JSONArray list = null;
		if (db == null || !db.isOpen())
		{
			return list;
		}
		JSONObject json=null;
		Cursor c,count;
		try
		{
			c = db.rawQuery("select * from message where userid=? GROUP BY fromid", new String[] { userid });
			if (null != c && c.getCount() > 0)
			{

				list = new JSONArray();
				
				while (c.moveToNext())
				{
					json = new JSONObject(c.getString(c.getColumnIndex("content")));
					json.put("unread", "0");
					count=db.rawQuery("select count(*) as c from message where userid=? and fromid=? and isread=0", new String[]{userid,c.getString(c.getColumnIndex("fromid"))});
					if(count.moveToNext()){
						 json.put("unread", count.getString(count.getColumnIndex("c")));
					}
					list.put(json);
					count.close();
				}
				c.close();
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}catch(JSONException e)
		{
			e.printStackTrace();
			Log.e("JSONException", "JSONException:" + e.toString());
		}
		return list;
	}
	
	public static boolean insertPhone(SQLiteDatabase db,String userid,String phone,String username)
	{
		boolean result = true;
		if (db == null || !db.isOpen()||phone==null)
		{
			return false;
		}
		Cursor c = null;
		try
		{
			c = db.rawQuery("select * from phone where fphone=? and userid=?", new String[]{phone,userid});
			if (null != c && !c.moveToNext() )
			{
				c.close();
				db.execSQL("insert into phone(userid,fphone,fname)values(?,?,?)", new String[]{userid,phone,username});
			}else{
				result=false;
			}
		} catch (SQLException e)
		{
			Log.e("SQLException", "SQLExceptionInsert" + e.toString());
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	public static ArrayList<HashMap<String, String>> getPhoneList(SQLiteDatabase db, String userid)
	{
		ArrayList<HashMap<String,String>> phones = new ArrayList<HashMap<String,String>>();
		if (db == null || !db.isOpen())
		{
			return phones;
		}
		HashMap<String,String> temp;
		try
		{
			Cursor c = db.rawQuery("select * from phone where userid=?", new String[]
			{ userid });
			if (null != c && c.getCount() > 0)
			{
				while (c.moveToNext())
				{
					temp = new HashMap<String,String>();
					temp.put("fphone", c.getString(c.getColumnIndex("fphone")));
					temp.put("fname", c.getString(c.getColumnIndex("fname")));
					phones.add(temp);
				}
				c.close();
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
			Log.e("SQLException", "SQLException:" + e.toString());
		}
		return phones;
		
	}


}
