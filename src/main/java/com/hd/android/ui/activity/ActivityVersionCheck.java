/*
 * Asks the server whether a newer app version exists as soon as the screen opens, and lets the
 * user download and install it. checkVersion posts the current version name and, on status 1,
 * stores the download URL and enables the button. download then starts downLoadApk, whose worker
 * thread fetches the file while driving the progress bar, verifies it and sends handler messages
 * with the codes undateUI switches on, which become button text and toasts, before launching the
 * installer.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DownloadManager;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * check version and download
 * 
 *
 */
public class ActivityVersionCheck extends SwipeBackBaseActivity {
	public static final int GET_UNDATAINFO_ERROR = 0x01;
	public static final int DOWN_ERROR = 0x02;
	public static final int DOWN_FINISH = 0x03;

	ProgressBar pb;
	RequestParams params = new RequestParams();
	/**
	 * Stays empty until the server reports status 1; download refuses to start while it is empty.
	 */
	String downloadUrl="";

	@Override
	public void initUI() {
		setContentView(R.layout.activity_version_check);
		pb=(ProgressBar) findViewById(R.id.pb_download);
		checkVersion();
	}

	@Override
	public void regUIEvent() {
	}


	@Override
	public void undateUI(Message msg) {
		switch (msg.what) {
		case GET_UNDATAINFO_ERROR:// 服务器数据异常
			showToatWithShort("获取服务器更新信息失败");
			break;
		case DOWN_ERROR:// 下载apk失败
			showToatWithShort("下载新版本失败");
			// A failed download re-enables the button so the user can retry.
			aq.id(R.id.btn_version).text("下载最新版本");
			aq.id(R.id.btn_version).enabled(true);
			break;
		case DOWN_FINISH://下载完成
			aq.id(R.id.btn_version).text("下载完成");
			break;
		default:
			break;
		}

	}

	public void download(View v){
		if(downloadUrl.equals("")){
			showToatWithShort("下载出错，无效的URL");
		}else{
			aq.id(R.id.btn_version).text("正在下载最新版本");
			aq.id(R.id.btn_version).enabled(false);
			aq.id(pb).visibility(View.VISIBLE);
			downLoadApk(downloadUrl);
		}
	}

	public void checkVersion() {
		params.put("vie", ApplicationContext.getVersionName());
		HttpUtil.getClient()
				.post("http://api.app-server.example/app.php?op=vietion&act=updatevie",params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort(e.toString());
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if(null != response){
							try {
								if(response.getString("code").equals("1")){
									JSONObject data=response.getJSONObject("data");
									// Status -1 disables the button as up to date and status 1
									// enables downloading; any other status, or a code other than
									// 1, leaves the button as the layout defined it.
									if(data.getString("status").equals("-1")){
										aq.id(R.id.btn_version).text("已是最新版本");
										aq.id(R.id.btn_version).enabled(false);
									}else if(data.getString("status").equals("1")){
										aq.id(R.id.btn_version).text("下载最新版本");
										downloadUrl=data.getString("url");
										aq.id(R.id.btn_version).enabled(true);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showToatWithShort("数据错误");
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});

	}

	/**
	 * 下载apk
	 */
	protected void downLoadApk(final String downloadUrl) {
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownloadManager.getFileFromServer(downloadUrl, pb);
					// The file is installed only when its package name and signer set match the
					// running app; otherwise the button shows the failed-download state.
					if (!isSignedLikeInstalledApp(file)) {
						handler.sendEmptyMessage(DOWN_ERROR);
						return;
					}
					handler.sendEmptyMessage(DOWN_FINISH);
					// Waits so the completed text is visible before the installer takes over.
					sleep(1500);
					// 安装apk
					installApk(file);

				} catch (Exception e) {
					handler.sendEmptyMessage(DOWN_ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 校验apk与当前应用包名及签名一致
	 */
	private boolean isSignedLikeInstalledApp(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			// Signatures are compared as sets, so order does not matter but every signer must
			// match: an archive with the same package name and one differing signer returns false.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 安装apk
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
