/*
 * Shows a paged feed of posts, each held as a map of strings, in a pull-to-refresh list, and
 * handles liking, commenting on, replying to, deleting and publishing posts. getList fills the
 * shared datas list from the server. The adapter callbacks route user actions into zan, comment
 * and deleteAlter, each of which posts a request and then edits the matching map in datas in place
 * before calling notifyDataSetChanged. The comment bar (rlBottom, etPinglun, btnPinglun) carries
 * the target post's id, position and reply details as view tags from the click callback to
 * comment(). Camera and gallery picks come back through onActivityResult under request codes 1 and
 * 0, and a newly published post comes back under request code 100.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMMessage;
import com.hd.android.R;
import com.hd.android.adapter.BusinessCircleAdapter;
import com.hd.android.adapter.BusinessCircleAdapter.onClickCallback;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.ui.dialog.BaseDialog.OnBtnSureClick;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.ui.view.HDNetPullToRefreshListView.onRefresh;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.CmdMessage;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.StrUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shz.photosel.multiimagechooser.GetAllImageForder;
import com.shz.photosel.multiimagechooser.GetImageDialog;
import com.shz.photosel.multiimagechooser.GetImageDialog.GetImageCallback;
import com.shz.photosel.util.PictureUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class BusinessCircleActivity extends SwipeBackBaseActivity {
	HDNetPullToRefreshListView lvLogs;
	/**
	 * Each map is one post, keyed by the server field names, and every value is a string. photo,
	 * commentlist and zanlist hold JSON array text that zan and comment parse again before they
	 * edit it.
	 */
	private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String,String>>();

	private BusinessCircleAdapter adapter;
	/**
	 * Number of posts already loaded before a load-more request, used after the response to scroll
	 * to the first newly added post.
	 */
	private int index = 0;

	// 定义全局的剪切板对象，在加载编辑器的时候进行创建
	private ClipboardManager cmb;
	private View headView;
	private Button btnNewMessage;

	/**
	 * Trimmed text of the TextView whose context menu was opened last. It is what the copy item
	 * puts on the clipboard.
	 */
	String targetContent = "";
	
	/**
	 * Adds one item, id 1, labelled "copy content". When the pressed view is a TextView, its text
	 * is captured now, because onContextItemSelected no longer gets the view.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, 1, Menu.NONE, "复制内容");
		if (v instanceof TextView && v != null) {
			targetContent = ((TextView) v).getText().toString().trim();
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Item id 1 copies the text captured in onCreateContextMenu. The clipboard is only written if
	 * initUI has already obtained it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			if (cmb != null) {
				cmb.setText(targetContent);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the header button with the count followed by "new messages". A count of zero or below
	 * leaves the button's visibility as it was, so hiding it is left to the caller.
	 */
	public void setNewMessage(int count){
		if(count>0){
			btnNewMessage.setText(StrUtil.appendString(count,"条新消息"));
			btnNewMessage.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Refreshes the unread badge on every return to the screen: a positive count shows the button
	 * and zero hides it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(ApplicationContext.getInstance().getSyqUnreadCount()>0){
			setNewMessage(ApplicationContext.getInstance().getSyqUnreadCount());
		}else{
			btnNewMessage.setVisibility(View.GONE);
		}

	}
	/**
	 * Resets page to 1 before getList(true), so the request asks for the first page and the old
	 * list is replaced on success. It then scrolls to the top and shows the refreshing indicator.
	 */
	public void reload(){
		page = 1;
		getList(true);
		lvLogs.getRefreshableView().setSelection(0);
		lvLogs.setRefreshing();
	}
	/**
	 * Builds the views and wires the adapter callbacks. It must run before regUIEvent, because
	 * that method attaches listeners to btnNewMessage, etPinglun and btnPinglun, which are looked
	 * up here.
	 */
	@Override
	public void initUI() {
		setContentView(R.layout.activity_syq_page);
		cmb = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		lvLogs = (HDNetPullToRefreshListView)findViewById(R.id.lv_logs);
		headView = getLayoutInflater().inflate(R.layout.layout_syq_header, null);
		btnNewMessage = (Button) headView.findViewById(R.id.btn_new_message);
		// The header takes list position 0, so every post sits one position later in the ListView
		// than in datas.
		lvLogs.getRefreshableView().addHeaderView(headView);
		// Pull-down resets paging and replaces the list. Load-more appends the next page, using
		// the page counter that getList has already advanced.
		lvLogs.setListener(new onRefresh() {
			
			@Override
			public void refresh() {
				page = 1;
				getList(true);
			}
			
			@Override
			public void loadMore() {
				getList(false);
				
			}
		});
		rlBottom = (RelativeLayout) findViewById(R.id.bottom);
		etPinglun = (EditText) findViewById(R.id.et_pinglun);
		btnPinglun = (Button) findViewById(R.id.btn_pinglun);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The callbacks pass the target post to the comment bar as tags on etPinglun. The default
		// tag is the post id, R.id.et_pinglun is the position as a string, and R.id.et_u1 is a
		// Boolean reply flag. When the flag is true, et_u3, et_username and et_phone also hold the
		// id, name and phone of the user being replied to.
		adapter = new BusinessCircleAdapter(this,getApplicationContext(), datas,new onClickCallback() {
			
			@Override
			public void onZanClick(String id, int postion, View v) {
				zan(id, postion, v);
				
			}
			
			// Top-level comment: the reply flag is set to false, so comment() sends no lid and
			// records lid "0" locally.
			@Override
			public void onCommentClick(String id,int postion,View v) {
				rlBottom.setVisibility(View.VISIBLE);
				etPinglun.setTag(id);
				etPinglun.setHint("请输入要评论内容");
				etPinglun.setTag(R.id.et_pinglun, postion+"");
				etPinglun.setTag(R.id.ll_pinglun,v);
				etPinglun.setTag(R.id.et_u1,false);
				etPinglun.setFocusable(true);
				etPinglun.setFocusableInTouchMode(true);
		        etPinglun.requestFocus();
		        ApplicationContext.openKeybord(etPinglun, getApplicationContext());
				
			}
			
			// A click on your own avatar opens your profile page, and any other avatar opens that
			// user's page with their id and mobile.
			@Override
			public void onUserIconClick(String userid, String mobile) {
				if(userid.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
					startActivity(new Intent(getApplicationContext(), PersonInfoActivity.class));
				}else{
					startActivity(new Intent(getApplicationContext(),UserInfoActivity.class).putExtra("userid", userid).putExtra("username", mobile));
				}
				
			}

			@Override
			public void onDelete(String msg,int position) {
				deleteAlter(msg,position);
				
			}

			// The photo array is passed on as JSON text together with the tapped index. A null or
			// empty array opens nothing.
			@Override
			public void onShowImage(JSONArray photos, int currentIndex) {
				//参数photos 为JSONArrary 获取的方法 photos.optString(i);
				if(photos!=null&&photos.length()>0){
					startActivity(new Intent(getApplicationContext(), ShowImageActivity.class).putExtra("photo", photos.toString()).putExtra("index", currentIndex));
				}
				
			}

			// Reply to an existing comment: the hint names the target user, and the reply flag is
			// true so comment() adds the replied-to user's id as lid.
			@Override
			public void onCommentItemClick( String id,String ownerId,String toUserid,String toUserName,String toUserPhone,int position,View v) {
				rlBottom.setVisibility(View.VISIBLE);
				etPinglun.setHint(StrUtil.appendString("回复 ",toUserName,"的评论:"));
				etPinglun.setTag(id);// 传值动态信息的id
				etPinglun.setTag(R.id.et_pinglun, position+"");//传值动态信息的位置
				etPinglun.setTag(R.id.ll_pinglun,v);//传递需要添加评论内容的容器
				etPinglun.setTag(R.id.et_u1,true);
				etPinglun.setTag(R.id.et_u2, ownerId);
				etPinglun.setTag(R.id.et_u3, toUserid);
				etPinglun.setTag(R.id.et_username, toUserName);
				etPinglun.setTag(R.id.et_phone, toUserPhone);
				etPinglun.setFocusable(true);
				etPinglun.setFocusableInTouchMode(true);
		        etPinglun.requestFocus();
		        ApplicationContext.openKeybord(etPinglun, getApplicationContext());
			}

			@Override
			public void registerContextMenu(TextView tv) {
				BusinessCircleActivity.this.registerForContextMenu(tv);
				
			}
		});
		lvLogs.setAdapter(adapter);
		// The dialog offers two ways to pick an image. The gallery path passes the current
		// selection and the ignored folder names to the picker and waits for request code 0, and
		// the camera path goes through takePhoto.
		dialog = new GetImageDialog(this, new GetImageCallback() {

			@Override
			public void onTakePhoto() {
				takePhoto();
				
			}

			@Override
			public void onGetPhoto() {
				Intent i = new Intent(getApplicationContext(),
						GetAllImageForder.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("dataList", dataList);
				bundle.putStringArrayList("ignore", ignoreDirsName);
				i.putExtras(bundle);
				startActivityForResult(i, 0);
				
			}
		});
		// These three cache folder names are sent to the gallery picker under "ignore". The first
		// one is also where compressed results are written (targetPath).
		ignoreDirsName.add("HDNetTakePhotoCaches");
		ignoreDirsName.add("HDNetTakePhotoCache");
		ignoreDirsName.add("TakePhotoCaches");
	}
	/**
	 * Paths of the chosen images. The gallery result replaces its contents with the new selection,
	 * and a camera result replaces them with the single compressed path.
	 */
	private ArrayList<String> dataList = new ArrayList<String>();
	private GetImageDialog dialog;
	private File cameraFile;
	private String targetPath = Environment.getExternalStorageDirectory()
			.getPath() + "/HDNetTakePhotoCaches/";
	ArrayList<String> ignoreDirsName = new ArrayList<String>();
	/**
	 * Builds a file name from the current milliseconds so that each shot gets a new file. The
	 * parent folders are created first so that the camera app can write to EXTRA_OUTPUT, and
	 * onActivityResult reads the result back under request code 1. Toast length 0 is LENGTH_SHORT.
	 */
	private void takePhoto() {
		if (!isExitsSdcard()) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照", 0).show();
			return;
		} else {
			cameraFile = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/HDNetTakePhotoCache/"
					+ System.currentTimeMillis() + ".jpg");
			cameraFile.getParentFile().mkdirs();
			startActivityForResult(new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
					MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), 1);
		}

	}

	/**
	 * Counts storage as usable only when its state is exactly MEDIA_MOUNTED, so a read-only mount
	 * also counts as missing.
	 */
	public static boolean isExitsSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

	}
	/**
	 * The event is still passed to the views, but the activity always reports it as consumed,
	 * whatever the children returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		// 分发后始终消费该事件
			return true;
		}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return super.onTouchEvent(event);
	}
	@Override
	public void undateUI(Message msg) {
		
	}

	/**
	 * Attaches the listeners and then starts the first load. It needs initUI to have run first.
	 */
	@Override
	public void regUIEvent() {
		btnNewMessage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the message list with the current unread count, then hides the button and
				// marks the messages read, so the count is read before syqReaded is called.
				Intent i = new Intent(getApplicationContext(),ActivityMessageList.class)
				.putExtra("messageCount", ApplicationContext.getInstance().getSyqUnreadCount());
				startActivity(i);
				btnNewMessage.setVisibility(View.GONE);
				ApplicationContext.getInstance().syqReaded();
				
			}
		});
		// The send button's tag and label follow the text: blank or whitespace-only input makes it
		// a cancel button ("cancel"), and anything else makes it send ("ok").
		etPinglun.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.toString().trim().equals("")){
					btnPinglun.setTag("cancel");
					btnPinglun.setText("取消");
				}else{
					btnPinglun.setTag("ok");
					btnPinglun.setText("发送");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		btnPinglun.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A cancel tag closes the bar and the keyboard. Otherwise the post id and position
				// stored by the adapter callback are passed to comment().
				if(v.getTag().toString().contains("cancel")){
					rlBottom.setVisibility(View.GONE);
					ApplicationContext.closeKeybord(etPinglun, getApplicationContext());
				}else{
					comment((String) etPinglun.getTag(),Integer.parseInt((String) etPinglun.getTag(R.id.et_pinglun)));
				}
			}
		});
		getList(true);
	}

	/**
	 * Posts the comment, then on code "1" raises the post's commentcount by one and appends a
	 * local copy to its commentlist, so the list updates without a reload. Other codes show the
	 * server's msg, and a malformed reply shows "data error".
	 */
	private void comment(final String pid, final int position) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));
		params.put("pid", pid);
		params.put("content", getEditTextString(etPinglun));
		// oid is the post author's id, taken from datas at the position stored in the tag.
		params.put("oid",datas.get(position).get("userid"));
		// The reply flag is cast straight to Boolean, so every path that opens the bar must set
		// R.id.et_u1, as both adapter callbacks do.
		if((Boolean) etPinglun.getTag(R.id.et_u1)){
			params.put("lid", (String)etPinglun.getTag(R.id.et_u3));
		}
		HttpUtil.getClient().post("http://www.tradecircle.example/app.php?op=space&act=addcomment", params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在发表评论……", true);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort("评论失败");
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if (response != null) {
						if (response.getString("code").equals("1")) {
							/***
							 * 数据添加到插入到当前页面的数据
							 */
							showToatWithShort("发表评论成功");
							// commentcount is stored as a string, so it is parsed, raised and
							// stored back, for example "3" becomes "4".
							int count = Integer.parseInt(datas.get(position).get("commentcount"));
							datas.get(position).put("commentcount", (count+1)+"");
							Log.e("commentcount", "commentcount:"+datas.get(position).get("commentcount"));
							// The local comment copies the reply target for replies. For top-level
							// comments it records lid "0" and lidusername "false".
							JSONObject json = new JSONObject();
							json.put("content", getEditTextString(etPinglun));
							json.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
							json.put("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
							if((Boolean) etPinglun.getTag(R.id.et_u1)){
								json.put("lidusername", (String) etPinglun.getTag(R.id.et_username));
								json.put("lid", (String) etPinglun.getTag(R.id.et_u3));
							}else{
								json.put("lid", "0");
								json.put("lidusername", "false");
							}
							JSONArray comments;
							// When commentlist is missing or is not a valid array, a fresh empty
							// array is used, so the new comment becomes its first entry.
							try {
								comments = new JSONArray(datas.get(position).get("commentlist"));
							} catch (Exception e) {
								e.printStackTrace();
								comments = new JSONArray();
							}
							comments.put(comments.length(), json);
							datas.get(position).put("commentlist", comments.toString());
							rlBottom.setVisibility(View.GONE);
							ApplicationContext.closeKeybord(etPinglun, getApplicationContext());	
							adapter.notifyDataSetChanged();
							/***********************处理推送************************/
							JSONObject commentData = new JSONObject();
							commentData.put("addtime", DateUtil.getDateStrYmdHms());
							commentData.put("avatar", PreferenceUtil.getStringValue(getApplicationContext(), "avatar"));
							commentData.put("mobile", PreferenceUtil.getStringValue(getApplicationContext(),"tel"));
							commentData.put("con", datas.get(position).get("content"));
							commentData.put("content", getEditTextString(etPinglun));
							commentData.put("pid", datas.get(position).get("id"));
							if((Boolean) etPinglun.getTag(R.id.et_u1)){
								commentData.put("lidusername", (String) etPinglun.getTag(R.id.et_username));
								commentData.put("lid", (String) etPinglun.getTag(R.id.et_u3));
							}else{
								commentData.put("lid", 0);
								commentData.put("lidusername", 0);
							}
							commentData.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
							commentData.put("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
							JSONObject spaceInfo = new JSONObject();
							try {
								spaceInfo.put("photo", new JSONArray(datas.get(position).get("photo")));
							} catch (Exception e1) {
								spaceInfo.put("photo", "");
							}
							
							commentData.put("spaceinfo", spaceInfo);
							// The text is cleared only after it has been read for both JSON
							// objects above. Clearing also fires the watcher, which turns the
							// button back into cancel.
							etPinglun.setText("");
							// A notice is sent to the post author's mobile unless the author's
							// username matches the current user, so you are not notified about
							// your own posts.
							if(!datas.get(position).get("username").equals(PreferenceUtil.getStringValue(getApplicationContext(), "username"))){
								EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
								cmdMsg.setAttribute("type", "1");
								CmdMessage.sendWithMessageBody("#@syq#", datas.get(position).get("mobile"),cmdMsg);
							}
							
							// For a reply, the replied-to user is also notified, unless their
							// phone equals the post author's mobile, who was already handled
							// above. This prevents sending two notices to one person.
							if((Boolean) etPinglun.getTag(R.id.et_u1) && !datas.get(position).get("mobile").equals((String)etPinglun.getTag(R.id.et_phone))){
								EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
								cmdMsg.setAttribute("type", "1");
								CmdMessage.sendWithMessageBody("#@syq#", (String)etPinglun.getTag(R.id.et_phone),cmdMsg);
							}
						} else {
							showToatWithShort(response.getString("msg"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToatWithShort("数据错误");
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
			
		});
		
	}
	
	/**
	 * Adds one row to a comments container, with the commenter's name linked to their profile, or
	 * to your own profile for your comments. Views that are not LinearLayouts are ignored.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application context
	 * rather than from an activity.
	 */
	public void  addCommentText(JSONObject comment,View v)throws JSONException{
		if(v instanceof LinearLayout){
			v.setVisibility(View.VISIBLE);
			Context context = getApplicationContext();
			String username = comment.getString("nickname");
			
			View view=	(LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_conment_text, null);
			TextView tv = (TextView) view.findViewById(R.id.tv_conment);
			String userid = comment.getString("userid");
			if(userid.equals(PreferenceUtil.getStringValue(context, "userid"))){
				TextUtil.setTextURLToIntent(tv, context,
				username, comment.getString("content"), new Intent(context,PersonInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}else{
				TextUtil.setTextURLToIntent(tv, context,
						username, comment.getString("content"), new Intent(context,UserInfoActivity.class).putExtra("userid", userid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			((LinearLayout)v).addView(view);
				
		}
		
	}
	/**
	 * Toggles the current user's like on a post. The same request is sent whether liking or
	 * unliking, and the local state is chosen by the post's current iszan value once the server
	 * returns code "1".
	 */
	private void zan(final String pid,final int position,View v){
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("sid", pid);
		params.put("oid", datas.get(position).get("userid"));
		HttpUtil.getClient().post("http://www.tradecircle.example/app.php?op=space&act=addzan", params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在提交数据……", true);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort("操作失败");
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if (response != null) {
						if (response.getString("code").equals("1")) {
							/***
							 * 数据添加到插入到当前页面的数据
							 */
							if(datas.get(position).get("iszan").equals("yes")){
								JSONArray zans;
								try {
									zans = new JSONArray(datas.get(position).get("zanlist"));
								} catch (Exception e) {
									e.printStackTrace();
									zans = new JSONArray();
								}
								JSONArray tempZans = new  JSONArray();
								String userid = PreferenceUtil.getStringValue(getApplicationContext(),"userid");
								// Every entry whose userid matches is dropped, so duplicate
								// entries for the current user are removed too.
								for(int i = 0;i<zans.length();i++){
									if(!zans.getJSONObject(i).getString("userid").equals(userid)){
										tempZans.put(tempZans.length(), zans.getJSONObject(i));
									}
								}
								
								datas.get(position).put("zancount", tempZans.length()+"");
								datas.get(position).put("zanlist", tempZans.toString());
								
							}else{
								// Like: zancount goes up by one and an entry with the current
								// username and id is appended to zanlist.
								int count =  Integer.parseInt(datas.get(position).get("zancount"));
								datas.get(position).put("zancount", (count+1)+"");
								JSONObject json = new JSONObject();
								json.put("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
								json.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
								JSONArray zans;
								try {
									zans = new JSONArray(datas.get(position).get("zanlist"));
								} catch (Exception e) {
									e.printStackTrace();
									zans = new JSONArray();
								}
								zans.put(zans.length(), json);
								datas.get(position).put("zanlist", zans.toString());
							}
							
							
							
							// iszan is flipped only after the list edits, because both branches
							// above read its old value. Only a new like sends a notice to the
							// author.
							if(datas.get(position).get("iszan").equals("yes")){
								datas.get(position).put("iszan", "no");
							}else{
								datas.get(position).put("iszan", "yes");
								/***********************处理推送************************/

								JSONObject commentData = new JSONObject();
								commentData.put("addtime", DateUtil.getDateStrYmdHms());
								commentData.put("avatar", PreferenceUtil.getStringValue(getApplicationContext(), "avatar"));
								commentData.put("con", datas.get(position).get("content"));
								commentData.put("iszan", "YES");
								commentData.put("pid", datas.get(position).get("id"));
								commentData.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
								commentData.put("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
								JSONObject spaceInfo = new JSONObject();
								try {
									spaceInfo.put("photo", new JSONArray(datas.get(position).get("photo")));
								} catch (Exception e1) {
									spaceInfo.put("photo", "");
								}
								
								commentData.put("spaceinfo", spaceInfo);
								if(!datas.get(position).get("username").equals(PreferenceUtil.getStringValue(getApplicationContext(), "username"))){
									EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
									cmdMsg.setAttribute("type", "1");
									CmdMessage.sendWithMessageBody("#@zan#", datas.get(position).get("mobile"),cmdMsg);
								}
							}
							
							
							adapter.notifyDataSetChanged();
						} else {
							showToatWithShort(response.getString("msg"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToatWithShort("数据错误");
				}
				
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}

			
			
		});
	}
	
	/**
	 * Asks for confirmation, and deletes only when the user confirms.
	 */
	public void deleteAlter(final String pid,final int postion) {
		new BaseDialog(BusinessCircleActivity.this, "系统提示", "确定要删除吗？",
				new OnBtnSureClick() {
					
					@Override
					public void onSureClick() {
						delete(pid, postion);
						
					}
				},false).show();
	}

	/**
	 * On code "1" the post is removed from datas at the given position. The adapter's isPositionIn
	 * is cleared and a non-empty itemStatu is replaced with an empty map, the same way a full
	 * refresh resets them.
	 */
	private void delete(final String pid,final int postion) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("id", pid);
		HttpUtil.getClient().post("http://www.tradecircle.example/app.php?op=space&act=delspace", params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在删除数据……", true);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort("删除失败，请重试");
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (response != null) {
					try {
						if (response.getString("code").equals("1")) {
							datas.remove(postion);
							adapter.isPositionIn.clear();
							for(int i =0;i<adapter.itemStatu.size();i++){
								adapter.itemStatu = new HashMap<>();
							}
							showToatWithShort("删除成功");
							adapter.notifyDataSetChanged();
							return;
						} else {
							showToatWithShort(response.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToatWithShort("数据错误");
					}
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}

			

			

			
			
		});
	}

	/**
	 * Reports whether the comment bar is currently shown.
	 */
	public boolean editTextIsVisable(){
		return (rlBottom.getVisibility() == View.VISIBLE);
	}
	/**
	 * A Back press while the comment bar is visible only hides the bar and is consumed. Otherwise
	 * the key is handled as usual.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& (rlBottom.getVisibility() == View.VISIBLE)) {
			rlBottom.setVisibility(View.GONE);
			flag = true;
		}else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
    }
	/**
	 * Number of the next page to request. getList reads it and then increments it, and a failed
	 * request rolls it back.
	 */
	int page = 1;
	/**
	 * One parameter set is reused for every list request. Putting userid again replaces the
	 * earlier value instead of adding to it.
	 */
	RequestParams params = new RequestParams();
	/**
	 * Requests one page. isClear true replaces datas, and false appends to it. The refresh
	 * indicator is always stopped in onFinish, whatever the result.
	 */
	private void getList(final boolean isClear) {
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		// page++ sends the current value and then advances it, so the first call asks for page 1
		// and leaves page at 2.
		HttpUtil.getClient().post("http://www.tradecircle.example/app.php?op=space&act=listspace&page="+(page++), params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// Undoes the increment so that the next load-more asks for the same page again.
				page--;
				showToatWithShort("数据加载失败");
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (response != null) {
					// The old list is dropped only when a replace request succeeds with code "1",
					// so a failed refresh leaves the current posts on screen.
					if(isClear && "1".equals(response.optString("code"))){
						datas.clear();
						adapter.isPositionIn.clear();
						for(int i =0;i<adapter.itemStatu.size();i++){
							adapter.itemStatu = new HashMap<>();
						}
					}
					
					try {
						if (response.getString("code").equals("1")) {
							// Records the count before appending, for example 10, so the scroll
							// below can go to the first new post.
							if(!isClear){
								index = datas.size();
							}
							// A sums value of "0" means the page has no posts. Only a toast is
							// shown, and datas is left unchanged.
							if(response.getJSONObject("data").getString("sums").equals("0")){
								showToatWithShort("没有数据了");
							}else{
								JSONArray arrays = response.getJSONObject("data").getJSONArray("list");
								for(int i = 0;i<arrays.length();i++){
									HashMap<String, String> temp = new HashMap<String, String>();
									JSONObject json = arrays.getJSONObject(i);
									temp.put("id", json.getString("id"));// 动态信息的id
									temp.put("mobile", json.getString("mobile"));//发动态的移动电话号码
									temp.put("photo", json.getString("photo"));//发动态的照片列表
									temp.put("content", json.getString("content"));//发动态的文字内容
									temp.put("contents", json.getString("contents"));//隐藏HTML标签的
									temp.put("zancount", json.getString("zancount"));//赞的数量
									temp.put("commentcount", json.getString("commentcount"));//评论的数量
									temp.put("commentlist", json.getString("commentlist"));//评论列表
									temp.put("zanlist", json.getString("zanlist"));//点赞列表
									temp.put("addtime", json.getString("addtime"));//发布时间
									
									temp.put("username", json.getString("username"));//发布人的用户名
									temp.put("nickname", json.getString("nickname"));//发布人的昵称
									temp.put("avatar", json.getString("avatar"));//发布人的头像URL地址
									temp.put("userid", json.getString("userid"));//发布人的用户ID
									temp.put("iszan", json.getString("iszan"));//当前用户是否已点赞
									temp.put("addres", json.getString("addres"));//发布位置

									datas.add(temp);
								}
							}
							adapter.notifyDataSetChanged();
							if(!isClear){
								// Scrolls only if posts were added. Position index + 1 allows for
								// the header view, so with 10 old posts it selects position 11,
								// the 11th post.
								if(index!=datas.size()){
									lvLogs.getRefreshableView().setSelection(index+1);
								}
							}
							lvLogs.onRefreshComplete();
							
							return;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						lvLogs.onRefreshComplete();
					}
				}

			}

			// Runs after success or failure: it stops the refresh indicator and stamps the
			// last-updated label with the current time.
			@Override
			public void onFinish() {
				super.onFinish();
				lvLogs.onRefreshComplete();
				lvLogs.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStrYmdHms());
			}
			
		});
		
		
	}
	RelativeLayout rlBottom;
	EditText etPinglun;
	Button btnPinglun;
	InputMethodManager inputMethodManager;
	/**
	 * Opens the image source dialog once initUI has created it.
	 */
	public void changebg(View v){
		if(dialog!=null){
			dialog.show();
		}
	}
	/**
	 * Ignores rapid repeat taps. The publish screen's result comes back under request code 100.
	 */
	public void push(View v){
		if(!isFastDoubleClick()){
			startActivityForResult(new Intent(this,PushBusinessCircleActivity.class),100);
		}
		
	}
	/**
	 * Request code 100 inserts the new post's map at the top of the feed. Code 0 takes the gallery
	 * selection, and code 1 takes the camera file when it exists. Each case needs RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100 && resultCode == Activity.RESULT_OK){
			@SuppressWarnings("unchecked")
			HashMap<String, String> temp = (HashMap<String, String>) data.getSerializableExtra("data");
			if(temp!=null){
				datas.add(0, temp);
				adapter.notifyDataSetChanged();
			}
			
		}else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<String> tDataList = (ArrayList<String>) data
						.getExtras().getSerializable("dataList");
				if (tDataList != null) {
					dataList.clear();
					dataList.addAll(tDataList);
					// Only the first selected image is compressed into targetPath. A missing file
					// is reported with a toast.
					try {
						PictureUtil.compressImage(
								getApplicationContext(),
								new File(dataList.get(0)), targetPath, 60, true);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						showToatWithShort("文件不存在，处理失败");
					}

				}
			}
		} else if (requestCode == 1 && resultCode == Activity.RESULT_OK
				&& cameraFile != null && cameraFile.exists()) {

			if (resultCode != Activity.RESULT_OK) {
				cameraFile.delete();
			} else {
				// The captured photo is compressed into targetPath, and dataList is replaced with
				// the one path that the compression returns.
				try {
					File targerFile = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/TakePhotoCaches/");
					if (!targerFile.exists()) {
						targerFile.mkdirs();
					}
					String path = PictureUtil.compressImage(
							getApplicationContext(), cameraFile, targetPath,
							60, true);
					dataList.clear();
					dataList.add(path);
				} catch (FileNotFoundException e) {
					showToatWithShort("文件不存在，处理失败");
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
}
