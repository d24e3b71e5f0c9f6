/*
 * Shows the current user's own posts in a paged pull-to-refresh list and opens a tapped post in
 * the detail screen. The layout id goes to the base class through the constructor. initUI binds
 * MyTieziAdatper to datas and loads the first page, and getList appends to or replaces the rows of
 * that shared list. Both the success path and onFinish send message 0 on the inherited handler,
 * and undateUI stops the pull indicator and stamps the update time.
 */
package com.hd.android.ui.fragment;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.hd.android.R;
import com.hd.android.adapter.MyTieziAdatper;
import com.hd.android.ui.activity.TieziDetailActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TieziFragment extends BaseFragmentActivity {

	private HDNetPullToRefreshListView lvTiezi;
	/**
	 * Raised only in onSuccess, so a failed request leaves it unchanged and the next load-more
	 * asks for the same page; pull-to-refresh resets it to 1.
	 */
	private int page = 1;
	private ArrayList<HashMap<String, String>> datas = new ArrayList<>();
	MyTieziAdatper adapter;
	
	
	public TieziFragment() {
		super(R.layout.fragment_tiezi);
	}

	public TieziFragment(int layout) {
		super(layout);
	}

	/**
	 * Stops the pull indicator and sets the last-updated label to the current date and time; msg
	 * is not read, so any message has the same effect.
	 */
	@Override
	public void undateUI(Message msg) {
		lvTiezi.onRefreshComplete();
		lvTiezi.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStrYmdHm());
	}

	@Override
	public void initUI() {
		lvTiezi = (HDNetPullToRefreshListView) findViewById(R.id.lv_wdtz);
		adapter = new MyTieziAdatper(getActivity(), datas);
		lvTiezi.setAdapter(adapter);
		lvTiezi.setListener(new HDNetPullToRefreshListView.onRefresh() {
			
			@Override
			public void refresh() {
				page = 1;
				getList(true,true);
			}
			
			@Override
			public void loadMore() {
				// Load-more runs without the progress dialog.
				getList(false,false);
			}
		});
		// First load shows the dialog but does not clear, since datas starts empty.
		getList(true,false);
	}

	private void getList(final boolean isShowProgressDialog, final boolean isClear) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getActivity(), "userid"));
		// The page is only read here; with page 1 the request asks for page 1 and the counter
		// stays 1 until a reply succeeds.
		HttpUtil.getClient().post("http://www.app.example/app.php?op=list&act=mytiezi&page="+page,params,  new JsonHttpResponseHandler(){
		
			@Override
			public void onStart() {
				super.onStart();
				if(isShowProgressDialog){
					showProgressDialog("正在加载数据……", true);
				}
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort(e.toString());
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// Incremented for any reply that reaches onSuccess, including one whose code is
				// not 1 or whose list is empty, so the next request moves on a page.
				page++;
				try {
					if(response!=null){
						if(response.getString("code").equals("1")){
						
							// Clearing only after the code is "1" means a refresh that fails or
							// returns another code keeps the old rows.
							if(isClear){
								datas.clear();
							}
							// A sums value of "0" adds nothing, but the adapter is still notified,
							// so a refresh with no posts shows an empty list.
							if(!response.getJSONObject("data").getString("sums").equals("0")){
								JSONArray lists = response.getJSONObject("data").getJSONArray("list");
								for(int i = 0;i<lists.length();i++){
									HashMap<String, String> temp = new HashMap<>();
									JSONObject json = lists.getJSONObject(i);
									temp.put("id", json.getString("id"));
									temp.put("mobile", json.getString("mobile"));
									temp.put("title", json.getString("title"));
									temp.put("avatar", json.getString("avatar"));
									temp.put("content", json.getString("content"));
									temp.put("contents", json.getString("contents"));
									temp.put("description",json.getString("description"));
									temp.put("username",json.getString("username"));
									temp.put("userid", json.getString("userid"));
									temp.put("photo", json.getString("photo"));
									temp.put("comment", json.getString("comment"));
									temp.put("date",json.getString("date"));
									temp.put("iscolle", json.getString("iscolle"));
									temp.put("iszan", json.getString("iszan"));
									
									temp.put("zancount", json.getString("zancount"));
									temp.put("zanlist",json.getString("zanlist"));
									datas.add(temp);
								}
							}
							adapter.notifyDataSetChanged();
							handler.sendEmptyMessage(0);
						}
						
					}
				} catch (JSONException e) {
					// A missing or wrongly typed field ends parsing; rows already added stay and
					// are shown, and the exception text is logged and shown as a toast.
					e.printStackTrace();
					Log.e("WDTZActivity", "JSONException:"+e.toString());
					adapter.notifyDataSetChanged();
					ApplicationContext.showToatWithShort(e.toString());
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after success or failure, so the dialog is dismissed and message 0 is sent
				// on both paths; after a successful reply with code 1 the message is sent twice.
				dimissProgressDialog();
				handler.sendEmptyMessage(0);
			}
		});
		
		
	}

	@Override
	public void regUIEvent() {
		lvTiezi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// When isFastDoubleClick reports a quick repeat tap, the click is ignored and no
				// second detail screen opens.
				if (isFastDoubleClick()) {
					return;
				}
				HashMap<String, String> data = (HashMap<String, String>) lvTiezi.getRefreshableView().getItemAtPosition(arg2);		
				startActivity(new Intent(getActivity(),TieziDetailActivity.class).putExtra("data", data));
				
			}
		});
	}

}
