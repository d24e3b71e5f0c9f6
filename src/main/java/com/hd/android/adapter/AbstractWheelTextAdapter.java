/*
 * Supplies wheel items as text views. getItem and getEmptyItem reuse the view passed in, or build
 * one through getView, then find the text view through getTextView. They fill it with the
 * subclass's getItemText, or with empty text for an empty item. The two resource ids given to the
 * constructor steer both helpers. TEXT_VIEW_ITEM_RESOURCE makes a bare TextView that
 * configureTextView then styles, and any other nonzero item id is inflated as a layout. A nonzero
 * text id is looked up inside the item view. Registered observers are kept in a list that is
 * created lazily.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮的文字适配器：每项是一个 TextView（或布局里的某个 TextView），文字由 getItemText 给出
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/** 不用布局，由适配器自己生成 TextView */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	/** 没有资源：条目本身就是 TextView */
	protected static final int NO_RESOURCE = 0;

	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	/**
	 * Passed to TextView.setTextSize, which reads the number as scaled pixels. Change it through
	 * setTextSize before items are built.
	 */
	private static final int DEFAULT_TEXT_SIZE = 24;

	private int textSize = DEFAULT_TEXT_SIZE;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	private List<DataSetObserver> datasetObservers;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
		inflater = LayoutInflater.from(context);
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getItemTextResource() {
		return itemTextResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Indexes outside 0 to getItemsCount()-1 return null instead of a view. With a count of 5,
		// index 5 gives null.
		if (index >= 0 && index < getItemsCount()) {
			if (convertView == null) {
				convertView = getView(itemResourceId, parent);
			}
			TextView textView = getTextView(convertView, itemTextResourceId);
			if (textView != null) {
				CharSequence text = getItemText(index);
				// A null text from the subclass is shown as empty, so a recycled view never keeps
				// the previous item's text.
				textView.setText(text == null ? "" : text);
				// Only text views the adapter builds itself are styled. Inflated layouts keep the
				// look their resource defines.
				if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
					configureTextView(textView);
				}
			}
			return convertView;
		}
		return null;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getView(itemResourceId, parent);
		}
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			textView.setText("");
		}
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (datasetObservers == null) {
			datasetObservers = new LinkedList<DataSetObserver>();
		}
		datasetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (datasetObservers != null) {
			datasetObservers.remove(observer);
		}
	}

	/**
	 * 自己生成的 TextView：居中、单行、默认颜色和字号
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		view.setLines(1);
	}

	private TextView getTextView(View view, int textResource) {
		// With no text id the item view itself must be a TextView. If it is not, null is returned
		// and the caller leaves the view's text untouched.
		if (textResource == NO_RESOURCE && view instanceof TextView) {
			return (TextView) view;
		} else if (textResource != NO_RESOURCE) {
			return (TextView) view.findViewById(textResource);
		}
		return null;
	}

	private View getView(int resource, ViewGroup parent) {
		if (resource == TEXT_VIEW_ITEM_RESOURCE) {
			return new TextView(context);
		} else if (resource == NO_RESOURCE) {
			return null;
		}
		return inflater.inflate(resource, parent, false);
	}
}
