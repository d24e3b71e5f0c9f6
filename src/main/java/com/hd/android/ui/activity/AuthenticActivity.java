/*
 * Final registration step. The caller passes the earlier form data as a map, and the user picks an
 * ID-front image and a business licence image and enters up to three partner name and phone pairs.
 * submit requires the map, both images and at least two complete pairs. It adds the pairs to the
 * map and calls submitData, which posts everything plus both image files as one multipart request.
 * On a "code" of "1" the activity returns RESULT_OK with its launching intent and finishes.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.util.GetImageCallBack;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticActivity extends BaseActivity {
    private EditText etU1, etP1, etU2, etP2, etU3, etP3;
    /**
     * Which image view the next picked image goes to: 0 for ivHead, 1 for ivYYZZ. getPhoto sets it
     * and onActivityResult reads it.
     */
    private int flag = 0;
    private ImageView ivHead, ivYYZZ;

    private HashMap<String, String> info;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Collects "name:phone," entries for the partner rows. It is cleared at the start of each
     * submit so a retry does not repeat entries.
     */
    private StringBuffer strPart = new StringBuffer("");

    /**
     * Closes the dialog, opens RegisterWaitActivity and finishes; msg is not read.
     */
    @Override
    public void undateUI(Message msg) {
        dimissProgressDialog();
        startActivity(RegisterWaitActivity.class);
        finish();
    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_authentic);

        //imageView
        ivHead = getImageView(R.id.iv_userhead);
        ivYYZZ = getImageView(R.id.iv_yyzz);

        //editText
        etU1 = getEditText(R.id.et_u1);
        etU2 = getEditText(R.id.et_u2);
        etU3 = getEditText(R.id.et_u3);
        etP1 = getEditText(R.id.et_p1);
        etP2 = getEditText(R.id.et_p2);
        etP3 = getEditText(R.id.et_p3);

        //initParam
        ivHead.setTag("");
        ivYYZZ.setTag("");
        // This is null when the extra is missing, and submit then refuses to send.
        info = (HashMap<String, String>) getIntent().getSerializableExtra("info");
    }

    @Override
    public void regUIEvent() {
    }

    /**
     * Only records the target view; it does not start picking an image itself.
     */
    public void getPhoto(View v) {
        switch (v.getId()) {
            case R.id.iv_userhead:
                flag = 0;
                break;
            case R.id.iv_yyzz:
                flag = 1;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode, not requestCode. Result code 1 carries the picked image and any
        // other result is ignored. A null path leaves the tag unchanged, so the earlier choice or
        // the empty tag stays.
        switch (resultCode) {
            case 1:
                String path = GetImageCallBack.onGetImage(data, this);
                if(path != null) {
                    if(flag == 0) {
                        aq.id(ivHead).image(path);
                        ivHead.setTag(path);
                    }else if(flag == 1) {
                        aq.id(ivYYZZ).image(path);
                        ivYYZZ.setTag(path);
                    }
                }
                break;
        }
    }

    public void submit(View v) {
        //检查参数是否合法
        if(info == null) {
            showToatWithShort("参数错误，无法提交");
        }else if(ivHead.getTag().toString().equals("")) {
            showToatWithShort("需要上传身份证正面头部像");
        }else if(ivYYZZ.getTag().toString().equals("")) {
            showToatWithShort("需要请上传营业执照图片");
        }else {
                strPart.setLength(0);
                int filled = 0;
                // Each row counts only when both of its fields are filled. Because that is checked
                // first, checkNameAndPhone's prompts are not reached from here, and a half-filled
                // row just does not count. For example, rows 1 and 3 filled give filled = 2 and a
                // part string like "A:1,C:3," with a trailing comma.
                if(TextUtil.checkIsInput(etU1) && TextUtil.checkIsInput(etP1) && checkNameAndPhone(etU1, etP1)) filled++;
                if(TextUtil.checkIsInput(etU2) && TextUtil.checkIsInput(etP2) && checkNameAndPhone(etU2, etP2)) filled++;
                if(TextUtil.checkIsInput(etU3) && TextUtil.checkIsInput(etP3) && checkNameAndPhone(etU3, etP3)) filled++;
                if(filled >= 2){
                    info.put("part", strPart.toString());
                    submitData();//提交数据
                }else {
                    showToatWithShort("至少提供两个生意合作伙伴的姓名和手机号码");
                }
        }
    }

    private void submitData() {
        showProgressDialog("正在提交数据，请稍后", false);
        RequestParams params = new RequestParams();
        params.put("username", info.get("username"));
        params.put("password", info.get("password"));
        params.put("email", info.get("email"));
        params.put("tel", info.get("phone"));
        params.put("diqu", info.get("diqu"));
        params.put("product", info.get("brand"));
        params.put("banben", info.get("version"));
        params.put("sx", info.get("shangxing"));
        params.put("jianjie", info.get("miaoshu"));
        // Map keys and form field names differ; for example, "phone" goes out as "tel" and "part"
        // as "par".
        params.put("par", info.get("part"));

        try {
            params.put("idzheng", new File(ivHead.getTag().toString())); // Upload a File
            params.put("yinye", new File(ivYYZZ.getTag().toString())); // Upload a File
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // A timeout of 90000 ms (90 s), set on this activity's own client rather than the HttpUtil
        // client used elsewhere.
        httpClient.setTimeout(90000);
        httpClient.post("https://www.shop.example/app.php?op=user&act=doreg", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                        // The exception text is shown as it is; onFinish closes the dialog.
                        showToatWithShort( e.toString());
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        if (response != null) {
                            Log.e("reg", "reg=" + response);
                            try {
                                if (response.getString("code").equals("1")) {
                                    // Hands the launching intent back with RESULT_OK so the caller
                                    // can tell that registration succeeded.
                                    setResult(RESULT_OK, getIntent());
                                    showToatWithShort("注册成功，请登录");
                                    finish();
                                } else {
                                    showToatWithShort(response.getString("msg"));
                                }
                            } catch (JSONException e) {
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

    /**
     * Returns true and appends "name:phone," to strPart only when both fields are filled;
     * otherwise it prompts for the missing one and focuses it.
     */
    private boolean checkNameAndPhone(EditText etName, EditText etPhone) {
        boolean ok = false;
        if(!TextUtil.checkIsInput(etName)) {
            showToatWithShort("请输入名字");
            etName.requestFocus();
        }else if(!TextUtil.checkIsInput(etPhone)) {
            showToatWithShort("请输入手机号码");
            etPhone.requestFocus();
        }else {
            strPart.append(getNameAndPhone(etName, etPhone)).append(",");
            ok = true;
        }
        return ok;
    }
    private String getNameAndPhone(EditText etName, EditText etPhone) {
        // Builds "name:phone" from the text of the two fields.
        return new StringBuilder(String.valueOf(getEditTextString(etName))).append(":").append(getEditTextString(etPhone)).toString();
    }

}
