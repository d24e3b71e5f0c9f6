/*
 * Passes fragment_tuijiangroup to the base constructor by default, or a caller-supplied layout,
 * and leaves all three base hooks empty, so it adds no behaviour beyond the layout.
 */
package com.hd.android.ui.fragment;

import android.os.Message;

import com.hd.android.R;

public class SearchGroupFragment extends BaseFragmentActivity {

	public SearchGroupFragment() {
		super(R.layout.fragment_tuijiangroup);
	}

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
