/*
 * Base screen for activities that host support-library fragments. onCreate prepares shared helpers
 * (resources, inflater, AQuery, a UI handler), builds the forced-offline dialog, and registers a
 * receiver for REC_OUT_LINE_ACTION, then calls the subclass's initUI and regUIEvent in that order.
 * Background work updates the screen by sending messages to handler, which forwards them to
 * undateUI on the main thread. Broadcast type 1 shows the offline dialog and type 2 finishes the
 * screen; confirming the dialog sends type 2 and opens LoginActivity. The remaining methods are
 * null-tolerant view lookups, visibility helpers, and dialog and toast helpers.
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

import java.lang.ref.WeakReference;

/**
 * 基础Activity类<br>
 * 所有页面Activity类继承此类
 */
public abstract class FragmentBaseActivity extends FragmentActivity{
	/**
	 * Static, so one timestamp is shared by every subclass instance: an accepted click on one
	 * screen also blocks a click on another screen within the next 500 ms.
	 */
	private static long lastClickTime;
	public  static String REC_OUT_LINE_ACTION="outline_exit";
	/**
	 * Values of the "type" extra on REC_OUT_LINE_ACTION: TYPE_OUT_LINE (1) makes MyRec show the
	 * offline dialog, and TYPE_EXIT (2) makes it finish the activity.
	 */
	public static int TYPE_OUT_LINE=1,TYPE_EXIT=2;

	/** MSG对象 */ 
	public Message msg;
	/** AQuery对象 */
	public AQuery aq;
	/** Resources对象 */
	public Resources res;
	/** LayoutInflater对象 */
	public LayoutInflater inflater;
	public AppProgressDialog pd;
	/**记录当前的Activity名称*/
	private String TAG;
	private MyRec myRec;
	/**下线的PopDialog*/
	private ExitDialog conflictBuilder;
	
	/**
	 * Only an accepted click moves lastClickTime. Example: clicks at 1000, 1300 and 1600 ms. 1000
	 * is accepted. 1300 is rejected because 300 < 500, and the stored time stays 1000. 1600 is
	 * accepted because 600 ≥ 500.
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
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * 显示加载对话框
	 * @param mesage	对话框显示的消息
	 * @param isCancle	是否可以取消
	 */
	public void showProgressDialog(String mesage,boolean isCancle){
		// One dialog is created lazily and reused. Touching outside never closes it, while
		// back-key cancelability and the message are set again on every call.
		if(pd==null){
			pd = new AppProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
		}
		pd.setCancelable(isCancle);
		pd.setMessage(mesage);
		pd.show();
	}
	/**
	 * Does nothing when no dialog exists or it is hidden. Unlike cancelProgressDialog, dismiss
	 * does not trigger the dialog's cancel listener.
	 */
	public void dimissProgressDialog(){
		if(pd!=null&&pd.isShowing())pd.dismiss();
	}
	public void cancelProgressDialog(){
		if(pd!=null&&pd.isShowing())pd.cancel();
	}

