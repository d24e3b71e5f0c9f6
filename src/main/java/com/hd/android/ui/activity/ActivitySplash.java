/*
 * Shows the splash layout for three seconds, then opens the first-run guide on the first launch
 * and the advertisement screen on every later one.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.hd.android.R;
import com.umeng.analytics.MobclickAgent;

public class ActivitySplash extends Activity {
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Log.e("onCreate", "ActivitySplash");
        MobclickAgent.openActivityDurationTrack(false);
        SharedPreferences sp = getSharedPreferences("isFirstLogin", MODE_PRIVATE);
        // -1 means the flag was never written, so this is the first launch; it is set to 1 at once
        // with commit, so a launch closed before the delay ends still counts as seen.
        int loginNum = sp.getInt("loginNumtwo", -1);
        if (loginNum == -1) {
            handler.postDelayed(new guidehandler(), 3000);
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("loginNumtwo", 1);
            ed.commit();
        } else {
            handler.postDelayed(new splashhandler(), 3000);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending runnable so a splash closed early does not start the next screen
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class splashhandler implements Runnable {

        public void run() {
            startActivity(new Intent(getApplication(), ActivityAdvertisement.class));
            ActivitySplash.this.finish();
        }
    }

    class guidehandler implements Runnable {
        public void run() {
            startActivity(new Intent(getApplication(), ActivityFristGuide.class));
            ActivitySplash.this.finish();

        }

    }
}
