/*
 * Splash screen that loads a start image and moves to LoginActivity either after a 3-second timer
 * or right away when the user taps. In both cases the screen finishes, and the timer is cancelled
 * so only one move happens.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.hd.android.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 广告页
 */
public class ActivityAdvertisement extends Activity{
	ImageView advertise;
	Timer timer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement);
		advertise = (ImageView) findViewById(R.id.advertise);
		AQuery aq=new AQuery(this);
		aq.id(advertise).image("http://static.app-host.example/upload/start_img/start320X400.png",false,false);
		timer=new Timer();
		// The task runs on the Timer's background thread after 3000 ms. It starts LoginActivity
		// and finishes this screen.
		timer.schedule(new TimerTask() {	
			@Override
			public void run() {
				startActivity(new Intent(getApplication(),LoginActivity.class));
				ActivityAdvertisement.this.finish();
			}
		}, 3000);//延迟3秒执行
	}
	public void login(View v){
		 startActivity(new Intent(getApplication(),LoginActivity.class));
		 finish();
		 timer.cancel();//取消任务，防止多次跳转
	}
	@Override
	protected void onDestroy() {
		// Cancelling on destroy stops a pending task from opening LoginActivity after the screen
		// is gone, for example after Back.
		timer.cancel();
		super.onDestroy();
	}
}
