/*
 * A plain holder for one friend's name, id, avatar, phone and the letter the friend list is sorted
 * by. Every field is a string read and written through its own getter and setter, with no checks,
 * so any of them may be null.
 */
package com.hd.androd.domain;

/**
 * 好友信息
 */
public class FriendsInfo {
	private String userName;
	private String userId;
	private String avater;
	private String phone;
	/** 排序用的首字母 */
	private String sortLetters;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAvater() {
		return avater;
	}

	public void setAvater(String avater) {
		this.avater = avater;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
