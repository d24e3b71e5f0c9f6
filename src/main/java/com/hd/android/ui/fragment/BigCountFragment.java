/*
 * Shows a paged, pull-to-refresh list of bulk listings for the user id passed in the fragment
 * arguments, fetched as JSON and flattened into string maps that the adapter displays. Pull-down
 * resets page to 1 and replaces the rows; pull-up increments page and appends, and page is rolled
 * back when that request fails or returns no rows. Adapter callbacks send deletions through a
 * confirmation dialog to a server delete call, and open chat or friend-request screens for other
 * users. The host can re-filter through getModleData or reload through onRefresh, both restarting
 * at page 1; onResume and onPause report page timing to analytics.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hd.android.R;
import com.hd.android.adapter.BigCountAdapter;
import com.hd.android.ui.activity.ActivityAddfriendVerify;
import com.hd.android.ui.activity.ActivitySearchBigCount;
import com.hd.android.ui.activity.BuyAndSellPageActivity;
import com.hd.android.ui.activity.EMChatActivity;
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

public class BigCountFragment extends Fragment {

    private LayoutInflater mInflater;
    private HDNetPullToRefreshListView listView;
    private BigCountAdapter adapter;
    private LinearLayout viewHead;
    private AppProgressDialog pd;
    /**
     * Shared with the adapter by reference, so each change to it is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Map<String, String>> data;
    private boolean isMai;
    private String typeid;
    /**
     * One-based number of the last page requested; it moves before the request and is undone on
     * failure or an empty append.
     */
    private int page = 1;
    /**
     * Row count before the latest append, used to scroll to the first new row.
     */
    private int index = 0;
    private String userid;
    /**
     * Concatenated straight after the page number in the request URL, so it must be empty or begin
     * with "&".
     */
    private String tag;// 筛选字段

    private Toast toast;


    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mInflater = inflater;
        // Arguments must be set before the view is created, since getArguments is used here
        // without a null check.
        Bundle bundle = getArguments();
        isMai = bundle.getBoolean("isMai");
        typeid = bundle.getString("typeid");
        userid = bundle.getString("userid");
        tag = "";
        View view = inflater.inflate(R.layout.fragment_buyandsell, container, false);
        listView = (HDNetPullToRefreshListView) view.findViewById(R.id.lv_buyandsell);
        data = new ArrayList<>();
        adapter = new BigCountAdapter(data, getActivity(), new BigCountAdapter.OnClickCallback() {
            @Override
            public void onDelete(String id, int position) {
                deleteAlter(id, position);
            }

            @Override
            public void onChat(HashMap<String, String> map, int position) {

                // The row's userid is compared with the logged-in user's id; chat opens only for
                // another user whose username is not blank.
                if (map.get("userid").equals(
                        PreferenceUtil.getStringValue(getActivity(), "userid"))) {
                    showToatWithShort("不能和自己聊天");
                } else if (map.get("username") != null && !map.get("username").trim().equals("")) {
                    startActivity(new Intent(getActivity(), EMChatActivity.class)
                            .putExtra("username",
                                    map.get("username"))
                            .putExtra("userid",
                                    map.get("userid"))
                            .putExtra("userHead",
                                    map.get("avatar"))
                            .putExtra("phone", map.get("mobile")));
                }
            }

            @Override
            public void onAddFriend(HashMap<String, String> map, int position) {
                // Rows of the logged-in user are refused; otherwise the friend-verify screen gets
                // that row's user id and mobile.
                if (map.get("userid").equals(
                        PreferenceUtil.getStringValue(getActivity(), "userid"))) {
                    showToatWithShort("不能添加自己");
                } else {
                    if (map != null) {
                        startActivity(new Intent(getActivity(),
                                ActivityAddfriendVerify.class)
                                .putExtra("fid", map.get("userid"))
                                .putExtra("fphone", map.get("mobile")));
                    }
                }
            }
        });
        // Inflated with no parent and added as a list header, so ListView positions are one ahead
        // of indexes into data.
        viewHead = (LinearLayout) mInflater.inflate(R.layout.view_buyandsellpage_head, null);
        ListView lv = listView.getRefreshableView();
        RelativeLayout search = (RelativeLayout) viewHead.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActivitySearchBigCount.class)
                        .putExtra("index", 1));

            }
        });
        // The header is added before setAdapter, which ListView needs on older platform versions.
        lv.addHeaderView(viewHead);
        listView.setListener(new HDNetPullToRefreshListView.onRefresh() {

            @Override
            public void refresh() {
                // Refresh restarts at page 1 and clears rows once the response succeeds, keeping
                // the current filter.
                page = 1;
                getData(true, true, tag);
            }

            @Override
            public void loadMore() {
                // page is advanced before the request; getData steps it back if nothing is
                // appended.
                page++;
                getData(true, false, tag);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
                // Assumes the host is BuyAndSellPageActivity; any other host throws
                // ClassCastException on the first scroll event. Every scroll closes its more-list.
                BuyAndSellPageActivity activity = (BuyAndSellPageActivity) getActivity();
                activity.hideMoreList();
            }
        });
        // The first load appends page 1 to the empty list rather than clearing.
        getData(true, false, tag);
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * The query, page and filter all travel in the URL; the post body is empty.
     */
    private void getData(boolean isShowProgressDialog, final boolean isClear, String tag) {
        String op_act = "?op=list&act=list_largebill";
        String URL = "http://www.shop.example/app.php" + op_act + "&userid="
                + userid + "&page=" + page + tag;
        HttpUtil.getClient().post(URL, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
                // Undoes the advance from loadMore: page 2 goes to 3, the request fails, and page
                // returns to 2 so the next pull-up asks for 3 again.
                if (!isClear && page > 1) {
                    page--;
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                }
                listView.onRefreshComplete();
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                JSONArray array_list;
                try {
                    // Only code "1" changes anything; any other code leaves the rows and page
                    // untouched.
                    if (response.getString("code").equals("1")) {
                        // Rows are cleared only after a successful response, so a failed refresh
                        // keeps the old list visible.
                        if (isClear) {
                            data.clear();
                            adapter.notifyDataSetChanged();
                        }
                        Log.e("response", response.toString());
                        array_list = response.getJSONArray("data");
                        if (array_list != null && array_list.length() > 0) {
                            // Snapshot before appending: 20 rows held means index 20, the data
                            // index of the first new row.
                            if (!isClear) {
                                index = data.size();
                            }
                            for (int i = 0; i < array_list.length(); i++) {
                                JSONObject obj_array = array_list.getJSONObject(i);
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("id", obj_array.getString("id"));
                                map.put("userid", obj_array.getString("userid"));
                                map.put("username", obj_array.getString("username"));
                                map.put("nickname", obj_array.getString("nickname"));
                                map.put("mobile", obj_array.getString("mobile"));
                                map.put("avatar", obj_array.getString("avatar"));
                                // A missing key throws JSONException, caught below; rows added
                                // before the failing item stay in data.
                                map.put("title",
                                        obj_array.getString("product")
                                                + " "
                                                + obj_array.getString("model")
                                                + " "
                                                + obj_array.getString("color_mem"));
                                map.put("content", obj_array.getString("num") + "台  "
                                        + obj_array.getString("edition") + " "
                                        + obj_array.getString("quality") + " 单价"
                                        + obj_array.getString("price") + "元");
                                map.put("date", obj_array.getString("inputtime"));
                                map.put("fenlei", obj_array.getString("fenlei"));
                                data.add(map);
                            }
                            adapter.notifyDataSetChanged();
                            // With one header in front, data index 20 sits at list position 21, so
                            // setSelection(index + 1) shows the first new row at the top.
                            if (!isClear) {
                                if (index != data.size())
                                    ((ListView) listView.getRefreshableView())
                                            .setSelection(index + 1);
                            }
                        } else if (!isClear && page > 1) {
                            page--;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Refreshes the list so rows parsed before the error are shown.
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

    /**
     * 删除提醒
     */
    public void deleteAlter(final String pid, final int position) {

        // delete runs only if the user confirms; closing the dialog does nothing.
        new BaseDialog(getActivity(), "系统提示",
                "确定要删除吗？", new BaseDialog.OnBtnSureClick() {

            @Override
            public void onSureClick() {
                delete(position);
            }
        }, false).show();
    }

    /**
     * The id sent is read from data at position, so that position must still point at the same row
     * when the user confirms; the row is removed only after the server answers code "1".
     */
    private void delete(final int position) {
        RequestParams params = new RequestParams();
        params.put("userid", PreferenceUtil.getStringValue(getActivity(), "userid"));
        params.put("id", data.get(position).get("id"));
        String URL = "http://www.shop.example/app.php" + "?op=list&act=del_largebill";
        HttpUtil.getClient().post(URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // onFinish dismisses this dialog after both success and failure.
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
                            data.remove(position);
                            adapter.notifyDataSetChanged();
                        } else {
                            // The server's msg text is shown as the reason for a refused delete.
                            showToatWithShort(response.getString("msg"));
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
     * Same lazy-create-and-reuse pattern as the base class helpers, but with AppProgressDialog and
     * the current activity.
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
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    public void cancelProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.cancel();
        }
    }

    /**
     * One toast reused for every message; the duration of whichever show method creates it first
     * applies to all later messages.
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
     * Its own static timestamp, separate from BaseFragmentActivity's, shared by every instance of
     * this class.
     */
    private static long lastClickTime;

    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Stores the filter suffix so later refreshes and page loads keep it, then reloads from page
     * 1, replacing the rows.
     */
    public void getModleData(String ziduan) {
        page = 1;
        tag = ziduan;
        getData(true, true, tag);
    }

    /**
     * Reloads from page 1 with the current filter, replacing rows on success.
     */
    public void onRefresh() {
        page = 1;
        getData(true, true, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so analytics times each visit to this page.
        MobclickAgent.onPageStart("BigCountFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BigCountFragment");
    }
}
