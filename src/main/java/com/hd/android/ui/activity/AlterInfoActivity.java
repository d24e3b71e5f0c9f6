/*
 * Form for editing a user's phone model, version, mobile number, email and intro. initUI fills two
 * grids from fixed label lists, each item a map with one "text" entry. regUIEvent forwards grid
 * taps to the adapters, which keep the selection. alter checks the text fields in order and, when
 * all pass, shows a progress dialog and queues an empty message on the inherited handler 5000 ms
 * later; no data is sent from this class. undateUI closes the dialog, confirms success and
 * finishes.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.hd.android.R;
import com.hd.android.adapter.MultipleSelectAdapter;
import com.hd.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AlterInfoActivity extends BaseActivity {
    private GridView gvModel;
    private GridView gvBanben;

    private MultipleSelectAdapter modelAdapter;
    private MultipleSelectAdapter versionAdapter;
    /**
     * Item positions here match grid positions, so a tapped position indexes straight into these
     * lists.
     */
    private ArrayList<HashMap<String, String>> models = new ArrayList<HashMap<String,String>>();
    private ArrayList<HashMap<String, String>> versions = new ArrayList<HashMap<String,String>>();

    private EditText etPhone;
    private EditText etMail;
    private EditText etDes;
    @Override
    public void undateUI(Message msg) {
        // msg is not read, so any message that reaches here has the same effect.
        dimissProgressDialog();
        showToatWithShort("修改成功");
        finish();
    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_alter_info);
        gvModel = (GridView) findViewById(R.id.gv_model);
        gvBanben = (GridView) findViewById(R.id.gv_banben);
        etPhone = getEditText(R.id.et_phone);
        etMail = getEditText(R.id.et_email);
        etDes = getEditText(R.id.et_jianjie);
        // Array order is the order shown in the grid, so adding or reordering labels shifts every
        // later position.
        String []brands = new String[]{"苹果","三星","HTC","诺基亚","LG","摩托罗拉","中兴","酷派","小米","华为","联想","步步高","魅族","索尼","金立","国产","OPPO","其他"};
        String []banbens = new String[]{"国行","港版","欧版","日版","韩版","美版","其他"};

        //手机型号
        for(int i=0; i<brands.length; i++) {
            HashMap<String, String> map = new HashMap<String,String>();
            map.put("text", brands[i]);
            models.add(map);
        }
        modelAdapter = new MultipleSelectAdapter(this, models);
        gvModel.setAdapter(modelAdapter);

        //手机版本
        for(int i=0; i<banbens.length; i++) {
            HashMap<String, String> map = new HashMap<String,String>();
            map.put("text", banbens[i]);
            versions.add(map);
        }
        versionAdapter = new MultipleSelectAdapter(this, versions);
        gvBanben.setAdapter(versionAdapter);
    }

    @Override
    public void regUIEvent() {
        // Selection state lives in the adapter; this class never reads it back.
        gvModel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //选择型号
                modelAdapter.selectItem(position);
            }
        });

        gvBanben.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //选择版本
                versionAdapter.selectItem(position);
            }
        });

    }

    /**
     * Checks stop at the first failure and focus that field, in this order: phone present, phone
     * valid, email present, email valid, intro present. Grid selections are not checked.
     */
    public void alter(View v) {
        if(!TextUtil.checkIsInput(etPhone)) {
            showToatWithShort("请输入手机号码");
            etPhone.requestFocus();
        }else if(!TextUtil.isMobileNumber(TextUtil.getEditText(etPhone))) {
            showToatWithShort("手机号码不合法，请重新输入");
            etPhone.requestFocus();
        }else if(!TextUtil.checkIsInput(etMail)) {
            showToatWithShort("请输入邮箱");
            etMail.requestFocus();
        }else if(!TextUtil.isEmail(TextUtil.getEditText(etMail))) {
            showToatWithShort("邮箱不合法,请重新输入");
            etMail.requestFocus();
        }else if(!TextUtil.checkIsInput(etDes)) {
            showToatWithShort("请输入简介");
            etDes.requestFocus();
        }else {
            showProgressDialog("正在提交数据,请稍后……",true);
            handler.sendEmptyMessageDelayed(0, 5000);
        }

    }

}
