/*
 * First step of registration: collects a company user name, phone, password and SMS code, checks
 * them locally and against the server, then submits the registration. Each edit of the user-name
 * field asks the server whether the name is used and shows or hides the is_register notice.
 * getCode confirms the phone in a dialog and asks the server whether the number is taken; only if
 * it is free does it start the 60-second TimeCount and request an SMS code. next repeats the name
 * check, and on a free name checkToNext validates the form and post() registers; success opens
 * RegisterSecondActivity with request code 10, and a RESULT_OK answer finishes this screen.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFirstActivity extends BaseActivity {
    private EditText etUserName, etPhone, etPwd, etCode;
    private TextView tv_getcode;
    /**
     * Shown only while the server answers code "1" for the typed user name; hidden for any other
     * code or when the field is emptied.
     */
    private TextView is_register;

    @Override
    public void undateUI(Message msg) {
        // A Message with arg1 11 clears the code field and restores the get-code button by hand,
        // the same way TimeCount.onFinish does, because CountDownTimer.cancel() stops the timer
        // without calling onFinish.
        if (msg.arg1 == 11) {
            etCode.setText("");
            tv_getcode.setClickable(true);
            tv_getcode.setText("获取验证码");
            time.cancel();
            tv_getcode.setBackgroundResource(R.drawable.edit_regist_getverificationcode_shape);

        }
    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_register_first);
        tv_getcode = getTextView(R.id.tv_getcode);
        etUserName = getEditText(R.id.et_username);
        etPhone = getEditText(R.id.et_phone);
        etPwd = getEditText(R.id.et_pwd);
        etCode = getEditText(R.id.et_verification);
        is_register = getTextView(R.id.is_register);
        // Only afterTextChanged does work, so one availability request is sent for every change to
        // the user-name text.
        etUserName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field hides the notice and prompts for input instead of querying the
                // server.
                if (!TextUtil.checkIsInput(etUserName)) {
                    showToatWithShort("请输入企业名称");
                    etUserName.requestFocus();
                    is_register.setVisibility(View.GONE);
                } else {
                    RequestParams params = new RequestParams();
                    params.put("username", TextUtil.getEditText(etUserName));
                    HttpUtil.getClient().post(
                            "http://www.app.example/app.php?op=user&act=usernamechace", params, new JsonHttpResponseHandler() {


                                @Override
                                public void onFailure(Throwable e,
                                                      JSONObject errorResponse) {
                                    super.onFailure(e, errorResponse);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    super.onSuccess(response);
                                    if (response != null) {
                                        try {
                                            // Code "1" means the name is taken and shows the
                                            // notice; any other code hides it, and a missing
                                            // "code" key throws into the catch below.
                                            if (response.getString("code").equals("1")) {
                                                is_register.setVisibility(View.VISIBLE);
                                            } else {
                                                is_register.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            showToatWithLong("数据错误");
                                        }
                                    }
                                }

                                @Override
                                public void onStart() {

                                    super.onStart();
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                }
                            });
                }

            }
        });

    }

    @Override
    public void regUIEvent() {
    }

    /**
     * Takes a View so it can serve as a click handler. Only code "-1" (name free) moves on to
     * checkToNext; "1" reports the name exists, and any other code does nothing.
     */
    public void next(View v) {
        if (!TextUtil.checkIsInput(etUserName)) {
            showToatWithShort("请输入企业名称");
            etUserName.requestFocus();
        } else {

            RequestParams params = new RequestParams();
            params.put("username", TextUtil.getEditText(etUserName));
            HttpUtil.getClient().post("http://www.app.example/app.php?op=user&act=usernamechace"
                    , params, new JsonHttpResponseHandler() {


                        @Override
                        public void onFailure(Throwable e, JSONObject errorResponse) {
                            super.onFailure(e, errorResponse);
                            // A failed request tells the user to retry; nothing else is changed.
                            showToatWithShort("网络连接失败，请重试");
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            if (response != null) {
                                try {
                                    if (response.getString("code").equals("-1")) {
                                        checkToNext();
                                    } else if (response.getString("code").equals("1")) {
                                        showToatWithLong("用户名已存在");
                                    }
                                } catch (JSONException e) {
                                    showToatWithLong("数据错误");
                                }
                            }
                        }

                        @Override
                        public void onStart() {

                            super.onStart();
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            dimissProgressDialog();
                        }
                    });
        }
    }

    /**
     * Called only from CheckMoblie, after the number is found unregistered and the countdown has
     * started. A code other than "1" shows the server's "msg" text, and a JSONException is only
     * logged.
     */
    private void sendCode(final String mobile) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        HttpUtil.getClient().post("http://mall.app.example/api/get_sms?", params, new JsonHttpResponseHandler() {


                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        if (response != null) {
                            try {
                                if (response.getString("code").equals("1")) {
                                    showToatWithShort("验证码已发送到你的手机");

                                } else {
                                    showToatWithShort(response.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onStart() {

                        super.onStart();
                        // The dialog shown here is dismissed in onFinish, which runs after both
                        // success and failure.
                        showProgressDialog("请稍候", false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dimissProgressDialog();
                    }
                }
        );
    }

    /**
     * Checks run in order and stop at the first failure: password present, password at least 6
     * characters, code present. For password "12345" the length message appears even when the code
     * field is empty.
     */
    public void checkToNext() {
        if (!TextUtil.checkIsInput(etPwd)) {
            showToatWithShort("请输入密码");
            etPwd.requestFocus();
        } else if (etPwd.getText().length() < 6) {
            showToatWithShort("密码长度不得小于6位");
        } else if (!TextUtil.checkIsInput(etCode)) {
            showToatWithShort("请输入验证码");
        } else {
            post();
        }
    }

    private void post() {
        RequestParams params = new RequestParams();
        params.put("username", TextUtil.getEditText(etUserName));
        params.put("password", TextUtil.getEditText(etPwd));
        params.put("mobile", TextUtil.getEditText(etPhone));
        params.put("code", getEditTextString(etCode));
        // The account is registered here, before the later steps run; those screens only receive
        // the values collected below.
        HttpUtil.getClient().post("https://mall.app.example/api/register?&v=3.0.2&p=android", params, new JsonHttpResponseHandler() {


            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog("正在注册", true);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dimissProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (response != null) {
                    try {
                        Log.e("response", response.toString());
                        // On code "1" name, password and phone travel on as a HashMap extra
                        // "info", which is Serializable and read back with getSerializableExtra;
                        // request code 10 matches the check in onActivityResult.
                        if (response.getString("code").equals("1")) {
                            showToatWithShort("注册成功");
                            // 继续完善资料（RegisterSecondActivity → RegisterThirdActivity），完成后 onActivityResult(10) 关闭本页
                            HashMap<String, String> info = new HashMap<String, String>();
                            info.put("username", TextUtil.getEditText(etUserName));
                            info.put("password", TextUtil.getEditText(etPwd));
                            info.put("phone", TextUtil.getEditText(etPhone));
                            startActivityForResult(new Intent(RegisterFirstActivity.this, RegisterSecondActivity.class).putExtra("info", info), 10);

                        } else {

                            showToatWithShort(response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * matches() must cover the whole string, so this accepts exactly 11 digits whose first is 1 to
     * 9: "13800000000" passes, while "03800000000" and the 10-digit "1380000000" fail.
     */
    public boolean isIegalPhoneNumber(String number) {
        Pattern pattern = Pattern.compile("[1-9][0-9]{10}");
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    /**
     * The answer sits at data.is: "yes" rejects the number and returns focus to the phone field;
     * any other value starts the countdown first and then sends the code, so the button is locked
     * before the SMS request goes out.
     */
    public void CheckMoblie() {
        RequestParams params = new RequestParams();
        params.put("mobile", getEditTextString(etPhone));
        HttpUtil.getClient().post("http://www.app.example/app.php?op=user&act=mobilechace", params, new JsonHttpResponseHandler() {


                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        dimissProgressDialog();
                        if (response != null) {
                            try {

                                // A missing "data" object or "is" key throws JSONException and
                                // shows the data-error toast without starting the timer.
                                if (response.getJSONObject("data").getString("is").equals("yes")) {
                                    showToatWithLong("该号码已被注册");
                                    etPhone.requestFocus();
                                } else {
                                    time.start();
                                    sendCode(getEditTextString(etPhone));
                                }
                            } catch (JSONException e) {
                                showToatWithLong("数据错误");
                            }


                        }
                    }

                    @Override
                    public void onStart() {

                        super.onStart();
                        showProgressDialog("请稍候", false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dimissProgressDialog();
                    }
                }

        );
    }

    /**
     * Request 10 with RESULT_OK arrives when RegisterSecondActivity forwards success from
     * RegisterThirdActivity, so the first step closes as well; any other result keeps this screen
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Checks in order: phone not empty, pattern via isIegalPhoneNumber, then a confirmation
     * dialog; only confirming the dialog reaches CheckMoblie and the server.
     */
    public void getCode(View v) {
        if (!TextUtil.checkIsInput(etPhone)) {
            showToatWithShort("请输入手机号码");
            etPhone.requestFocus();
        } else {
            if (isIegalPhoneNumber(getEditTextString(etPhone))) {
                new BaseDialog(RegisterFirstActivity.this, "温馨提示", "我们将发送验证码到这个号码：" + getEditTextString(etPhone), new BaseDialog.OnBtnSureClick() {

                    @Override
                    public void onSureClick() {
                        CheckMoblie();
                    }
                }, false).show();
            } else {
                showToatWithShort("手机号码非法，请重新输入");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick calls that would keep changing tv_getcode after the
        // activity is destroyed.
        time.cancel();
        super.onDestroy();
    }

    /**
     * Built by the field initializer at construction, so time exists before any lifecycle
     * callback, undateUI or onDestroy uses it; 60000 ms in total with a tick every 1000 ms.
     */
    private TimeCount time = new TimeCount(60000, 1000);

    int counter = 0;

    // 获取验证码按钮的 60 秒倒计时
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("NewApi")
        @Override
        public void onFinish() {
            tv_getcode.setClickable(true);
            tv_getcode.setText("获取验证码");
            tv_getcode.setBackgroundResource(R.drawable.edit_regist_getverificationcode_shape);
        }

        @SuppressLint("NewApi")
        @Override
        public void onTick(long millisUntilFinished) {
            tv_getcode.setClickable(false);
            tv_getcode.setBackgroundResource(R.drawable.regist_getverificationcode_press_shape);
            tv_getcode.setText(String.format(getResStr(R.string.daojishi), millisUntilFinished / 1000));
        }
    }
}
