/*
 * Shows a paged, pull-to-refresh list of users under the title "我的粉丝" and lets the user toggle
 * following each one. getList posts the stored user id and a running page counter, and turns each
 * returned JSON row into a string map in lists. It then sends message 291, which undateUI handles
 * by refreshing the adapter and ending the pull animation. guanzhu posts a follow request for one
 * row and, on success, flips that row's follow state and adjusts its count in place. List-view
 * positions differ by one from indices into lists, both on item click and when updating a row.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.YellowItemAdapter;
import com.hd.android.ui.dialog.PhoneDialog;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.CmdMessage;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.StrUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GZWDActivity extends SwipeBackBaseActivity{
	private HDNetPullToRefreshListView lvUser;
	
	YellowItemAdapter adapter;
	TextView tvTitle;
	PhoneDialog pd;
	/**
	 * One RequestParams is reused by every getList call. Each put overwrites the same two keys, so
	 * no earlier values build up.
	 */
	RequestParams params=new RequestParams();
	ArrayList<HashMap<String, String>> lists=new ArrayList<HashMap<String,String>>();
	/**
	 * Next page to request. getList uses the value and then increments it: the first load asks for
	 * page 1 and leaves 2 for loadMore. A refresh resets it to 1, and a failed request decrements
	 * it again.
	 */
	private int page=1;
	@Override
	public void undateUI(Message msg) {
		switch (msg.what) {
		// Sent by getList on success and again in onFinish, so the pull animation ends whether or
		// not new rows arrived.
		case 291:
			adapter.notifyDataSetChanged();
			
			lvUser.onRefreshComplete();
			lvUser.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStrYmdHm());
			
			break;
			default:
			break;
		}
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_wdgz);
		lvUser=(HDNetPullToRefreshListView) findViewById(R.id.lv_users);
		tvTitle=getTextView(R.id.tv_title);
		tvTitle.setText("我的粉丝");
		adapter=new YellowItemAdapter(getApplicationContext(), lists, new YellowItemAdapter.GuanzhuCallBack() {
			@Override
			public void onClick(HashMap<String, String> map) {
				// The row is found by indexOf, which compares map contents, so two rows with equal
				// contents both resolve to the first one.
				guanzhu(lists.indexOf(map));
			}
		});
		lvUser.setAdapter(adapter);
		lvUser.setListener(new HDNetPullToRefreshListView.onRefresh() {
			
			@Override
			public void refresh() {
				page=1;
				getList(true);
			}
			
			@Override
			public void loadMore() {
				getList(false);
			}
		});
		getList(true);
	}

	
	
	/**
	 * 关注
	 * @param position 关注的position的item
	 * 
	 */
	private void guanzhu(final int position){
		// The dialog is dismissed in onFinish, which runs after either success or failure.
		showProgressDialog("数据请求中……", true);
		RequestParams params=new RequestParams();
		
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("fid", lists.get(position).get("userid"));
		HttpUtil.getClient().post("http://www.app-server.example/app.php?op=user&act=guanzhu", params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				showToatWithShort(e.toString());
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if(response!=null){
						if(response.getString("code").equals("1")){
							// Toggles the row. Example: guanzhu "yes" with fensisum "12" becomes
							// "no" and "11", and the reverse adds one. Only the change to "yes"
							// also sends a type "3" command message to the row's "tel".
							if(lists.get(position).get("guanzhu").equals("yes")){
								lists.get(position).put("guanzhu", "no");
								lists.get(position).put("fensisum", StrUtil.stringToNum(lists.get(position).get("fensisum"))-1+"");
							}else{
								lists.get(position).put("guanzhu", "yes");
								lists.get(position).put("fensisum", StrUtil.stringToNum(lists.get(position).get("fensisum"))+1+"");
								CmdMessage.sendByType("3", "#@guanzhu#",lists.get(position).get("tel"));
							}
							
							// Passes position+1 because list-view positions are one ahead of
							// indices into lists, matching the position-1 used on item click.
							adapter.updateFocusState((ListView)lvUser.getRefreshableView(),position+1, lists.get(position).get("fensisum"), lists.get(position).get("guanzhu"));
						}
						else{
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
	private void getList(final boolean isClear){
		
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("fid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		
		// The page number is read before page++ takes effect, so this request uses the current
		// page and the counter moves on at once.
		HttpUtil.getClient().post("http://www.app-server.example/app.php?op=user&act=guanzhumy"+"&page="+page++,
				params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				page--;
				showToatWithShort(e.toString());
			};
			@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if(response!=null){
							// Old rows are cleared only once a response arrives, so a failed
							// refresh keeps the current list on screen.
							if(isClear){
								lists.clear();
								
							}
		    	    		try {
		    	    			if(response.getString("code").equals("1")){
		    	    				// A "sums" of "0" adds no rows but still shows a toast.
		    	    				// Otherwise the title shows the total, for example "我的粉丝(25)".
		    	    				if(response.getJSONObject("data").getString("sums").equals("0")){
		    	    					showToatWithShort("没有数据了");
		    	    				}else{
		    	    					tvTitle.setText(StrUtil.appendString(new String[]{"我的粉丝","(",response.getJSONObject("data").getString("sums"),")"}));
		        	    				JSONArray datas=response.getJSONObject("data").getJSONArray("list");
		    			    			for(int i=0;i<datas.length();i++){
		    			    				HashMap<String, String> temp=new HashMap<String, String>();
		    			    				JSONObject json=datas.getJSONObject(i);
		    			    				temp.put("userid", json.getString("userid"));
		    			    				temp.put("username", json.getString("username"));
		    			    				temp.put("tel", json.getString("tel"));
		    			    				temp.put("fensisum", json.getString("fensisum"));
		    			    				temp.put("avart", json.getString("avart"));
		    			    				temp.put("guanzhu", json.getString("guanzhu"));
		    			    				temp.put("isren", json.getString("isren"));
		    			    				temp.put("jianjie", json.getString("jianjie"));
		    			    				temp.put("friend", json.getString("friend"));
		    			    				
		    			    				// Stores addtime under "fensiLastTime" only while
		    			    				// lists is empty, which means for the first row of a
		    			    				// cleared list.
		    			    				if(lists.size()==0){
		    			    					PreferenceUtil.setStringValue(getApplicationContext(), "fensiLastTime", json.getString("addtime"));
		    			    				}
		    			    				lists.add(temp);
		    			    			}
		    	    				}
		            	    		handler.sendEmptyMessage(291);
		    	    			}
		    					
		    				} catch (JSONException e) {
		    					e.printStackTrace();
		    					// Any missing or malformed field stops parsing, and rows added
		    					// before the bad one stay in lists.
		    					showToatWithShort("数据已全部加载");
		    				}
		    	    		  
		    	    	  
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						handler.sendEmptyMessage(291);
					}
		});
	}

	
	@Override
	public void regUIEvent() {
		lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!isFastDoubleClick()){
					// List-view positions are one ahead of indices into lists, so position 1 maps
					// to lists.get(0).
					int i=position-1;
					startActivity(new Intent(getApplicationContext(), UserInfoActivity.class).
						putExtra("userid", lists.get(i).get("userid")).
						putExtra("username", lists.get(i).get("username")).putExtra("noSend", true));
				}
			}
		});
	}

	

}
