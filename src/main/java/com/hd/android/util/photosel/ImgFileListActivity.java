/*
 * Image picker screen built entirely in code. onCreate reads maxSel from the launching intent,
 * loads the path of each existing image from the media store newest first, and shows the images in
 * a list of thumbnail, file name and checkbox. Tapping a row toggles its path in selected, up to
 * maxSel, and each change redraws the list and relabels the confirm button. Confirming returns the
 * selected paths with RESULT_OK; the back button finishes without setting a result, which the
 * caller receives as canceled.
 */
package com.hd.android.util.photosel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DipUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 从相册选图：列出手机里的图片，最多选 maxSel 张，
 * 确定后以 ArrayList<String> 路径列表放在 "dataList" 里返回。
 */
public class ImgFileListActivity extends Activity {

	/**
	 * Cap on selections; it is 1 when the intent has no maxSel extra.
	 */
	private int maxSel;
	/**
	 * Image paths in query order; adapter positions index straight into this list.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Chosen paths in tap order; this same list is what sure() sends back.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	/**
	 * Kept as a field because updateSureButton relabels it after each toggle.
	 */
	private Button btnSure;
	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		maxSel = getIntent().getIntExtra("maxSel", 1);
		// Images load before any view is built because the layout picks between the empty message
		// and the list from this result.
		loadImages();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		Button btnBack = new Button(this);
		btnBack.setText("返回");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = new TextView(this);
		tvTitle.setText("选择图片");
		tvTitle.setTextSize(18);
		tvTitle.setGravity(Gravity.CENTER);
		btnSure = new Button(this);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sure();
			}
		});
		bar.addView(btnBack);
		// Zero width with weight 1 lets the title take the space between the two buttons.
		bar.addView(tvTitle, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(btnSure);
		root.addView(bar);

		// With no images the adapter stays null; toggle is reached only from list clicks, so it
		// never uses the null adapter.
		if (images.isEmpty()) {
			TextView tvEmpty = new TextView(this);
			tvEmpty.setText("手机里没有图片");
			tvEmpty.setGravity(Gravity.CENTER);
			root.addView(tvEmpty, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		} else {
			ListView listView = new ListView(this);
			adapter = new ImageAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					toggle(images.get(position));
				}
			});
			// Zero height with weight 1 lets the list fill the space under the bar.
			root.addView(listView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		setContentView(root);
		// Sets the starting label, e.g. 确定(0/3) when maxSel is 3, and keeps the button disabled
		// until something is picked.
		updateSureButton();
	}

	/** 查询媒体库里的全部图片，新的在前 */
	private void loadImages() {
		// Without permission to read storage the query throws SecurityException; a toast is shown
		// and the list stays empty.
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " desc");
		} catch (SecurityException e) {
			ApplicationContext.showToatWithShort("没有读取图片的权限");
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows with no path, or whose file no longer exists, are skipped, so the list
				// holds only files present on disk.
				if (path != null && new File(path).exists()) {
					images.add(path);
				}
			}
			cursor.close();
		}
	}

	private void toggle(String path) {
		// Deselecting works even at the cap; the cap only blocks adding.
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxSel) {
			// At the limit the tap is refused with a toast, and nothing is redrawn.
			ApplicationContext.showToatWithShort("最多选择" + maxSel + "张图片");
			return;
		} else {
			selected.add(path);
		}
		// Redraws the rows so the checkboxes follow selected, then refreshes the count on the
		// button.
		adapter.notifyDataSetChanged();
		updateSureButton();
	}

	private void updateSureButton() {
		btnSure.setText("确定(" + selected.size() + "/" + maxSel + ")");
		btnSure.setEnabled(!selected.isEmpty());
	}

	private void sure() {
		Bundle bundle = new Bundle();
		// The selected list itself goes under dataList; ArrayList is Serializable, so it can
		// travel in the Bundle.
		bundle.putSerializable("dataList", selected);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}

	/**
	 * Reads straight from images and selected and holds no data of its own.
	 */
	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a row only when no view is recycled, storing its child views in a ViewHolder tag
		 * so later binds skip building.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				LinearLayout row = new LinearLayout(ImgFileListActivity.this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				// 5 dip padding and a 64 dip square thumbnail, e.g. 96 by 96 pixels at density
				// 1.5.
				int pad = DipUtil.dip2px(ImgFileListActivity.this, 5);
				row.setPadding(pad, pad, pad, pad);
				int size = DipUtil.dip2px(ImgFileListActivity.this, 64);
				holder.ivImage = new ImageView(ImgFileListActivity.this);
				holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				row.addView(holder.ivImage, new LinearLayout.LayoutParams(size, size));
				holder.tvName = new TextView(ImgFileListActivity.this);
				holder.tvName.setPadding(pad, 0, pad, 0);
				row.addView(holder.tvName, new LinearLayout.LayoutParams(0,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				holder.cbSel = new CheckBox(ImgFileListActivity.this);
				// The checkbox takes no clicks or focus, so taps reach the ListView's item click,
				// which does the toggling.
				holder.cbSel.setClickable(false);
				holder.cbSel.setFocusable(false);
				row.addView(holder.cbSel);
				convertView = row;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = images.get(position);
			ApplicationContext.imageLoader.displayImage("file://" + path,
					holder.ivImage, ApplicationContext.options);
			holder.tvName.setText(new File(path).getName());
			// Checked state is set on every bind because a recycled row may have shown another
			// path.
			holder.cbSel.setChecked(selected.contains(path));
			return convertView;
		}
	}

	/**
	 * Holds a row's child views and is stored as the row's tag.
	 */
	private static class ViewHolder {
		ImageView ivImage;
		TextView tvName;
		CheckBox cbSel;
	}
}
