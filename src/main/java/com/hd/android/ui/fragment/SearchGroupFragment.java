package com.hd.android.ui.fragment;

import android.os.Message;

public class SearchGroupFragment extends BaseFragmentActivity {

	public SearchGroupFragment(int layout) {
		super(layout);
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
