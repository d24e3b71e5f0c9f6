/*
 * Service that listens to the chat SDK's connection events for its lifetime and turns them into
 * broadcasts. Connect, reconnect and ordinary disconnect send "com.hd.connection" with a boolean
 * "connect" extra. A disconnect whose reason contains "conflict" sends the offline action with the
 * offline type instead. It cannot be bound.
 */
package com.hd.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;
import com.hd.android.ui.activity.BaseActivity;

public class MyConnectionService extends Service{
	/**
	 * Built once in onCreate and reused; each event overwrites the extra before sending.
	 */
	private Intent outLineIntent,connectionIntent;
	private MyConnectionListener connectListener;
	public static final String MyConnectionServiceAction = "connectService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		outLineIntent = new Intent(BaseActivity.REC_OUT_LINE_ACTION);
		connectionIntent=new Intent("com.hd.connection");
		connectListener = new MyConnectionListener();
		// Must stay paired with the removal in onDestroy, or the listener outlives the service.
		EMChatManager.getInstance().addConnectionListener(connectListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EMChatManager.getInstance().removeConnectionListener(connectListener);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 实现ConnectionListener接口
	 */
	private class MyConnectionListener implements ConnectionListener {
		@Override
		public void onConnecting(String progress) {
		}

		@Override
		public void onConnected() {
			connectionIntent.putExtra("connect", true);
			sendBroadcast(connectionIntent);
		}

		@Override
		public void onDisConnected(String errorString) {
			// A null reason counts as an ordinary disconnect.
			if (errorString != null && errorString.contains("conflict")) {
				outLineIntent.putExtra("type", BaseActivity.TYPE_OUT_LINE);
				sendBroadcast(outLineIntent);
			} else {
				connectionIntent.putExtra("connect", false);
				sendBroadcast(connectionIntent);
			}
		}

		@Override
		public void onReConnecting() {
		}

		@Override
		public void onReConnected() {
			connectionIntent.putExtra("connect", true);
			sendBroadcast(connectionIntent);
		}
		
	}
}
