/*
 * One-to-one chat screen: initUI reads the partner's name, id and avatar from the intent, and
 * loadMessage reads stored history from SQLite off the main thread and marks it read. send builds
 * a JSON message, sends it URL-encoded through the XMPP Chat, saves it with DAO and appends it to
 * the list. It also posts handler code 199, which later runs sendRequest to notify the server over
 * HTTP. onMessage appends incoming JSON and posts 168, which refreshes the list, scrolls to the
 * end and vibrates if the screen is off.
 */
package com.hd.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.MessageAdapter;
import com.hd.android.db.DAO;
import com.hd.android.db.DBManager;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.NetUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信聊天记录页面
 * 
 */
public class ChatActivity extends SwipeBackBaseActivity {
	private ListView lvMessage;
	private TextView tvUsername;
	private EditText etMessage;
	private String toUser;
	/**
	 * Backs MessageAdapter; each map uses the keys from, text, avart, datetime and userid built by
	 * json2HashMap.
	 */
	private ArrayList<HashMap<String, String>> messages= new ArrayList<HashMap<String, String>>();
	private MessageAdapter adapter;
	private String userid;
	private String toUserid;
	private Vibrator vib;
	private DBManager dbm;
	private String toUserhead;
	/**
	 * While this is null, send does nothing after its input checks.
	 */
	Chat chat;
	private View faces;

