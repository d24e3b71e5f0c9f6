/*
 * Settings screen whose button handlers open other screens, confirm logout, clear the chat history
 * and empty the cache folder. The cache size is measured off the main thread by GetFolderSize,
 * stored in size and shown by undateUI. clearCache starts ClearCache only when that stored size is
 * positive, and ClearCache measures again when it finishes so the label and the check follow the
 * emptied folder.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.hd.android.R;
import com.hd.android.db.InviteMessgeDao;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.FileUtil;
import com.hd.android.util.MathUtil;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

public class SettingActivity extends SwipeBackBaseActivity {

	/**
	 * Latest cache size as returned by MathUtil.convert. It is written by the GetFolderSize worker
	 * thread and read on the main thread. It stays 0 until the first measurement finishes, so
	 * tapping clearCache before then reports that there is no cache.
	 */
	private double size;
	private TextView tvCacheCount;
	AsyncHttpClient httpRequest = HttpUtil.getClient();
	RequestParams params = new RequestParams();
	InviteMessgeDao inviteMessgeDao;
	@Override
	public void undateUI(Message msg) {
		tvCacheCount.setText(size + "MB");
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_setting);
		tvCacheCount = super.getTextView(R.id.tv_cache_count);
		inviteMessgeDao = new InviteMessgeDao(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Remeasures on every return to the screen, so the label catches up with files changed
		// while another screen was open; the folder walk runs on its own thread to keep disk I/O
		// off the main thread.
		new Thread(new GetFolderSize()).start();
	}
	
	public void update(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(ActivityVersionCheck.class);
		}
	}

	@Override
	public void regUIEvent() {
	}
	
	public void alterPhone(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(AlterPhoneActivity.class);
		}
	}
	
	public void fankui(View v){//意见反馈
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(FankuiActivity.class);
		}
	}
	
	public void xufei(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(WebPayActivity.class);
		}
	}
	
	public void about(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(AboutActivity.class);
		}
	}
	
	public void zhanghao(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(AcountActivity.class);
		}
	}
	
	public void yingsi(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(PrivacyActivity.class);
		}
	}
	
	public void my(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(new Intent(getApplicationContext(), PersonInfoActivity.class));
		}
	}
	
	public void help(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			startActivity(HelpCenterActivity.class);
		}
	}
	
	public void exit(View v){
		new BaseDialog(this, "系统通知", "确定退出登录？", new BaseDialog.OnBtnSureClick() {
			@Override
			public void onSureClick() {
				// Sends the exit action as a broadcast before finishing this screen; anything else
				// that must close on logout has to listen for that action.
				sendBroadcast(new Intent("com.hd.exit"));
				finish();
			}
		}, false).show();
	}
	
	//清除缓存
	public void clearCache(View v){
		if(!isFastDoubleClick()){//如果是双击则不执行
			// Uses the last measured size, so the decision can lag behind the folder until
			// GetFolderSize runs again.
			if(size > 0) {
				new ClearCache().execute();
			} else {
				showToatWithShort("暂无缓存");
			}
		}
	}
	
	public void clearChatRecord(View v){
		new BaseDialog(this, "系统通知", "是否删除聊天记录？", new BaseDialog.OnBtnSureClick() {
			@Override
			public void onSureClick() {
				// Walks every conversation the chat manager holds and clears each one by its user
				// name, then reports success without checking any result.
				Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
				Iterator<EMConversation> iterator = conversations.values().iterator();
				while(iterator.hasNext()) {
					EMConversation conversation = iterator.next();
					EMChatManager.getInstance().clearConversation(conversation.getUserName());
				}
				showToatWithShort("清除消息记录成功");
			}
		}, false).show();
	}
	
	/**
	 * 清除缓存
	 */
	private class ClearCache extends AsyncTask<Void, Void, Boolean>{
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在清除缓存……", false);
		};
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The deletion result becomes the flag read in onPostExecute, where a null result
			// counts as failure because of the Boolean.TRUE comparison.
			return FileUtil.deleteFileDir(new File(ApplicationContext.CACHE_DIR));
		}
		
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dimissProgressDialog();
			if (Boolean.TRUE.equals(result)) {
				showToatWithShort("清除缓存成功");
			} else {
				showToatWithShort("清除缓存失败");
			}
			new Thread(new GetFolderSize()).start();
		};
	}
		
	/**
	 * 得到缓存文件大小
	 */
	private class GetFolderSize implements Runnable{
		@Override
		public void run() {
			try {
				// On any exception size keeps its previous value, but the message below is still
				// sent, so the label is redrawn with the old number.
				size = MathUtil.convert(FileUtil.getFolderSize(new File(ApplicationContext.CACHE_DIR)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posts to the inherited handler instead of setting the TextView here, because views
			// may only be touched from the main thread.
			handler.sendEmptyMessage(0);
		}
	}
	
}
