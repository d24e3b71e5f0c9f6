/*
 * Profile hub that shows the user's nickname and avatar from saved preferences and shows order
 * counts by status as three badges. Each button handler opens another screen. Every click handler
 * checks isFastDoubleClick before it starts anything. onResume reloads the avatar and, when the
 * "isImg" flag is set, also the nickname, then clears that flag. It then calls getcount, which
 * requests fresh counts and shows or hides each badge from the response.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundImageView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends BaseActivity {

    private TextView tvNick;
    private RoundImageView ivIcon;
    private LinearLayout layout_setting;
    /**
     * Loaded from the "isren" preference in initUI and set to "yes" when the screen opened with
     * request code 100 returns RESULT_OK.
     */
    private String isRen;
    private TextView tvIsRen;
    /**
     * Badges for the "pending", "shipped" and "finish" counts that getcount reads from the
     * response's "data" object, in that order.
     */
    TextView tv_count, tv_count1, tv_count2;

    public void undateUI(Message msg) {
    }

    public void initUI() {
        setContentView(R.layout.activity_mine);
        isRen = PreferenceUtil.getStringValue(getApplicationContext(), "isren");
        tvNick = getTextView(R.id.tv_nick);
        ivIcon = (RoundImageView) findViewById(R.id.iv_my_icon);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_count1 = (TextView) findViewById(R.id.tv_count1);
        tv_count2 = (TextView) findViewById(R.id.tv_count2);;
        // The nickname view starts with the stored "username" value. onResume replaces it with
        // "nickname" only when the "isImg" flag is set.
        aq.id(tvNick).text(PreferenceUtil.getStringValue(getApplicationContext(), "username"));
        // AQuery's image(url, memCache, fileCache, targetWidth, fallbackId) form: no memory cache,
        // file cache on, downsampled to width 80, and the icon drawable as the fallback.
        aq.id(ivIcon).image(PreferenceUtil.getStringValue(getApplicationContext(), "avatar"), false, true, 80, R.drawable.icon);
    }

    public void regUIEvent() {

    }

    public void setting(View v) {
        if (!isFastDoubleClick()) {
            startActivity(SettingActivity.class);
        }
    }

    // 我要认证
    public void renzheng(View v) {
        if (!isFastDoubleClick()) {
            // Request code 100 is the value onActivityResult matches to update isRen.
            startActivityForResult(new Intent(MyActivity.this, RenzhengActivity.class), 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request 100 changes isRen. A cancelled result leaves the
        // value loaded from preferences.
        if (RESULT_OK == resultCode) {
            if (requestCode == 100) {
                isRen = "yes";
            }
        }
    }

    // 我的关注
    public void guanzhu(View v) {
        if (!isFastDoubleClick()) {
            Intent intent = new Intent(MyActivity.this, WDGZActivity.class);
            // The logged-in user's stored "userid" is sent under the key "fid".
            intent.putExtra("fid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
            startActivity(intent);
        }

    }

    // 关注我的
    public void guanzhuwode(View v) {
        if (!isFastDoubleClick()) {
            ApplicationContext.getInstance().fensiReaded();
            startActivity(GZWDActivity.class);
        }

    }

    // 我的帖子
    public void wdtz(View v) {
        if (!isFastDoubleClick()) {
            startActivity(new Intent(getApplicationContext(), MyTieziActivity.class).putExtra("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid")));
        }
    }

    // 我的收藏板块
    public void wdsc(View v) {
        if (!isFastDoubleClick()) {
            startActivity(ActivityMyCollected.class);
        }
    }

    // 商圈
    public void mybusiness(View v) {
        if (!isFastDoubleClick()) {
            startActivity(BusinessCircleActivity.class);
        }

    }

    protected void onResume() {
        super.onResume();
        // The avatar is reloaded on every resume. When "isImg" is true, the avatar loads again and
        // the nickname is refreshed, then the flag is reset to false, so the nickname refresh runs
        // once for each time the flag is set.
        aq.id(ivIcon).image(PreferenceUtil.getStringValue(getApplicationContext(), "avatar"), false, true, 80, R.drawable.icon);
        if (PreferenceUtil.getBooleanValue(getApplicationContext(), "isImg")) {
            aq.id(ivIcon).image(PreferenceUtil.getStringValue(getApplicationContext(), "avatar"), false, true, 80, R.drawable.icon);
            aq.id(tvNick).text(PreferenceUtil.getStringValue(getApplicationContext(), "nickname"));
            PreferenceUtil.setBooleanValue(getApplicationContext(), "isImg", false);
        }
        // Counts are fetched again on each resume, so the badges follow changes made while another
        // screen was in front.
        getcount();
    }

    private void getcount() {
        RequestParams params = new RequestParams();
        // The stored token is the only form parameter. Version and platform travel in the query
        // string.
        params.put("token", PreferenceUtil.getStringValue(getApplicationContext(), "token"));
        HttpUtil.getClient().get("http://shop.example/api/account/order/get_all_status_order_count?&v=3.0.2&p=android", params, new JsonHttpResponseHandler() {

            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
            }

            public void onStart() {
                super.onStart();
            }

            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    if (response != null) {
                        // Success is the string "1" in "code". Any other code shows the server's
                        // "msg" as a short toast. A missing "code" or "data" throws JSONException,
                        // which is caught below and leaves the badges as they were.
                        if (response.getString("code").equals("1")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // A badge is shown only when its count is not "0". optString turns a
                            // numeric 0 into "0", so it hides the badge as well. A missing key
                            // gives "", which is not "0", so the badge is shown with empty text.
                            // Example: {"pending":3,"shipped":0} shows "3" on tv_count and hides
                            // tv_count1.
                            if (!jsonObject.optString("pending").equals("0")) {
                                tv_count.setText(jsonObject.optString("pending"));
                                tv_count.setVisibility(View.VISIBLE);
                            } else
                                tv_count.setVisibility(View.GONE);
                            if (!jsonObject.optString("shipped").equals("0")) {
                                tv_count1.setText(jsonObject.optString("shipped"));
                                tv_count1.setVisibility(View.VISIBLE);
                            } else
                                tv_count1.setVisibility(View.GONE);

                            // Same rule for the "finish" count on the third badge.
                            if (!jsonObject.optString("finish").equals("0")) {
                                tv_count2.setText(jsonObject.optString("finish"));
                                tv_count2.setVisibility(View.VISIBLE);
                            } else
                                tv_count2.setVisibility(View.GONE);
                        } else {
                            showToatWithShort(response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * 黄页
     *
     * @param v
     */
    public void huangye(View v) {
        // Opens YellowPageActivity, gated like every other handler here.
        if (!isFastDoubleClick()) {
            Intent intent = new Intent(MyActivity.this, YellowPageActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 掌纹验机
     *
     * @param v
     */
    public void check(View v) {
        if (!isFastDoubleClick()) {
            Intent intent = new Intent(MyActivity.this, CheckPhoneActivity.class);
            startActivity(intent);
        }
    }

    public void address(View v) {
        // Order and account buttons below all use the same isFastDoubleClick gate before opening
        // their screen.
        if (!isFastDoubleClick())
            startActivity(MyAddressActivity.class);
    }

    public void allorder(View v) {
        if (!isFastDoubleClick())
            startActivity(MyAllOrderActivity.class);
    }

    public void allreceipt(View v) {
        if (!isFastDoubleClick())
            startActivity(MyReceiptActivity.class);
    }

    public void allev(View v) {
        if (!isFastDoubleClick())
            startActivity(MyCommentActivity.class);
    }


    public void allpayment(View v) {
        if (!isFastDoubleClick())
            startActivity(MyPaymentActivity.class);
    }

    public void mycollect(View v) {
        if (!isFastDoubleClick())
            startActivity(MyCollectActivity.class);
    }

    public void help(View v) {
        if (!isFastDoubleClick())
            startActivity(HelpCenterActivity.class);
    }
}
