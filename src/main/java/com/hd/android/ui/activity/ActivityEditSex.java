/*
 * Lets the user pick one of two rows, shows the check image on the chosen row only, and hands the
 * choice back to the caller. initUI preselects a row from the incoming "sex" extra through setSex,
 * which sets the shared sex field. finish(View) returns that field under result code 295.
 */
package com.hd.android.ui.activity;

import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hd.android.R;

/**
 *修改性别
 */
public class ActivityEditSex extends BaseActivity {

    private RelativeLayout rlMan,rlWoman;
    private ImageView ivMan,ivWoman;
    private String sex="男";

    @Override
    public void undateUI(Message msg) {

    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_edit_sex);
        sex=getIntent().getStringExtra("sex");
        rlMan = getRelativeLayout(R.id.rl_man);
        rlWoman = getRelativeLayout(R.id.rl_woman);
        ivMan = getImageView(R.id.iv_sex_man);
        ivWoman = getImageView(R.id.iv_sex_woman);
        // Only the exact string "男" preselects the man row; any other incoming value selects the
        // woman row.
        if(sex.equals("男")){
            setSex(rlMan);
        }else{
            setSex(rlWoman);
        }
    }

    @Override
    public void regUIEvent() {
    }

    public void finish(View v) {
        // Reuses the launching intent and overwrites its "sex" extra, so the caller gets "1" or
        // "2" as set by setSex.
        setResult(295, getIntent().putExtra("sex", sex));
        finish();
    }

    /**
     * Dispatches on the view id: the man row stores "1" and the woman row stores "2", each showing
     * its own check image and hiding the other; any other id changes nothing.
     */
    public void setSex(View v){
        switch (v.getId()) {
            case R.id.rl_man:
                sex="1";
                ivMan.setVisibility(View.VISIBLE);
                ivWoman.setVisibility(View.INVISIBLE);
                break;
            case R.id.rl_woman:
                sex="2";
                ivWoman.setVisibility(View.VISIBLE);
                ivMan.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
