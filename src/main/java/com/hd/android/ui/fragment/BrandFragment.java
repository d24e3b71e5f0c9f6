/*
 * Shows a brand screen with four category tabs, a popup grid of further categories and a
 * pull-to-refresh product list. getbrandList makes one request that fills the tabs, the popup
 * categories and the first product page. It runs from initUI and again on each resume until it
 * succeeds. Tab taps, popup picks, refresh and load-more all call getList, sharing the page and
 * cid fields with those handlers. A getList response whose category no longer matches cid is
 * dropped, so a slow reply cannot mix products from two categories.
 */
package com.hd.android.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.BrandAdapter;
import com.hd.android.adapter.BrandShopListAdapter;
import com.hd.android.ui.activity.ShopDetailActivity;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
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

public class BrandFragment extends BaseFragmentActivity {

	HDNetPullToRefreshListView shop_list;	//品牌商品列表
	/**
	 * The adapter holds this same list, so it is always cleared or appended in place and then
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> shopdata = new ArrayList<HashMap<String, String>>();	//品牌商品列表数据
	/**
	 * One page is parsed here first and only appended to shopdata after all three parsing passes
	 * succeed, so a JSON error mid-page adds none of that page's rows.
	 */
	ArrayList<HashMap<String, String>> shopdata2 = new ArrayList<HashMap<String, String>>();	//品牌商品，临时数据
	BrandShopListAdapter adapter;
	
	TextView tv_1,tv_2,tv_3,tv_4,tv_more;	//品牌分类
	
	PopupWindow popupWindow;	//更多分类PopupWindow
	LinearLayout more,top;	//更多按钮，上面部分
	GridView  brand_list;	//更多分类列表
	/**
	 * Each map has pcid, pcname and issel. After a successful load the first four categories are
	 * removed, so this holds only the categories shown in the popup grid.
	 */
	ArrayList<HashMap<String, String>> branddata = new ArrayList<HashMap<String,String>>();	//更多分类数据
	BrandAdapter brandadapter;
	ImageView img;	//更多按钮图片
	
	/**
	 * Holds the last page number requested for the current cid; getList raises it before each
	 * request.
	 */
	int page =  0;	//页码
	/**
	 * Used by refresh until the brand list loads, then replaced by the first tab's pcid.
	 */
	String cid = "13";	//分类ID
	
	/**
	 * Set to 1 only after the brand response parses completely; onResume retries getbrandList
	 * while it stays 0.
	 */
	private int isSuccess = 0;	//是否共获取品牌分类 0.No 1.Yes
	
	public BrandFragment() {
	}
	
