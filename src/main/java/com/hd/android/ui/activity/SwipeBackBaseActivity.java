/*
 * Base activity for screens that close with a left-edge swipe. It wires shared helpers, a weakly
 * held Handler that forwards messages to undateUI, a keyboard-hiding touch listener, and a
 * receiver for the logout broadcast. onCreate then calls initUI and then regUIEvent, so subclasses
 * must build their views before attaching listeners. A broadcast with type 1 shows the conflict
 * dialog and type 2 finishes the activity. Confirming the dialog sends type 2, so every activity
 * of this class still registered closes, and then the login screen opens.
 */
package com.hd.android.ui.activity;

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

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 这个基类封装一些常用方法，如获取控件等
 *
 */
public abstract class SwipeBackBaseActivity extends SwipeBackActivity implements View.OnTouchListener {
	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
	 * activity alive.
	 */
	public MyHandler handler;
	public AQuery aq;
	private Toast toast;
	private String TAG;
	public Resources res;
	public LayoutInflater inflater;
	/**
	 * MyRec compares the type extra with the literals 1 and 2, so changing these constants does
	 * not change what the receiver does.
	 */
	public static String REC_OUT_LINE_ACTION = "outline_exit";
	public static int TYPE_OUT_LINE = 1;
	public static int TYPE_EXIT = 2;
    private InputMethodManager imm;
	// 侧滑父容器
	private SwipeBackLayout mSwipeBackLayout;

