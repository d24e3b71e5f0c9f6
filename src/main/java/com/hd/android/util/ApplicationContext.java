/*
 * Application subclass set up once per process in onCreate: it picks cache and save directories,
 * configures the image loader with shared display options and a disk cache, and initialises the
 * chat SDK. It keeps itself in a static field so static helpers for toasts, the keyboard, version
 * name and screen state can reach a Context. It also holds in-memory unread counters and a list of
 * post ids with new replies. Static members are only set once onCreate has run.
 */
package com.hd.android.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.chat.EMChat;
import com.hd.android.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局Application：图片加载、聊天SDK初始化、全局提示和未读计数
 */
public class ApplicationContext extends Application {

	/**
	 * Set in onCreate; getInstance and the helpers that use it return or touch null before that.
	 */
	private static ApplicationContext instance;

	public static ImageLoader imageLoader;
	public static DisplayImageOptions options;
	/** 图片缓存目录（无结尾斜杠） */
	public static String CACHE_DIR;
	/** 保存图片目录（无结尾斜杠） */
	public static String IMAGES_DIR;

	private String userName;
	private String password;
	/** 生意圈未读消息数 */
	private int syqUnreadCount;
	/** 新粉丝数 */
	private int fensiUnreadCount;
	/** 有新回复的帖子id */
	private List<String> tieZiIds = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Falls back to internal storage when external storage is unavailable and
		// getExternalCacheDir returns null; the same holds for the files directory below.
		File cacheRoot = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		CACHE_DIR = new File(cacheRoot, "images").getAbsolutePath();
		File filesRoot = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
		IMAGES_DIR = new File(filesRoot, "HDNetImages").getAbsolutePath();
		// Created up front because the image disk cache is rooted there.
		new File(CACHE_DIR).mkdirs();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_empty)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(new File(CACHE_DIR)))
				.defaultDisplayImageOptions(options)
				.build();
		// The loader must be initialised before any display call; imageLoader is a shortcut to the
		// same singleton.
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();

		EMChat.getInstance().init(this);
	}

	public static ApplicationContext getInstance() {
		return instance;
	}

	public static void showToatWithShort(final String msg) {
		// Toasts are shown on the main thread; calls from other threads are posted to the main
		// looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showToast(msg);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showToast(msg);
				}
			});
		}
	}

	private static void showToast(String msg) {
		Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
	}

	/** 关闭软键盘 */
	public static void closeKeybord(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** 打开软键盘 */
	public static void openKeybord(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/** 当前版本名 */
	public static String getVersionName() {
		// Returns an empty string if the package cannot be found.
		try {
			return instance.getPackageManager().getPackageInfo(
					instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 屏幕是否亮着 */
	@SuppressWarnings("deprecation")
	public static boolean screenIsOn() {
		PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getSyqUnreadCount() {
		return syqUnreadCount;
	}

	/** 收到一条生意圈消息 */
	public void addSyqUnread() {
		// Counters live only in memory and start at 0 on each process start.
		syqUnreadCount++;
	}

	/** 生意圈消息已读 */
	public void syqReaded() {
		syqUnreadCount = 0;
	}

	/** 收到一个新粉丝 */
	public void addFensiUnread() {
		fensiUnreadCount++;
	}

	/** 新粉丝已查看 */
	public void fensiReaded() {
		fensiUnreadCount = 0;
	}

	/**
	 * Returns the stored list itself, so callers' changes alter it.
	 */
	public List<String> getTieZiIds() {
		return tieZiIds;
	}

	/** 帖子有新回复 */
	public void addTieZiId(String id) {
		// Keeps ids unique; adding one twice has no effect.
		if (!tieZiIds.contains(id)) {
			tieZiIds.add(id);
		}
	}

	public void deleteTieZiId(String id) {
		// Removes the first matching id; since addTieZiId keeps ids unique, this clears it
		// entirely.
		tieZiIds.remove(id);
	}
}
