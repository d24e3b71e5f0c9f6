/*
 * Asks for a new mobile number twice and closes the screen once both entries are valid and match;
 * the clear buttons empty one field each.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.hd.android.R;
import com.hd.android.util.TextUtil;

public class AlterPhoneActivity extends BaseActivity {
    private EditText et1;
    private EditText et2;
    @Override
    public void undateUI(Message msg) {

    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_alter_phone_number);
        et1 = getEditText(R.id.et_phone);
        et2 = getEditText(R.id.et_phone2);
    }

    @Override
    public void regUIEvent() {

    }
    /**
     * Click handler overloading finish(). Both fields must be non-empty and valid before they are
     * compared, and on a match the no-argument finish() closes the screen without storing the
     * number.
     */
    public void finish(View v) {
        if(getEditTextString(et1).equals("")||!TextUtil.isMobileNumber(getEditTextString(et1))){
            showToatWithShort("手机号码没有输入或号码不合法");
            et1.requestFocus();
        }else if(getEditTextString(et2).equals("")||!TextUtil.isMobileNumber(getEditTextString(et2))){
            showToatWithShort("确认手机号码没有输入或号码不合法");
            et2.requestFocus();
        }else if(!getEditTextString(et1).equals(getEditTextString(et2))){
            showToatWithShort("号码输入不一致");
        }else {
            finish();
        }
    }
    public void clear(View v) {
        // Any other view id is ignored.
        switch (v.getId()) {
            case R.id.et_p1_delete:
                et1.setText("");
                break;
            case R.id.et_p2_delete:
                et2.setText("");
                break;
        }
    }
}
