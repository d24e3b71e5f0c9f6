package com.hd.android.util;

/**
 * 发布大单时各项的可选值
 */
public class DataForBigDeal {

	/** 类型 */
	public static final String[] TYPE = { "出售", "求购" };

	/** 品牌，选“其他”时手动输入 */
	public static final String[] PRODUCT = { "苹果", "三星", "华为", "小米", "联想",
			"中兴", "酷派", "HTC", "索尼", "诺基亚", "魅族", "OPPO", "vivo", "其他" };

	/** 版本 */
	public static final String[] EDITION = { "国行", "港版", "美版", "日版", "韩版",
			"欧版" };

	/** 有锁无锁（苹果） */
	public static final String[] LOCK = { "无锁", "有锁" };

	/** 内存 */
	public static final String[] VOLUME = { "无", "4G", "8G", "16G", "32G",
			"64G", "128G" };

	/** 成色 */
	public static final String[] QUALITY = { "全新", "99新", "95新", "9成新",
			"8成新", "7成新" };

	/** 城市（按省分组） */
	public static final String[][] CITIES = {
			{ "北京" },
			{ "上海" },
			{ "天津" },
			{ "重庆" },
			{ "广州", "深圳", "东莞", "佛山" },
			{ "杭州", "宁波", "温州" },
			{ "南京", "苏州", "无锡" } };
}
