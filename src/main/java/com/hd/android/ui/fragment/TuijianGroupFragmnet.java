package com.hd.android.ui.fragment;

import android.os.Message;

public class TuijianGroupFragmnet extends BaseFragmentActivity {

	public TuijianGroupFragmnet(int layoutId) {
		super(layoutId);
	}

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {

	}

	@Override
	public void regUIEvent() {

	}


}
