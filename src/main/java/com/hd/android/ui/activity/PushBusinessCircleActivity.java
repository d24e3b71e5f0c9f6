/*
 * Composes a post made of text, an optional location and up to MAX images. dataList holds the
 * image paths plus the marker "camera_default", which the grid shows as an add tile. The marker is
 * kept last, and only while the list has fewer than MAX entries. The gallery picker, the camera
 * and the single-image preview each report back through onActivityResult, which adjusts the list,
 * re-places the marker and refreshes the adapter. push either posts the text directly or first
 * compresses the images in HandlerImage. On code "1" the server's new record is returned to the
 * caller in the result intent.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.hd.android.R;
import com.hd.android.adapter.GridImageAdapter;
import com.hd.android.ui.view.MyGridView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.BaiduLocation;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.StrUtil;
import com.hd.android.util.TextUtil;
import com.hd.android.util.photosel.ImgFileListActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shz.photosel.multiimagechooser.GetImageDialog;
import com.shz.photosel.multiimagechooser.ShowSelectSingleImageActivity;
import com.shz.photosel.util.PictureUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBusinessCircleActivity extends SwipeBackBaseActivity {
	private EditText etContent;
	private TextView tvLocation;
	/**
	 * Sent as addres. It is cleared at the start of each lookup, so a failed lookup sends an empty
	 * string.
	 */
	private String locationStr = "";
	private MyGridView gvImages;
	/**
	 * Image paths in display order, with the "camera_default" marker at the end while there is
	 * room for more.
	 */
	private ArrayList<String> dataList = new ArrayList<String>();
	/**
	 * Counts the marker too. Below nine entries the marker is appended, so the list holds up to
	 * nine images.
	 */
	private final int MAX = 9;

	private File cameraFile;

	private GridImageAdapter gridImageAdapter;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_push_business_circle);
		etContent = getEditText(R.id.et_content);
		tvLocation = getTextView(R.id.tv_location);

		gvImages = (MyGridView) findViewById(R.id.gv_images);
		// Starts with only the marker, so the grid first shows just the add tile.
		dataList.add("camera_default");

		gridImageAdapter = new GridImageAdapter(this, dataList);
		gvImages.setAdapter(gridImageAdapter);

		dialog = new GetImageDialog(this, new GetImageDialog.GetImageCallback() {
			@Override
			public void onTakePhoto() {
				takePhoto();
			}

			@Override
			public void onGetPhoto() {
				Intent intent = new Intent(PushBusinessCircleActivity.this,
						ImgFileListActivity.class);
				// Remaining picks allowed. For example, three photos plus the marker give a size
				// of 4, so 9 - 4 + 1 = 6.
				intent.putExtra("maxSel", MAX - dataList.size()
						+ (dataList.contains("camera_default") ? 1 : 0));
				startActivityForResult(intent, 0);
			}
		});

		// Names of this screen's own capture and compression folders, collected in ignoreDirsName.
		ignoreDirsName.add("HDNetTakePhotoCaches");
		ignoreDirsName.add("HDNetTakePhotoCache");
		ignoreDirsName.add("TakePhotoCaches");
	}

	/**
	 * Blocks a second lookup while one is running. The callback clears it whether or not the
	 * lookup succeeded.
	 */
	boolean isLocation;

	public void locaion(View v) {
		if (!isLocation) {
			isLocation = true;
			tvLocation.setText("正在定位");
			locationStr = "";
			BaiduLocation.location(getApplicationContext(),
					new BaiduLocation.OnLocation() {
						@Override
						public void onResult(BDLocation location) {
							isLocation = false;
							if (location != null) {
								locationStr = StrUtil.appendString(new String[] { location
										.getAddrStr() });
								tvLocation.setText(locationStr);
							} else {
								tvLocation.setText("定位失败");
							}
						}
					});
		}
	}

	@Override
	public void regUIEvent() {
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// The marker tile opens the choice between camera and gallery. A real image opens
				// its preview, whose result may ask for deletion.
				if (dataList.get(position).equals("camera_default")) {
					if (dialog != null) {
						dialog.show();
					}
				} else {
					startActivityForResult(
							new Intent(getApplicationContext(),
									ShowSelectSingleImageActivity.class)
									.putExtra("path", dataList.get(position)),
							UPDATEIMG_FLAG);
				}
			}
		});
	}

	public static boolean isExitsSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private void takePhoto() {
		if (!isExitsSdcard()) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// 用于保存调用相机拍照后所生成的文件
		cameraFile = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/HDNetTakePhotoCache/"
				+ System.currentTimeMillis() + ".jpg");
		// 必须确保文件夹路径存在，否则拍照后无法完成回调
		cameraFile.getParentFile().mkdirs();
		// EXTRA_OUTPUT makes the camera write the full image to cameraFile. The result arrives
		// under PHOTOZOOM_PHOTO.
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraFile)),
				PHOTOZOOM_PHOTO);
	}

	final int PHOTOZOOM_PHOTO = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result: a "dataList" extra of newly picked paths.
		if (requestCode == 0) {// 图片浏览返回
			if (resultCode == RESULT_OK) {
				final ArrayList<String> tDataList = (ArrayList<String>) data
						.getExtras().getSerializable("dataList");
				if (tDataList != null) {
					// The marker is removed before appending, so it can be put back last when
					// there is room.
					dataList.remove("camera_default");
					dataList.addAll(tDataList);
					if (dataList.size() < MAX) {
						dataList.add("camera_default");
					}

					gridImageAdapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == PHOTOZOOM_PHOTO) {// 拍照返回
			// Runs only if a capture was started and the file exists.
			if (cameraFile != null && cameraFile.exists()) {
				if (resultCode == RESULT_OK) {// 拍照成功
					try {
						File targerFile = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "/TakePhotoCaches/");
						if (!targerFile.exists()) {
							targerFile.mkdirs();
						}

						// Compresses the capture into targetPath at quality 60. The returned path,
						// not cameraFile, is what the grid and upload use.
						String path = PictureUtil.compressImage(
								getApplicationContext(), cameraFile,
								targetPath, 60, true);

						dataList.add(path);
						if (dataList.contains("camera_default")) {
							dataList.remove("camera_default");
						}

						if (dataList.size() < MAX) {
							dataList.add("camera_default");
						}

						gridImageAdapter.notifyDataSetChanged();
					} catch (FileNotFoundException e) {
						Toast.makeText(getApplicationContext(), "文件不存在，处理失败",
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else {// 拍照失败
					// A cancelled capture deletes the file that was reserved for it.
					cameraFile.delete();
				}
			}

		} else if (requestCode == UPDATEIMG_FLAG && resultCode == RESULT_OK
				&& data.getBooleanExtra("del", false)) {
			// 照片删除
			dataList.remove(data.getStringExtra("path"));

			if (dataList.contains("camera_default")) {
				dataList.remove("camera_default");
			}

			if (dataList.size() < MAX) {
				dataList.add("camera_default");
			}

			gridImageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds the user id, text and location to param, which may already hold images, and posts the
	 * post.
	 */
	private void post(RequestParams param) {
		param.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));
		param.put("content", TextUtil.getEditText(etContent));
		param.put("addres", locationStr);
		HttpUtil.getClient().post("http://www.market.example/app.php?op=space&act=addspace", param,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("发布信息中,请稍后……", true);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort(e.toString());
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (response != null) {
							// 处理返回数据
							try {
								// Copies the server's data object into a map, but takes content
								// from the local text box. The map is returned under "data".
								if (response.getString("code").equals("1")) {
									JSONObject json = response
											.getJSONObject("data");
									HashMap<String, String> temp = new HashMap<String, String>();
									temp.put("id", json.getString("id"));
									temp.put("photo", json.getString("photo"));
									temp.put("content",
											getEditTextString(etContent));
									temp.put("contents",
											json.getString("contents"));
									temp.put("zancount",
											json.getString("zancount"));
									temp.put("commentcount",
											json.getString("commentcount"));
									temp.put("commentlist",
											json.getString("commentlist"));
									temp.put("addtime",
											json.getString("addtime"));
									temp.put("username",
											json.getString("username"));
									temp.put("avatar",
											json.getString("avatar"));
									temp.put("addres",
											json.getString("addres"));
									temp.put("userid", json.getString("userid"));
									temp.put("zanlist", json.getString("zanlist"));
									temp.put("mobile", json.getString("mobile"));
									temp.put("iszan", json.getString("iszan"));
									temp.put("time", json.getString("time"));
									setResult(
											RESULT_OK,
											getIntent().putExtra("data", temp));
									showToatWithShort("发布成功");
									ApplicationContext.closeKeybord(etContent,
											PushBusinessCircleActivity.this);
									finish();
								} else if (response.getString("code").equals(
										"-1")) {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ApplicationContext.showToatWithShort("JSONException:"
										+ e.toString());
							}
						}
					}
				});
	}

	/**
	 * Reads the whole file in 1000-byte chunks. It returns null if opening or reading throws.
	 */
	private byte[] getBytes(String filePath) {
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	public void push(View v) {
		// A size below 2 means only the marker is present, so a post needs text or at least one
		// image.
		if (!TextUtil.checkIsInput(etContent) && dataList.size() < 2) {
			showToatWithShort("请输入内容或选择图片");
		} else {
			// A size above 1 means at least one image, which must be compressed before posting.
			if (dataList.size() > 1) {
				new HandlerImage().execute();
			} else {
				RequestParams param = new RequestParams();
				post(param);
			}
		}
	}

	/**
	 * Compresses each image off the UI thread and keys it by its list position. For example, [a,
	 * b, marker] gives images0 and images1.
	 */
	class HandlerImage extends AsyncTask<String, Void, RequestParams> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在处理图片,请稍后……", false);
		}

		@Override
		protected RequestParams doInBackground(String... params) {
			RequestParams p = new RequestParams();
			for (int i = 0; i < dataList.size(); i++) {
				if (!dataList.get(i).contains("camera_default")) {
					try {
						p.put("images" + i,
								new ByteArrayInputStream(getBytes(PictureUtil
										.compressImage(
												getApplicationContext(),
												new File(dataList.get(i)),
												targetPath, 60, false))));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			return p;
		}

		@Override
		protected void onPostExecute(RequestParams param) {
			super.onPostExecute(param);
			dimissProgressDialog();
			post(param);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private GetImageDialog dialog;

	/**
	 * Output folder for compressed images, both for camera captures and for uploads.
	 */
	private String targetPath = Environment.getExternalStorageDirectory()
			.getPath() + "/HDNetTakePhotoCaches/";

	/**
	 * Request code for the single-image preview, kept separate from 0 (gallery) and
	 * PHOTOZOOM_PHOTO (camera).
	 */
	private static final int UPDATEIMG_FLAG = 300;

	// 忽略的DIR
	ArrayList<String> ignoreDirsName = new ArrayList<String>();
}
