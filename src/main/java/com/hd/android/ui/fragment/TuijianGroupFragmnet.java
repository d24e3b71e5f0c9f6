/*
 * Screen built from the fragment_tuijiangroup layout whose update, setup and event hooks are all
 * empty, so it only displays that layout.
 */
package com.hd.android.ui.fragment;

import android.os.Message;

import com.hd.android.R;

public class TuijianGroupFragmnet extends BaseFragmentActivity {

	public TuijianGroupFragmnet() {
		super(R.layout.fragment_tuijiangroup);
	}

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
