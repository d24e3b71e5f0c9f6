/*
 * Final guide page whose button opens LoginActivity and finishes the host activity.
 */
package com.hd.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hd.android.R;
import com.hd.android.ui.activity.LoginActivity;

/**
 * 最后一页引导页，点击进入登录
 */
public class GuidepageLastFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_guidelast, container, false);
		view.findViewById(R.id.btn_foruse).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
				// Finishing the host means going back from the login page does not return to the
				// guide.
				getActivity().finish();
			}
		});
		return view;
	}
}
