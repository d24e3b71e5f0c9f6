/*
 * Collects the inputs for a new group and posts them to the server as one multipart request. Each
 * input is gathered by launching another screen or dialog and catching its answer in
 * onActivityResult: a head image from the camera or picker goes into dataList, invited members
 * into members, a description into tv_groupDes and tags into tags. The area dialog and setPublic
 * set the address and visibility directly. create checks these in turn and sends only when all are
 * present, returning RESULT_OK and closing on success.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.dialog.GroupAreaDialog;
import com.hd.android.util.ApplicationContext;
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
 * 创建群组
 */
public class NewGroupActivity extends SwipeBackBaseActivity {

	private static int MAX_MEMBERS = 2000;
	private EditText groupNameEditText, introductionEditText;
	private String[] members;
	private ProgressDialog progressDialog;
	/**
	 * Set by takePhoto before the camera starts. The request 1 result is read only if this file
	 * exists afterwards.
	 */
	private File cameraFile;
	private GetImageDialog dialog;
	/**
	 * The directory that compressed camera photos are written to.
	 */
	private String targetPath = Environment.getExternalStorageDirectory()
			.getPath() + "/HDNetTakePhotoCaches/";
	/**
	 * Paths of the chosen head image. Each picker result replaces the list, and only the first
	 * entry is shown and uploaded.
	 */
	private ArrayList<String> dataList = new ArrayList<String>();
	/**
	 * In create, false sends types "3" and true sends types "2".
	 */
	private boolean ispublic = false;
	private TextView tv_public, tv_private, tv_groupDes, tv_address;
	private String headUrl = "";
	private GroupAreaDialog ad;
	/**
	 * Comma-separated tags returned from GroupTagsActivity. create refuses to post while this is
	 * empty.
	 */
	private String tags = "";

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_newgroup);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_public = (TextView) findViewById(R.id.tv_groupispublic);
		tv_private = (TextView) findViewById(R.id.tv_groupisprivate);
		tv_groupDes = (TextView) findViewById(R.id.tv_groupinfo);
		groupNameEditText = (EditText) findViewById(R.id.edit_groupname);
		// The image dialog offers the camera (request 1) or the in-app picker limited to one image
		// (request 10). Both results arrive in onActivityResult.
		dialog = new GetImageDialog(this,
				new GetImageDialog.GetImageCallback() {
					@Override
					public void onTakePhoto() {
						takePhoto();
					}

					@Override
					public void onGetPhoto() {
						Intent intent = new Intent(NewGroupActivity.this,
								ImgFileListActivity.class);
						intent.putExtra("maxSel", 1);
						startActivityForResult(intent, 10);
					}
				});
	}

	/**
	 * Checks only the name. A blank name opens the AlertDialog activity with a message. Otherwise
	 * the contact picker starts with request 0 and gets the name under the groupId extra.
	 */
	public void save(View v) {
		String st1 = groupNameEditText.getText().toString();
		if (TextUtils.isEmpty(st1)) {
			Intent intent = new Intent(this, AlertDialog.class);
			intent.putExtra("msg", "群组名称不能为空");
			startActivity(intent);
		} else {
			// 选人
			startActivityForResult(
					(new Intent(this, GroupPickContactsActivity.class).putExtra(
							"groupId", st1)), 0);
		}

	}

	@Override
	@SuppressLint("ShowToast")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code belongs to one launcher: 1 is the camera, 10 the image picker, 0 and
		// 11 the contact picker, 291 the description editor and 292 the tag picker.
		switch (requestCode) {
		case 1:
			// If no file exists after the camera returns, nothing is done. A cancelled capture
			// deletes the file the camera may have left.
			if (cameraFile != null && cameraFile.exists()) {
				if (resultCode == RESULT_OK) {
					try {
						File targerFile = new File(Environment
								.getExternalStorageDirectory()
								.getPath()
								+ "/TakePhotoCaches/");
						if (!targerFile.exists()) {
							targerFile.mkdirs();
						}

						// The returned path of the compressed copy, not the raw camera file,
						// becomes the single head image.
						String path = PictureUtil.compressImage(
								getApplicationContext(), cameraFile,
								targetPath, 60, true);
						dataList.clear();
						dataList.add(path);
						if (dataList.size() > 0)
							((AQuery) aq.id(R.id.iv_my_icon)).image(dataList.get(0),
									false, true, 200, 0);
					} catch (FileNotFoundException e) {
						Toast.makeText(getApplicationContext(), "文件不存在，处理失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					cameraFile.delete();
				}
			}
			break;
		case 10:
			if (resultCode == RESULT_OK) {
				// Assumes that an OK result carries a serializable dataList extra.
				ArrayList<String> tDataList = (ArrayList<String>) data
						.getExtras().getSerializable("dataList");
				if (tDataList != null) {
					dataList.clear();
					dataList.addAll(tDataList);
					if (dataList.size() > 0) {
						((AQuery) aq.id(R.id.iv_my_icon)).image(dataList.get(0), false,
								true, 200, 0);
					}
				}
			}
			break;
		case 0:
		case 11:
			if (resultCode == RESULT_OK) {
				// Both contact-picker requests store the chosen ids here. create sends them as
				// fids and refuses when this is null or empty.
				members = data.getStringArrayExtra("newmembers");
			}
			break;
		case 291:
			// Unlike the other cases, this one reads the result whenever an intent came back,
			// whatever the resultCode.
			if (data != null) {
				tv_groupDes.setText(data.getStringExtra("des"));
			}
			break;
		case 292:
			if (resultCode == RESULT_OK) {
				tags = data.getStringExtra("tags");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		// Without mounted external storage there is nowhere to put the photo, so the camera is not
		// started.
		if (!isExitsSdcard()) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// A millisecond timestamp gives each capture its own file name. The parent folder is
		// created first because the camera writes to this path through EXTRA_OUTPUT.
		cameraFile = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ "/HDNetTakePhotoCache/"
				+ System.currentTimeMillis()
				+ ".jpg");
		cameraFile.getParentFile().mkdirs();
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraFile)), 1);
	}

	public static boolean isExitsSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	public void changeImage(View v) {
		if (dialog != null)
			dialog.show();
	}

	public void etDes(View v) {
		if (tv_groupDes.getText() != null)
			startActivityForResult(
					new Intent(getApplicationContext(), ActivityEditDes.class)
							.putExtra("des", tv_groupDes.getText()).putExtra(
									"title", "群组简介"), 291);
	}

	/**
	 * The visible label is the current state. Tapping it swaps to the other label and flips
	 * ispublic; for example, tapping tv_groupisprivate shows tv_groupispublic and sets ispublic to
	 * true.
	 */
	public void setPublic(View v) {
		switch (v.getId()) {
		case R.id.tv_groupisprivate:
			tv_private.setVisibility(View.GONE);
			tv_public.setVisibility(View.VISIBLE);
			ispublic = true;
			break;
		case R.id.tv_groupispublic:
			tv_private.setVisibility(View.VISIBLE);
			tv_public.setVisibility(View.GONE);
			ispublic = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Works like save, but shows a toast on a blank name and sends the name as groupName with
	 * request 11.
	 */
	public void inviteFriends(View v) {
		String st1 = groupNameEditText.getText().toString();
		if (TextUtils.isEmpty(st1)) {
			Toast.makeText(this, "群组名称不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// 选人
			startActivityForResult(
					(new Intent(this, GroupPickContactsActivity.class)
							.putExtra("groupName", st1)), 11);
		}
	}

	/**
	 * Checks run in this order: name, description, invited members, head image, image file, tags.
	 * The first check that fails shows its toast, and nothing is sent.
	 */
	public void create(View v) {
		RequestParams params = new RequestParams();
		if (TextUtils.isEmpty(groupNameEditText.getText().toString())) {
			Toast.makeText(this, "群组名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(tv_groupDes.getText().toString())) {
			Toast.makeText(this, "群组介绍不能为空", Toast.LENGTH_SHORT).show();
		} else if (members == null || members.length == 0) {
			Toast.makeText(this, "请邀请好友", Toast.LENGTH_SHORT).show();
		} else if (dataList.size() > 0) {
			headUrl = dataList.get(0);
			try {
				// Adding the File throws FileNotFoundException when the path no longer exists,
				// which ends create with the head-image toast.
				params.put("img", new File(headUrl));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				Toast.makeText(this, "请上传群头像", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(tags)) {
				Toast.makeText(this, "请选择群组标签", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog is created only after every check has passed, so the callbacks below
			// always have one to dismiss.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在创建群聊...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			params.put("userid", PreferenceUtil.getStringValue(
					getApplicationContext(), "userid"));
			params.put("fids", members);
			params.put("descscription", tv_groupDes.getText().toString());
			params.put("name", groupNameEditText.getText().toString());
			// Tags are sent as an array; for example, "a,b" becomes ["a","b"].
			params.put("tags", tags.split(","));
			if (ispublic)
				params.put("types", "2");
			else
				params.put("types", "3");
			// An empty or unset area sends an empty address rather than leaving the field out.
			if (tv_address != null && tv_address.getText() != null
					&& !tv_address.getText().toString().equals(""))
				params.put("address", tv_address.getText().toString());
			else
				params.put("address", "");
			params.put("brands", "");
			HttpUtil.getClient().post(
					"http://www.app-server.example/app.php?op=im&act=create", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
							progressDialog.dismiss();
							ApplicationContext.showToatWithShort("请求失败");
						}

						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							try {
								progressDialog.dismiss();
								// Only code "1" counts as created. The activity then returns
								// RESULT_OK to its caller and closes.
								if (response.getString("code").equals("1")) {
									setResult(RESULT_OK);
									finish();
								} else
									ApplicationContext.showToatWithShort("创建失败");

							} catch (JSONException e) {
								e.printStackTrace();
								ApplicationContext.showToatWithShort("创建失败");
							}
						}

						@Override
						public void onFinish() {
							// onFailure and onSuccess already dismiss the dialog, so this covers
							// only the paths where neither did.
							if (progressDialog.isShowing())
								progressDialog.dismiss();
							super.onFinish();
						}
					});
		} else {
			Toast.makeText(this, "请上传群头像", Toast.LENGTH_SHORT).show();
		}

	}

	public void grouptags(View v) {
		startActivityForResult(new Intent(getApplicationContext(),
				GroupTagsActivity.class), 292);
	}

	@Override
	public void regUIEvent() {

	}

	/**
	 * The area dialog is built once and reused. The chosen name is written into tv_address, which
	 * create then sends.
	 */
	public void etAddress(View v) {
		if (ad == null) {
			ad = new GroupAreaDialog(this, false,
					new ListSeletedCallback() {

						@Override
						public void onSelected(String id, String name) {
							tv_address.setText(name);
						}
					});
		}
		ad.show();
	}
}
