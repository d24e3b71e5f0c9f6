/*
 * Shows one business-circle post, passed in as JSON under the "spaceinfo" intent extra, as a
 * header (author, relative time, HTML content, image grid, like label) above its comment list, and
 * lets the user like or unlike it, comment on it, or reply to a comment. initUI parses the extra
 * into the data map and the comments array and builds the header and adapters; regUIEvent then
 * wires the like and comment buttons, so it needs initUI to have run first. The reply target
 * travels between the list click handler and send through tags on etComment. send and zan post to
 * the server and, on success, update local state and message the affected users through the
 * EaseMob chat SDK.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.easemob.chat.EMChatDB;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.hd.android.R;
import com.hd.android.adapter.BusinessCircleCommentAdapter;
import com.hd.android.adapter.ShowImageAdapter;
import com.hd.android.ui.view.MyGridView;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.CmdMessage;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCircleDetailActivity extends SwipeBackBaseActivity{
	/**
	 * Inflated without a parent and added as the list's header, so it occupies list position 0 and
	 * shifts every comment down by one.
	 */
	View heaView;
	private EditText etComment;
	private RoundConnerImage ivIcon;
	private MyGridView gvImages;
	/**
	 * Raw parsed post; besides filling data it is read again when a reply is chosen, for the post
	 * owner's user id.
	 */
	JSONObject json;
	ListView lvComment;
	BusinessCircleCommentAdapter adapter;
	InputMethodManager inputMethodManager;
	/**
	 * String copy of the post fields; stays null when the extra is missing or not valid JSON, and
	 * every later action checks it before using the post.
	 */
	private HashMap<String, String> data;
	ArrayList<HashMap<String, String>> images = new ArrayList<HashMap<String,String>>();
	TextView tvUsername,tvContent,tvPushTime,tvZan,tvPinglun,tvCount;
	/**
	 * Shared with the comment adapter: send inserts into this same array, so a notify is enough to
	 * show the new comment.
	 */
	JSONArray comments;
	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_syq_detail);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		heaView = getLayoutInflater().inflate(R.layout.syq_header, null);
		// Starts empty and is replaced by the post's "commentlist" array when parsing succeeds.
		comments = new JSONArray();
		
		String info = getIntent().getStringExtra("spaceinfo");
		// This condition guards only the try block; the view lookups and header setup below run
		// whether or not the extra was present.
		if(info !=null&&!info.trim().equals(""))
			try {
				json = new JSONObject(info);
				if(json!=null){
					data = new HashMap<String, String>();
					data.put("id", json.getString("id"));
					data.put("photo",json.getString("photo"));
					data.put("content",json.getString("content"));
					data.put("zancount",json.getString("zancount"));
					data.put("commentcount",json.getString("commentcount"));
					data.put("commentlist",json.getString("commentlist"));
					data.put("zanlist",json.getString("zanlist"));
					data.put("addtime",json.getString("addtime"));
					data.put("username",json.getString("username"));
					data.put("nickname",json.getString("nickname"));
					data.put("avatar",json.getString("avatar"));
					data.put("userid",json.getString("userid"));
					data.put("iszan",json.getString("iszan"));
					data.put("addres",json.getString("addres"));
					data.put("mobile",json.getString("mobile"));
					comments = json.getJSONArray("commentlist");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tvPinglun = (TextView) heaView.findViewById(R.id.tv_pinglun);
			tvZan = (TextView) heaView.findViewById(R.id.tv_zan);
			tvContent = (TextView) heaView.findViewById(R.id.tv_content);
			tvUsername = (TextView) heaView.findViewById(R.id.tv_username);
			tvPushTime = (TextView) heaView.findViewById(R.id.tv_push_time);
			ivIcon = (RoundConnerImage) heaView.findViewById(R.id.iv_icon);
			gvImages = (MyGridView) heaView.findViewById(R.id.gv_images);
			tvCount = (TextView) heaView.findViewById(R.id.tv_comment_count);
			
			etComment = (EditText) getEditText(R.id.et_comment);
			// The et_comment tag holds the reply-mode flag; send casts it to Boolean, so it must
			// be set before any send, and false means a comment on the post itself.
			etComment.setTag(R.id.et_comment, false);
			
			lvComment = (ListView) findViewById(R.id.lv_comments);
			lvComment.addHeaderView(heaView);
			if(data!=null){
				aq.id(tvUsername).text(data.get("username"));
				// addtime is parsed with the "yyyy-MM-dd HH:mm" pattern and shown as its distance
				// from the current date.
				aq.id(tvPushTime).text(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(data.get("addtime"), "yyyy-MM-dd HH:mm"),DateUtil.getCurrentDate()));
				tvContent.setText(Html.fromHtml(data.get("content")));
				
				// Only the exact string "yes" counts as already liked; zan keeps this value in
				// step after each toggle.
				aq.id(tvZan).text(data.get("iszan").equals("yes")?"已赞":"赞");
				// AQuery image call with memory cache off, file cache on, target width 80 and
				// R.drawable.icon as fallback.
				aq.id(ivIcon).image(data.get("avatar"), false, true, 80, R.drawable.icon);
				
				
				ivIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String userid = data.get("userid");
						// Tapping your own avatar opens your profile; anyone else's opens their
						// user page with id and name.
						if(userid.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
							startActivity(new Intent(getApplicationContext(),PersonInfoActivity.class));
						}else{
							startActivity(new Intent(getApplicationContext(),UserInfoActivity.class).putExtra("userid", userid).putExtra("username", data.get("username")));
						}
						
					}
				});
				// org.json returns the text "null" from getString for a JSON null, so this skips
				// posts without photos.
				if(!data.get("photo").equals("null")){
					try {
						// The photo field is a JSON array of objects, each carrying a "url",
						// flattened here into the grid's list of maps.
						JSONArray photoArray = new JSONArray(data.get("photo"));
						if(photoArray!=null&&photoArray.length()>0){
							HashMap<String, String> map;
							for (int i = 0; i < photoArray.length(); i++) {
								map = new HashMap<String, String>();
								map.put("url",photoArray.getJSONObject(i).getString("url"));
								images.add(map);
							}
							ShowImageAdapter adapterImage = new ShowImageAdapter(getApplicationContext(), images);
							gvImages.setAdapter(adapterImage);
							gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									//图片的点击情况事件
									startActivity(new Intent(getApplicationContext(), ShowImageActivity.class).putExtra("photo", data.get("photo")).putExtra("index", position));
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(comments!=null){
					adapter = new BusinessCircleCommentAdapter(getApplicationContext(), comments,new BusinessCircleCommentAdapter.CallBack() {
						
						@Override
						public void onUserClick(String id, String name) {
							// Blank ids are ignored, so no profile opens for a comment without a
							// user id.
							if(id!=null&&!id.trim().equals("")){
								if(id.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
									startActivity(new Intent(getApplicationContext(),PersonInfoActivity.class));
								}else{
									startActivity(new Intent(getApplicationContext(),UserInfoActivity.class).putExtra("userid", id).putExtra("username", name));
								}
							}
						}
					});
					lvComment.setAdapter(adapter);
					lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								// Positions include the header, so position 0 is the header and
								// position p maps to comment p-1; the check below skips the
								// header.
								JSONObject object = (JSONObject) lvComment.getItemAtPosition(position);
								if(position!=0){
									// Tapping your own comment does nothing; another user's
									// comment switches the input into reply mode.
									if(!object.getString("userid").equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
										etComment.setHint("回复"+object.getString("username")+"的评论");
										etComment.setTag(R.id.et_comment,true);
										// et_p1 is the post owner's id, et_p2/et_p3 the replied
										// user's id and name, and et_phone that user's mobile,
										// used as the message target in send.
										etComment.setTag(R.id.et_p1,json.getString("userid"));
										etComment.setTag(R.id.et_p2,object.getString("userid"));
										etComment.setTag(R.id.et_p3,object.getString("username"));
										etComment.setTag(R.id.et_phone,object.getString("mobile"));
										showKeyBroad();
									}
								}
									
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
				}
			}
	}

	@Override
	public void regUIEvent() {
		// tvZan and tvPinglun are assigned in initUI, so this must run after it.
		tvZan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zan();
			}
		});
		tvPinglun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets reply mode, so a reply chosen earlier is not carried into a plain
				// comment.
				etComment.setTag(R.id.et_comment,false);
				etComment.setHint("请输入评论");
				showKeyBroad();
			}
		});
		
	}
	
	/**
	 * Focusability is enabled and focus requested before asking for the soft keyboard, which is
	 * shown only for a focused view.
	 */
	public void showKeyBroad() {
		etComment.setFocusable(true);
		etComment.setFocusableInTouchMode(true);
		etComment.requestFocus();
		inputMethodManager.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
	}

	public void send(View v){
		// Without data there is no post id to attach the comment to.
		if(data==null){
			showToatWithShort("数据错误，无法评论");
			return;
		}
		if(!TextUtil.checkIsInput(etComment)){
			showToatWithShort("请输入评论内容");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("pid", data.get("id"));
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("content", TextUtil.getEditText(etComment));
		// Reply mode adds oid (post owner) and lid (replied user) to the request.
		if((Boolean)etComment.getTag(R.id.et_comment)){
			params.put("oid", (String)etComment.getTag(R.id.et_p1));
			params.put("lid", (String)etComment.getTag(R.id.et_p2));
		}
		
		HttpUtil.getClient().post("https://www.app-host.example/app.php?op=space&act=addcomment", params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在提交数据，请稍后……", false);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// Only code "1" counts as success; any other code changes nothing and shows no
					// message.
					if(response!=null&&response.getString("code").equals("1")){
						// Builds the new comment locally with the fields the adapter reads, so the
						// list updates without reloading; a plain comment uses lid "0" and
						// lidusername "false".
						JSONObject j = new JSONObject();
						j.put("avatar", PreferenceUtil.getStringValue(getApplicationContext(), "avatar"));
						j.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
						j.put("content", getEditTextString(etComment));
						j.put("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
						if((Boolean)etComment.getTag(R.id.et_comment)){
							j.put("lid", (String)etComment.getTag(R.id.et_p2));
							j.put("lidusername", (String)etComment.getTag(R.id.et_p3));
						}else{
							j.put("lid","0");
							j.put("lidusername","false");
						}
						j.put("addtime", DateUtil.getDateStrYmdHm());
						
						if(comments!=null){
							int pos;
							// Shifts every comment up one index to free slot 0: with 2 comments,
							// put(2,c1), put(1,c0), then the loop ends at pos 0 and put(0,new)
							// gives [new, c0, c1].
							for (pos = comments.length(); pos >=1 ; pos--) {
								comments.put(pos, comments.getJSONObject(pos-1));
							}
							comments.put(pos, j);
						}
						adapter.notifyDataSetChanged();
						
						// Jumps to the top, where the header and the newly inserted comment are.
						lvComment.setSelection(0);
						
						
						JSONObject object = new JSONObject();
						object.put("type", "1");
						// Notification payload carrying the post content, the new comment, the
						// reply target and the post's photos.
						JSONObject ob = new JSONObject();
						ob.put("addtime", DateUtil.getDateStrYmdHms());
						ob.put("avatar", PreferenceUtil.getStringValue(getApplicationContext(), "avatar"));
						ob.put("con", data.get("content"));
						ob.put("content", getEditTextString(etComment));
						ob.put("pid", data.get("id"));
						if((Boolean)etComment.getTag(R.id.et_comment)){
							ob.put("lid", (String)etComment.getTag(R.id.et_p2));
							ob.put("lidusername", (String)etComment.getTag(R.id.et_p3));
						}else{
							ob.put("lid",0);
							ob.put("lidusername",0);
						}
						ob.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
						ob.put("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
						JSONObject sp = new JSONObject();
						try {
							// Photo falls back to an empty string when the stored value is not a
							// JSON array, such as "null".
							JSONArray array = new JSONArray(data.get("photo"));
							sp.put("photo", array);
						} catch (Exception e) {
							sp.put("photo", "");
						}
						ob.put("spaceinfo", sp);
						object.put("data", ob);

						// The post author is messaged by mobile unless the commenter is the
						// author, compared by username.
						if(!data.get("username").equals(PreferenceUtil.getStringValue(getApplicationContext(), "username"))){
							EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
							cmd.setAttribute("type", "1");
							cmd.setAttribute("data", ob.toString());
							CmdMessage.sendWithMessageBody("#@syq#",data.get("mobile"),cmd);
						}
						
						if((Boolean)etComment.getTag(R.id.et_comment)){
							// A replied user is messaged separately only when their mobile differs
							// from the post author's, so the same person is not notified twice.
							if(!data.get("mobile").equals((String)etComment.getTag(R.id.et_phone))){
								EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
								cmd.setAttribute("type", "1");
								cmd.setAttribute("data", ob.toString());
								CmdMessage.sendWithMessageBody("#@syq#",(String)etComment.getTag(R.id.et_phone),cmd);
							}
						}
						
						// Cleared only now because the local comment and payload above both read
						// the input text.
						etComment.setText("");
						showToatWithShort("发表评论成功");
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
					showToatWithShort("发表评论失败");
					Log.e("comment", "comment:"+e.toString());
				} catch (Exception e) {
					showToatWithShort("发表评论失败");
					e.printStackTrace();
				}
			};
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// Network failures show the exception text as the toast.
				showToatWithShort(e.toString());

			}
		});
	}
	

	
	/**
	 * Likes and unlikes go to the same endpoint; the local iszan value decides which result the UI
	 * shows.
	 */
	private void zan() {
		if(data==null)
			return;
		RequestParams params = new RequestParams();
		params.put("sid", data.get("id"));
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		
		HttpUtil.getClient().post("https://www.app-host.example/app.php?op=space&act=addzan", params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在提交数据，请稍后……", false);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if(response!=null&&response.getString("code").equals("1")){
						// The unlike branch only updates the label and flag; no notification is
						// sent.
						if(data.get("iszan").equals("yes")){
							showToatWithShort("取消赞成功");
							tvZan.setText("赞");
							data.put("iszan", "no");
						}else{
							JSONObject object = new JSONObject();
							object.put("type", "1");
							JSONObject ob = new JSONObject();
							ob.put("addtime", DateUtil.getDateStrYmdHms());
							ob.put("avatar", PreferenceUtil.getStringValue(getApplicationContext(), "avatar"));
							ob.put("con", data.get("content"));
							ob.put("iszan", "YES");
							ob.put("pid", data.get("id"));
							ob.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
							ob.put("username", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
							JSONObject sp = new JSONObject();
							try {
								JSONArray array = new JSONArray(data.get("photo"));
								sp.put("photo", array);
							} catch (Exception e) {
								sp.put("photo", "");
							}
							ob.put("spaceinfo", sp);
							object.put("data", ob);
							
							if(!data.get("username").equals(PreferenceUtil.getStringValue(getApplicationContext(), "username"))){
								// Sends a text message with body "#@zan#" to the author's mobile,
								// carrying the payload in attributes.
								EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
								TextMessageBody txtBody = new TextMessageBody("#@zan#");
								message.addBody(txtBody);
								message.setAttribute("type", "1");
								message.setAttribute("data", ob.toString());
								message.setReceipt(data.get("mobile"));
								EMChatManager.getInstance().sendMessage(message);
									// After sending, the message is removed from the local
									// conversation and chat database so it leaves no copy in the
									// sender's chat history.
									EMChatManager.getInstance().getConversation(data.get("mobile")).removeMessage(message.getMsgId());
									EMChatDB.getInstance().deleteMessage(message.getMsgId());
							}
							
							
							// Set only after the message path succeeds; an EaseMobException jumps
							// past this, leaving the post marked unliked locally.
							data.put("iszan", "yes");
							showToatWithShort("已赞");
							tvZan.setText("已赞");
						}
						
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
					showToatWithShort("赞失败,请重试");
				} catch (EaseMobException e) {
					showToatWithShort("赞失败,请重试");
				}
			};
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort(e.toString());

			}
		});
	}
}
