/*
 * Collects a title, body text, category and up to nine pictures, then submits them in one POST.
 * dataList backs the image grid and holds picture paths plus a "camera_default" placeholder, which
 * is kept last while fewer than MAX entries exist. onActivityResult edits that list for three
 * cases: gallery picks (request 0), camera shots (request 1) and preview deletions (request 300).
 * push checks the text fields, then either posts at once or runs HandlerImage to compress the
 * pictures off the main thread before post sends them. initUI must run before regUIEvent, because
 * the click listener uses gvImages and dialog.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.hd.android.R;
import com.hd.android.adapter.GridImageAdapter;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布信息界面
 */
public class PushMMActivity extends SwipeBackBaseActivity{
	
	private GetImageDialog dialog;
	
	private String typeid;
	/**
	 * 分类类型
	 */
	private String typeStr="11";
	private EditText etTitle;
	private EditText etContent;
	RadioGroup rgMain;
	CheckBox ckSync;
	LinearLayout radio;

	
	/**
	 * Shared by the adapter, the grid click handler and the upload; any entry containing "default"
	 * is a placeholder, not a path.
	 */
	private ArrayList<String>dataList = new ArrayList<String>();
	
	private final int MAX=9;
	private File cameraFile;
	private GridImageAdapter gridImageAdapter;
	private MyGridView gvImages;
	/**
	 * Compressed copies are written here, both after a camera shot and again just before upload.
	 */
	private String targetPath = Environment.getExternalStorageDirectory().getPath() + "/HDNetTakePhotoCaches/";
	