	@Override
	public void undateUI(Message msg) {
		switch (msg.what) {
		case 168:
			adapter.notifyDataSetChanged();
			// Selecting the position equal to the item count scrolls the list to its last row.
			lvMessage.setSelection(adapter.getCount());
			playSound();
			break;
		case 199:
			sendRequest();
			break;
		}
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_chat_hdw);
		toUser = getIntent().getStringExtra("username");
		lvMessage = (ListView) findViewById(R.id.lv_message);
		tvUsername = (TextView) findViewById(R.id.tv_username);
		etMessage = (EditText) findViewById(R.id.et_message);
		faces=findViewById(R.id.rl_facechoose);
		tvUsername.setText(toUser);
		adapter = new MessageAdapter(ChatActivity.this, messages,new MessageAdapter.onClickCallback() {
			
			@Override
			public void onIconClick(String userid) {
			}
		});
		lvMessage.setAdapter(adapter);
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		userid = PreferenceUtil.getStringValue(getApplicationContext(), "userid");
		toUserid = getIntent().getStringExtra("userid");
		toUserhead = getIntent().getStringExtra("avatar");
		dbm = new DBManager(getApplicationContext());
		new loadMessage().execute();
	}

	/**
	 * 聊天框头像点击
	 * 
	 * @param v
	 */
	public void getInfo(View v) {
		startActivity(new Intent(getApplicationContext(), UserInfoActivity.class).putExtra("username", getIntent().getStringExtra("username")).putExtra("userid", getIntent().getStringExtra("userid")).putExtra("noSend", true));
	}

	/**
	 * json2HashMap returns null only for null input, and a partly filled map when a key is
	 * missing; either result is appended as is.
	 */
	public void onMessage(JSONObject json) {
		HashMap<String, String> message = json2HashMap(json);
		if (messages != null) {
			messages.add(message);
			handler.sendEmptyMessage(168);
		}
	}

	/**
	 * Renames the JSON keys "content" to text and "head" to avart. The map is created before the
	 * reads, so a JSONException leaves the keys read so far.
	 */
	private HashMap<String, String> json2HashMap(JSONObject json) {
		HashMap<String, String> message = null;
		if (json != null) {
			try {
				message = new HashMap<String, String>();
				message.put("from", json.getString("from"));
				message.put("text", json.getString("content"));
				message.put("avart", json.getString("head"));
				message.put("datetime", json.getString("datetime"));
				message.put("userid", json.getString("userid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * Returns null for a null or empty array, and skips any entry that throws; for example, three
	 * entries with one lacking "head" give a list of two.
	 */
	private ArrayList<HashMap<String, String>> jsonArray2HashMapList(JSONArray arrays) {
		ArrayList<HashMap<String, String>> messages = null;
		if (arrays != null && arrays.length() > 0) {
			messages = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < arrays.length(); i++) {
				try {
					JSONObject json = arrays.getJSONObject(i);
					HashMap<String, String> message = new HashMap<String, String>();
					message.put("from", json.getString("from"));
					message.put("text", json.getString("content"));
					message.put("avart", json.getString("head"));
					message.put("datetime", json.getString("datetime"));
					message.put("userid", json.getString("userid"));
					messages.add(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return messages;
	}

	/**
	 * The query runs in the background and the database is closed after each use. onPostExecute
	 * runs on the main thread and marks messages read only when at least one came back.
	 */
	class loadMessage extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			SQLiteDatabase db = dbm.getDatabase();
			ArrayList<HashMap<String, String>> messages = jsonArray2HashMapList(DAO.getMessages(db, userid, toUserid));
			db.close();
			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			if (result != null && result.size() > 0) {
				messages.addAll(result);
				adapter.notifyDataSetChanged();
				lvMessage.setSelection(adapter.getCount());
				SQLiteDatabase db = dbm.getDatabase();
				DAO.updateReaded(db, userid, toUserid);
				db.close();
			}
		}
	}

	/**
	 * Vibrates for 800 ms, and only when ApplicationContext reports the screen off; no sound is
	 * played.
	 */
	public void playSound() {
		if (!ApplicationContext.screenIsOn()) {
			vib.vibrate(800);// 震动800毫秒
		}
	}

	@Override
	public void regUIEvent() {

	}

	public void send(View v) {
		// The checks run in order: network first, then non-empty input, then an open chat.
		if (!NetUtil.hasInternet(this)) {
			showToatWithShort("网络未连接，请连接网络再试");
		} else if (TextUtil.checkIsInput(etMessage)) {
			String msg = TextUtil.getEditText(etMessage);
			if (chat != null) {
				try {
					JSONObject json = new JSONObject();
					try {
						json.put("type", "text");
						json.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
						json.put("content", msg);
						json.put("from", PreferenceUtil.getStringValue(getApplicationContext(), "username"));
						json.put("to", toUser);
						json.put("datetime", DateUtil.getStringWithDateAndTime(null));
						json.put("head", PreferenceUtil.getStringValue(getApplicationContext(), "avatar"));
						// The JSON sent carries this user's id and avatar, encoded as UTF-8 URL
						// form.
						chat.sendMessage(URLEncoder.encode(json.toString(), "UTF-8"));
						handler.sendEmptyMessage(199);
						// After sending, head and userid are replaced with the partner's, and the
						// full JSON string is stored under jsonStr; this altered object is what
						// DAO.insertMessage saves. JSON or encoding errors are only printed, and
						// the insert still runs.
						json.put("head", toUserhead);
						json.put("userid", toUserid);
						String jsonStr = json.toString();
						json.put("jsonStr", jsonStr);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					SQLiteDatabase db = dbm.getDatabase();
					// If the insert reports failure, the message is not shown and the input is not
					// cleared.
					if (DAO.insertMessage(db, userid, json, true)) {
						HashMap<String, String> message = json2HashMap(json);
						if (message != null) {
							messages.add(message);
							adapter.notifyDataSetChanged();
							lvMessage.setSelection(adapter.getCount());
							etMessage.setText("");
						}
					}
					db.close();
				} catch (XMPPException e) {
					e.printStackTrace();
					showToatWithShort("发送出错");
				}
			}
		} else {
			showToatWithShort("请输入内容");
		}
	}

	/**
	 * 通知后台发送了一条聊天记录
	 */
	public void sendRequest() {
		// Posts the partner's id and name and the edit box's text as read when the handler runs;
		// the response is ignored.
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", toUserid);
		params.put("toname", toUser);
		params.put("content", getEditTextString(etMessage));
		httpClient.post("http://api.example/app.php?op=postview&act=pushmsg", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the face panel is visible, any key hides it and the key is consumed.
		if(faces.getVisibility()==View.VISIBLE){
			faces.setVisibility(View.GONE);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
