/*
 * Lists friends with avatar and name, and acts as a SectionIndexer keyed by each friend's sort
 * letter. getView asks getSectionForPosition for the row's letter code and getPositionForSection
 * for the first row with that letter, and shows the letter header only when the two agree. The
 * list is expected to be sorted by letter already, since headers are placed by first occurrence.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hd.androd.domain.FriendsInfo;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;

import java.util.List;

/**
 * 按拼音首字母排好序的好友列表，每个字母的第一位好友上面显示该字母
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {

	private List<FriendsInfo> list;
	private Context mContext;

	public SortAdapter(Context mContext, List<FriendsInfo> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		FriendsInfo mContent = list.get(position);
		// The three child views are found once per inflated row and kept in a ViewHolder set as
		// the tag, so recycled rows skip the lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_friendslist, null);
			viewHolder.ivHead = (RoundConnerImage) convertView.findViewById(R.id.iv_user_icon);
			viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.username);
			viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 该字母第一次出现的位置显示字母
		int section = getSectionForPosition(position);
		// Example: the letters "A", "A", "B" give section 65 for row 1, whose first match is row
		// 0, so row 1 hides its header while rows 0 and 2 show theirs.
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		ApplicationContext.imageLoader.displayImage(mContent.getAvater(), viewHolder.ivHead, ApplicationContext.options, null);
		viewHolder.tvUsername.setText(mContent.getUserName());
		return convertView;
	}

	final class ViewHolder {
		RoundConnerImage ivHead;
		TextView tvLetter;
		TextView tvUsername;
	}

	/**
	 * 该位置好友首字母的 char 值，如 'A' 为 65，'#' 为 35
	 */
	public int getSectionForPosition(int position) {
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 第一个首字母为 section 的好友位置，没有则为 -1
	 */
	public int getPositionForSection(int section) {
		// A linear scan from the top on each call, comparing the upper-cased first letter with
		// section.
		for (int i = 0; i < getCount(); i++) {
			char firstChar = list.get(i).getSortLetters().toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
