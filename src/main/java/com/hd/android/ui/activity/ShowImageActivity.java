/*
 * Shows a swipeable, zoomable gallery of the images listed in a JSON array from the launching
 * Intent's "photo" extra, starting at the "index" extra, and saves the current image on request.
 * onCreate parses the array and creates the shared display options, then loadingImages builds one
 * page per entry, each with its own asynchronous load and spinner, and wires the pager to an
 * "n/total" counter. save takes the current page's URL unchanged and passes it to downloadImage;
 * ImageResponseHandler runs the progress dialog and forwards the bytes to saveFileByBytes, which
 * writes them into ApplicationContext.IMAGES_DIR.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.ViewPagerAdapter;
import com.hd.android.ui.view.AppProgressDialog;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.StrUtil;
import com.hd.android.util.photoview.PhotoView;
import com.hd.android.util.photoview.PhotoViewAttacher;
import com.hd.android.util.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowImageActivity extends Activity {

	ViewPager imagePages;
	/**
	 * Stays null until onCreate; replaced with an empty array when the extra cannot be parsed,
	 * which turns save into a no-op.
	 */
	JSONArray photoArray = null;
	DisplayImageOptions options;
	private TextView tvImageCurrentIndex;
	private Button btnSave;
	public void back(View v) {
		finish();
	}

	
	public void save(View v) {
		if (photoArray != null && photoArray.length() > 0) {
			try {
				// The pager position equals the array index because pages are added in array
				// order.
				String url   = photoArray.getJSONObject(imagePages.getCurrentItem()).getString("url");
				// The file name is the URL's last path segment with its slash, e.g. ".../p/b.jpg"
				// becomes IMAGES_DIR + "/b.jpg"; saving the same image twice overwrites it.
				downloadImage(url, ApplicationContext.IMAGES_DIR+url.substring(url.lastIndexOf("/")));

			} catch (JSONException e) {
				ApplicationContext.showToatWithShort("图片错误，保存失败");
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_images);
		
		imagePages        = (ViewPager) findViewById(R.id.pager);
		tvImageCurrentIndex  = (TextView) findViewById(R.id.tv_image_current_index);
		btnSave              = (Button) findViewById(R.id.btn_save);
		// Must exist before any download, as ImageResponseHandler shows and dismisses it; it
		// cannot be cancelled, so it stays up until the request ends.
		pd = new AppProgressDialog(this);
		pd.setMessage("正在保存中……");
		pd.setCancelable(false);
		try {
			photoArray = new JSONArray(getIntent().getStringExtra("photo"));
			if (photoArray != null && photoArray.length() > 0) {
				options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(false)
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.NONE_SAFE)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(500))
				.build();
				// A JSONException from any entry is caught below and the save button stays hidden.
				loadingImages(photoArray,getIntent().getIntExtra("index", 0));
				btnSave.setVisibility(View.VISIBLE);
			}
		}catch (JSONException e) {
			// With an empty array the guards in save stop any download.
			photoArray = new JSONArray();
		}
		
	}
	
	private ViewPagerAdapter adapter;
	private void loadingImages(JSONArray photoArray,int index) throws JSONException {
		for (int i = 0; i < photoArray.length(); i++) {
			// Each page gets its own layout, image view and spinner, captured by that page's
			// listener.
			final View photoViewLayout = getLayoutInflater().inflate(R.layout.item_pager_image, null);
			final PhotoView imageView  = (PhotoView) photoViewLayout.findViewById(R.id.image);
			final ProgressBar spinner  = (ProgressBar) photoViewLayout.findViewById(R.id.loading);
			ImageLoader imageLoader    = ImageLoader.getInstance();
			// The URL is used exactly as given, the same one save downloads.
			final String imageUrl      = photoArray.getJSONObject(i).getString("url");
			imageLoader.displayImage(imageUrl, imageView, options,new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					// All failure types are handled alike by hiding the spinner.
					switch (failReason.getType()) {
					default:
						spinner.setVisibility(View.GONE);
						break;
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);	
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			// attaches zoom handling to the image view
			new PhotoViewAttacher(imageView);
			views.add(photoViewLayout);
		}
		if (views.size() > 0) {
			adapter  = new ViewPagerAdapter(getApplicationContext(), views);
			imagePages.setAdapter(adapter);
			imagePages.setCurrentItem(index);
			// The label shows a one-based position, e.g. index 0 with 4 pages is built from 1, "/"
			// and 4.
			tvImageCurrentIndex.setText(StrUtil.appendString(index+1,"/",views.size()));
			imagePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int index) {
					// Updates the same counter whenever the user swipes to another page.
					tvImageCurrentIndex.setText(StrUtil.appendString(index+1,"/",views.size()));
				}

				@Override
				public void onPageScrolled(int index, float interval,
						int pxInterval) {
				}

				@Override
				public void onPageScrollStateChanged(int index) {
				}
			});
		}
	}
	
	private AppProgressDialog pd;
	private AsyncHttpClient mHttpc = HttpUtil.getClient();
	/**
	 * Filled by loadingImages; its order must match photoArray for save to pick the right URL.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	String[] allowedContentTypes = new String[] {"image/png", "image/jpeg"};
	/**
	 * Binds a save path to one download; its callbacks drive the dialog and the file write.
	 */
	public class ImageResponseHandler extends BinaryHttpResponseHandler{
		
		private String mSavePath;
		public ImageResponseHandler(String savePath) {
			this.mSavePath = savePath; 
		}
		
		@Override
		public void onSuccess(byte[] binaryData) {
			// The dialog closes before the bytes are written and the result toast is shown.
			pd.dismiss();
			saveFileByBytes(binaryData, mSavePath);
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			pd.dismiss();
			ApplicationContext.showToatWithShort("保存失败，请重试");
		}
		
		@Override
		public void onStart() {
			super.onStart();
			pd.show();
		}
		
	}
	
	public void downloadImage(String url,String savePath)
	{
		// Asynchronous; the result arrives later through the handler's callbacks.
		mHttpc.get(url, new ImageResponseHandler(savePath));
	}
	
	public void saveFileByBytes(byte[] b, String outputFile) {
		BufferedOutputStream stream = null;
		try {
			 try {
				File file   = new File(ApplicationContext.IMAGES_DIR);
				// Makes the target directory and any missing parents before the file is opened.
				if (file != null && (!file.exists()))
					file.mkdirs();
				File outref = new File(outputFile);
				// Opening the stream truncates any file already at this path.
				FileOutputStream fstream = new FileOutputStream(outref);
				stream = new BufferedOutputStream(fstream);
				stream.write(b);
				stream.flush();
				ApplicationContext.showToatWithShort("保存成功");
			} catch (Exception ex) {
				ex.printStackTrace();
				ApplicationContext.showToatWithShort("保存失败");
			} finally {
				// Closing in finally releases the file even when writing fails; an IOException
				// from close is only logged by the outer catch.
				if (stream != null)
					stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