	/**
	 * 在Activity onCreate事件中调用
	 * 进行相应init调用和Handler线程创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG=getClass().getName();
		// The handler is created on the thread running onCreate (the main thread), so undateUI
		// runs there. It must exist before obtainMessage is called on the next line.
		handler = new MyHandler(this);
		this.msg = this.handler.obtainMessage();
		aq = new AQuery(this);
		res = getResources();
		inflater = getLayoutInflater();

		//下线提醒
		conflictBuilder=new ExitDialog(this, "下线通知", "同一帐号已在其他设备登录", new ExitDialog.OnBtnSureClick() {
			
			@Override
			public void onSureClick() {
				// Clears the field, then broadcasts TYPE_EXIT so listening screens (this one
				// included, through MyRec) finish. It then opens the login screen and closes this
				// one.
				conflictBuilder=null;
				sendBroadcast(new Intent(REC_OUT_LINE_ACTION).putExtra("type", TYPE_EXIT));
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				finish();
			}
		}, false);
		myRec=new MyRec();
		// Only broadcasts from senders holding BaseActivity.REC_PERMISSION are delivered.
		// Registration happens before initUI, so the screen reacts to offline events from the
		// start, and onDestroy undoes it.
		registerReceiver(myRec, new IntentFilter(REC_OUT_LINE_ACTION), BaseActivity.REC_PERMISSION, null);
		// initUI runs before regUIEvent, so listeners registered in regUIEvent can use the views
		// that initUI looks up.
		initUI();
		regUIEvent();
	}
	/**
	 * 打印LOG信息
	 * @param Message 错误信息
	 */
	public void printError(String Message){
		if(Message!=null){
			Log.e(TAG, Message);
		}
	}
	/**
	 * 获得String.xml文件中的字符串
	 * @param resId	String文件id
	 * @return String字符串
	 */
	public String getResStr(int resId){
		try{
			// Returns "" instead of throwing when resId is missing from the resources.
			return getResources().getString(resId);
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * 返回按钮点击响应事件
	 * @param view
	 */
	public void back(View view){
	
		finish();
	}
	/**
	 * 根据RID返回ExpandableListView对象
	 * @param resId	rID
	 * @return ExpandableListView对象
	 */
	public ExpandableListView getExpandableListView(int resId){
		return (ExpandableListView)findViewById(resId);
	}
	/**
	 * 根据RID返回TextView对象
	 * @param resId	rID
	 * @return TextView对象
	 */
	public TextView getTextView(int resId){
		return (TextView)findViewById(resId);
	}
	/**
	 * 根据RID返回RadioButton对象
	 * @param resId	rId
	 * @return	RadioButton对象
	 */
	public RadioButton getRadioButton(int resId){
		return (RadioButton)findViewById(resId);		
	}
	/**
	 * 根据RID返回RadioGroup对象
	 * @param resId	rId
	 * @return RadioGroup对象
	 */
	public RadioGroup getRadioGroup(int resId){
		return (RadioGroup)findViewById(resId);		
	}
	/**
	 * 根据RID返回EditText对象
	 * @param resId	rId
	 * @return EditText对象
	 */
	public EditText getEditText(int resId){
		return (EditText)findViewById(resId);
	}
	/**
	 * 根据RID返回Button对象
	 * @param resId	rId
	 * @return Button对象
	 */
	public Button getButton(int resId){
		return (Button)findViewById(resId);
	}
	/**
	 * 根据RID返回WebView对象
	 * @param resId	rId
	 * @return	WebView对象
	 */
	public WebView getWebView(int resId){
		return (WebView)findViewById(resId);
	}
	/**
	 * 打开下一个Activity
	 * @param activity Activity类类型
	 */
	public void startActivity(Class<?> activity){
		startActivity(new Intent(getApplicationContext(), activity));
	}
	
	/**
	 * 根据RID返回本界面ImageButton对象
	 * @param resId	rId
	 * @return	ImageButton对象
	 */
	public ImageButton getImageButton(int resId){
		return (ImageButton)findViewById(resId);
	}
	/**
	 * 根据RID返回本界面ImageView对象
	 * @param resId	rId
	 * @return	ImageView对象
	 */
	public ImageView getImageView(int resId){
		return (ImageView)findViewById(resId);
	}
	/**
	 * 根据rID返回listView对象
	 * @param resId
	 * @return
	 */
	public ListView getListView(int resId){
		return (ListView)findViewById(resId);
	}
	/**
	 * 根据rID返回ViewPager对象
	 * @param resId
	 * @return
	 */
	public ViewPager getViewPager(int resId){
		return (ViewPager)findViewById(resId);
	}
	/**
	 * 根据rID查找LinearLayout对象
	 * @param resId rId
	 * @return LinearLayout对象
	 */
	public LinearLayout getLinearLayout(int resId){
		return (LinearLayout)findViewById(resId);
	}
	public RelativeLayout getRelativeLayout(int resId){
		return (RelativeLayout)findViewById(resId);
	}
	/**
	 * 获取EditText内容，已去除前后无效空字符
	 * @param et	EditText对象
	 * @return	返回string值，若为空返回""
	 */
	public String getEditTextString(EditText et){
		// A null EditText yields "". Otherwise leading and trailing whitespace is trimmed, so "
		// ab " becomes "ab".
		if(et==null)return "";
		return et.getText().toString().trim();
	}
	/**
	 * 设置View隐藏（不占用空间）
	 * @param v 要隐藏的View
	 */
	public void hideView(View v){
		// GONE releases the view's layout space, while hideViewHasSpace uses INVISIBLE and keeps
		// it.
		if(v!=null)v.setVisibility(View.GONE);
	}
	/**
	 * 设置View隐藏（占用空间）
	 * @param v 要隐藏的View
	 */
	public void hideViewHasSpace(View v){
		if(v!=null)v.setVisibility(View.INVISIBLE);
	}
	/**
	 * 设置View显示
	 * @param v 要显示的View
	 */
	public void showView(View v){
		if(v!=null)v.setVisibility(View.VISIBLE);
	}
	/**
	 * 设置View可点击
	 * @param v 要设置的View
	 */
	public void enableView(View v){
		if(v!=null)v.setEnabled(true);
	}
	/**
	 * 设置View不可点击
	 * @param v 要设置的View
	 */
	public void disableView(View v){
		if(v!=null)v.setEnabled(false);
	}
	
	
	/**
	 * 界面初始化函数，需要继承重写
	 */
	public abstract void initUI();
	/**
	 * 界面事件注册函数，需要继承重写
	 */
	public abstract void regUIEvent();
	/**
	 * 界面刷新函数，需要继承重写<br>
	 * 非主线程中需要更新UI时，调用handler.sendMessage()或handler.sendEmptyMessage()函数<br>
	 * 在此函数中实现通过msg.what或msg对象进行UI更新操作
	 * @param msg Handler消息对象
	 */
	public abstract void undateUI(Message msg);
	/**
	 * 自定义Handler对象<br>
	 * 通过弱引用调用undateUI更新界面
	 */
	static class MyHandler extends Handler{
		/**
		 * Holds the activity weakly, so queued messages do not keep a destroyed screen alive.
		 * Messages that arrive after the activity has been collected are dropped.
		 */
		WeakReference<FragmentBaseActivity> mActivity;
		MyHandler(FragmentBaseActivity activity){
			mActivity = new WeakReference<FragmentBaseActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			FragmentBaseActivity activity = mActivity.get();
			if(activity!=null){
				activity.undateUI(msg);
			}
		}
	}
	/**
	 * 自定义Handler对象<br>
	 * 更新UI处理对象
	 */
	public MyHandler handler;

	/**
	 * 显示短Toast
	 * @param msgStr
	 */
	public void showToatWithShort(String msgStr) {
		// Both toast methods share one Toast so a new text replaces the one showing. Its duration
		// is fixed by whichever method creates it first, so a later call to the other method keeps
		// that duration.
		if(toast==null)toast=Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		toast.setText(msgStr);
		toast.show();
		
	}
	/**
	 * 显示长Toast
	 * @param msgStr
	 */
	public void showToatWithLong(String msgStr) {
		if(toast==null)toast=Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
		toast.setText(msgStr);
		toast.show();
	}
	private Toast toast;
	public boolean checkEditContentIsNull(EditText et){
		// True for null, an empty field, or one holding only whitespace, because the text is
		// trimmed first.
		if(et==null||getEditTextString(et).equals(""))return true;
		return false;
	}
	/**
	 * 广播接受者
	 *
	 */
	private class MyRec extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "type" extra reads as 0 and matches neither branch, so it is ignored.
			int type=intent.getIntExtra("type", 0);
			if(type==1){
				conflictBuilder.show();
			}else if(type==2){
				finish();
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate. The null check covers destruction
		// before registration.
		if(myRec!=null)unregisterReceiver(myRec);
	}
	@Override
	public void onLowMemory() {
		res = getResources();
		inflater = getLayoutInflater();
		// Replaces handler and msg with fresh ones. Messages already queued on the old handler are
		// still delivered through it.
		handler = new MyHandler(this);
		this.msg = this.handler.obtainMessage();
		super.onLowMemory();
	}

}
