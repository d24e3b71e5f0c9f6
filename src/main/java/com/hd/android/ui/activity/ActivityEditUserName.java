/*
 * Edits a nickname that arrives in the "nick" extra and sends it back with result code 293. Empty
 * input is refused with a toast and the screen stays open.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.hd.android.R;
import com.hd.android.util.TextUtil;

/**
* @ClassName: ActivityEditUserName 
* @Description: 设置昵称
*/
public class ActivityEditUserName extends BaseActivity {

    private EditText etUsername;

    @Override
    public void undateUI(Message msg) {

    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_edit_username);

        etUsername = getEditText(R.id.et_nick);
        etUsername.setText(getIntent().getStringExtra("nick"));
        // Puts the cursor after the prefilled text so typing continues at the end.
        etUsername.setSelection(TextUtil.getEditText(etUsername).length());
    }

    public void clear(View v) {
        etUsername.setText("");
    }

    @Override
    public void regUIEvent() {
    }

    public void finish(View v) {
        // Returns the text only when checkIsInput passes; otherwise no result is set and the
        // activity is not finished.
        if (!TextUtil.checkIsInput(etUsername)) {
            showToatWithShort("请输入昵称");
        } else {
            setResult(293, getIntent().putExtra("nick", TextUtil.getEditText(etUsername)));
            finish();
        }
    }

}
