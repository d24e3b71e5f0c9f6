/*
 * Asks the user why an order should be cancelled and posts that reason to the after-sale cancel
 * endpoint. initUI reads the order number from the launching intent. submit rejects blank text,
 * then sends the token, order number and trimmed reason with no type field. The callbacks show a
 * progress dialog on start, toast the outcome on success and dismiss the dialog on finish.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AfterSaleActivity extends SwipeBackBaseActivity {
    TextView title;
    TextView reson;
    EditText et_content;
    /**
     * Overwritten by the "order_no" intent extra in initUI; the initial "1" only holds before
     * that.
     */
    String order_no="1";

    @Override
    public void undateUI(Message msg) {

    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_aftersale);
        title=(TextView)findViewById(R.id.title);
        reson=(TextView)findViewById(R.id.reson);
        et_content=(EditText) findViewById(R.id.et_content);
        order_no = getIntent().getStringExtra("order_no");
    }

    @Override
    public void regUIEvent() {

    }


    public void submit(View v) {
        if(et_content.getText().toString().trim().equals("")){
            showToatWithShort("请说明退单原因");
        }else {
            RequestParams para=new RequestParams();
            para.put("token", PreferenceUtil.getStringValue(getApplicationContext(), "token"));
            para.put("order_no", order_no);
            // Only three fields are sent; AfterSale2Activity posts to the same URL with an extra
            // type of "2".
            para.put("user_reason", et_content.getText().toString().trim());


            HttpUtil.getClient().post("http://mall.shop.example/api/aftersale/add_cancelorder?&v=3.0.2&p=android", para, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    // A failure is not reported to the user, but onFinish still closes the dialog.
                    super.onFailure(e, errorResponse);

                }

                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog("正在提交",true);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    if (response != null) {
                        try {
                            // Only a "code" of "1" counts as accepted; otherwise the server's
                            // "msg" is toasted. A missing key ends in a printed JSONException and
                            // no toast.
                            if (response.getString("code").equals("1")) {
                                showToatWithShort("已提交申请，请留意申请进度");
                            }else {
                                //请求失败
                                showToatWithShort(response.getString("msg"));
                            }       }catch (JSONException e) {
                            e.printStackTrace();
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
    }
}
