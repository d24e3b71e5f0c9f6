/*
 * Shows a paged, pull-to-refresh list of sell posts fetched for the stored user id, and lets the
 * user toggle a post's collection flag or open it in the detail screen. onActivityCreated wires
 * the list and adapter, then starts the first fetch. getList fills sells, the shared list that
 * backs NewsAdapter, and collect flips the iscolle entry of a row in that same list. The page
 * counter is shared by pull-to-refresh, load-more and the public refresh method, and each request
 * reads it when the URL is built.
 */
package com.hd.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.hd.android.R;
import com.hd.android.adapter.NewsAdapter;
import com.hd.android.ui.activity.TieziDetailActivity;
import com.hd.android.ui.view.AppProgressDialog;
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

public class SellFragment extends Fragment{

	private Context context;
	private View view;
	private HDNetPullToRefreshListView lvChushou;
	/**
	 * Backing data for the adapter; each map is one post keyed by the JSON field names copied in
	 * getList, and positions passed to collect index into this list.
	 */
	private ArrayList<HashMap<String, String>> sells = new ArrayList<>();
	AppProgressDialog pd;
	NewsAdapter adapter;
	
	
	/**
	 * Reloads from the first page: shows the pull indicator, scrolls to the top and replaces the
	 * rows once the reply arrives. Does nothing until onActivityCreated has found the list view.
	 */
	public void refresh(){
		if(lvChushou!=null){
			lvChushou.setRefreshing();
			lvChushou.getRefreshableView().setSelection(0);
			page = 1;
			getList(true,true);
		}
	}
	
	
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
		};
	};
	/**
	 * Next page to request. getList sends the current value and increments it at once, and a
	 * failed request decrements it again.
	 */
	private int page = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_sell,container,false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity().getApplicationContext();
		// getView returns the layout only after onCreateView has run, which is why setup happens
		// here; initUIComponent must run before regEvent because regEvent uses lvChushou.
		view = getView();
		initUIComponent();
		regEvent();
	}
	
	
	private void initUIComponent(){
		pd = new AppProgressDialog(getActivity());
		lvChushou = (HDNetPullToRefreshListView) view.findViewById(R.id.lv_chushou);
		// Deletion is turned off just below, so only the collect callback does anything; its
		// position goes straight to collect.
		adapter = new NewsAdapter(context, sells, new NewsAdapter.OnCollect() {
			
			@Override
			public void onDelete(int position) {
				
			}
			
			@Override
			public void onClick(int position) {
				collect(position);
			}
		});
		adapter.setDeleteAble(false);
		lvChushou.setAdapter(adapter);
		lvChushou.setListener(new HDNetPullToRefreshListView.onRefresh() {
			
			@Override
			public void refresh() {
				page = 1;
				getList(true, true);
			}
			
			@Override
			public void loadMore() {
				getList(true, false);
			}
		});
		// First page load; isClear is true but sells is still empty at this point.
		getList(true,true);
	
	}
	
	
	
	/**
	 * isShowProgressDialog is true at every call in this class. isClear empties sells only when a
	 * non-null reply arrives, so the old rows stay on screen while the request runs.
	 */
	private void getList(boolean isShowProgressDialog,final boolean isClear){
		pd.setMessage("正在加载数据……");
		pd.setCanceledOnTouchOutside(false);
		if(isShowProgressDialog){
			pd.show();
		}
		RequestParams params = new RequestParams();
		params.put("userid",  PreferenceUtil.getStringValue(context, "userid"));
		// The post-increment puts the old value in the URL: with page 1 the request asks for page
		// 1 and page becomes 2 before any reply.
		HttpUtil.getClient().post("http://www.app.example/app.php?op=list&act=chushou&page="+(page++),params, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort("请求失败");
				// Undoes the increment so the next load-more asks for the failed page again.
				page--;
				lvChushou.onRefreshComplete();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(response!=null){
					// Clearing happens before the code and sums checks, so a refresh whose reply
					// has zero rows or a code other than 1 leaves the list empty.
					if(isClear){
						sells.clear();
					}
					try {
						if(response.getString("code").equals("1")){
							// A sums value of "0" adds no rows and only shows a toast.
							if(response.getJSONObject("data").getString("sums").equals("0")){
								ApplicationContext.showToatWithShort("没有数据了");
								lvChushou.onRefreshComplete();
							}else{
								
								JSONArray datas = response.getJSONObject("data").getJSONArray("list");
								// Every field is read with getString, so a missing key throws and
								// ends the loop; rows added before it stay in sells and the
								// adapter is still notified.
								for(int i = 0;i<datas.length();i++){
									HashMap<String, String> temp = new HashMap<>();
									JSONObject json = datas.getJSONObject(i);
									temp.put("id", json.getString("id"));
									temp.put("title", json.getString("title"));
									temp.put("avatar", json.getString("avatar"));
									temp.put("catid", json.getString("catid"));
									temp.put("content", json.getString("content"));
									temp.put("mobile", json.getString("mobile"));
									temp.put("contents", json.getString("contents"));
									temp.put("description",json.getString("description"));
									temp.put("username",json.getString("username"));
									temp.put("userid", json.getString("userid"));
									temp.put("date", json.getString("date"));
									temp.put("photo", json.getString("photo"));
									temp.put("comment", json.getString("comment"));
									temp.put("iscolle", json.getString("iscolle"));
									temp.put("iszan", json.getString("iszan"));
									
									temp.put("zancount", json.getString("zancount"));
									temp.put("zanlist",json.getString("zanlist"));
									sells.add(temp);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if(pd!=null&&pd.isShowing()){
					pd.dismiss();
				}
				// onFinish runs after success or failure, so the dialog is dismissed and the pull
				// indicator stopped on both paths; the label records when loading last finished.
				lvChushou.onRefreshComplete();
				lvChushou.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStrYmdHm());
			}
			
		});
	}
	
	
	/**
	 * The same position is read again in onSuccess after the network round trip, so it must still
	 * point at the same row of sells when the reply arrives.
	 */
	private void collect(final int position){
		
		pd.setMessage("数据请求中……");
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(context, "userid"));
		params.put("tid", sells.get(position).get("id"));
		HttpUtil.getClient().post("http://www.app.example/app.php?op=list&act=collection", params,  new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				pd.show();
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort(e.toString());
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				
				try {
					if(response!=null){
						if(response.getString("code").equals("1")){
							// The server toggles the collection state, so flip the local flag
							if(sells.get(position).get("iscolle").equals("yes")){
								ApplicationContext.showToatWithShort("取消收藏成功");
								sells.get(position).put("iscolle", "no");
							}else{
								ApplicationContext.showToatWithShort("添加收藏成功");
								sells.get(position).put("iscolle", "yes");
							}
							adapter.notifyDataSetChanged();
						}else{
							// Any other code shows the server's msg text and leaves the flag
							// unchanged.
							ApplicationContext.showToatWithShort(response.getString("msg"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				if(pd!=null&&pd.isShowing()){
					pd.dismiss();
				}
			}
		});
	}
	
	/**
	 * Item clicks mark the row as read in the adapter and open the detail screen with the row's
	 * map as the "data" extra; HashMap is Serializable, so it can travel in the Intent.
	 */
	private void regEvent() {
		
		lvChushou.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row map is taken from the inner list view at the clicked position rather
				// than read from sells.
				HashMap<String, String> data = (HashMap<String, String>) lvChushou
						.getRefreshableView().getItemAtPosition(arg2);
				adapter.setReadId(data.get("id"));
				adapter.updateReadState(lvChushou.getRefreshableView(), arg2);
				startActivity(new Intent(context, TieziDetailActivity.class).
						putExtra("data", data));

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
