/*
 * Feeds a wheel from a fixed array through the parent's self-built text views. Each index maps to
 * its array element, which is shown as is when it is already text and through toString otherwise.
 */
package com.hd.android.adapter;

import android.content.Context;

/**
 * 用数组做数据的滚轮适配器，每项显示元素的文字
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T items[];

	public ArrayWheelAdapter(Context context, T items[]) {
		super(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index >= 0 && index < items.length) {
			T item = items[index];
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			return item.toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
