/*
 * Abstract base for the app's activities: onCreate prepares shared helpers, registers a receiver
 * for the offline/exit broadcast, then calls the subclass's initUI and regUIEvent in that order.
 * Messages sent to handler reach the subclass's undateUI. A broadcast with type 1 shows a dialog
 * whose confirm button rebroadcasts type 2, which finishes every activity whose receiver is still
 * registered, and then opens LoginActivity. Analytics pause and resume follow the lifecycle, and
 * onDestroy unregisters the receiver. The rest are null-tolerant helpers for finding views,
 * toggling visibility, toasts, text checks and filtering double clicks.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.hd.android.ui.dialog.ExitDialog;
import com.hd.android.ui.view.AppProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends Activity {

	/**
	 * Obtained from the current handler each time onCreate or onLowMemory creates one.
	 */
	public Message msg;
	// 消息处理者
	public MyHandler handler;
	// Debug活动的标记
	private String TAG;
	/** 提示框工具类 */
	private Toast toast;
	/** 异地登陆广播标识 */
	public static String REC_OUT_LINE_ACTION = "outline_exit";
	/** 只有本应用持有（签名级，见清单），关闭界面的广播只收它发的 */
	public static String REC_PERMISSION = "com.hd.android.permission.EXIT";
	/**
	 * Values of the "type" extra on REC_OUT_LINE_ACTION: 1 makes MyRec show the offline dialog and
	 * 2 makes it finish the activity; any other value is ignored, including a missing extra, which
	 * reads as 0.
	 */
	public static int TYPE_OUT_LINE = 1;
	public static int TYPE_EXIT = 2;

	public LayoutInflater inflater;
	public Resources res;
	/** 当前activity的进度对话框 */
	public AppProgressDialog pd;
	// AQuery工具
	public AQuery aq;

	private InputMethodManager imm;

	private ExitDialog conflictBuilder;

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(getApplicationContext());
	}

	/**
	 * 显示进度对话框
	 */
	public void showProgressDialog(String message, boolean isCancelable) {
		// The dialog is created once and reused, so later calls only update its cancelability and
		// message.
		if (pd == null) {
			pd = new AppProgressDialog(BaseActivity.this);
			pd.setCanceledOnTouchOutside(false);
		}
		pd.setCancelable(isCancelable);
		pd.setMessage(message);
		// Skipped while the activity is finishing, since its window is being torn down.
		if (!isFinishing())
			pd.show();
	}

	/**
	 * 注销进度对话框
	 */
	public void dimissProgressDialog() {
		// Unlike cancelProgressDialog, dismiss does not trigger the dialog's cancel listener; both
		// do nothing if the dialog was never created or is not showing.
		if (pd != null) {
			if (pd.isShowing())
				pd.dismiss();
		}
	}

	/**
	 * 取消进度对话框
	 */
	public void cancelProgressDialog() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.cancel();
			}
		}
	}

	/**
	 * 控件开始实例化
	 */
	public abstract void initUI();

	/**
	 * 控件实例化后，注册相关事件
	 */
	public abstract void regUIEvent();

	/**
	 * 控件开始从消息给的bundle中取值渲染
	 */
	public abstract void undateUI(Message msg);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = getClass().getName();
		handler = new MyHandler(this);
		msg = handler.obtainMessage();
		aq = new AQuery(this);
		res = getResources();
		inflater = getLayoutInflater();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Built once per activity but shown only when MyRec receives type 1. Confirming clears the
		// field, broadcasts type 2 so every registered activity finishes, opens the login screen
		// and finishes this one.
		conflictBuilder = new ExitDialog(BaseActivity.this, "下线通知",
				"同一帐号已在其他设备登录", new ExitDialog.OnBtnSureClick() {
					@Override
					public void onSureClick() {
						conflictBuilder = null;
						sendBroadcast(new Intent(REC_OUT_LINE_ACTION).putExtra(
								"type", TYPE_EXIT));
						startActivity(new Intent(getApplicationContext(),
								LoginActivity.class));
						finish();
					}
				}, false);

		myRec = new MyRec();
		// REC_PERMISSION is required of the sender, so only broadcasts from holders of that
		// permission are delivered.
		registerReceiver(myRec, new IntentFilter(REC_OUT_LINE_ACTION), REC_PERMISSION, null);
		// initUI runs before regUIEvent so event wiring can use the views it looked up.
		initUI();
		regUIEvent();
		
		// 注册推送应用
		PushAgent.getInstance(BaseActivity.this).onAppStart();
	}

	private MyRec myRec;

	/** 处理收到的广播消息 */
	private class MyRec extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", 0);
			if (type == TYPE_OUT_LINE) {
				conflictBuilder.show();
			} else if (type == TYPE_EXIT) {
				finish();
			}
		}

	}

	public void printError(String Message) {
		if (Message != null)
			Log.e(TAG, Message);
	}

	/**
	 * Returns an empty string instead of throwing when the id does not name a string resource.
	 */
	public String getResStr(int id) {
		String s = "";
		try {
			s = getResources().getString(id);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 返回按钮关闭当前页面
	 * 
	 * @param v
	 *            返回按钮响应事件
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * 快速实例化控件开始 *
	 */

	public ExpandableListView getExpandableListView(int id) {
		return (ExpandableListView) findViewById(id);
	}

	public TextView getTextView(int id) {
		return (TextView) findViewById(id);
	}

	public RadioButton getRadioButton(int id) {
		return (RadioButton) findViewById(id);
	}

	public RadioGroup getRadioGroup(int id) {
		return (RadioGroup) findViewById(id);
	}

	public EditText getEditText(int size) {
		return (EditText) findViewById(size);
	}

	public Button getButton(int id) {
		return (Button) findViewById(id);
	}

	public WebView getWebView(int id) {
		return (WebView) findViewById(id);
	}

	public void startActivity(Class<?> class1) {
		startActivity(new Intent(getApplicationContext(), class1));
	}

	public ImageButton getImageButton(int id) {
		return (ImageButton) findViewById(id);
	}

	public ImageView getImageView(int id) {
		return (ImageView) findViewById(id);
	}

	public ListView getListView(int id) {
		return (ListView) findViewById(id);
	}

	public ViewPager getViewPager(int id) {
		return (ViewPager) findViewById(id);
	}

	public LinearLayout getLinearLayout(int id) {
		return (LinearLayout) findViewById(id);
	}

	public RelativeLayout getRelativeLayout(int id) {
		return (RelativeLayout) findViewById(id);
	}

	/**
	 * Trims the text, so "  ab " becomes "ab", and a null field yields "".
	 */
	public String getEditTextString(EditText e) {
		if (e == null)
			return "";
		return e.getText().toString().trim();
	}

	/**
	 * 快速实例化控件结束 *
	 */

	/**
	 * 隐藏控件 *
	 */
	public void hideView(View v) {
		if (v != null)
			v.setVisibility(View.GONE);
	}

	public void hideViewHasSpace(View v) {
		if (v != null)
			v.setVisibility(View.INVISIBLE);
	}

	public void showView(View v) {
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public void enableView(View v) {
		if (v != null)
			v.setEnabled(true);
	}

	public void disableView(View v) {
		if (v != null)
			v.setEnabled(false);
	}

	/**
	 * 隐藏控件结束 *
	 */

	/**
	 * 显示短提示框
	 * 
	 * @param s
	 *            要显示的字符串
	 */
	public void showToatWithShort(String s) {
		// The toast is created once and reused, so its duration stays that of whichever helper
		// created it first; later calls only replace the text.
		if (toast == null)
			toast = Toast.makeText(getApplicationContext(), "",
					Toast.LENGTH_SHORT);
		toast.setText(s);
		toast.show();
	}

	/**
	 * 显示长提示框
	 * 
	 * @param s
	 *            要显示的字符串
	 */
	public void showToatWithLong(String s) {
		if (toast == null)
			toast = Toast.makeText(getApplicationContext(), "",
					Toast.LENGTH_LONG);
		toast.setText(s);
		toast.show();
	}

	/**
	 * 判断编辑框内容是否为空
	 * 
	 * @return 为空 :true ; 不为空 :false
	 */
	public boolean checkEditContentIsNull(EditText et) {
		// A null field and whitespace-only text both count as empty, through the trim in
		// getEditTextString.
		if (et == null) {
			return true;
		}
		if (getEditTextString(et).equals("")) {
			return true;
		}
		return false;
	}

	// 防止连续点击
	private static long lastClickTime;

	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// Example: clicks at 1000 and 1300 ms make the second return true, leaving lastClickTime
		// at 1000; a click at 1600 ms is 600 ms later and passes.
		if (time - lastClickTime < 500l)
			return true;
		lastClickTime = time;
		return false;
	}

	/**
	 * Keeps only a weak reference so queued messages do not keep a destroyed activity in memory;
	 * messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		/**
		 * 持有弱引用BaseActivity,GC回收时会被回收掉.
		 */
		WeakReference<BaseActivity> mActivity;

		MyHandler(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() != null) {
				mActivity.get().undateUI(msg);
			}
		}

	}

	/**
	 * 注销广播接收者
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myRec != null)
			unregisterReceiver(myRec);
	}

	/** 点击屏幕时 ,隐藏键盘 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach here; on finger down, the focused view's
		// keyboard is hidden if that view is attached to a window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/** 系统内存不足时重新加载资源 */
	@Override
	public void onLowMemory() {
		// 重新加载resources/inflater/handler/msg/aq
		res = getResources();
		inflater = getLayoutInflater();
		// Handler and msg are recreated together so msg targets the new handler.
		handler = new MyHandler(this);
		msg = handler.obtainMessage();
		aq = new AQuery(this);
		super.onLowMemory();

	}

}
