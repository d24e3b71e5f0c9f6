/*
 * Inflates the side menu of four text entries and highlights the entry whose number is stored
 * under the preference "select_menu". Values 1 to 4 map to entries 0 to 3, and any other value
 * leaves every background as the layout sets it.
 */
package com.hd.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.util.PreferenceUtil;

public class RightMenuFragment extends Fragment{


	TextView quanbu,chushou,qiugou,tuijian;

	/**
	 * The array's order fixes which index uodatecolor treats as which entry.
	 */
	TextView[] textViews=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_right_menu, container, false);
		quanbu=(TextView) v.findViewById(R.id.quanbu);
		chushou=(TextView) v.findViewById(R.id.chushou);
		qiugou=(TextView) v.findViewById(R.id.qiugou);
		tuijian=(TextView) v.findViewById(R.id.tuijian);
		textViews=new TextView[]{
				quanbu,chushou,qiugou,tuijian
		};

		switch (PreferenceUtil.getIntValue(getActivity(), "select_menu")) {
		case 1:
			uodatecolor(0);
			break;
		case 2:
			uodatecolor(1);
			break;
		case 3:
			uodatecolor(2);
			break;
		case 4:
			uodatecolor(3);
			break;
		default:
			break;
		}

		return v;
	}


	/**
	 *
	 * @param index 0-quanbu 1-chushou 2-qiugou 3-tuijian
	 */
	private void uodatecolor(int index){
		// For an index from 0 to 3, exactly one entry gets select_bg and the rest get normal_bg;
		// an index outside that range gives all four normal_bg.
		for (int i = 0; i < textViews.length; i++) {
				if(i==index){
					textViews[i].setBackgroundColor(getActivity().getResources().getColor(R.color.select_bg));
				}else{
					textViews[i].setBackgroundColor(getActivity().getResources().getColor(R.color.normal_bg));
				}
		}
	}
}
