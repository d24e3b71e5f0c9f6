/*
 * Searches users by keyword and lists them in a pull-to-refresh list. Tapping a row opens that
 * user's profile, or the caller's own. The adapter's callback opens the add-friend verification
 * screen with the row's userid. A search from the button or keyboard stores the keyword, resets
 * page to 1 and calls getList with clearing on; pull-to-refresh repeats the stored keyword from
 * page 1, and load-more appends the next page. getList fills lists, the adapter's shared backing
 * data, with one string map per returned user, and guanzhu toggles a row's follow state on the
 * server and patches that row in place.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.YellowItemAdapter;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.CmdMessage;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.StrUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *通过关键字搜索用户，添加好友
 *
 */
public class ActivitySearchUser extends SwipeBackBaseActivity {

	private HDNetPullToRefreshListView lvUser;
	private EditText etSearch;

	YellowItemAdapter adapter;
	RequestParams params = new RequestParams();
	ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	/**
	 * Keyword of the last accepted search; pull-to-refresh and load-more send this value, not the
	 * current text of the search box.
	 */
	private String key="";


	@Override
	public void undateUI(Message msg) {
		// Only 0x123 is handled, refreshing the whole list; any other what value is ignored.
		switch (msg.what) {
		case 0x123:
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_search_user);

		lvUser=(HDNetPullToRefreshListView)findViewById(R.id.lv_users);
		etSearch=getEditText(R.id.et_search);
		adapter=new YellowItemAdapter(getApplicationContext(),lists,new YellowItemAdapter.GuanzhuCallBack() {
			@Override
			public void onClick(HashMap<String, String> map) {
				startActivity(new Intent(ActivitySearchUser.this,ActivityAddfriendVerify.class).putExtra("fid", map.get("userid")));

			}
		});
		lvUser.setAdapter(adapter);

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Matches the keyboard's send action or a hardware Enter key; event can be null
				// for plain IME actions, hence the check. Returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search(null);
					return true;
				}
				return false;
			}
		});

		lvUser.setListener(new HDNetPullToRefreshListView.onRefresh() {
			@Override
			public void refresh() {
				// Refresh requires a non-empty box but requests with the stored key, so text typed
				// since the last search is not sent until search runs; on empty input the spinner
				// is stopped here because no request will stop it.
				if(!TextUtil.checkIsInput(etSearch)){
					showToatWithShort("请输入关键字");
					lvUser.onRefreshComplete();
				}else{
					page=1;
					// first request
					getList(key,true);
				}
			}

			@Override
			public void loadMore() {
				// Uses the page left by the previous request, which was already advanced unless it failed.
				getList(key,false);
			}
		});

	}

	/**
	 * Usable as a view click handler; v is never read, so the editor listener passes null. The
	 * progress dialog shown here is dismissed in getList's onFinish.
	 */
	public void search(View v){
		if(!TextUtil.checkIsInput(etSearch)){
			showToatWithShort("请输入关键字");
		}else{
			key=getEditTextString(etSearch);
			showProgressDialog("查询中……", true);
			page=1;
			getList(key, true);
		}
	}


	/**
	 * 关注、取消关注
	 * @param position
	 */
	private void guanzhu(final int position)
	{
		showProgressDialog("数据请求中……", true);
		RequestParams params=new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("fid", lists.get(position).get("userid"));
		HttpUtil.getClient().post("http://api.app-server.example/app.php?op=user&act=guanzhu", params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort(e.toString());
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if(null!=response){
						if(response.getString("code").equals("1")){
							if(lists.get(position).get("guanzhu").equals("yes"))
							{
								lists.get(position).put("guanzhu","no");
								// The count is parsed, adjusted, then turned back into a string:
								// "5" gives 4, then "4". The +1 branch evaluates left to right as
								// (5+1)+"", giving "6", not "51".
								lists.get(position).put("fensisum", StrUtil.stringToNum(lists.get(position).get("fensisum"))-1+"");
							}
							else {
								lists.get(position).put("guanzhu","yes");
								lists.get(position).put("fensisum", StrUtil.stringToNum(lists.get(position).get("fensisum"))+1+"");
								// Only a new follow, not an unfollow, sends a command message
								// addressed to the followed user's tel.
								CmdMessage.sendByType("3", "#@guanzhu#", lists.get(position).get("tel"));
							}
							adapter.updateFocusState((ListView) lvUser.getRefreshableView(),position+1,lists.get(position).get("fensisum"),lists.get(position).get("guanzhu")) ;
						}else{
							showToatWithShort(response.getString("msg"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToatWithShort("JSONException:"+e.toString());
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
	 * Next page to request. getList sends it and then increments it, and a failed request moves it
	 * back. For example, search sends page=1, leaving 2 for the next load-more.
	 */
	int page=1;

	/**
	 * get user list data
	 */
	private void getList(String key,final boolean isClear){
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("keyword", key);
		// page is sent, then post-incremented, so the URL carries the current value while the
		// field already points at the next page before any response arrives; onFailure undoes the
		// increment.
		HttpUtil.getClient().post("http://api.app-server.example/app.php?op=user&act=userlist&page="+page++,params , new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				page--;
				lvUser.onRefreshComplete();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if(null!=response){
						if(response.getString("code").equals("1")){
							// Old rows are cleared only once a successful response arrives, so a
							// failed request leaves the previous results on screen.
							if(isClear){
								lists.clear();
								adapter.notifyDataSetChanged();
							}
							// sums is compared as a string. "0" adds nothing and shows a
							// no-more-data toast; otherwise each entry's fields are copied, and a
							// missing field throws into the catch below.
							if(!response.getJSONObject("data").getString("sums").equals("0"))
							{
								JSONArray datas = response.getJSONObject("data").getJSONArray("list");
								for(int i=0;i<datas.length();i++){
									HashMap<String,String> temp=new HashMap<String,String>();
									JSONObject json=datas.getJSONObject(i);
									temp.put("userid",json.getString("userid"));
									temp.put("username", json.getString("username"));
									temp.put("tel",json.getString("tel"));
									temp.put("fensisum", json.getString("fensisum"));
									temp.put("avart",json.getString("avart"));
									temp.put("guanzhu", json.getString("guanzhu"));
									temp.put("isren",json.getString("isren"));
									temp.put("jianjie",json.getString("jianjie"));
									temp.put("friend",json.getString("friend"));
									lists.add(temp);
								}
								adapter.notifyDataSetChanged();
							}
							else showToatWithShort("没有数据了");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToatWithShort("没有数据了");
					lvUser.onRefreshComplete();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
				lvUser.onRefreshComplete();
			}

		});
	}

	@Override
	public void regUIEvent() {
		lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Items are the maps in lists. A row whose username equals the stored login name
				// opens the caller's own profile; any other row passes its userid and username on.
				HashMap<String, String> data = (HashMap<String, String>) ((ListView) lvUser.getRefreshableView()).getItemAtPosition(arg2);
				if(data.get("username").equals(PreferenceUtil.getStringValue(getApplicationContext(), "username"))){
					startActivity(PersonInfoActivity.class);
				}else{
					startActivity(new Intent(getApplicationContext(),UserInfoActivity.class).
						putExtra("userid", data.get("userid")).
						putExtra("username", data.get("username")));
			}}
		});

	}
}
