/*
 * Stand-in for com.shz.photosel.multiimagechooser.GetAllImageForder (an image-picker library that
 * no registry serves): lists the device's image folders (from MediaStore), then the images of the
 * chosen folder; tapping an image selects or unselects it, 完成 returns the selection.
 * Extras in: "dataList" (ArrayList<String> paths already selected), "ignore" (ArrayList<String>
 * folder names not to list). Result: RESULT_OK with "dataList" (ArrayList<String> paths).
 */
package com.shz.photosel.multiimagechooser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetAllImageForder extends Activity {

	private final ArrayList<String> selected = new ArrayList<String>();
	private final Map<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private ListView folderList;
	private GridView imageGrid;
	private TextView title;
	private Button done;
	private int thumbSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		ArrayList<String> ignore = null;
		if (extras != null) {
			ArrayList<String> given = extras.getStringArrayList("dataList");
			if (given != null)
				selected.addAll(given);
			ignore = extras.getStringArrayList("ignore");
		}
		loadFolders(ignore);
		thumbSize = getResources().getDisplayMetrics().widthPixels / 3;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		title = new TextView(this);
		title.setTextSize(18);
		title.setPadding(20, 0, 0, 0);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		done = new Button(this);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("dataList", selected));
				finish();
			}
		});
		bar.addView(done);
		root.addView(bar);

		folderList = new ListView(this);
		final List<String> names = new ArrayList<String>();
		for (Map.Entry<String, List<String>> folder : folders.entrySet()) {
			names.add(new File(folder.getKey()).getName() + "（" + folder.getValue().size() + "）");
		}
		folderList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFolder(new ArrayList<String>(folders.keySet()).get(position));
			}
		});
		root.addView(folderList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		imageGrid = new GridView(this);
		imageGrid.setNumColumns(3);
		imageGrid.setVisibility(View.GONE);
		root.addView(imageGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		title.setText(folders.isEmpty() ? "没有图片" : "选择相册");
		updateDone();
	}

	private void loadFolders(List<String> ignore) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path == null || !new File(path).exists())
					continue;
				File dir = new File(path).getParentFile();
				if (dir == null || (ignore != null && ignore.contains(dir.getName())))
					continue;
				List<String> images = folders.get(dir.getPath());
				if (images == null) {
					images = new ArrayList<String>();
					folders.put(dir.getPath(), images);
				}
				images.add(path);
			}
		} catch (RuntimeException e) {
			// no access to the media store
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void showFolder(String dir) {
		final List<String> images = folders.get(dir);
		title.setText(new File(dir).getName());
		imageGrid.setAdapter(new BaseAdapter() {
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

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(GetAllImageForder.this);
				image.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String path = images.get(position);
				image.setPadding(6, 6, 6, 6);
				image.setBackgroundColor(selected.contains(path) ? Color.parseColor("#FF3F9FE0") : Color.TRANSPARENT);
				loadThumb(image, path);
				return image;
			}
		});
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (!selected.remove(path))
					selected.add(path);
				((BaseAdapter) imageGrid.getAdapter()).notifyDataSetChanged();
				updateDone();
			}
		});
		folderList.setVisibility(View.GONE);
		imageGrid.setVisibility(View.VISIBLE);
	}

	private void loadThumb(final ImageView image, final String path) {
		image.setTag(path);
		image.setImageBitmap(null);
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= thumbSize) {
					sample *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (path.equals(image.getTag()))
							image.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private void updateDone() {
		done.setText("完成(" + selected.size() + ")");
	}

	@Override
	public void onBackPressed() {
		if (imageGrid.getVisibility() == View.VISIBLE) {
			imageGrid.setVisibility(View.GONE);
			folderList.setVisibility(View.VISIBLE);
			title.setText("选择相册");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		decoder.shutdownNow();
		super.onDestroy();
	}
}
