/*
 * Shows the user's comment messages in a pull-to-refresh list, fetched one server page at a time.
 * getList posts the stored user id for the current page and turns each returned item into a string
 * map added to datas, which backs the adapter. Pulling down or tapping the load-earlier footer
 * calls readLoad, which starts again from page 1. On the first load the list stops once
 * messageCount rows are in and shows the footer instead of paging on. Each request ends by sending
 * message 0 to the base handler.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hd.android.R;
import com.hd.android.adapter.MessageListAdapter;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.UnitUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息列表
 */
public class ActivityMessageList extends SwipeBackBaseActivity {

    /**
     * Rows in display order; each map holds one message's fields as strings.
     */
    private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
    private PullToRefreshListView lvMessageList;
    private Button loadEary;
    MessageListAdapter adapter;
    /**
     * True until the first load has reached messageCount rows; readLoad never sets it back.
     */
    private boolean isFirst=true;
    /**
     * Number of rows the first load shows before it stops and shows the footer.
     */
    private int messageCount;
    /**
     * Next server page to request; getList advances it, onFailure steps it back, and readLoad
     * resets it.
     */
    private int page=1;

    @Override
    public void undateUI(Message msg) {
        // Ends the pull-to-refresh animation and stamps the last-updated label with the current
        // date and time.
        lvMessageList.onRefreshComplete();
        lvMessageList.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStrYmdHm());
    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_message_list);
        // Falls back to 10 rows when the caller sent no count.
        messageCount = getIntent().getIntExtra("messageCount",10);
        // The button is inflated without a parent, so it gets explicit list layout params with a
        // 40dp height; tapping it hides it and reloads from page 1.
        loadEary = (Button) this.getLayoutInflater().inflate(R.layout.layout_btn_load_more_eary, null);
        loadEary.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) UnitUtil.dip2px(this, 40)));
        loadEary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEary.setVisibility(View.GONE);
                readLoad();
            }
        });

        lvMessageList = (PullToRefreshListView) findViewById(R.id.lv_messages_list);
        adapter = new MessageListAdapter(getApplicationContext(), datas, null);
        lvMessageList.setAdapter(adapter);
        lvMessageList.getLoadingLayoutProxy().setPullLabel("下拉刷新");
        lvMessageList.getLoadingLayoutProxy().setRefreshingLabel("刷新中");
        lvMessageList.getLoadingLayoutProxy().setReleaseLabel("松开刷新");
        lvMessageList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {           // 下拉刷新
            @Override
            public void onRefresh(PullToRefreshBase<ListView> lv) {
                readLoad();
            }
        });
        // Loads the first page as soon as the screen is built.
        getList(true);
        // Reaching the last row fetches the next page; onSuccess removes this listener when the
        // data runs out or the first-load limit is hit.
        lvMessageList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                getList(true);
            }
        });
    }
    //下拉刷新
    private void readLoad(){
        // Resets to page 1 and empties the list before the request so the new rows are not added
        // after the old ones.
        page=1;
        datas.clear();
        adapter.notifyDataSetChanged();
        getList(true);
        // Reinstalls the paging listener, because an earlier response may have cleared it.
        lvMessageList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                getList(true);
            }
        });
    }


    private void getList(final boolean isShowProgressDialog) {
        RequestParams params = new RequestParams();
        params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
        // page is read and then incremented: with page 1 the URL asks for page 1 and the field
        // becomes 2 before any reply.
        HttpUtil.getClient().post("http://www.app-server.example/app.php?op=space&act=listcomment&page="+page++, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        if (isShowProgressDialog) {
                            showProgressDialog("正在加载数据……", true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                        // Undoes the increment so that the next request asks for the same page
                        // again.
                        page--;
                        ApplicationContext.showToatWithShort(e.toString());
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        try {
                            if (response == null) {
                                return;
                            } else {
                                // A data value of the string "null" means there are no more pages:
                                // this shows a toast and stops scrolling from loading more. The
                                // check runs before the code check.
                                if (response.getString("data").equals("null")) {
                                    showToatWithShort("没有数据了");
                                    lvMessageList.setOnLastItemVisibleListener(null);
                                } else if (response.getString("code").equals("1")) {
                                    JSONArray lists = response.getJSONObject("data").getJSONArray("list");
                                    for (int i = 0; i < lists.length(); i++) {
                                        HashMap<String, String> temp = new HashMap<String, String>();
                                        JSONObject json = lists.getJSONObject(i);
                                        // spaceinfo is kept as raw JSON text for the detail
                                        // screen, and its photo is also copied out as a separate
                                        // field.
                                        JSONObject spaceInfo = json.getJSONObject("spaceinfo");
                                        temp.put("id", json.getString("id"));
                                        temp.put("userid", json.getString("userid"));
                                        temp.put("pid", json.getString("pid"));
                                        temp.put("spaceinfo",json.getString("spaceinfo"));
                                        temp.put("iszan",json.getString("iszan"));
                                        temp.put("photo",spaceInfo.getString("photo"));
                                        temp.put("username", json.getString("username"));
                                        temp.put("mobile", json.getString("mobile"));
                                        temp.put("avatar", json.getString("avatar"));
                                        temp.put("con", json.getString("con"));
                                        temp.put("lid", json.getString("lid"));
                                        temp.put("old", json.getString("oid"));

                                        temp.put("lidusername", json.getString("lidusername"));
                                        temp.put("content", json.getString("content"));
                                        temp.put("addtime", json.getString("addtime"));
                                        temp.put("time", json.getString("time"));
                                        // Only the first row added to an empty list saves its time
                                        // as "messageLastTime".
                                        if (datas.size() == 0) {
                                            PreferenceUtil.setStringValue(getApplicationContext(),
                                                    "messageLastTime", json.getString("time"));
                                        }
                                        datas.add(temp);
                                        // On the first load, once messageCount rows are in, the
                                        // loop stops early: with messageCount 3 and a page of 10,
                                        // only 3 rows are shown. The footer takes over from
                                        // auto-paging.
                                        if(isFirst&&datas.size()==messageCount){
                                            adapter.notifyDataSetChanged();
                                            ((ListView) lvMessageList.getRefreshableView()).addFooterView(loadEary);
                                            lvMessageList.setOnLastItemVisibleListener(null);
                                            isFirst=false;
                                            return;
                                        }
                                    }
                                    // Refreshes the list once per batch rather than once per row.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after both success and failure, so the dialog is always closed and
                        // the handler always gets message 0.
                        dimissProgressDialog();
                        handler.sendEmptyMessage(0);
                    }
                });
    }

    @Override
    public void regUIEvent() {
        lvMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> data = (HashMap<String, String>) ((ListView) lvMessageList.getRefreshableView()).getItemAtPosition(position);
                if (data != null) {
                   // Passes the raw spaceinfo JSON string to the detail screen.
                   startActivity(new Intent(getApplicationContext(), BusinessCircleDetailActivity.class).putExtra("spaceinfo", data.get("spaceinfo")));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Calls syqReaded on the shared application instance every time this screen comes to the
        // front.
        ApplicationContext.getInstance().syqReaded();
        super.onResume();
    }
}
