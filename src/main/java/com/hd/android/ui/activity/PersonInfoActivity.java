/*
 * Shows and edits the signed-in user's profile. initUI posts the stored user id, fills the text
 * views from the reply and keeps the raw data in info. Each et* handler opens an editor screen or
 * the area dialog, and its result comes back through onActivityResult or myCallBack to update a
 * view or one of the id fields. A new avatar comes from the picker (request 0) or the camera
 * (request 1) into dataList. save then posts every field, attaching the avatar file only when a
 * new picture differs from the loaded one.
 */
package com.hd.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.dialog.AlterAreaDialog;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.ListSeletedCallback;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.photosel.ImgFileListActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.shz.photosel.multiimagechooser.GetImageDialog;
import com.shz.photosel.util.PictureUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 修改个人信息
 * 
 */
public class PersonInfoActivity extends SwipeBackBaseActivity {

	private TextView tvDes, tvNick, tvSex, tvHuoDaoNumber, tvArea, tvPhone, tvEmail, tvBrand, tvVersion;
	private AlterAreaDialog aad;
	private RoundConnerImage ivMyIcon;
	/**
	 * The "data" object of the profile reply. It stays null until the load succeeds, and save
	 * compares the chosen picture path against its avatar value.
	 */
	private JSONObject info;
	/**
	 * These are the ids sent by save. They start empty and change only through the area callback
	 * or the brand/version result (request 297).
	 */
	private String cityId = "",brandId = "",versionId = "";
	/**
	 * Holds the loaded avatar URL at first; save overwrites it with the first chosen path. If it
	 * is non-blank after a successful save, it is written to preferences.
	 */
	private String headUrl = ""; 
	//返回的图片路经数据
	private ArrayList<String> dataList = new ArrayList<String>();
	/**
	 * 文件拍照保存路经
	 */
	private File cameraFile;
	/**
	 * Folder that PictureUtil.compressImage writes the compressed camera shot into.
	 */
	private String targetPath = Environment.getExternalStorageDirectory().getPath() + "/HDNetTakePhotoCaches/";
	//更换图片的对话框
	private GetImageDialog dialog;
	//忽略文件夹名称
	ArrayList<String> ignoreDirsName = new ArrayList<String>();
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_person_info);
		
		ivMyIcon = (RoundConnerImage) findViewById(R.id.iv_my_icon);
		tvDes = getTextView(R.id.tv_des);
		tvNick = getTextView(R.id.tv_nick);
		tvSex = getTextView(R.id.tv_sex);
		tvHuoDaoNumber = getTextView(R.id.tv_huodao_number);
		tvArea = getTextView(R.id.tv_area);
		tvPhone = getTextView(R.id.tv_phone);
		tvEmail = getTextView(R.id.tv_email);
		tvBrand = getTextView(R.id.tv_brand);
		tvVersion = getTextView(R.id.tv_version);
		
		RequestParams params = new RequestParams();
		params.put("userid",PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		// Posts only the stored user id; the reply's code and data drive the views below.
		HttpUtil.getClient().post("http://www.sample-host.example/app.php?op=user&act=info", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				// Shown on start and dismissed in onFinish, which runs after either success or
				// failure.
				showProgressDialog("加载中，请稍后", true);
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if (response != null) {
						Log.e("avatar", response.toString());
						// The code is compared as the string "1"; any other code leaves the views
						// unchanged and shows no message.
						if (response.getString("code").equals("1")) {
							info = response.getJSONObject("data");
							headUrl = info.getString("avatar");
							// AQuery loads the avatar URL into the round image with target width
							// 80, falling back to R.drawable.icon.
							aq.id(ivMyIcon).image(info.getString("avatar"),false,true,80,R.drawable.icon);
							ivMyIcon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
							tvDes.setText(info.getString("jianjie"));
							tvHuoDaoNumber.setText(info.getString("userid"));
							tvNick.setText(info.getString("nickname"));
							// A sex value of "1" shows 男; every other value shows 女.
							tvSex.setText(info.getString("sex").equals("1") ? "男" : "女");
							tvArea.setText(info.getString("diqu"));
							tvPhone.setText(info.getString("phone"));
							tvEmail.setText(info.getString("email"));
							tvBrand.setText(info.getString("pinpai"));
							tvVersion.setText(info.getString("banben"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToatWithShort("数据异常");
				} 
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
		});
		//初始化图片对话框
		dialog = new GetImageDialog(this,new ImagePick());
		//添加忽略文件夹名称
		ignoreDirsName.add("HDNetTakePhotoCaches");
		ignoreDirsName.add("HDNetTakePhotoCache");
		ignoreDirsName.add("TakePhotoCaches");
	}

	class ImagePick implements GetImageDialog.GetImageCallback{
		@Override
		public void onTakePhoto() {
			takePhoto();
		}
		@Override
		public void onGetPhoto() {
			//启动图片选择
			Intent intent = new Intent(PersonInfoActivity.this,ImgFileListActivity.class);
			// maxSel 1 limits the picker to one picture; its result arrives in case 0 of
			// onActivityResult.
			intent.putExtra("maxSel", 1);
			startActivityForResult(intent, 0);
		}
	}
	/**
	 * takePhoto 拍照
	 */
	private void takePhoto() {
		if (!isExitsSdcard()) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照",Toast.LENGTH_SHORT).show();
			return;
		}
		//拍照文件保存路径
		cameraFile = new File(Environment.getExternalStorageDirectory().getPath()+"/HDNetTakePhotoCache/",System.currentTimeMillis() + ".jpg");
		//确保拍照的文件存放路径的文件夹存在
		cameraFile.getParentFile().mkdirs();
		// The camera writes straight to cameraFile's URI, and request code 1 routes the result.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
				MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),1);
	}
	
	
	/**
	 * 检查是否存在SDCard
	 * 
	 * @return
	 */
	public static boolean isExitsSdcard() {
		// True only for MEDIA_MOUNTED, so a read-only mount counts as no card.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}
	
	public void save(View v){
		RequestParams params = new RequestParams();
		params.put("userid",PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		try {
			if (dataList.size()>0) {
				headUrl = dataList.get(0);
				// The file is attached only when the profile was loaded and the chosen path
				// differs from its avatar; otherwise img is sent empty.
				if ( info != null && !headUrl.equals(info.get("avatar"))) {
					params.put("img",new File(headUrl));
				}else{
					params.put("img", "");
				}
			}else{
				params.put("img", "");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		params.put("jianjie", tvDes.getText());
		params.put("nickname", tvNick.getText());
		// This is the reverse of the display mapping: 男 becomes "1", and any other text becomes
		// "2".
		params.put("sex", tvSex.getText().equals("男") ? "1" : "2");
		params.put("diqu", cityId);
		params.put("product", brandId);
		params.put("banben", versionId);
		HttpUtil.getClient().post("http://www.sample-host.example/app.php?op=user&act=editinfo", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("加载中，请稍后", true);
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (response !=null) {
					try {
						if ( response.getString("code").equals("1")) {
							// Preferences, including the nickname, are updated only when headUrl
							// is non-blank after a successful save.
							if (!headUrl.trim().equals("")) {
								PreferenceUtil.setBooleanValue(getApplicationContext(), "isImg", true);
								PreferenceUtil.setStringValue(getApplicationContext(), "avatar", headUrl);
								PreferenceUtil.setStringValue(getApplicationContext(), "nickname", tvNick.getText().toString());	
							}
							showToatWithShort("修改成功");
						}else{
							// On a non-"1" code the server's msg text is shown instead.
							showToatWithShort( response.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToatWithShort("数据异常");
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
	
	@Override
	public void regUIEvent() {
	    
	}
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data)
	{
	    // Each request code here matches one launcher: 0 picker, 1 camera, 291 description, 293
	    // nickname, 295 sex, 297 brand and version.
	    switch (requestCode)
		{
		//选择图片的请求码
	    case 0:
	    	if (resultCode == RESULT_OK) {
	    		ArrayList<String> tDataList = (ArrayList<String>)data.getExtras().getSerializable("dataList");
	    		if (tDataList != null) {
	    			// The previous selection is replaced, so save always uses the first path the
	    			// picker returned last.
	    			dataList.clear();
	    			dataList.addAll(tDataList);
	    			if (dataList.size()>0) {
	    				//显示图片
	    				aq.id(R.id.iv_my_icon).image(dataList.get(0),false, true,200,0);
					}
				}
			}
	    	break;
	    //拍照
	    case 1:if(cameraFile!=null&&cameraFile.exists()){
        	// A cancelled capture leaves a file at cameraFile, and it is deleted here.
        	if(resultCode!=RESULT_OK){
        		cameraFile.delete();
				break;
			}
        	try {
        		File targerFile = new File(Environment.getExternalStorageDirectory().getPath() + "/TakePhotoCaches/");
        		if (!targerFile.exists()) {
        			targerFile.mkdirs();
        		}
    			//压缩图片
    			String path = PictureUtil.compressImage(getApplicationContext(), cameraFile , targetPath, 60, true);
    			//压缩完成要添加到返回图片的数据里面
    			dataList.clear();
    			dataList.add(path);
    			if (dataList.size()>0) {
    				//显示图片
    				aq.id(R.id.iv_my_icon).image(dataList.get(0),false, true,200,0);
    			}
			} catch (FileNotFoundException e) {
				Toast.makeText(getApplicationContext(), "文件不存在，处理失败", Toast.LENGTH_SHORT).show();
			}
        }
    	break;
    	//编辑个人信息的情况
	    case 291:
	    	if ( data != null) {
				tvDes.setText(data.getStringExtra("des"));
			}
			break;
	    case 293:
	    	if ( data != null) {
				tvNick.setText(data.getStringExtra("nick"));
			}
			break;
	    case 295:
	    	if ( data != null && data.getStringExtra("sex") != null) {
				// This uses the same "1"-to-男 mapping as the loaded profile.
				tvSex.setText(data.getStringExtra("sex").equals("1") ? "男" : "女");
			}
			break;
	    case 297:	//选择品牌和版本
	    	if (resultCode == RESULT_OK) {
	    		tvBrand.setText(data.getStringExtra("brandText"));
	    		// The ids are kept for save, and the text fields are only for display.
	    		brandId = data.getStringExtra("brand");
	    		tvVersion.setText(data.getStringExtra("versionText"));
	    		versionId = data.getStringExtra("version");
			}
	    	break;
		default:
	        break;
	    }
	}
	
	public void etArea(View v){
		// The dialog is built on first use and reused afterwards.
		if (aad == null) {
			aad = new AlterAreaDialog(this,new myCallBack());
		}
		aad.show();
	}
	
	class myCallBack implements ListSeletedCallback{
		@Override
		public void onSelected(String text,String name) {
			try {
				// The callback text is a JSON string whose "text" is displayed and whose "cid"
				// becomes cityId.
				JSONObject json = new JSONObject(text);
				tvArea.setText(json.getString("text"));
				cityId = json.getString("cid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void changeImage(View v){
		if (dialog != null) {
			dialog.show();
		}
	}
	
	public void etDes(View v){
		// The current description and a title are passed so the editor opens prefilled; its result
		// returns as request 291.
		startActivityForResult(new Intent(getApplicationContext(), ActivityEditDes.class).putExtra("des", tvDes.getText()).putExtra("title", "用户简介"), 291);
	}
	
	public void etNick(View v){
		startActivityForResult(new Intent(getApplicationContext(), ActivityEditUserName.class).putExtra("nick", tvNick.getText()), 293);
	}
	
	public void etSex(View v){
		startActivityForResult(new Intent(getApplicationContext(), ActivityEditSex.class).putExtra("sex", tvSex.getText()), 295);
	}
	
	public void etBrandAndVersion(View v){
		startActivityForResult(new Intent(getApplicationContext(),ActivityBrandAndModel.class), 297);
	}
	
	public void tiezi(View v){
		// Opens the posts screen for the stored user id, without waiting for a result.
		startActivity(new Intent(getApplicationContext(),WDTZActivity.class).putExtra("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid")));
	}
}
