/*
 * Collects a review for one ordered item and uploads it: the screen is filled from a string map
 * passed as the "data" extra, the user sets two star ratings, types text and attaches up to three
 * images. initUI builds the views and the image-source dialog, regUIEvent records ratings and
 * opens previews, and onActivityResult keeps the shared dataList of image paths in step with the
 * grid adapter, keyed by request codes 0, 1 and 300. submit either posts text alone or first runs
 * HandlerImage to attach the image files, which then calls post.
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
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.android.R;
import com.hd.android.adapter.GridImage2Adapter;
import com.hd.android.ui.view.MyGridView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.hd.android.util.photosel.ImgFileListActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shz.photosel.multiimagechooser.GetImageDialog;
import com.shz.photosel.multiimagechooser.ShowSelectSingleImageActivity;
import com.shz.photosel.util.PictureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushCommentActivity extends SwipeBackBaseActivity {
	private TextView good_name, title, price, tv_num;
	private RatingBar ratingbar, ratingbar2;
	/**
	 * Ordered paths of attached images; the adapter shows this same list, so each change is
	 * followed by notifyDataSetChanged, and the path at index i is uploaded as field "qqfile" + (i
	 * + 1).
	 */
	private ArrayList<String> dataList = new ArrayList<String>();
	private GridImage2Adapter gridImageAdapter;
	private MyGridView gvImages;
	private GetImageDialog dialog;
	/**
	 * Cap on attached images, checked in selectimage and passed to the gallery picker as the
	 * number of slots left.
	 */
	private final int MAX = 3;
	private File cameraFile;
	/**
	 * Folder the compressed copy of each camera photo is written to.
	 */
	private String targetPath = Environment.getExternalStorageDirectory()
			.getPath() + "/HDNetTakePhotoCaches/";
	ArrayList<String> ignoreDirsName = new ArrayList<String>();

	private EditText etContent;
	private ImageView image;
	private HashMap<String, String> map = new HashMap<String, String>();

	/**
	 * Both ratings start at 5 and are sent as they are if the user never touches a rating bar.
	 */
	private int all_star = 5;
	private int wu_star = 5;

	@Override
	public void undateUI(Message msg) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void initUI() {
		setContentView(R.layout.activity_push_comment);
		// The map supplies the display fields here and the order, product and SKU ids later used
		// by post; if the extra is absent the cast yields null and the map.get calls below throw.
		map = (HashMap<String, String>) getIntent().getSerializableExtra(
				"data");

		etContent = getEditText(R.id.et_content);
		gvImages = (MyGridView) findViewById(R.id.gv_images);
		image = (ImageView) findViewById(R.id.image);

		good_name = (TextView) findViewById(R.id.good_name);
		title = (TextView) findViewById(R.id.title);
		price = (TextView) findViewById(R.id.price);
		tv_num = (TextView) findViewById(R.id.tv_num);

		ratingbar = (RatingBar) findViewById(R.id.ratingbar);
		ratingbar2 = (RatingBar) findViewById(R.id.ratingbar2);

		ApplicationContext.imageLoader.displayImage(map.get("pic_url"), image,
				ApplicationContext.options);

		good_name.setText(map.get("main_title"));
		title.setText(map.get("value"));
		price.setText("￥" + map.get("price"));
		tv_num.setText("x" + map.get("item_num"));

		// The adapter is handed dataList itself, so additions and removals below show up once the
		// adapter is notified.
		gridImageAdapter = new GridImage2Adapter(PushCommentActivity.this,
				dataList);
		gvImages.setAdapter(gridImageAdapter);
		dialog = new GetImageDialog(this, new GetImageDialog.GetImageCallback() {

			@Override
			public void onTakePhoto() {
				takePhoto();
			}

			@Override
			public void onGetPhoto() {
				Intent intent = new Intent(PushCommentActivity.this,
						ImgFileListActivity.class);
				// Asks the picker only for the slots still free, e.g. with one image attached, 3 -
				// 1 = 2.
				intent.putExtra("maxSel", MAX - dataList.size());
				startActivityForResult(intent, 0);
			}
		});

		ignoreDirsName.add("HDNetTakePhotoCaches");
		ignoreDirsName.add("HDNetTakePhotoCache");
		ignoreDirsName.add("TakePhotoCaches");

	}

	public void selectimage(View v) {
		// The count is compared with MAX.
		if (dataList.size() >= MAX) {
			showToatWithShort("最多可选择" + MAX + "张图片");
		} else {
			if(dialog != null)
			dialog.show();
		}
	}
	
	@Override
	public void regUIEvent() {
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Request code 300 opens a single-image preview whose result may carry "del" and
				// the path to remove.
				startActivityForResult(
						new Intent(getApplicationContext(),
								ShowSelectSingleImageActivity.class).putExtra(
								"path", dataList.get(position)), 300);
			}
		});


		ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The float rating is truncated, so 3.5 stars would be stored as 3.
				all_star = (int) rating;
			}
		});

		ratingbar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				wu_star = (int) rating;
			}
		});

	}

	/**
	 * Camera capture needs external storage, so anything other than the mounted state counts as
	 * absent.
	 */
	public static boolean isExitsSdcard() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	private void takePhoto() {
		if (!isExitsSdcard()) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// A millisecond timestamp makes each capture's file name distinct; mkdirs creates the
		// cache folder on first use.
		cameraFile = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ "/HDNetTakePhotoCache/"
				+ System.currentTimeMillis() + ".jpg");
		cameraFile.getParentFile().mkdirs();

		// The camera app writes the full image to cameraFile, and request code 1 routes the result
		// back to the compression step.
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
						MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), 1);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// Picked paths are appended to any images already attached rather than replacing
				// them.
				ArrayList<String> tDataList = (ArrayList<String>) data
						.getExtras().getSerializable("dataList");
				if (tDataList != null) {
					dataList.addAll(tDataList);
					gridImageAdapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == 1) {
			// A cancelled capture deletes the raw file; on success the photo is compressed into
			// targetPath and the compressed copy's path, not cameraFile, is added.
			if (cameraFile != null && cameraFile.exists())
				if (resultCode != RESULT_OK) {
					cameraFile.delete();
				} else {
					try {
						File targerFile = new File(
								Environment.getExternalStorageDirectory()
										.getPath() + "/TakePhotoCaches/");
						if (!targerFile.exists()) {
							targerFile.mkdirs();
						}
						String path = PictureUtil.compressImage(
								getApplicationContext(), cameraFile,
								targetPath, 60, true);
						dataList.add(path);
						gridImageAdapter.notifyDataSetChanged();
					} catch (FileNotFoundException e) {
						Toast.makeText(getApplicationContext(), "文件不存在，处理失败",
								Toast.LENGTH_SHORT).show();
					}
				}
		} else if (requestCode == 300) {
			if (resultCode == RESULT_OK) {
				boolean isDel = data.getBooleanExtra("del", false);
				if (isDel) {
					// Removal matches by string equality, so only the first entry equal to the
					// returned path is dropped.
					dataList.remove(data.getStringExtra("path"));
					gridImageAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * params may already carry the image files from HandlerImage; the user, token, order
	 * identifiers and ratings are added to it before sending.
	 */
	private void post(final RequestParams params) {
		params.put("user_name",
				PreferenceUtil.getStringValue(getApplicationContext(),
						"username"));
		params.put("content", TextUtil.getEditText(etContent));
		params.put("token",
				PreferenceUtil.getStringValue(PushCommentActivity.this, "token"));
		params.put("order_no", map.get("order_no"));
		params.put("product_id", map.get("product_id"));
		params.put("sku_id", map.get("sku_id"));
		params.put("user_avatar", PreferenceUtil.getStringValue(
				getApplicationContext(), "avatar"));

		// Ratings are sent as strings, e.g. 4 becomes "4".
		params.put("rating", all_star + "");
		params.put("exp_rating", wu_star + "");

		HttpUtil.getClient().post(
				"https://mall.shop.example/api/account/order/upload_rev?&v=3.0.2&p=android",
				params,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						// The progress dialog opened here is closed in onFinish, which runs after
						// success and after failure.
						showProgressDialog("发布评论中,请稍后……", true);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						// On a network or parse failure the exception text itself is shown to the
						// user.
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
							try {
								// Only a "code" of "1" counts as success and closes the screen;
								// otherwise the server's message is shown to the user as a toast.
								if (response.getString("code").equals("1")) {
									showToatWithShort("发布成功");
									PushCommentActivity.this.finish();
								} else {
									showToatWithShort(response
											.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Reads a whole file into memory in 1000-byte chunks; on a missing file or read error it
	 * prints the trace and returns null.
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

	// 提交评论
	public void submit(View v) {
		// At least text or one image is required; with any image the files are attached on a
		// background thread first, otherwise the text is posted straight away.
		if (!TextUtil.checkIsInput(etContent) && dataList.size() < 1) {
			showToatWithShort("请输入内容或选择图片");
		} else if (dataList.size() > 0) {
			new HandlerImage().execute();
		} else {
			post(new RequestParams());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the upload parameters off the UI thread, then hands them to post on the UI thread.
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
				// Entries whose path contains "camera_default" are skipped but the index still
				// advances, so numbering can have gaps, e.g. skipping index 1 yields qqfile1 and
				// qqfile3.
				if (!dataList.get(i).contains("camera_default")) {
					try {
						p.put("qqfile" + (i + 1), new File(dataList.get(i)));
					} catch (FileNotFoundException e) {
						// A file that cannot be found is left out and the upload still goes ahead
						// with the rest.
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
			// This task's dialog is dismissed before post opens its own progress dialog for the
			// upload.
			post(param);
		}
	}
}
