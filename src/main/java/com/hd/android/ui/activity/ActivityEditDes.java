/*
 * Edits a text description passed in the "des" extra, under a title taken from the "title" extra.
 * A live counter shows the length out of 160. Confirming with non-empty input returns the text in
 * "des" with result code 291.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.TextUtil;

/**
 * 编辑个人简介
 */
public class ActivityEditDes extends SwipeBackBaseActivity {
    private EditText etDes;
    private TextView tvCount;
    private TextView tv_title;
    @Override
    public void undateUI(Message msg) {}

    @Override
    public void initUI() {
        setContentView(R.layout.activity_edit_des);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getIntent().getStringExtra("title"));
        etDes = getEditText(R.id.et_des);
        tvCount = getTextView(R.id.tv_count);
        etDes.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count){
                // Shows the current length against 160. Example: 12 characters display as
                // "12/160".
                tvCount.setText(String.valueOf(s.length())+"/160");
            }
            @Override
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            @Override
            public void afterTextChanged(Editable s){}
        });
        // Setting the text fires the watcher, so the counter starts with the length of the passed
        // description.
        etDes.setText(getIntent().getStringExtra("des"));
        etDes.setSelection(TextUtil.getEditText(etDes).length());
    }

    @Override
    public void regUIEvent(){}
    public void finish(View v){
        if(!TextUtil.checkIsInput(etDes))
            showToatWithShort("请输入简介");
        else{
            // Result code 291 is returned with the edited text under "des". The caller must check
            // for that code.
            setResult(291,getIntent().putExtra("des",TextUtil.getEditText(etDes)));
            finish();
        }
    }
}