	public BrandFragment(int layoutId) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_brand, container, false);
	}
	
	@Override
	public void initUI() {
		shop_list = (HDNetPullToRefreshListView) findViewById(R.id.shop_list);
		adapter = new BrandShopListAdapter(shopdata, getActivity());
		tv_1 = (TextView)findViewById(R.id.tv_1);
		tv_2 = (TextView)findViewById(R.id.tv_2);
		tv_3 = (TextView)findViewById(R.id.tv_3);
		tv_4 = (TextView)findViewById(R.id.tv_4);
		tv_more = (TextView)findViewById(R.id.tv_more);
		top = (LinearLayout)findViewById(R.id.top);
		more = (LinearLayout)findViewById(R.id.more);
		img = (ImageView)findViewById(R.id.img);
		// The adapter is bound to shopdata before any request, so later notifyDataSetChanged calls
		// reach the list.
		shop_list.setAdapter(adapter);
		
		//跳转至商品详情
		shop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row is one of the shopdata maps; its product_id is passed to the detail
				// screen as the "id" extra, and isFastDoubleClick keeps a quick second tap from
				// opening it twice.
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
				if (!isFastDoubleClick()) {
					startActivity(new Intent(getActivity(), ShopDetailActivity.class)
					.putExtra("id", map.get("product_id")));
				}
			}
		});
		// The request is asynchronous and its handler never touches popupWindow, so sending it
		// before initPopWindow runs below is fine.
		getbrandList();
		
		//下拉刷新和上拉加载更多
		shop_list.setListener(new HDNetPullToRefreshListView.onRefresh() {
			
			@Override
			public void refresh() {
				// Resetting to 0 makes getList's increment ask for page 1 and, with isclear true,
				// replace the list.
				page = 0;
				getList(true, cid);
			}
			
			@Override
			public void loadMore() {
				// page is kept, so the next page is requested and appended because isclear is
				// false.
				getList(false, cid);
			}
		});
		
		//点击展开更多分类
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the popup; the arrow image is brand_more while closed and brand_moret
				// while open.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					img.setImageResource(R.drawable.brand_more);
				}
				else {
					int[] location = new int[2];
					top.getLocationOnScreen(location);
					int y = location[1]  + top.getHeight();
					// showAsDropDown anchors the popup directly under the top bar, so it opens
					// below the tabs.
					popupWindow.showAsDropDown(top);
					img.setImageResource(R.drawable.brand_moret);
				}
			}
		});
		
		//点击各种分类
		tv_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tags stay null until the brand list loads, so taps before that do nothing.
				if (tv_1.getTag() == null) return;
				// Clears any popup highlight so only the tapped tab appears selected, and closes
				// the popup if it is open.
				isnor();
				// cid changes before the request, so any in-flight reply for the previous category
				// fails getList's cid check and is ignored.
				cid = String.valueOf(tv_1.getTag());
				page = 0;
				tv_1.setTextColor(getResources().getColor(R.color.brand_sel));
				tv_2.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_3.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_4.setTextColor(getResources().getColor(R.color.brand_nor));
				getList(true, String.valueOf(tv_1.getTag()));
			}
		});
		// Same steps as tv_1, with tv_2 as the selected tab.
		tv_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv_2.getTag() == null) return;
				isnor();
				cid = String.valueOf(tv_2.getTag());
				page = 0;
				tv_2.setTextColor(getResources().getColor(R.color.brand_sel));
				tv_1.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_3.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_4.setTextColor(getResources().getColor(R.color.brand_nor));
				getList(true, String.valueOf(tv_2.getTag()));
			}
		});
		// Same steps as tv_1, with tv_3 as the selected tab.
		tv_3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv_3.getTag() == null) return;
				isnor();
				page = 0;
				cid = String.valueOf(tv_3.getTag());
				tv_3.setTextColor(getResources().getColor(R.color.brand_sel));
				tv_2.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_1.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_4.setTextColor(getResources().getColor(R.color.brand_nor));
				getList(true, String.valueOf(tv_3.getTag()));
			}
		});
		// Same steps as tv_1, with tv_4 as the selected tab.
		tv_4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv_4.getTag() == null) return;
				isnor();
				page = 0;
				cid = String.valueOf(tv_4.getTag());
				tv_4.setTextColor(getResources().getColor(R.color.brand_sel));
				tv_2.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_3.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_1.setTextColor(getResources().getColor(R.color.brand_nor));
				getList(true, String.valueOf(tv_4.getTag()));
			}
		});
		// The more listener reads popupWindow only when tapped, so creating it after the listeners
		// are set is enough.
		initPopWindow();		
	}

	/**
	 * 初始化更多分类列表
	 */
	private void initPopWindow() {
		// Builds the popup once; its grid shows branddata through brandadapter, and picking an
		// item switches the product list to that category.
		LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
		View popView = inflater.inflate(R.layout.view_branddialog, null);
		
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with setOutsideTouchable below lets a touch outside the
		// popup dismiss it.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popupWindow.setBackgroundDrawable(dw);
		brand_list = (GridView) popView.findViewById(R.id.brand_list);
		brandadapter = new BrandAdapter(branddata, getActivity(), new BrandAdapter.CallBack() {
			
			@Override
			public void select(HashMap<String, String> map) {
				// cid is set first so replies still pending for the old category are discarded;
				// all four tabs then show the unselected colour.
				cid = map.get("pcid");
				
				tv_4.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_2.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_3.setTextColor(getResources().getColor(R.color.brand_nor));
				tv_1.setTextColor(getResources().getColor(R.color.brand_nor));
				
				page = 0;
				// Empties the list at once, so the old category's products are not shown while the
				// new page loads.
				shopdata.clear();
				adapter.notifyDataSetChanged();
				// isnor sets every issel to false before the chosen map is set to true, so exactly
				// one popup item is highlighted; swapping these two lines would clear the new
				// selection.
				isnor();
				map.put("issel", "true");
				brandadapter.notifyDataSetChanged();
				getList(true, cid);
				popupWindow.dismiss();
				img.setImageResource(R.drawable.brand_more);
			}
		});
		brand_list.setAdapter(brandadapter);
		// A focusable popup takes touches and the back key itself, so back or an outside tap
		// closes it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Outside touches and the back key close the popup without passing through the
				// more click handler, so the arrow image is reset here.
				img.setImageResource(R.drawable.brand_more);
			}
		});
	}
	
	/**
	 * 将所有分类设置为未选择状态
	 */
	private void isnor(){
		// Resets every popup category to unselected; with an empty list nothing changes.
		for (int i = 0; i < branddata.size(); i++) {
			branddata.get(i).put("issel", "false");
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			img.setImageResource(R.drawable.brand_more);
		}
	}
	
	/**
	 * 获取品牌分类
	 */
	private void getbrandList(){
		// No cid is sent, so the server chooses the category for the product page that comes back
		// alongside brand_list.
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(getActivity(),
				"token"));
		// This asks for page 1 and no cid is sent. This one response supplies both the brand list
		// and the first category's first page, so the next loadMore asks for page 2.
		page = 1;
		params.put("page", String.valueOf(page));
		String url = "https://mall.shop.example/api/products/get_product_list?&v=3.0.2&p=android";
		HttpUtil.getClient().get(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("数据加载失败");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							shopdata.clear();
							adapter.notifyDataSetChanged();
							try {
								Log.e("response", response.toString());
								// A code of "1" marks success; any other code shows the server's
								// msg and leaves isSuccess at 0.
								if (response.getString("code").equals("1")) {
									JSONObject jsonObject = response.getJSONObject("data");
									JSONArray array = jsonObject.getJSONArray("brand_list");
									// Clearing first keeps a retry from onResume from adding the
									// categories twice.
									branddata.clear();
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array.getJSONObject(i);
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("pcid", object.getString("pcid"));
										map.put("pcname", object.getString("pcname"));
										map.put("issel", "false");
										branddata.add(map);
									}
									
				                	JSONObject product_list = jsonObject.getJSONObject("product_list");
									JSONArray array2 = product_list.
											getJSONArray("product_info");
									for (int i = 0; i < array2.length(); i++) {
										JSONObject object = array2.getJSONObject(i);
										HashMap<String, String> map = new HashMap<String, String>();
										// optString gives an empty string when product_id is
										// missing, whereas getString on cid and product_price
										// throws JSONException.
										map.put("product_id", object.optString("product_id"));
										map.put("cid", object.getString("cid"));
                						map.put("product_price", object.getString("product_price"));
										shopdata.add(map);
									}
			                		JSONObject product_title  = 
			                				product_list.getJSONObject("product_title");
			                		// Titles live in product_title keyed by product_id; a product
			                		// with no entry there throws JSONException and the whole load
			                		// fails.
			                		for (int i = 0; i < shopdata.size(); i++) {
			                			HashMap<String, String> map = shopdata.get(i);
			                			JSONObject object = 
												product_title.getJSONObject(map.get("product_id"));
			                			map.put("main_title", object.getString("main_title"));
			                			map.put("sub_title", object.getString("sub_title"));
			                		}
			                		JSONObject product_total_num  = product_list
			                				.getJSONObject("product_total_num");
			                		for (int i = 0; i < shopdata.size(); i++) {
			                			HashMap<String, String> map = shopdata.get(i);
			                			// Each product's count is read from product_total_num
			                			// under its product_id.
			                			map.put("num", product_total_num.getString(map.get("product_id")));
			                		}
			                		
			                		// The response must hold at least four brand categories. With
			                		// fewer, get() throws IndexOutOfBoundsException, which a
			                		// handler below catches.
			                		tv_1.setText(branddata.get(0).get("pcname"));
			                		tv_2.setText(branddata.get(1).get("pcname"));
			                		tv_3.setText(branddata.get(2).get("pcname"));
			                		tv_4.setText(branddata.get(3).get("pcname"));
			                		
			                		tv_1.setTag(branddata.get(0).get("pcid"));
			                		tv_2.setTag(branddata.get(1).get("pcid"));
			                		tv_3.setTag(branddata.get(2).get("pcid"));
			                		tv_4.setTag(branddata.get(3).get("pcid"));
			                		
			                		img.setImageResource(R.drawable.brand_more);
			                		tv_more.setVisibility(View.VISIBLE);
			                		
			                		// The loaded products belong to the first tab, so cid is set
			                		// to that tab's pcid and later refreshes keep the same
			                		// category.
			                		cid = branddata.get(0).get("pcid");
			                		
			                		// Four removals at index 0 drop the tab categories, leaving
			                		// only the rest for the popup: with six categories, the popup
			                		// grid shows two.
			                		branddata.remove(0);
			                		branddata.remove(0);
			                		branddata.remove(0);
			                		branddata.remove(0);
			                		
			                		adapter.notifyDataSetChanged();
			                		
			                		isSuccess = 1;
								} else {
									showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								// On either failure the partial products are cleared and isSuccess
								// stays 0, so the next resume retries.
								e.printStackTrace();
								shopdata.clear();
								adapter.notifyDataSetChanged();
								shop_list.onRefreshComplete();
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
								shopdata.clear();
								adapter.notifyDataSetChanged();
								shop_list.onRefreshComplete();
							}
						}
						// Stops the refresh indicator whether or not parsing succeeded.
						shop_list.onRefreshComplete();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						shop_list.onRefreshComplete();
						// Stamps the pull-to-refresh header with the current time after every
						// request, success or failure.
						shop_list.getLoadingLayoutProxy().setLastUpdatedLabel(
								DateUtil.getDateStrYmdHms());
					}
				});
	}

	
	/**
	 * 获取成功后更新商品列表
	 * @param isclear	是否清除之前数据
	 * @param cid	分类ID
	 */
	private void getList(final boolean isclear,final String cid) {
		// page is raised before the request. A refresh sets page to 0, so it asks for page 1, and
		// each loadMore asks for the next page. For example, a refresh followed by two loadMores
		// requests pages 1, 2 and 3. A failed request lowers page again while the category is unchanged.
		page++;
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(getActivity(),
				"token"));
		params.put("page", String.valueOf(page));
		// The cid argument is used rather than the field, so the request carries the category
		// chosen when it was made.
		params.put("cid", cid);
		String url = "https://mall.shop.example/api/products/get_product_list?&v=3.0.2&p=android";
		HttpUtil.getClient().get(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// page is rolled back only if the category is unchanged; after a switch,
						// page was reset by the switch handler and belongs to the new category.
						if (cid.equals(BrandFragment.this.cid)) {
							page--;
						}
						showToatWithShort("数据加载失败");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						// A reply for a category that is no longer selected is ignored.
						if (!cid.equals(BrandFragment.this.cid)) {
							return;
						}
						if (response != null) {
							// isclear is true for refresh, tab taps and popup picks, so their
							// first page replaces the list; loadMore appends.
							if (isclear) {
								shopdata.clear();
								adapter.notifyDataSetChanged();
							}
								try {
									Log.e("response", response.toString());
									// Each reply starts from an empty buffer, so rows from an
									// earlier page are never added twice.
									shopdata2.clear();
									if (response.getString("code").equals("1")) {
										JSONObject jsonObject = response
												.getJSONObject("data");
					                	JSONObject product_list = jsonObject.getJSONObject("product_list");
										JSONArray array2 = product_list.
												getJSONArray("product_info");
										for (int i = 0; i < array2.length(); i++) {
											JSONObject object = array2.getJSONObject(i);
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("product_id", object.optString("product_id"));
											map.put("cid", object.getString("cid"));
	                						map.put("product_price", object.getString("product_price"));
		                					shopdata2.add(map);
										}
				                		JSONObject product_title  = 
				                				product_list.getJSONObject("product_title");
				                		for (int i = 0; i < shopdata2.size(); i++) {
				                			HashMap<String, String> map = shopdata2.get(i);
				                			JSONObject object = 
													product_title.getJSONObject(map.get("product_id"));
				                			map.put("main_title", object.getString("main_title"));
				                			map.put("sub_title", object.getString("sub_title"));
				                		}
				                		JSONObject product_total_num  = product_list
				                				.getJSONObject("product_total_num");
				                		for (int i = 0; i < shopdata2.size(); i++) {
				                			HashMap<String, String> map = shopdata2.get(i);
				                			map.put("num", product_total_num.getString(map.get("product_id")));
				                		}
				                		
				                		// The page is appended only after titles and counts are
				                		// filled in for every row.
				                		for (int i = 0; i < shopdata2.size(); i++) {
				                			HashMap<String, String> map = shopdata2.get(i);
				                			shopdata.add(map);
				                		}
				                		adapter.notifyDataSetChanged();
									} else {
										showToatWithShort(response.getString("msg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									// Any parse failure, such as a reply without product_list, is
									// reported as the end of the list.
									showToatWithShort("已经是最后一页了");
									shop_list.onRefreshComplete();
								}
								
						}
						shop_list.onRefreshComplete();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						shop_list.onRefreshComplete();
						shop_list.getLoadingLayoutProxy().setLastUpdatedLabel(
								DateUtil.getDateStrYmdHms());
					}
				});

	}
	
	@Override
	public void regUIEvent() {
	}

	@Override
	public void undateUI(Message msg) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// initUI also calls getbrandList; this retry runs only while isSuccess is still 0.
		if (isSuccess == 0) {
			getbrandList();
		}
		// Starts analytics page tracking; onPause ends it, so the two calls pair up over each
		// visible period.
		MobclickAgent.onPageStart("BrandFragment");
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BrandFragment");
	}
}
