/*
 * Mutable holder for one video's size, title, path, duration and ID.
 */
package com.hd.androd.domain;

/**
 * 视频实体类
 */
public class VideoEntity {
	public int size;
	public String title;
	public String filePath;
	public int duration;
	public int ID;

}
