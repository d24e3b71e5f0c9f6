/*
 * Posts and cancels chat-message notifications keyed by the sender's numeric user id; tapping one
 * opens the chat screen for that user. showNotification looks up its own NotificationManager and
 * records the user in userMessage. The two cancel methods use the static manager, so they do
 * nothing until init has run. cancelAllNotification walks userMessage, cancelling each user's
 * notification and removing the entry.
 */
package com.hd.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.hd.android.R;
import com.hd.android.ui.activity.ChatActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * @Description Notificaion管理类
 */
public class MessageNotification
{
	private static NotificationManager manager;
	private static HashMap<String, Integer> userMessage = new HashMap<String, Integer>();
	private static HashMap<String, JSONObject> messages = new HashMap<String, JSONObject>();

	/**
	 * Null or non-numeric ids return -1, so all such users share notification id and request code
	 * -1.
	 */
	static int castUseridtoInteger(String userid)
	{
		int uid = -1;
		try
		{
			uid = Integer.parseInt(userid);
		} catch (NumberFormatException e)
		{

		}
		return uid;
	}

	/**
	 * Only the first call's context is used; later calls keep the cached manager.
	 */
	public static void init(Context context)
	{
		if (manager == null)
		{
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	public static void showNotification(String username, String content, Context context, String useid, String avatar)
	{

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 消息提醒后点击后notification即被清除。
		notification.tickerText = username + "发来新消息";
		notification.when = System.currentTimeMillis();
		notification.icon = R.drawable.icon;
		notification.defaults = Notification.DEFAULT_SOUND;
		// Intent
		Intent i = new Intent(context, ChatActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("username", username);
		i.putExtra("userid", useid);
		i.putExtra("avatar", avatar);

		// Request code is the user id, e.g. "42" gives 42, so each user has a distinct
		// PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras on each new message.
		PendingIntent contentItent = PendingIntent.getActivity(context, castUseridtoInteger(useid), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Creating a channel with an existing id does not add a second channel.
		manager.createNotificationChannel(new NotificationChannel("message", "新消息", NotificationManager.IMPORTANCE_DEFAULT));
		notification = Notification.Builder.recoverBuilder(context, notification).setChannelId("message").setContentTitle(username).setContentText(content).setContentIntent(contentItent).build();
		// Same id as before for this user, so a newer message replaces the earlier notification.
		manager.notify(castUseridtoInteger(useid), notification);
		// Recorded so cancelAllNotification can find this user later.
		userMessage.put(useid, castUseridtoInteger(useid));

	}

	/**
	 * 取消通知栏的消息提示
	 */
	public static void cancelNotification(String userid)
	{
		if (manager != null)
		{
			manager.cancel(castUseridtoInteger(userid));
			messages.remove(userid);
		}
	}

	/**
	 * 取消通知栏的消息提示
	 */
	public static void cancelAllNotification()
	{
		if (manager != null && userMessage != null && userMessage.size() > 0)
		{
			Iterator<String> users = userMessage.keySet().iterator();
			while (users.hasNext())
			{
				try
				{
					String userid=users.next();
					manager.cancel(castUseridtoInteger(userid));
					// Removing through the iterator keeps the loop from failing on a modified map.
					users.remove();
				} catch (Exception e)
				{
					// A failure for one user is logged and the loop goes on with the rest.
					e.printStackTrace();
				}
			}
		}
	}
}
