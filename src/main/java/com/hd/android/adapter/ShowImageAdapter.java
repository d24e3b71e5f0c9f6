/*
 * Feeds an image grid from a list of maps, loading each map's "url" value into the cell's
 * ImageView with the shared image loader and options. getItem returns the whole map, not just the
 * address.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hd.android.R;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 帖子、生意圈详情里的图片格子，每项的地址在 "url"
 */
public class ShowImageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> images;

	public ShowImageAdapter(Context context, ArrayList<HashMap<String, String>> images) {
		this.context = context;
		this.images = images;
	}

	public int getCount() {
		return images.size();
	}

	public Object getItem(int position) {
		return images.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.show_webimage, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.show_webimage_imageview);
		// Runs on every bind, including for recycled cells, so the loader is asked again for the
		// image at this position.
		ApplicationContext.imageLoader.displayImage(images.get(position).get("url"), iv, ApplicationContext.options);
		return convertView;
	}
}