	ArrayList<String>ignoreDirsName = new ArrayList<String>();
	/**
	 * Read from the "istucao" extra; when true, the sync box is unchecked and hidden along with
	 * the radio row, so "iss" is sent as "0".
	 */
	private boolean istucao = false;
	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_push_mm);
		typeid = getIntent().getStringExtra("typeid");
		istucao = getIntent().getBooleanExtra("istucao", false);
		radio = getLinearLayout(R.id.radio);
		etTitle = getEditText(R.id.et_title);
		etContent = getEditText(R.id.et_content);
		rgMain = getRadioGroup(R.id.main_radio);
		ckSync = (CheckBox)findViewById(R.id.ck_sync_syq);
		if (istucao) {
			ckSync.setChecked(false);
			ckSync.setVisibility(View.GONE);
			radio.setVisibility(View.GONE);
		}else {
			ckSync.setVisibility(View.VISIBLE);
			radio.setVisibility(View.VISIBLE);
		}
		rgMain.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_cs:
					typeStr="11";
					break;
				case R.id.rb_qg:
					typeStr="12";
					break;
				}
			}
		});
		gvImages = (MyGridView) findViewById(R.id.gv_images);
		// Seeding the placeholder makes an empty grid show the add-picture cell.
		dataList.add("camera_default");
		gridImageAdapter = new GridImageAdapter(this,dataList);
		gvImages.setAdapter(gridImageAdapter);
		dialog = new GetImageDialog(this, new GetImageDialog.GetImageCallback() {
			@Override
			public void onTakePhoto() {
				takePhoto();
			}
			@Override
			public void onGetPhoto() {
				Intent intent = new Intent(PushMMActivity.this,ImgFileListActivity.class);
				// Only real pictures count against the limit; for example, 3 pictures plus the
				// placeholder give maxSel = 9 - 3 = 6.
				intent.putExtra("maxSel", (MAX - getIntentArrayList(dataList).size()));
				PushMMActivity.this.startActivityForResult(intent,0);
			}
		});
		// Index 0 (also the default) checks rb_cs, and the listener sets "11"; index 1 checks
		// rb_qg for "12"; any other value leaves typeStr at "11".
		int index = getIntent().getIntExtra("index", 0);
		if (index == 0) {
			rgMain.check(R.id.rb_cs);
		}else if (index == 1) {
			rgMain.check(R.id.rb_qg);
		}
		
		ignoreDirsName.add("HDNetTakePhotoCaches");
		ignoreDirsName.add("HDNetTakePhotoCache");
		ignoreDirsName.add("TakePhotoCaches");
	}
	
	/**
	 * Builds a new list without the placeholder entries; the argument is not modified.
	 */
	private ArrayList<String> getIntentArrayList(ArrayList<String>dataList){
		ArrayList<String> tDataList = new ArrayList<String>();
		for (String item : dataList) {
			if (!item.contains("default")) {
				tDataList.add(item);
			}
		}
		return tDataList;
	}

	@Override
	public void regUIEvent() {
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The placeholder opens the camera/gallery dialog; a picture opens the preview
				// with request 300, which may report a deletion.
				if (dataList.get(position).equals("camera_default")) {
					if (dialog!=null) {
						dialog.show();
					}
				}else {
					PushMMActivity.this.startActivityForResult(new Intent(getApplicationContext(), ShowSelectSingleImageActivity.class).putExtra("path", dataList.get(position)), 300);
				}
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// The placeholder is removed before appending so it ends up last, and it returns
				// only while under MAX; for example, 2 pictures plus 7 picked gives 9 entries and
				// no placeholder.
				ArrayList<String> tDataList = (ArrayList<String>) data.getExtras().getSerializable("dataList");
				if (tDataList != null) {
					dataList.remove("camera_default");
					dataList.addAll(tDataList);
					if (dataList.size()<MAX) {
						dataList.add("camera_default");
					}
					gridImageAdapter.notifyDataSetChanged();
				}
			}
		}else if (requestCode == 1) {
			// A cancelled capture leaves an unused file, which is deleted; a successful one is
			// compressed into targetPath and the returned path is added.
			if (cameraFile!=null && cameraFile.exists()) {
				if (resultCode != RESULT_OK) {
					cameraFile.delete();
				}else {
					try {
						File targetFile  = new File(Environment.getExternalStorageDirectory().getPath() + "/TakePhotoCaches/");
						if (!targetFile.exists()) {
							targetFile.mkdirs();
						}
						String path = PictureUtil.compressImage(getApplicationContext(), cameraFile, targetPath,60,true);
						dataList.add(path);
						if (dataList.contains("camera_default")) {
							dataList.remove("camera_default");
						}
						if (dataList.size()<MAX) {
							dataList.add("camera_default");
						}
						gridImageAdapter.notifyDataSetChanged();
					} catch (FileNotFoundException e) {
						Toast.makeText(getApplicationContext(), "文件不存在，处理失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}else if (requestCode == 300) {
			if (resultCode == RESULT_OK) {
				// Removing a picture frees a slot, so the placeholder comes back; for example, 9
				// pictures become 8 pictures plus the placeholder.
				if (data.getBooleanExtra("del", false)) {
					dataList.remove(data.getStringExtra("path"));
					if (dataList.contains("camera_default")) {
						dataList.remove("camera_default");
					}
					if (dataList.size()<MAX) {
						dataList.add("camera_default");
					}
					gridImageAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	/**
	 * Reads the whole file into memory in 1000-byte chunks; if an I/O exception occurs, it returns
	 * null.
	 */
	private byte[] getBytes(String filePath){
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

	public void push(View v){
		if(!TextUtil.checkIsInput(etTitle)){
			showToatWithShort("请输入标题");
			etTitle.requestFocus();
		}else if(!TextUtil.checkIsInput(etContent)){
			showToatWithShort("请输入内容");
			etContent.requestFocus();
		}else{
			// With fewer than MAX pictures the placeholder fills one slot, so a size above one
			// means at least one real picture.
			if (dataList.size()>1/*有一张图片以上*/) {
				new HandlerImage().execute();
			}else {
				post(new RequestParams());
			}
		}
	}
	
	/**
	 * Adds the text fields to whatever params the caller passes: image streams from HandlerImage,
	 * or an empty set. A progress dialog stays up from onStart to onFinish.
	 */
	private void post(RequestParams params){
		params.put("uid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("catid",typeStr);
		params.put("title", TextUtil.getEditText(etTitle));
		params.put("content", TextUtil.getEditText(etContent));
		params.put("typeid", typeid);
		params.put("iss", "0");
		// "1" asks for the post to be synced, as chosen by the checkbox.
		if (ckSync.isChecked()) {
			params.put("iss", "1");
		}else {
			params.put("iss", "0");
		}
		
		for (String item : dataList) {
			if (item.contains("camera_default")) {
				continue;
			}
		}
		
		HttpUtil.getClient().post("http://www.app-portal.example/app.php?op=list&act=y_formadd", params,new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("发布信息中,请稍后……", false);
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
				if(response!=null){
					try {
						// Code "1" returns RESULT_OK with the original intent and closes; "-1"
						// shows the server's msg; any other code shows nothing.
						if(response.getString("code").equals("1")){
							showToatWithShort("发布成功");
							setResult(RESULT_OK,getIntent());
							finish();
						}else if(response.getString("code").equals("-1")){
							showToatWithShort(response.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ApplicationContext.showToatWithShort("JSONException:"+e.toString());
					}
				}
			}
		});
	}
	/**
	 * Runs compression in the background; onPostExecute then returns to the UI thread to close the
	 * dialog and call post with the filled params.
	 */
	class HandlerImage extends AsyncTask<String, Void, RequestParams>{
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
						String path = PictureUtil.compressImage(getApplicationContext(), new File(dataList.get(i)), targetPath,60,false);
						// Keys follow grid position, so pictures at positions 0–2 are sent as
						// images0, images1 and images2; a picture whose file is not found is
						// skipped.
						p.put("images"+i,new ByteArrayInputStream(getBytes(path)));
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
	
	/**
	 * Names the file by the current milliseconds under HDNetTakePhotoCache, creating the folder if
	 * needed, and has the camera app write there; the result arrives as request 1.
	 */
	private void takePhoto(){
		if (!isExitsSdcard()) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
		}else {
			cameraFile = new File(Environment.getExternalStorageDirectory().getPath() + "/HDNetTakePhotoCache/" + System.currentTimeMillis() + ".jpg");
			cameraFile.getParentFile().mkdirs();
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), 1);
		}
	}
	
	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	public static boolean isExitsSdcard(){
		/**判断是否插入SD卡*/  
        boolean  sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return sdCardExist;
	}
}
