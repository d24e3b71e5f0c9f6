/*
 * Guide page that inflates a layout with one ImageView and, when arguments exist, shows the
 * drawable resource id passed as "id".
 */
package com.hd.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hd.android.R;

/**
 * 引导页：显示参数"id"指定的图片
 */
public class GuidepageFirstFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_guidefirst, container, false);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		// Without arguments, the image set in the layout stays.
		if (getArguments() != null) {
			img.setImageResource(getArguments().getInt("id"));
		}
		return view;
	}
}
