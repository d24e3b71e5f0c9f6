/*
 * Orders FriendsInfo by sort letter, with "@" before every other letter and "#" after, and
 * compares the remaining letters as strings.
 */
package com.hd.android.util;

import com.hd.androd.domain.FriendsInfo;

import java.util.Comparator;

/**
 * 按首字母排序好友，“@”在最前，“#”在最后
 */
public class PinyinComparator implements Comparator<FriendsInfo> {

	@Override
	public int compare(FriendsInfo o1, FriendsInfo o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		if (l1.equals(l2)) {
			return 0;
		} else if (l1.equals("@") || l2.equals("#")) {
			return -1;
		} else if (l1.equals("#") || l2.equals("@")) {
			return 1;
		}
		return l1.compareTo(l2);
	}
}
