/*
 * Shows the reviews for the product_id passed in the intent, in a list that supports refresh and
 * load-more. refresh sets page to 0 and fetches with clearing, while loadMore fetches the next
 * page and appends. getEvList increments page before sending and steps it back when a load-more
 * fails. Reviewer names are masked by replaceLast before they are stored, and images are kept as
 * JSON array text.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.hd.android.R;
import com.hd.android.adapter.EvaluateListAdapter;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopEvaluateActivity extends SwipeBackBaseActivity{

	HDNetPullToRefreshListView listview ;
	ArrayList<HashMap<String,String>> list =new ArrayList<HashMap<String,String>>();
	EvaluateListAdapter adapter;
	String product_id="1";
	/**
	 * Last page requested; 0 before any fetch, so the first request sends page 1.
	 */
	int page = 0;
	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_evaluate);
		// Replaces the default "1" with the caller's extra, which is null if the caller sent none.
		product_id =  getIntent().getStringExtra("product_id");
		listview = (HDNetPullToRefreshListView) findViewById(R.id.listview);
		adapter = new EvaluateListAdapter(list, getApplicationContext(), new EvaluateListAdapter.ClickCallback() {

			@Override
			public void showImage(JSONArray imgs,int index) {
				startActivity(new Intent(getApplicationContext(),ShowEVImageActivity.class).putExtra("photo", imgs.toString()).putExtra("index", index));
				
			}
		});
		listview.setAdapter(adapter);
		listview.setListener(new HDNetPullToRefreshListView.onRefresh() {
			
			@Override
			public void refresh() {
				// Setting page to 0 makes getEvList send page 1.
				page = 0;
				getEvList(true);
				
			}
			
			@Override
			public void loadMore() {
				getEvList(false);
			}
		});
		getEvList(true);	
	}

	
	private void getEvList( final boolean iscleardata){
		RequestParams params =new RequestParams();
		page++;
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("product_id",product_id);//商品ID
		params.put("page",page+"");//页码
		HttpUtil.getClient().get("https://mall.app-service.example/api/account/order/get_rev?&v=3.0.2&p=android", params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// Only load-more failures step back. For example, if a request for page 3 fails,
				// page returns to 2, so the next load-more asks for 3 again.
				if(!iscleardata){
					page--;
				}
			}
			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				if(!iscleardata){
					page--;
				}
			}
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("正在获取评论", true);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(response!=null){
					try{
						// The list is cleared only once a response arrives, so a refresh that gets
						// no answer keeps the old rows on screen.
						if(iscleardata){
							list.clear();
						}
						Log.e("sdfs", response.toString());
						if(response.getString("code").equals("1")){
							JSONArray array =response.getJSONArray("data");
							for(int i =0;i<array.length();i++){
								JSONObject jsonObject =array.getJSONObject(i);
								HashMap<String, String> map =new HashMap<String, String>();
								map.put("review_id", jsonObject.getString("review_id"));
								// Masked so only the first character of the reviewer name is
								// shown.
								map.put("user_name", replaceLast( jsonObject.getString("user_name"),"*"));
								map.put("user_avatar", jsonObject.getString("user_avatar"));
								map.put("rating", jsonObject.getString("rating"));
								map.put("content", jsonObject.getString("content"));
								map.put("created_at", jsonObject.getString("created_at"));
								map.put("buy_time", jsonObject.getString("buy_time"));
								// A missing imgs field is stored as "[]", so the value is always
								// JSON array text.
								if(!jsonObject.has("imgs")){
									map.put("imgs", "[]");
								}else{
									map.put("imgs", jsonObject.getString("imgs"));
								}
								map.put("type", jsonObject.getString("type"));
								list.add(map);
							}
							adapter.notifyDataSetChanged();
						}else{
							// On a non-"1" code, the server's msg is shown; on refresh the list
							// was already cleared, so it ends up empty.
							adapter.notifyDataSetChanged();
							showToatWithShort(response.getString("msg"));
						}
						
					}catch(JSONException e){
						e.printStackTrace();
						adapter.notifyDataSetChanged();
						showToatWithShort("数据异常");
					}
			// Also called in onFinish, which runs whether or not the request succeeded.
			listview.onRefreshComplete();
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				ShopEvaluateActivity.this.dimissProgressDialog();
				listview.onRefreshComplete();
			}
		});
	}
	
	
	
	
	@Override
	public void regUIEvent() {

	}
	
	/**
	 * Appends one copy of rep for each character after the first. For example, "abcd" with "*"
	 * gives "a***", and a single character comes back unchanged. Null or empty input is returned
	 * as is.
	 */
	public static String replaceLast(String str, String rep) {
    		// Keeps the first character and masks the rest
    		if(str==null||str.length()==0){
    			return str;
    		}
    		StringBuffer sb =new StringBuffer();
    		String first =str.substring(0,1);
    		sb.append(first);
    		for(int i=0;i<str.length()-1;i++){
    			sb.append(rep);
    		}
    		
    		return sb.toString();

	}
	
	

}
