/*
 * Displays one post passed in through the intent's "data" map (author, relative post time, HTML
 * content, an image grid) and a paged comment list fetched from the server beneath it. initUI
 * assigns the views, fills the header from the map, wires the comment adapter callback and
 * requests the first page; regUIEvent relies on those views to add scroll-driven paging and the
 * send button behaviour. Three pieces of state describe the current comment target: pid (parent
 * id, "0" for a direct comment on the post), isfuhui (whether to notify the target after sending)
 * and the phone number kept as etComment's tag. Replying to a comment changes all three, and a
 * successful send resets them to the post author.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.easemob.chat.EMMessage;
import com.hd.android.R;
import com.hd.android.adapter.CommentAdapter;
import com.hd.android.adapter.ShowImageAdapter;
import com.hd.android.ui.dialog.JubaoDialog;
import com.hd.android.ui.view.MyGridView;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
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

public class TieziDetailActivity extends SwipeBackBaseActivity{
	
	/**
	 * Post fields read from the intent extra; keys used here are id, userid, username, mobile,
	 * date, title, content, avatar and photo.
	 */
	private HashMap<String, String> data;
	private EditText etComment;
	private RoundConnerImage ivIcon;
	/**
	 * Used only by the context menu item to copy the post text.
	 */
	private ClipboardManager cmb;
	
	private MyGridView gvImages;
	private Button btn_send;
	InputMethodManager inputMethodManager; 
	/**
	 * Sent as parent_id with a new comment; onCommentClick replaces it with the clicked comment's
	 * pid, and a successful send puts it back to "0".
	 */
	private String pid = "0";
	
	ListView lvComment;
	/**
	 * One map per photo with the single key "url", built from the post's photo JSON and shown by
	 * ShowImageAdapter.
	 */
	ArrayList<HashMap<String, String>> images = new ArrayList<HashMap<String,String>>();
	/**
	 * Backing list shared with CommentAdapter; getList appends to it, or clears and refills it
	 * after a send.
	 */
	ArrayList<HashMap<String, String>> comments = new ArrayList<HashMap<String,String>>();
	
	/**
	 * True when the comment target is a user other than the current one; send uses it to decide
	 * whether to push a command message to that user.
	 */
	boolean isfuhui = true;
	
	CommentAdapter adapter;
	
	String pushPhone = null;

    TextView tvCount;
	@Override
	public void undateUI(Message msg) {
		
	}

	 /**
	  * Registered only for tvContent, so this single Menu.FIRST item appears only when the post
	  * text is long-pressed.
	  */
	 @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
         menu.add(Menu.NONE, Menu.FIRST, 0, "复制帖子内容");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	/**
	 * toString drops the formatting produced by Html.fromHtml, so only the plain post text reaches
	 * the clipboard.
	 */
	@Override
		public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			if(cmb != null){
				cmb.setText(tvContent.getText().toString());
			}
			break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
	    
	TextView tvPinglun;
	TextView tvTitle,tvContent,tvUsername,tvPushTime;
	private String username;
	private JubaoDialog jbDialog;
	private RelativeLayout rl_pro;
	Button btn_jubao;
	@Override
	public void initUI() {
		setContentView(R.layout.activity_tiezi_detail);
		
		rl_pro = (RelativeLayout)findViewById(R.id.rl_pro);
		
		// The header is inflated on its own and added to the list so that the post scrolls
		// together with its comments.
		View viewHead = getLayoutInflater().inflate(R.layout.view_tiezidetail_head, null);
		
		btn_send = (Button) findViewById(R.id.btn_search);
		
		btn_jubao = (Button)findViewById(R.id.btn_jubao);
		
		cmb=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		
		inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// data is dereferenced on the next line, so the activity must be started with a "data"
		// extra.
		data = (HashMap<String, String>) getIntent().getSerializableExtra("data");
		username = data.get("username");
		tvPinglun = (TextView)viewHead.findViewById(R.id.tv_pinglun);
		tvTitle = (TextView) viewHead.findViewById(R.id.tv_title);
		tvContent = (TextView) viewHead.findViewById(R.id.tv_content);
		tvUsername = (TextView) viewHead.findViewById(R.id.tv_username);
		tvPushTime = (TextView) viewHead.findViewById(R.id.tv_push_time);
		ivIcon = (RoundConnerImage) viewHead.findViewById(R.id.iv_icon);
		gvImages = (MyGridView) viewHead.findViewById(R.id.gv_images);
		tvCount = (TextView) viewHead.findViewById(R.id.tv_comment_count);
		etComment = this.getEditText(R.id.et_comment);
		
		etComment.setFocusable(true);
		etComment.setHint("请输入评论内容");
		etComment.setFocusableInTouchMode(true);
		etComment.requestFocus();
		
		// The default comment target is the post author; send addresses the command message to
		// whatever phone number this tag holds.
		etComment.setTag(data.get("mobile"));
		
		// Notification is enabled unless the current user wrote the post, so authors commenting on
		// their own posts don't message themselves.
		if(!data.get("userid").equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
			isfuhui = true;
		}else{
			isfuhui = false;
		}
		pid = "0";
		
		lvComment = (ListView)findViewById(R.id.lv_comments);
		// The header is added before setAdapter further down, an order older ListView versions
		// require.
		lvComment.addHeaderView(viewHead);
		
		// The report button is hidden on the user's own posts.
		if(data.get("userid").equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
			btn_jubao.setVisibility(View.GONE);
		}else{
			btn_jubao.setVisibility(View.VISIBLE);
		}
		
		if(data != null){
			pushPhone = data.get("mobile");
			aq.id(tvUsername).text(data.get("username"));
			// The stored date is parsed with the pattern "yyyy-MM-dd HH:mm" and shown as a
			// distance from the current time.
			aq.id(tvPushTime).text(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(data.get("date"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
			aq.id(tvTitle).text(data.get("title"));
			tvContent.setText(Html.fromHtml(data.get("content")));
			// AQuery loads the avatar with memory cache off, file cache on, target width 200, and
			// R.drawable.icon as fallback.
			aq.id(ivIcon).image(data.get("avatar"), false, true, 200, R.drawable.icon);
			
			// Tapping the author's name or avatar opens the user's own profile page if the post is
			// theirs, otherwise the author's info page.
			tvUsername.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String userid = data.get("userid");
					if(userid.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
						startActivity(new Intent(getApplicationContext(), PersonInfoActivity.class));
					}else{
						startActivity(new Intent(getApplicationContext(), UserInfoActivity.class).putExtra("userid", userid).putExtra("username", data.get("username")));
					}
				}
			});
			ivIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String userid = data.get("userid");
					if(userid.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
						startActivity(new Intent(getApplicationContext(), PersonInfoActivity.class));
					}else{
						startActivity(new Intent(getApplicationContext(), UserInfoActivity.class).putExtra("userid", userid).putExtra("username", data.get("username")));
					}
				}
			});
			
			try {
				// "photo" holds a JSON array string of objects with a "url" key; the literal text
				// "null" is treated the same as no photos.
				if(data.get("photo") != null && !data.get("photo").equals("null")){
					JSONArray photos = new JSONArray(data.get("photo"));
					if(photos != null && photos.length() > 0){
						for (int i = 0; i < photos.length(); i++) {
							HashMap<String, String> img = new HashMap<String, String>();
							img.put("url", photos.getJSONObject(i).getString("url"));
							images.add(img);
						}
						ShowImageAdapter adapter = new ShowImageAdapter(getApplicationContext(), images);
						gvImages.setAdapter(adapter);
						gvImages.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The viewer receives the whole raw photo JSON plus the tapped
								// position rather than the parsed images list.
								startActivity(new Intent(getApplicationContext(), ShowImageActivity.class).putExtra("photo", data.get("photo")).putExtra("index", position));
							}
						});
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			adapter = new CommentAdapter(getApplicationContext(), comments, new CommentAdapter.CallBack(){

				@Override
				public void onUserClick(String userId, String username) {
					// A blank or null user id makes the tap do nothing.
					if(userId != null && !userId.trim().equals("")){
						if(userId.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
							startActivity(new Intent(getApplicationContext(), PersonInfoActivity.class));
						}else{
							startActivity(new Intent(getApplicationContext(), UserInfoActivity.class).putExtra("userid", userId).putExtra("username", username));
						}
					}
				}

				@Override
				public void onCommentClick(String userId, String username, String pid, String phone) {
					// Tapping another user's comment retargets the input: reply hint, that user's
					// phone as tag, the comment's pid as parent, keyboard opened. Tapping one's
					// own comment only resets pid to "0" and turns notification off.
					if(!userId.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){
						etComment.setFocusable(true);
						etComment.setHint("回复"+username);
						etComment.setFocusableInTouchMode(true);
						etComment.requestFocus();
						etComment.setTag(phone);
						ApplicationContext.openKeybord(etComment, getApplicationContext());
						
						TieziDetailActivity.this.pid = pid;
						isfuhui = true;
					}else{
						TieziDetailActivity.this.pid = "0";
						isfuhui = false;
					}
				}});
			lvComment.setAdapter(adapter);
			// First page; isClear is false because the list is still empty.
			getList(data.get("id"),false);		
			registerForContextMenu(tvContent); 
		}
	}

	/**
	 * Set by onScroll and read when scrolling stops, so paging starts only after the user settles
	 * at the end.
	 */
	boolean isBottom;
	@Override
	public void regUIEvent() {
		lvComment.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Requires more than 9 comments, so with 7 loaded nothing happens, while with 10
				// loaded and the list at rest at the bottom the progress bar shows and the next
				// page is requested.
				if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&isBottom&&TieziDetailActivity.this.comments.size()>9) {
					rl_pro.setVisibility(View.VISIBLE);
					getList(data.get("id"),false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the header view: header plus 10 comments gives 11, so
				// the bottom is reached when first visible plus visible count equals 11.
				if ((firstVisibleItem+visibleItemCount)==(totalItemCount)){
					isBottom=true;
				}else{
					isBottom=false;
				}
			}

		});
		etComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The tag set here is what the click listener below reads: blank input makes the
				// button a cancel button, anything else a send button.
				if(s.toString().trim().equals("")){
					btn_send.setTag("cancel");
					btn_send.setText("取消");
				}else{
					btn_send.setTag("ok");
					btn_send.setText("发送");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btn_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cancel state only closes the keyboard and sends nothing.
				if(v.getTag().toString().contains("cancel")){
					ApplicationContext.closeKeybord(etComment, TieziDetailActivity.this.getApplicationContext());
				}else{
					send();
				}
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	
	public void send(){
		if(data == null){
			showToatWithShort("数据错误，无法评论");
			return;
		}
		if(!TextUtil.checkIsInput(etComment)){
			showToatWithShort("请输入评论内容");
			return;
		}
		RequestParams params = new RequestParams();
		// "pid" carries the post id, while "parent_id" carries the reply target taken from the
		// field pid.
		params.put("pid", data.get("id"));
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("content", TextUtil.getEditText(etComment));
		params.put("parent_id", pid);
		
		HttpUtil.getClient().post("http://www.app-host.example/app.php?op=list&act=addcomment", params  , new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
				showToatWithShort(error.toString());
			}
			
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在提交数据，请稍后……", false);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(response != null){
					try {
						if(response.getString("code").equals("1")){
							// Resetting page to 1 and reloading with isClear makes the new comment
							// appear; getList then requests page 1 and leaves page at 2.
							page = 1;
							getList(data.get("id"),true);
							if(isfuhui){
								EMMessage cmdMsg=EMMessage.createSendMessage(EMMessage.Type.CMD);
								cmdMsg.setAttribute("type", "4");
								// The text is read here, before setText("") below clears the
								// field, so the message carries the comment just sent.
								cmdMsg.setAttribute("data", TextUtil.getEditText(etComment));
								CmdMessage.sendWithMessageBody("#@syq#", (String) etComment.getTag(), cmdMsg);
							}
							// The target returns to the post author, matching the state set up in
							// initUI.
							etComment.setHint(	"请输入评论内容");
							etComment.setTag(data.get("mobile"));
							TieziDetailActivity.this.pid = "0";
							isfuhui = !data.get("userid").equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
							etComment.setText("");
							ApplicationContext.closeKeybord(etComment, getApplicationContext());
							showToatWithShort("发表评论成功");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToatWithShort("JSONException:"+e.toString());
					}
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Dismisses the dialog shown in onStart whether the request succeeded or failed.
				dimissProgressDialog();
			}
		});
	}
	/**
	 * Next page number to request; getList uses the current value in the URL and then advances it,
	 * and its onFailure steps it back so the failed page is requested again next time.
	 */
	int page=1;
	/**
	 * 获取评论列表
	 * @param type 帖子id
	 */
	private void getList(String type,final boolean isClear) {
		RequestParams params = new RequestParams();
		params.put("pid", type);
		HttpUtil.getClient().post("http://www.app-host.example/app.php?op=list&act=y_tcommentlist&page="+page++, params  , new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
				// Undoes the increment made when the request was built.
				page--;
				ApplicationContext.showToatWithShort(error.toString());
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				rl_pro.setVisibility(View.GONE);
				dimissProgressDialog();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
						if(response != null){
						if(response.getString("code").equals("1")){
							// "sums" is the server's total comment count; zero returns before the
							// list or the count label are touched.
							int sum = Integer.parseInt(response.getJSONObject("data").getString("sums")); 
							if(sum==0){
								return;
							}
							if(isClear){
								comments.clear();
							}
							JSONArray datas = response.getJSONObject("data").getJSONArray("list");
							System.out.println("datas===="+datas);
							// An empty page shows an "all loaded" toast, but page has already been
							// advanced past it.
							if(datas.length()==0){
								showToatWithShort("已加载所有评论");
							}
							for (int i = 0; i < datas.length(); i++) {
								HashMap<String, String>temp = new HashMap<String, String>();
								JSONObject json= (JSONObject) datas.getJSONObject(i);
								temp.put("id", json.getString("id"));
								temp.put("userid", json.getString("userid"));
								temp.put("content", json.getString("content"));
								temp.put("user_nickname", json.getString("user_nickname"));
								temp.put("re_userid", json.getString("re_userid"));
								temp.put("re_nickname", json.getString("re_nickname"));
								temp.put("addtime", json.getString("addtime"));
								temp.put("user_avatar", json.getString("user_avatar"));
								temp.put("re_avatar", json.getString("re_avatar"));
								temp.put("pid", json.getString("pid"));
								temp.put("mobile", json.getString("mobile"));
								// HashMap equality compares all eleven fields, so a comment
								// identical to one already listed, for example one repeated when a
								// later page overlaps, is not added twice.
								if(!comments.contains(temp)){
									comments.add(temp);
								}
							}
							// The label shows the server total, not the number of rows held in
							// comments.
							aq.id(tvCount).text("共有评论"+sum+"条");
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Any missing key in the response ends up here and is reported as "no more
					// data".
					showToatWithShort("没有数据了");
				}
			}
		});
	};
	
	public void sendMessage(View v){
		// Chatting with oneself is refused; otherwise the chat opens only when the post carries a
		// non-blank username.
		if(data.get("userid").equals(PreferenceUtil.getStringValue(getApplicationContext(),"userid"))){
			showToatWithShort("不能和自己聊天");
		}else if(username != null && !username.trim().equals("")){
			startActivity(new Intent(this, EMChatActivity.class).putExtra("username", username).putExtra("userid", data.get("userid")).putExtra("userHead", data.get("avatar")).putExtra("phone", data.get("mobile")));
		}
	}
	
	/**
	 * 添加好友
	 * @param v
	 */
	public void addfriend(View v){
		if(data != null){
			// Passes the author's id and phone to the friend verification screen.
			startActivity(new Intent(this, ActivityAddfriendVerify.class).putExtra("fid", data.get("userid")).putExtra("fphone", data.get("mobile")));
		}
	}
	
	public void jubao(View v){
		// The dialog is built once for this post and reused on later taps.
		if (jbDialog==null) {
			jbDialog=new JubaoDialog(this,data.get("id"),data.get("username"));
		}
		jbDialog.show();
		
	}
	
	public void onShare(View v){
		
	}

}
