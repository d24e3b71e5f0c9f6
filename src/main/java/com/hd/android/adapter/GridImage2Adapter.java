/*
 * Reuses the parent's grid binding unchanged for the selected local image paths and adds no
 * behaviour of its own.
 */
package com.hd.android.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * 评价时已选的本地图片。列表里没有 "camera_default"，添加图片用页面上单独的按钮
 */
public class GridImage2Adapter extends GridImageAdapter {

	public GridImage2Adapter(Context context, ArrayList<String> dataList) {
		super(context, dataList);
	}
}
