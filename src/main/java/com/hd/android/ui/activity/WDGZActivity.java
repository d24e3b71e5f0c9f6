/*
 * Lists the users followed by the user given in the "fid" extra, with pull-to-refresh and paging.
 * getList posts the next page number, appends each returned user as a string map to lists, and
 * sends message 291. undateUI handles 291 by notifying the adapter and ending the refresh
 * animation. A refresh resets page to 1 and clears lists when its reply arrives. The adapter's
 * follow callback calls guanzhu, which on success removes a followed entry. Tapping a row opens
 * UserInfoActivity for that user.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.hd.android.R;
import com.hd.android.adapter.YellowItemAdapter;
import com.hd.android.ui.dialog.PhoneDialog;
import com.hd.android.ui.view.HDNetPullToRefreshListView;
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

public class WDGZActivity extends SwipeBackBaseActivity {
    private HDNetPullToRefreshListView lvUser;
    YellowItemAdapter adapter;
    TextView tvTitle;
    String fid;
    PhoneDialog pd;

    /**
     * Shared by every getList call, and each call overwrites the same two keys.
     */
    RequestParams params = new RequestParams();
    ArrayList<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
    /**
     * Number of the next page to request, starting at 1.
     */
    int page = 1;

    @Override
    public void undateUI(Message msg) {
        switch (msg.what) {
            // Sent by getList after a successful parse and again from onFinish.
            case 291:
                adapter.notifyDataSetChanged();
                lvUser.onRefreshComplete();
                lvUser.getLoadingLayoutProxy().setLastUpdatedLabel(
                        DateUtil.getDateStrYmdHm());
                break;

            default:
                break;
        }
    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_wdgz);
        fid = getIntent().getStringExtra("fid");
        lvUser = (HDNetPullToRefreshListView) findViewById(R.id.lv_users);
        tvTitle = getTextView(R.id.tv_title);
        tvTitle.setText("我的关注");
        adapter = new YellowItemAdapter(getApplicationContext(), lists,
                new YellowItemAdapter.GuanzhuCallBack() {

                    @Override
                    public void onClick(HashMap<String, String> map) {
                        // indexOf compares maps by content, so it returns the first entry equal to
                        // the tapped one.
                        guanzhu(lists.indexOf(map));
                    }
                });
        lvUser.setAdapter(adapter);

        lvUser.getLoadingLayoutProxy().setPullLabel("下拉刷新");
        lvUser.getLoadingLayoutProxy().setRefreshingLabel("刷新中");
        lvUser.getLoadingLayoutProxy().setReleaseLabel("松开刷新");

        lvUser.setListener(new HDNetPullToRefreshListView.onRefresh() {
            @Override
            public void refresh() {
                // Resets paging and asks getList to clear old rows, but only once the reply
                // arrives, so the list stays visible while refreshing.
                page = 1;
                getList(true);
            }

            @Override
            public void loadMore() {
                getList(false);
            }
        });

        getList(false);
    }

    private void guanzhu(final int position) {
        showProgressDialog("数据请求中……", true);
        RequestParams params = new RequestParams();
        params.put("userid",
                PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
        // The map is captured before the request, and the reply acts on that same map.
        final HashMap<String, String> item = lists.get(position);
        params.put("fid", item.get("userid"));
        HttpUtil.getClient().post("http://www.shop.example/app.php?op=user&act=guanzhu", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {

                        super.onFailure(e, errorResponse);
                        showToatWithShort(e.toString());
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        if (null == response) {
                            return;
                        }
                        try {
                            // On code "1", an entry marked "yes" is set to "no" and dropped from
                            // this followed-users list. An entry with any other value is left in
                            // place, though the adapter is still notified. A code other than "1"
                            // shows the server's "msg".
                            if (response.getString("code").equals("1")) {
                                if (item.get("guanzhu")
                                        .equals("yes")) {
                                    item.put("guanzhu", "no");
                                    lists.remove(item);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                showToatWithShort(response.getString("msg"));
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

    private void getList(final boolean isClear) {
        params.put("userid",
                PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
        params.put("fid",fid);
        // Takes the current page and advances the counter, e.g. page 1 is requested and page
        // becomes 2.
        final int reqPage = page++;
        HttpUtil.getClient().post(
                "http://www.shop.example/app.php?op=user&act=myguanzhu&page=" + reqPage, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {

                        super.onFailure(e, errorResponse);
                        // Rolls the counter back only if no later request has moved it. For
                        // example, if page 2 fails while page is 3, page returns to 2 so the next
                        // load retries it. If another request already made page 4, it is left
                        // alone.
                        if (page == reqPage + 1) {
                            page = reqPage;
                        }
                        showToatWithShort(e.toString());
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        // Clearing happens before the null check, so a null reply to a refresh
                        // still empties the list.
                        if (isClear) {
                            lists.clear();
                        }
                        if (null == response) {
                            return;
                        }
                        try {
                            if (response.getString("code").equals("1")) {
                                // The title shows the server's "sums" total in parentheses.
                                tvTitle.setText(StrUtil.appendString(new String[] {
                                        "我的关注",
                                        "(",
                                        response.getJSONObject("data")
                                                .getString("sums"), ")"}));
                                if (response.getJSONObject("data")
                                        .getString("sums").equals("0")) {
                                    showToatWithShort("没有数据了");
                                } else {

                                    JSONArray datas = response
                                            .getJSONObject("data").getJSONArray(
                                                    "list");
                                    for (int i = 0; i < datas.length(); i++) {
                                        HashMap<String, String> temp = new HashMap<String, String>();
                                        JSONObject json = datas
                                                .getJSONObject(i);
                                        // Every key is read with getString, so one missing field
                                        // throws. The catch below then skips the rest of the page,
                                        // but rows added before it stay.
                                        temp.put("userid",
                                                json.getString("userid"));
                                        temp.put("username",
                                                json.getString("username"));
                                        temp.put("tel", json.getString("tel"));
                                        temp.put("fensisum",
                                                json.getString("fensisum"));
                                        temp.put("avart",
                                                json.getString("avart"));
                                        temp.put("guanzhu",
                                                json.getString("guanzhu"));
                                        temp.put("isren", json.getString("isren"));
                                        temp.put("jianjie",json.getString("jianjie"));
                                        temp.put("friend", json.getString("friend"));
                                        lists.add(temp);
                                    }
                                }
                                // Compares the loaded count with "sums" as strings. When they are
                                // equal, the last-item listener is removed so no more pages load.
                                // Otherwise, e.g. 20 loaded of "25", reaching the last item
                                // requests the next page.
                                if ((lists.size() + "").equals(response
                                        .getJSONObject("data").getString("sums"))) {
                                    lvUser.setOnLastItemVisibleListener(null);
                                } else {
                                    lvUser.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                                        @Override
                                        public void onLastItemVisible() {
                                            getList(false);
                                        }
                                    });
                                }
                                handler.sendEmptyMessage(291);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            showToatWithShort("数据错误");
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dimissProgressDialog();
                        // Sent after every outcome, so the refresh animation also ends when the
                        // request fails.
                        handler.sendEmptyMessage(291);
                    }
                });
    }

    @Override
    public void regUIEvent() {
        lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // noSend is passed as true to the profile screen.
                if (!isFastDoubleClick()) {
                    // position includes the list header
                    startActivity(new Intent(
                            getApplicationContext(),
                            UserInfoActivity.class)
                            .putExtra("userid",
                                    lists.get(position - 1).get("userid"))
                            .putExtra("username",
                                    lists.get(position - 1).get("username"))
                            .putExtra("noSend", true));
                }
            }
        });
    }

}
