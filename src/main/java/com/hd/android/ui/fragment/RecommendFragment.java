/*
 * Shows recommended products as a featured banner item above a grid, paging more in through a
 * pull-to-refresh scroll view. getList merges three parts of each response into one map per
 * product: the product_info array, plus title and stock objects keyed by product id. On a fresh
 * load, the first product is moved out of the grid into the banner. isSuccess makes onResume keep
 * reloading until one load has parsed, and page analytics are started in onResume and ended in
 * onPause.
 */
package com.hd.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.ShopListAdapter;
import com.hd.android.ui.activity.ShopDetailActivity;
import com.hd.android.ui.view.HDNetPullToRefreshScrollView;
import com.hd.android.ui.view.MyGridView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends BaseFragmentActivity{

	/**
	 * Banner views, filled from the first product of a fresh load.
	 */
	TextView price,main_title,num;
	ImageView image;
	LinearLayout lin_top;
	HDNetPullToRefreshScrollView scrollView;

	public RecommendFragment() {
	}

	public RecommendFragment(int layoutId) {
	}

	@Override
	public void undateUI(Message msg) {

	}
	MyGridView shop_list;
	ArrayList<HashMap<String, String>> shopdata=new ArrayList<HashMap<String,String>>();
	ShopListAdapter adapter;
	/**
	 * Last page requested; getList increments it before sending, so 0 means the next request asks
	 * for page 1.
	 */
	int page=0;
	@Override
	public void initUI() {
		shop_list=(MyGridView) findViewById(R.id.shop_list);
		scrollView=(HDNetPullToRefreshScrollView) findViewById(R.id.scrollview);

		image=(ImageView) findViewById(R.id.image);
		price=(TextView) findViewById(R.id.price);
		main_title=(TextView) findViewById(R.id.main_title);
		num=(TextView) findViewById(R.id.num);
		lin_top=(LinearLayout) findViewById(R.id.lin_top);
		// The adapter shares shopdata by reference, so edits to the list followed by
		// notifyDataSetChanged update the grid.
		adapter=new ShopListAdapter(shopdata, getActivity());
		shop_list.setAdapter(adapter);
		shop_list.setFocusable(false);

		shop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final HashMap<String, String> map=(HashMap<String, String>) parent.getItemAtPosition(position);
				// Opens the product detail only when isFastDoubleClick returns false.
				if(!isFastDoubleClick()){
					startActivity(new Intent(getActivity(), ShopDetailActivity.class).putExtra("id", map.get("product_id")));
				}

			}
		});

		getList(true);


		scrollView.setListener(new HDNetPullToRefreshScrollView.onRefresh() {

			@Override
			public void refresh() {
				// Resetting to 0 makes getList request page 1 and clear the list.
				page=0;
					getList(true);

			}

			@Override
			public void loadMore() {
				// Requests the next page and appends it without clearing.
				getList(false);
			}
		});
		scrollView.scrollTo(0, 0);
	}


	private void getList(final boolean isClear){

		// The page is advanced before sending, and onFailure moves it back so a retry asks for the
		// same page.
		page++;
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(getActivity(), "token"));
		params.put("page", page+"");

		HttpUtil.getClient().get("http://mall.market.example/api/products/recommend_list?&v=3.0.2&p=android",params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				page--;
				showToatWithShort("数据加载失败");
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (response!=null) {
					// Clearing waits for a non-null response, so earlier products stay while
					// loading and after a failed request.
					if(isClear){
						shopdata.clear();
						adapter.notifyDataSetChanged();
					}
					// start marks the first index this response fills, so the merge loops and the
					// rollback touch only new rows, e.g. with 10 rows already, 6 new products fill
					// indexes 10 to 15.
					int start = shopdata.size();
					try {
						if(response.getString("code").equals("1")){
							JSONObject object=response.getJSONObject("data");
							JSONArray array=object.getJSONArray("product_info");
							for (int i = 0; i < array.length(); i++) {
								HashMap<String, String> map=new HashMap<String, String>();
								JSONObject json=array.getJSONObject(i);
								map.put("product_id", json.getString("product_id"));
								map.put("product_price", json.getString("product_price"));
								// Replaces the "_100x100" size marker in the image URL with
								// "_560x560"; URLs without it are unchanged.
								map.put("pic_url", json.getString("pic_url").replace("_100x100", "_560x560"));
								shopdata.add(map);
							}

							JSONObject jsonObject=object.getJSONObject("product_title");
							for (int i = start; i < shopdata.size(); i++) {
								HashMap<String, String> map=shopdata.get(i);
								// Titles are looked up by product id; a missing id throws
								// JSONException, which leads to the rollback below.
								JSONObject object2=jsonObject.getJSONObject(map.get("product_id"));
								map.put("main_title", object2.getString("main_title"));
								map.put("sub_title", object2.getString("sub_title"));
							}


							JSONObject jsonObject2=object.getJSONObject("product_total_num");
							for (int i = start; i < shopdata.size(); i++) {
								HashMap<String, String> map=shopdata.get(i);
								map.put("num", jsonObject2.getString(map.get("product_id")));
							}

							// On a fresh load, the first product fills the banner and is then
							// removed from the grid, e.g. 6 products give 1 banner item and 5 grid
							// cells.
							if(isClear && !shopdata.isEmpty()){
							HashMap<String, String> map=shopdata.get(0);
							main_title.setText(map.get("sub_title"));
							price.setText("￥"+map.get("product_price"));
							num.setText(map.get("num"));
							ApplicationContext.imageLoader.displayImage(map.get("pic_url"), image, ApplicationContext.options);
							// Kept for the banner's click handler.
							top_id=map.get("product_id");
							lin_top.setVisibility(View.VISIBLE);
							shopdata.remove(0);
							}

							adapter.notifyDataSetChanged();
							// Set once any code "1" response has parsed, which stops onResume from
							// reloading.
							isSuccess=1;
							scrollView.scrollTo(0, 0);
							scrollView.setFocusable(true);
						}else{
							showToatWithShort("没有推荐数据了");

						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Removes only the rows added by this response; rows from earlier pages
						// stay unless they were cleared above.
						shopdata.subList(start, shopdata.size()).clear();
						adapter.notifyDataSetChanged();
						scrollView.onRefreshComplete();
					}
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, ending the refresh indicator and stamping
				// the time.
				scrollView.onRefreshComplete();
				scrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtil.getDateStrYmdHms());
			}
		});
	}


	@Override
	public void regUIEvent() {
		lin_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isFastDoubleClick()){
					startActivity(new Intent(getActivity(), ShopDetailActivity.class).putExtra("id", top_id));
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_recommend, container, false);

	}
	/**
	 * Id opened by the banner click; it stays "0" until a fresh load fills the banner.
	 */
	private String top_id="0";
	private int isSuccess=0;
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 1 on every resume until a load has succeeded.
		if(isSuccess==0){
			page=0;
			getList(true);
		}
		// Paired with onPageEnd in onPause so the analytics record the time this page is shown.
		MobclickAgent.onPageStart("RecommendFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RecommendFragment");
	}

}
