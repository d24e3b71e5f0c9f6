/*
 * Shows one grid cell per string in the list. The marker "camera_default" shows the system camera
 * icon. Any other entry is taken as a local file path and loaded through the shared image loader
 * as a file URI.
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

/**
 * 发布时已选的本地图片（文件路径）。"camera_default" 这一项显示添加图片的按钮
 */
public class GridImageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> dataList;

	public GridImageAdapter(Context context, ArrayList<String> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_layout_push_images_item, null);
		}
		// The image view is looked up on every bind because no holder is kept.
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_icon);
		String path = dataList.get(position);
		// The marker is matched exactly, so the order of the caller's list, not this adapter,
		// decides where the add button sits.
		if (path.equals("camera_default")) {
			// 回收来的格子上可能还有没加载完的图片，先取消
			ApplicationContext.imageLoader.cancelDisplayTask(iv);
			iv.setImageResource(android.R.drawable.ic_menu_camera);
		} else {
			ApplicationContext.imageLoader.displayImage("file://" + path, iv, ApplicationContext.options);
		}
		return convertView;
	}
}
