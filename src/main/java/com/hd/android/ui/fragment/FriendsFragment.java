/*
 * Shows the signed-in user's friends as a letter-sorted list, with a side letter bar for jumping,
 * a header row of shortcuts and a footer with the friend count. The friend list comes either from
 * a JSON response cached in per-user preferences or from the get_friends request. getData turns
 * that JSON into FriendsInfo rows through filledData, sorts them with PinyinComparator and
 * installs a fresh SortAdapter. isFirstGetData decides between cache and network: initUI uses the
 * cache only on its first run, and onResume and later initUI runs refetch with the list cleared. A
 * long press remembers the friend in info, and the dialog's sure button deletes that friend
 * through deleteFriend.
 */
package com.hd.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.androd.domain.FriendsInfo;
import com.hd.android.R;
import com.hd.android.adapter.SortAdapter;
import com.hd.android.ui.activity.EMChatActivity;
import com.hd.android.ui.activity.GroupActivity;
import com.hd.android.ui.activity.GroupPickContactsActivity;
import com.hd.android.ui.activity.MultiuserChatHistroy;
import com.hd.android.ui.activity.RecentAddedActivity;
import com.hd.android.ui.dialog.BigDealDialog;
import com.hd.android.ui.view.SideBar;
import com.hd.android.util.CharacterParser;
import com.hd.android.util.ChatSQLUtils;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PinyinComparator;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends BaseFragmentActivity {
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private CharacterParser characterParser;
	/**
	 * Replaced by a new list on every getData call, so the adapter holds whichever list was built
	 * last; null until the first successful load.
	 */
	private List<FriendsInfo> SourceDateList;
	private PinyinComparator pinyinComparator;
	/**
	 * Friend picked by the last long press; deleteFriend's success handler removes this exact
	 * object from SourceDateList.
	 */
	private FriendsInfo info;
	private SharedPreferences sp;
	/**
	 * Starts at 1 and is incremented at the end of initUI, so any value other than 1 means initUI
	 * has already run at least once.
	 */
	private int isFirstGetData = 1;
	private TextView people_num;
	private RelativeLayout footer_layout;
	/**
	 * Only assigned partway through initUI; the long-press listener reads the field when the press
	 * happens, by which time initUI has finished.
	 */
	BigDealDialog.OnBtnSureClick onclick;

	public FriendsFragment() {
	}

	public FriendsFragment(int layoutId) {
	}

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friends, container, false);
	}

	/**
	 * Preferences are kept in a file named from the stored user id plus "friendsData", so each
	 * account on the device has its own cached friend list.
	 */
	@SuppressLint({ "InflateParams", "CommitPrefEdits" })
	@Override
	public void initUI() {
		sp = getActivity().getSharedPreferences(
				PreferenceUtil.getStringValue(getActivity(), "userid")
						+ "friendsData", Activity.MODE_PRIVATE);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// adapter is null until getData has run, so letters touched before any
						// data arrives do nothing.
						if (adapter != null) {
							int position = adapter.getPositionForSection(s
									.charAt(0));
							if (position != -1) {
								// getPositionForSection counts adapter rows only; adding the
								// header count shifts the target past the shortcut header, e.g.
								// section row 0 becomes list row 1.
								sortListView.setSelection(position + sortListView.getHeaderViewsCount());
							}
						}
					}
				});
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (isFastDoubleClick()) {
							return;
						} else {
							// position includes the single header view, so subtracting 1 maps it
							// to the adapter row; the header and footer were added as not
							// selectable.
							FriendsInfo fi = (FriendsInfo) adapter
									.getItem(position - 1);
							startActivity(new Intent(getActivity(),
									EMChatActivity.class)
									.putExtra("username", fi.getUserName())
									.putExtra("userid", fi.getUserId())
									.putExtra("userHead", fi.getAvater())
									.putExtra("phone", fi.getPhone()));
						}
					}
				});
		sortListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// getItemAtPosition goes through the ListView's own adapter, which already
						// accounts for the header, so no offset is applied here.
						info = (FriendsInfo) parent
								.getItemAtPosition(position);
						View contentView = LayoutInflater.from(getActivity())
								.inflate(R.layout.delete_friend_info, null);
						new BigDealDialog(getActivity(), onclick).setViewAndTitle(contentView, " ").show();
						return true;
					}

				});
		onclick = new BigDealDialog.OnBtnSureClick() {
			@Override
			public void onSureClick() {
				deleteFriend(info.getUserId());
			}
		};
		View view = getActivity().getLayoutInflater().inflate(R.layout.viewhead_recent_added, null);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_recent_added);
		LinearLayout ll_sendtomultiuser = (LinearLayout) view.findViewById(R.id.ll_sendtomultiuser);
		LinearLayout ll_group = (LinearLayout) view.findViewById(R.id.ll_group);
		View view2 = getActivity().getLayoutInflater().inflate(R.layout.viewbuttom_added, null);
		people_num = (TextView) view2.findViewById(R.id.people_num);
		footer_layout = (RelativeLayout) view2.findViewById(R.id.footer_layout);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isFastDoubleClick()){
					return;
				}else{
				Intent intent = new Intent(context, RecentAddedActivity.class);
				startActivity(intent);
				}
			}
		});
		ll_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isFastDoubleClick()){
					return;
				}else{
				startActivity(new Intent(context, GroupActivity.class));
				}
			}
		});
		ll_sendtomultiuser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isFastDoubleClick()){
					return;
				}else{
					// Picks the screen from the local chat table: saved rows open the history, an
					// empty table opens contact picking, and a missing table is created first so
					// later checks find it.
					ChatSQLUtils utils = new ChatSQLUtils(getActivity());
					if(utils.isTableExit()){
						if(utils.isDataInTheTable()){
							startActivity(new Intent(getActivity(),MultiuserChatHistroy.class));
						}else{
							startActivity(new Intent(getActivity(),GroupPickContactsActivity.class));
						}
					}else{
						utils.createTable();
						startActivity(new Intent(getActivity(),GroupPickContactsActivity.class));
					}
				}
			}
		});
		// Header and footer must be added before setAdapter is called in getData; both are marked
		// not selectable so taps on them do not reach the item listener.
		sortListView.addHeaderView(view, null, false);
		sortListView.addFooterView(view2, null, false);
		if (isFirstGetData == 1) {
			// The first-login flag defaults to true, so a fresh preferences file triggers one
			// network fetch and later runs read the cache.
			if (sp.getBoolean("isFirstLoginApp", true)) {
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("isFirstLoginApp", false);
				edit.commit();
				getFriendsList(false);
			} else {
				JSONObject obj;
				try {
					// With nothing cached, getString returns "", the JSONObject constructor throws
					// JSONException, and the list simply stays empty.
					obj = new JSONObject(sp.getString("friendsData", ""));
					getData(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Later runs of initUI always refetch and clear the old rows first.
			getFriendsList(true);
		}
		isFirstGetData++;
	}

	/**
	 * Sends the friend id and the signed-in user id to del_friend, showing a progress dialog while
	 * the request runs.
	 */
	private void deleteFriend(String fid) {
		RequestParams params = new RequestParams();
		params.put("fid", fid);
		params.put("userid", PreferenceUtil.getStringValue(getActivity()
				.getApplicationContext(), "userid"));
		HttpUtil.getClient().post(
				"http://www.app.example/app.php?op=user&act=del_friend", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						Log.e("json", response.toString());
						try {
							// Only code "1" counts as success; otherwise the server's msg text is
							// shown. The local list and footer count are updated in place without
							// refetching.
							if (response.getString("code").equals("1")) {
								showToatWithShort("删除成功");
								SourceDateList.remove(info);
								adapter.notifyDataSetChanged();
								people_num.setText("共" + SourceDateList.size() + "位好友");
							} else {
								showToatWithShort(response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToatWithShort("数据错误");
						}
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("请稍候", true);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}

	@Override
	public void regUIEvent() {
	}

	/**
	 * Fetches the friend list for the stored user id. isNeedToCLear empties the current rows
	 * before new data is parsed; an empty "data" array instead clears rows, hides the footer and
	 * deletes the cached copy.
	 */
	public void getFriendsList(final boolean isNeedToCLear) {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getActivity()
				.getApplicationContext(), "userid"));
		HttpUtil.getClient().post(
				"http://www.app.example/app.php?op=user&act=get_friends", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							Log.e("response", response.toString());
							try {
								// Compares the text of the "data" field with "[]" to detect a
								// server reply that has no friends.
								if (response.getString("data").toString()
										.equals("[]")) {
									showToatWithShort("您尚未添加好友");
									people_num.setText("共0位好友");
									footer_layout.setVisibility(View.GONE);
									if (SourceDateList != null) {
										SourceDateList.clear();
										adapter.notifyDataSetChanged();
									}
									sp.edit().remove("friendsData").commit();
								}else {
									if (isNeedToCLear) {
										if (SourceDateList != null) {
											SourceDateList.clear();
										}
									}
									// The whole response is cached before parsing, so the next
									// first launch of initUI can rebuild the list from it through
									// getData.
									SharedPreferences.Editor edit = sp.edit();
									edit.putString("friendsData",
											response.toString());
									edit.commit();
									getData(response);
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
	 * The four lists are read by the same index, so entry i of each must describe the same friend;
	 * the loop runs by nameData's size.
	 */
	@SuppressLint("DefaultLocale")
	private List<FriendsInfo> filledData(ArrayList<String> nameData,
			ArrayList<String> imgData, ArrayList<String> iDData,
			ArrayList<String> telData) {
		List<FriendsInfo> mSortList = new ArrayList<>();
		for (int i = 0; i < nameData.size(); i++) {
			FriendsInfo fi = new FriendsInfo();
			fi.setAvater(imgData.get(i));
			fi.setUserName(nameData.get(i));
			fi.setUserId(iDData.get(i));
			fi.setPhone(telData.get(i));
			String pinyin = characterParser.getSelling(nameData.get(i));
			// Takes the first character of getSelling's result for the name, upper-cased: a result
			// beginning "l" files the friend under "L", while one beginning with a digit or symbol
			// fails the [A-Z] test and goes under "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				fi.setSortLetters(sortString.toUpperCase());
			} else {
				fi.setSortLetters("#");
			}
			mSortList.add(fi);
		}
		return mSortList;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped before initUI has first run, so the list is refetched only when the screen is
		// shown again.
		if (isFirstGetData != 1) {
			Log.e("getdatalist", "getdatalist");
			getFriendsList(true);
		}
		MobclickAgent.onPageStart("FriendsFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FriendsFragment");
	}

	/**
	 * Reads the "data" array, whose items each wrap a "friend" object, and rebuilds the list,
	 * adapter and footer count from it. A JSONException at any step leaves the previous list on
	 * screen and shows an error toast.
	 */
	public void getData(JSONObject obj) {
		try {
			JSONArray array = obj.getJSONArray("data");
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> headPics = new ArrayList<String>();
			ArrayList<String> userids = new ArrayList<String>();
			ArrayList<String> phones = new ArrayList<String>();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj_friend = array.getJSONObject(i).getJSONObject(
						"friend");
				// getString returns the text "null" for a JSON null, so friends without a user id
				// are left out of all four lists together.
				if (!obj_friend.getString("userid").equals("null")) {
					names.add(obj_friend.getString("username"));
					headPics.add(obj_friend.getString("avatar"));
					userids.add(obj_friend.getString("userid"));
					phones.add(obj_friend.getString("tel"));
				}
			}
			SourceDateList = filledData(names, headPics, userids, phones);
			// 根据a-z进行排序源数据
			Collections.sort(SourceDateList, pinyinComparator);
			adapter = new SortAdapter(context, SourceDateList);
			people_num.setText("共" + SourceDateList.size() + "位好友");
			footer_layout.setVisibility(View.VISIBLE);
			sortListView.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
			showToatWithShort("数据错误");
		}

	}
}
