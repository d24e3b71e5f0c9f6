/*
 * Shows a paged list of posts fetched from the server for the typeid and userid passed in the
 * fragment arguments, plus an optional query suffix held in tag. Pull-to-refresh resets page to 1
 * and replaces the rows, load-more increments page and appends, and a failed load-more steps page
 * back so the same page is asked for again. Tapping a row or its image opens a detail or image
 * screen with that row's data. Deleting asks for confirmation, posts the delete, then removes the
 * row locally. The host can reload through onRefresh or swap the filter through getModleData.
 */
package com.hd.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.hd.android.R;
import com.hd.android.adapter.TuCaoAdapter;
import com.hd.android.ui.activity.BuyAndSellPageActivity;
import com.hd.android.ui.activity.ShowImageActivity;
import com.hd.android.ui.activity.TieziDetailActivity;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.ui.view.AppProgressDialog;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuCaoFragment extends Fragment {
	private boolean isMai;
	private String typeid;
	private String userid;
	private LayoutInflater mInflater;
	private HDNetPullToRefreshListView listView;
	private ArrayList<Map<String, String>> data;
	private TuCaoAdapter adapter;
	private String tag;
	private AppProgressDialog pd;
	private int page = 1;
	private Toast toast;

	/** 防止暴击 */
	private static long lastClickTime;
	/**
	 * Size of data just before a load-more append, used afterwards to keep the list near where the
	 * user was reading.
	 */
	private int index = 0;

	/**
	 * lastClickTime is static, so the 500 ms window is shared by every instance; a rejected click
	 * does not move it, so clicks at 0, 300 and 600 ms are accepted, rejected and accepted.
	 */
	private boolean isFastDoubleClick() {
		boolean isDouble = false;
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			isDouble = true;
		} else {
			lastClickTime = time;
		}
		return isDouble;
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.mInflater = inflater;
		// getArguments() is dereferenced directly, so the fragment must be created with a Bundle
		// carrying isMai, typeid and userid.
		Bundle bundle = this.getArguments();
		this.isMai = bundle.getBoolean("isMai");
		this.typeid = bundle.getString("typeid");
		this.userid = bundle.getString("userid");
		// An empty tag means the first request carries no extra filter until getModleData sets
		// one.
		this.tag = "";
		View view = inflater
				.inflate(R.layout.fragment_buyandsell, container, false);
		this.listView = (HDNetPullToRefreshListView) view.findViewById(R.id.lv_buyandsell);
		data = new ArrayList<Map<String, String>>();
		// Each adapter row is a Map of string fields built in getData; the callbacks get either
		// the photo JSON or a row map and turn it into screen launches or a delete prompt.
		adapter = new TuCaoAdapter(data, getActivity(), new TuCaoAdapter.ClickCallback() {

			@Override
			public void onShowImage(JSONArray photos, int index) {
				if (photos != null && photos.length() > 0) {
					// 查看大图
					Intent mIntent = new Intent(getActivity(),
							ShowImageActivity.class);
					mIntent.putExtra("photo", photos.toString());
					mIntent.putExtra("index", index);
					startActivity(mIntent);
				}
			}

			@Override
			public void onDelete(String id, int postion) {
				deleteAlter(id, postion);
			}

			@Override
			public void onClick(HashMap<String, String> data, int position) {
				// 内容跳转
				if (data != null) {
					Intent mIntent = new Intent(getActivity(),
							TieziDetailActivity.class);
					mIntent.putExtra("data", data);
					startActivity(mIntent);
				}
			}
		});
		// Both callbacks pass the current tag, so a filter set through getModleData survives later
		// refreshes and page loads.
		listView.setListener(new HDNetPullToRefreshListView.onRefresh() {
			
			@Override
			public void refresh() {
				page = 1;
				getData(true, true, tag);
			}
			
			@Override
			public void loadMore() {
				page++;
				getData(true, false, tag);
			}
			
		});
		 listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		 
		 @Override
		 public void onScrollStateChanged(AbsListView view, int scrollState) {
	
		 }
		
		 @Override
		 public void onScroll(AbsListView view, int firstVisibleItem,
		 int visibleItemCount, int totalItemCount) {
			 // Fires on every scroll event, including the initial layout, and casts
			 // unconditionally, so the host activity must be a BuyAndSellPageActivity.
			 BuyAndSellPageActivity activity = (BuyAndSellPageActivity) getActivity();
			 activity.hideMoreList();
		 }
		 });
		// The first load uses isClear=false, which simply appends to the still-empty list.
		getData(true, false, tag);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps within 500 ms of the last accepted one are dropped, so a double tap does
				// not open the detail screen twice.
				if (!isFastDoubleClick()) {
					// 点击后变色
					@SuppressWarnings("unchecked")
					HashMap<String, String> data = (HashMap<String, String>) listView
							.getRefreshableView().getItemAtPosition(position);
					if (data != null) {
						// 点击变色
						adapter.setReadId(data.get("id"));
						adapter.updateReadState(listView.getRefreshableView(), position);
						Intent mIntent = new Intent(getActivity(),
								TieziDetailActivity.class);
						mIntent.putExtra("data", data);
						startActivity(mIntent);
					}
				}
			}
			
		});
		return view;
	}

	private void getData(final boolean isShowProgressDialog,
			final boolean isClear, String tag) {
		// 请求服务器获取数据
		String op_act = "?op=list&act=y_zhuti_list";
		// tag is appended verbatim after the page number, so any filter string must carry its own
		// parameter separator.
		HttpUtil.getClient().post("http://www.app-host.example/app.php" + op_act + "&typeid=" + typeid + "&userid=" + userid + "&page="+ page + tag,
				null, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT)
									.show();
						}
						// Only a failed load-more undoes its page++; a refresh already set page to
						// 1, and the page > 1 check keeps it from dropping below 1.
						if (!isClear && page > 1) {
							page--;
						}
						listView.onRefreshComplete();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							// Any code other than "1" leaves the current rows untouched and shows
							// nothing.
							if (response.getString("code").equals("1")) {
								// Clearing happens only after a successful response, so a failed
								// refresh keeps the old rows on screen.
								if (isClear) {
									data.clear();
								}
								Log.e("response", response.toString());
								JSONObject obj_data = response
										.getJSONObject("data");
								// sums "0" means no rows: after a refresh the list ends up empty,
								// after a load-more the existing rows stay.
								if(obj_data.getString("sums").equals("0")){
									adapter.notifyDataSetChanged();
									if (getActivity() != null) {
										Toast.makeText(getActivity(), "没有数据了", Toast.LENGTH_SHORT).show();
									}
								}else{
									JSONArray array_list = obj_data
											.getJSONArray("list");
									if (!isClear) {
										index = data.size();
									}
									if (array_list != null) {
										for (int i = 0; i < array_list.length(); i++) {
											JSONObject obj_array = array_list
													.getJSONObject(i);
											// A missing key makes getString throw, which ends the
											// loop; rows added before that stay in data and the
											// catch below redraws them.
											Map<String, String> map = new HashMap<String, String>();
											map.put("id", obj_array.getString("id"));
											map.put("userid", obj_array.getString("userid"));
											map.put("comment", obj_array.getString("comment"));
											map.put("username", obj_array.getString("username"));
											map.put("nickname", obj_array.getString("nickname"));
											map.put("mobile", obj_array.getString("mobile"));
											map.put("avatar", obj_array.getString("avatar"));
											map.put("title", obj_array.getString("title"));
											map.put("thumb", obj_array.getString("thumb"));
											map.put("content", obj_array.getString("content"));
											map.put("contents", obj_array.getString("contents"));
											map.put("date", obj_array.getString("date"));
											map.put("description", obj_array.getString("description"));
											map.put("photo", obj_array.getString("photo"));
											map.put("catid", obj_array.getString("catid"));
											data.add(map);
										}
										adapter.notifyDataSetChanged();
										// 加载更多后停在原来的位置
										if (!isClear) {
											// Example: 20 rows before and 10 appended gives index
											// 20, so the list selects position 21; if nothing was
											// appended, the position is left alone.
											if (index != data.size()) {
												listView.getRefreshableView()
														.setSelection(index + 1);
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							adapter.notifyDataSetChanged();
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						listView.onRefreshComplete();
					}
				});
	}

	private void delete(final int position) {
		RequestParams params = new RequestParams();
		// Looks the row up by position when the request is built, so position must still index the
		// row the user confirmed.
		params.put("id", data.get(position).get("id"));
		params.put("userid", PreferenceUtil.getStringValue(getActivity(), "userid"));
		HttpUtil.getClient().post(
				"http://www.app-host.example/app.php?op=list&act=deltie", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// Shown on request start and dismissed in onFinish, which runs after both
						// success and failure.
						showProgressDialog("正在删除数据……", true);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort("删除失败，请重试");
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							try {
								if (response.getString("code").equals("1")) {
									showToatWithShort("删除成功");
									// Removes by position only once the server reports code "1";
									// on failure or another code, the row stays in the list.
									data.remove(position);
									adapter.notifyDataSetChanged();
								} else {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showToatWithShort("数据错误");
							}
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
	 * The delete runs only after the confirm button; cancelling the dialog sends nothing.
	 */
	public void deleteAlter(String pid, final int position) {
		new BaseDialog(getActivity(), "系统提示", "确定要删除吗？",
				new BaseDialog.OnBtnSureClick() {
					
					@Override
					public void onSureClick() {
						delete(position);
					}
				}, false).show();
	}

	/**
	 * One dialog is created lazily and reused, with its message and cancelability reset on each
	 * call.
	 */
	public void showProgressDialog(String message, boolean isCancelable) {
		if (pd == null) {
			pd = new AppProgressDialog(getActivity());
			pd.setCanceledOnTouchOutside(false);
		}
		pd.setCancelable(isCancelable);
		pd.setMessage(message);
		pd.show();
	}

	public void dimissProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	public void cancelProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.cancel();
	}

	/**
	 * A single Toast is reused so a new message replaces the one showing; its duration is fixed by
	 * whichever of the two show methods runs first.
	 */
	public void showToatWithShort(String s) {
		if (toast == null) {
			toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		}
		toast.setText(s);
		toast.show();
	}

	public void showToatWithLong(String s) {
		if (toast == null) {
			toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		}
		toast.setText(s);
		toast.show();
	}
	/**
	 * Replaces the filter suffix and reloads from page 1, clearing the old rows once the response
	 * succeeds.
	 */
	public void getModleData(String ziduan){
		page = 1;
		tag = ziduan;
		getData(true, true, tag);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TuCaoFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TuCaoFragment");
	}

	
	public void onRefresh() {
		page = 1;
		getData(true, true, tag);
	}

}