	/**
	 * Static, so one timestamp is shared by all screens. lastClickTime moves only when a click is
	 * accepted. For example, clicks at 0, 300 and 600 ms give false, then true (300 < 500), then
	 * false (600 ≥ 500).
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	private ExitDialog conflictBuilder;
	private static long lastClickTime;

	public AppProgressDialog pd;

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onResume call so analytics can measure time on each screen.
		MobclickAgent.onPause(this.getApplicationContext());

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this.getApplicationContext());
	}

	public void printError(String Message) {
		if (Message != null)
			Log.e(TAG, Message);
	}

	/**
	 * Returns an empty string instead of throwing when the id has no string resource.
	 */
	public String getResStr(int resid) {
		String str = "";
		try {
			str = this.getResources().getString(resid);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Takes a View so that layouts can bind it through android:onClick.
	 */
	public void back(View view) {
		SwipeBackBaseActivity.this.finish();

	}

	public abstract void initUI();

	// 注册控件事件
	public abstract void regUIEvent();

	// 处理Handler消息更新UI
	public abstract void undateUI(Message msg);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getSwipeBackLayout is only valid after super.onCreate has set up the swipe layout.
		mSwipeBackLayout = getSwipeBackLayout();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		TAG = this.getClass().getName();
		mSwipeBackLayout.setOnTouchListener(this);
		handler = new MyHandler(this);
		// A single Message is obtained up front and exposed to subclasses.
		msg = handler.obtainMessage();
		aq = new AQuery(this);
		res = getResources();
		inflater = getLayoutInflater();
		// The dialog is built in advance so the receiver can show it at any time.
		conflictBuilder = new ExitDialog(this, "下线通知", "同一帐号已在其他设备登录",
				new ExitDialog.OnBtnSureClick() {

					@Override
					public void onSureClick() {
						conflictBuilder = null;
						// This broadcast reaches this activity's own receiver as well as the other
						// registered screens, so each of them finishes.
						sendBroadcast(new Intent(REC_OUT_LINE_ACTION)
								.putExtra("type", TYPE_EXIT));
						startActivity(new Intent(getApplicationContext(),
								LoginActivity.class));
						SwipeBackBaseActivity.this.finish();
					}

				}, false);
		myRec = new MyRec();
		// Only senders holding this permission can deliver the logout action.
		registerReceiver(myRec, new IntentFilter(REC_OUT_LINE_ACTION), BaseActivity.REC_PERMISSION, null);
		initUI();
		regUIEvent();
		PushAgent.getInstance(this).onAppStart();

	}

	// type=1：下线提示，type=2：直接退出
	private class MyRec extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which matches neither branch and is ignored.
			int type = intent.getIntExtra("type", 0);
			if (type == 1) {
				conflictBuilder.show();
			} else if (type == 2) {
				finish();
			}
		}
	}

	private MyRec myRec;

	static class MyHandler extends Handler {

		WeakReference<SwipeBackBaseActivity> mActivity;

		MyHandler(SwipeBackBaseActivity activity) {
			mActivity = new WeakReference<SwipeBackBaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Returns null once the activity has been collected, and the message is then dropped.
			SwipeBackBaseActivity currentActivity = mActivity.get();
			if (currentActivity != null)
				currentActivity.undateUI(msg);
		}
	}

	public Message msg;

	/**
	 * The dialog is created once and reused. Cancelability and message are applied on every call.
	 * Showing is skipped while the activity is finishing, because a dialog cannot attach to a
	 * closing window.
	 */
	public void showProgressDialog(String mgs, boolean state) {
		if (pd == null) {
			pd = new AppProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
		}
		pd.setCancelable(state);
		pd.setMessage(mgs);
		if (!this.isFinishing())
			pd.show();
	}

	public void dimissProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Unlike dimissProgressDialog, cancel also fires any cancel listener before dismissing.
	 */
	public void cancelProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.cancel();
		}
	}

	/**
	 * These getters cast without checking the type. They return null when the id is not found and
	 * throw ClassCastException when the view has a different type.
	 */
	public ExpandableListView getExpandableListView(int resid) {
		return (ExpandableListView) findViewById(resid);
	}

	public TextView getTextView(int resid) {
		return (TextView) findViewById(resid);
	}

	public RadioButton getRadioButton(int resid) {
		return (RadioButton) findViewById(resid);
	}

	public RadioGroup getRadioGroup(int resid) {
		return (RadioGroup) findViewById(resid);
	}

	public EditText getEditText(int resid) {
		return (EditText) findViewById(resid);
	}

	public Button getButton(int resid) {
		return (Button) findViewById(resid);
	}

	public WebView getWebView(int resid) {
		return (WebView) findViewById(resid);
	}

	
	/**
	 * Launched from the activity itself, so the application context in the Intent needs no
	 * new-task flag.
	 */
	public void startActivity(Class<?> cls) {
		Intent intent = new Intent(this.getApplicationContext(), cls);
		startActivity(intent);

	}

	public ImageButton getImageButton(int resid) {
		return (ImageButton) findViewById(resid);
	}

	public ImageView getImageView(int resid) {
		return (ImageView) findViewById(resid);
	}

	public ListView getListView(int resid) {
		return (ListView) findViewById(resid);
	}

	public ViewPager getViewPager(int resid) {
		return (ViewPager) findViewById(resid);
	}

	public LinearLayout getLinearLayout(int resid) {
		return (LinearLayout) findViewById(resid);
	}

	public RelativeLayout getRelativeLayout(int resid) {
		return (RelativeLayout) findViewById(resid);
	}

	public String getEditTextString(EditText editText) {
		if (editText == null)
			return "";
		// Leading and trailing whitespace is removed, so "  a " gives "a".
		return editText.getText().toString().trim();
	}

	public void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}

	}

	/**
	 * INVISIBLE keeps the view's layout space, while GONE in hideView releases it.
	 */
	public void hideViewHasSpace(View view) {
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}

	}

	public void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void enableView(View view) {
		if (view != null) {
			view.setEnabled(true);
		}
	}

	public void disableView(View view) {
		if (view != null) {
			view.setEnabled(false);
		}
	}

	/**
	 * Both toast methods share one Toast, whose duration is fixed when it is first created.
	 * Whichever method runs first sets the duration for both.
	 */
	public void showToatWithShort(String str) {
		if (toast == null)
			toast = Toast
					.makeText(this.getApplicationContext(), "", Toast.LENGTH_SHORT);
		toast.setText(str);
		toast.show();

	}

	public void showToatWithLong(String str) {
		if (toast == null)
			toast = Toast
					.makeText(this.getApplicationContext(), "", Toast.LENGTH_LONG);
		toast.setText(str);
		toast.show();

	}

	// 检测EditText内容为空
	public boolean checkEditContentIsNull(EditText editText) {
		// Whitespace-only input counts as empty because getEditTextString trims it.
		if (editText == null || getEditTextString(editText).equals("")
				) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate so the destroyed activity stops
		// receiving broadcasts.
		if (myRec != null)
			this.unregisterReceiver(myRec);
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the keyboard only on the first touch of a gesture. Returning false leaves the
		// event free for the swipe handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
        }
		return false;
	}
}
