/*
 * Shows a paged, filterable list of users fetched from the server, with pull-to-refresh and
 * load-more, and opens a user's profile on tap. initUI builds the list and adapter and starts the
 * first load, while regUIEvent wires item taps and four filter buttons. Every load goes through
 * getList, which posts the shared params plus a page number and fills lists, the map list the
 * adapter renders. Each filter dialog writes one key into params and restarts from page 1, so
 * chosen filters stay in params and are sent together on every later request.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.hd.android.R;
import com.hd.android.adapter.YellowItemAdapter;
import com.hd.android.ui.dialog.AreaDialog;
import com.hd.android.ui.dialog.BrandDialog;
import com.hd.android.ui.dialog.PhoneDialog;
import com.hd.android.ui.dialog.ShangxingDialog;
import com.hd.android.ui.dialog.VersionDialog;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.CmdMessage;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.ListSeletedCallback;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.StrUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class YellowPageActivity extends SwipeBackBaseActivity{
	private HDNetPullToRefreshListView lvNews;
	/**
	 * Shared by every list request and never reset, so each filter key put here persists until a
	 * later pick overwrites it.
	 */
	RequestParams params=new RequestParams();
	/**
	 * One map of string fields per user row, filled by getList and read by the adapter and the
	 * click handlers by index.
	 */
	ArrayList<HashMap<String, String>> lists=new ArrayList<HashMap<String, String>>();
	YellowItemAdapter adapter;
	public int scrollStates=0;
	/**
	 * Next page to request; getList post-increments it, so with page 1 the request asks for page 1
	 * and page becomes 2.
	 */
	int page=1;
	/**
	 * Filter dialogs are created lazily on first button tap and then reused.
	 */
	BrandDialog bd;VersionDialog vd;AreaDialog ad;
	ShangxingDialog sd;PhoneDialog pd;
	private Button btnModel,btnVersion,btnArea,btnPifa;
	
	@Override
	public void undateUI(Message msg) {
	}

	/**
	 * Blocks the view for 1000 ms after a tap so a quick second tap cannot open the search screen
	 * twice.
	 */
	public void search(View v){
		v.setClickable(false);
		startActivity(ActivitySearchUser.class);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				v.setClickable(true);
			}
		}, 1000);
	}
	
	@Override
	public void initUI() {
		setContentView(R.layout.activity_yellow_page);
		lvNews=(HDNetPullToRefreshListView) findViewById(R.id.lv_news);
		btnVersion=(Button) findViewById(R.id.btn_version);
		btnModel=(Button) findViewById(R.id.btn_model);
		btnArea=(Button) findViewById(R.id.btn_area);
		btnPifa=(Button) findViewById(R.id.btn_pifashang);
		// The adapter callback opens the add-friend verification screen for the row's userid.
		adapter=new YellowItemAdapter(getApplicationContext(),lists, new YellowItemAdapter.GuanzhuCallBack() {
			
			@Override
			public void onClick(HashMap<String, String> map) {
				YellowPageActivity.this.startActivity(new Intent(YellowPageActivity.this, ActivityAddfriendVerify.class)
				.putExtra("fid", map.get("userid")));
			}
		});
		lvNews.setAdapter(adapter);
		lvNews.setListener(new HDNetPullToRefreshListView.onRefresh() {
			@Override
			public void refresh() {
				// A pull-to-refresh starts over from page 1 and clears the old rows once the reply
				// succeeds, without the progress dialog.
				page=1;
				getList(true,false);
			}

			@Override
			public void loadMore() {
				// Load-more asks for whatever page comes next and appends without clearing.
				getList(false,false);
			}
		});
		// The first load clears and shows the progress dialog while the pull header shows its
		// refreshing state.
		lvNews.setRefreshing();
		getList(true,true);
	}

	@Override
	public void regUIEvent() {
		lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!isFastDoubleClick()){
					// List positions run one ahead of indices in lists, so position 1 maps to
					// lists index 0.
					int pos=position-1;
					String userid=lists.get(pos).get("userid");
					// Tapping your own row opens your own profile instead of the user page.
					if(userid.equals(PreferenceUtil.getStringValue(getApplicationContext(), "userid"))){//如果是自己那么查看自己的信息
						startActivity(PersonInfoActivity.class);
					}else{
						// Request code 111 and the index extra are what onActivityResult uses to
						// find the row to update.
						startActivityFromChild(YellowPageActivity.this, new Intent(getApplicationContext(),UserInfoActivity.class)
						.putExtra("userid", lists.get(pos).get("userid"))
						.putExtra("username", lists.get(pos).get("username"))
						.putExtra("index", pos)
						.putExtra("fensisum", lists.get(pos).get("fensisum")), 111);
					}
				}
			}
		});
		btnPifa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sd==null){
					sd=new ShangxingDialog(YellowPageActivity.this,new ListSeletedCallback() {
						
						@Override
						public void onSelected(String id, String name) {
							// Each filter pick stores its id under its own key, shows the chosen
							// name on the button and reloads from page 1 with a cleared list and
							// progress dialog.
							params.put("sx", id);
							page=1;btnPifa.setText(name);
							getList(true,true);
						}
					});
				}
				sd.show();
			}
		});
		btnArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ad==null){
					ad=new AreaDialog(YellowPageActivity.this, false, new ListSeletedCallback() {
						
						@Override
						public void onSelected(String id, String name) {
							params.put("diqu", id);
							page=1;btnArea.setText(name);
							getList(true,true);
						}
					});
				}
				ad.show();
			}
		});
		btnVersion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(vd==null){
					vd=new VersionDialog(YellowPageActivity.this, new ListSeletedCallback() {
						
						@Override
						public void onSelected(String id, String name) {
							params.put("banben", id);
							page=1;btnVersion.setText(name);
							getList(true,true);
						}
					});
				}
				vd.show();
			}
		});
		btnModel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bd==null){
					bd=new BrandDialog(YellowPageActivity.this, new ListSeletedCallback() {
						
						@Override
						public void onSelected(String id, String name) {
							params.put("product", id);
							page=1;btnModel.setText(name);
							getList(true,true);
						}
					});
				}
				bd.show();
			}
		});
	}
	
	private void guanzhu(final int position) {
		showProgressDialog("数据请求中……",true);
		RequestParams params=new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("fid", lists.get(position).get("userid"));
		HttpUtil.getClient().post("http://www.app-server.example/app.php?op=user&act=guanzhu", params,
			new JsonHttpResponseHandler(){
				@Override
				public void onFailure(Throwable e, org.json.JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					showToatWithShort(e.toString());
				}
				@Override
				public void onSuccess(org.json.JSONObject response) {
					super.onSuccess(response);
					try {
						if(response!=null){
							if(response.getString("code").equals("1")){
								if(lists.get(position).get("guanzhu").equals("yes")){//关注变未关注
									lists.get(position).put("guanzhu", "no");
									lists.get(position).put("fensisum", (StrUtil.stringToNum(lists.get(position).get("fensisum"))-1)+"");
								}else{//未关注变关注
									lists.get(position).put("guanzhu", "yes");
									lists.get(position).put("fensisum", (StrUtil.stringToNum(lists.get(position).get("fensisum"))+1)+"");
									CmdMessage.sendByType("3", "#@guanzhu#", lists.get(position).get("tel"));
								}
								adapter.updateFocusState((ListView)lvNews.getRefreshableView(), (position+1), lists.get(position).get("fensisum"), lists.get(position).get("guanzhu"));
							}else{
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
	private void getList(final boolean isClear, final boolean isShow) {
		// Refreshed on every call so the current user id goes with each request.
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		// The page is claimed before the request starts, so a load-more fired while another is in
		// flight asks for the following page, not the same one.
		final int reqPage=page++;
		HttpUtil.getClient().post("http://www.app-server.example/app.php?op=user&act=userlist"+"&page="+reqPage, params,
				new JsonHttpResponseHandler(){
					@Override
					public void onStart() {
						super.onStart();
						if(isShow){
							showProgressDialog("数据加载中……", true);
						}
					}
					@Override
					public void onFailure(Throwable e, org.json.JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						ApplicationContext.showToatWithShort("请求失败");
						// Hands the page number back only if no later request advanced it
						// meanwhile; with reqPage 3 and page now 4 it resets to 3 so the next load
						// retries page 3.
						if(page==reqPage+1){
							page=reqPage;
						}
						lvNews.onRefreshComplete();
					}
					@Override
					public void onSuccess(org.json.JSONObject response) {
						super.onSuccess(response);
						if(response!=null){
							// Old rows are dropped only on a refresh whose reply has code "1", so
							// a failed refresh keeps what is on screen.
							if(isClear && "1".equals(response.optString("code"))){
								lists.clear();
							}
							try {
								if(response.getString("code").equals("1")){
									// A sums value of "0" means nothing matched; the list is left
									// as cleared and the end-of-data toast is shown.
									if(response.getJSONObject("data").getString("sums").equals("0")){
										showToatWithShort("没有数据了");
										lvNews.onRefreshComplete();
									}else{
										JSONArray datas=response.getJSONObject("data").getJSONArray("list");
										// Any row missing one of these fields throws
										// JSONException, which stops the loop; rows added before
										// it stay in lists.
										for(int i=0;i<datas.length();i++){
											HashMap<String,String> temp=new HashMap<String, String>();
											JSONObject json=datas.getJSONObject(i);		
											temp.put("userid", json.getString("userid"));
											temp.put("username", json.getString("username"));
											temp.put("fensisum", json.getString("fensisum"));
											temp.put("avart", json.getString("avart"));
											temp.put("tel", json.getString("tel"));
											temp.put("guanzhu", json.getString("guanzhu"));
											temp.put("isren", json.getString("isren"));
											temp.put("jianjie", json.getString("jianjie"));
											temp.put("friend", json.getString("friend"));
											lists.add(temp);
										}
									}
									adapter.notifyDataSetChanged();
									// After a refresh the view jumps back to the top.
									if(isClear){
										((ListView)lvNews.getRefreshableView()).setSelection(0);
									}
									lvNews.onRefreshComplete();
									// sums is taken as the total count on the server; when the
									// rows held equal it, for example 25 of 25, the end-of-data
									// toast is shown.
									if(response.getJSONObject("data").getString("sums").equals(""+lists.size())){
										showToatWithShort("没有数据了");
										lvNews.onRefreshComplete();
									}
								}else{
									lvNews.onRefreshComplete();
									showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								// Malformed data is reported with the same end-of-data toast and
								// still ends the refresh animation.
								e.printStackTrace();showToatWithShort("没有数据了");
								lvNews.onRefreshComplete();
							}
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						// Runs after both success and failure, so the progress dialog opened in
						// onStart is always dismissed.
						dimissProgressDialog();
					}
				});			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Matches the request code used when opening the user page; the returned index picks the
		// row and the guanzhu extra sets its follow state to yes or no, defaulting to no when the
		// extra is absent.
		case 111:
			if(data!=null){
				// A missing index falls back to row 0.
				int position=data.getIntExtra("index", 0);
				if(data.getBooleanExtra("guanzhu",false)){
					lists.get(position).put("guanzhu", "yes");
				}else{
					lists.get(position).put("guanzhu", "no");
				}
			}
			break;
		}
	}
}
