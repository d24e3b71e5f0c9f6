/*
 * Verification form. The user picks an ID-front image and a business-licence image from the
 * gallery and fills up to three partner name/phone pairs. submit() requires both images and at
 * least two complete pairs, builds the pairs string, then posts both images as byte streams with
 * the stored user id. Each picked image path is kept in its ImageView tag, with "" meaning none.
 * flag records which view the next gallery result belongs to. On success, RESULT_OK with
 * isren=true goes back to the caller.
 */
package com.hd.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.hd.android.R;
import com.hd.android.util.FileUtil;
import com.hd.android.util.GetImageCallBack;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RenzhengActivity extends SwipeBackBaseActivity {

	private ImageView ivHead;
	private ImageView ivYYZZ;
	private EditText etU1;
	private EditText etU2;
	private EditText etU3;

	private EditText etP1;
	private EditText etP2;
	private EditText etP3;

	/**
	 * 0 means the head image and 1 the licence; getPhoto sets it before the picker opens, and
	 * onActivityResult reads it.
	 */
	private int flag = 0;

	/**
	 * Collects "name:phone," entries for the "par" field; submit empties it first so a retry does
	 * not repeat pairs.
	 */
	private StringBuffer strPart = new StringBuffer("");

	@Override
	public void undateUI(Message msg) {
		dimissProgressDialog();
		startActivity(RegisterWaitActivity.class);
		finish();
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_renzheng);
		ivHead = getImageView(R.id.iv_userhead);
		ivYYZZ = getImageView(R.id.iv_yyzz);
		etU1 = getEditText(R.id.et_u1);
		etU2 = getEditText(R.id.et_u2);
		etU3 = getEditText(R.id.et_u3);
		etP1 = getEditText(R.id.et_p1);
		etP2 = getEditText(R.id.et_p2);
		etP3 = getEditText(R.id.et_p3);

		// An empty tag means no image has been chosen; submit tests for it and submitData reads
		// the tag back as a file path.
		ivHead.setTag("");
		ivYYZZ.setTag("");
	}

	@Override
	public void regUIEvent() {

	}

	public void getPhoto(View v) {
		switch (v.getId()) {
		case R.id.iv_userhead:
			flag = 0;
			break;

		case R.id.iv_yyzz:
			flag = 1;
			break;
		default:
			break;
		}
		// Request code 1 is the only case onActivityResult handles.
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		// A cancelled pick leaves the earlier image and tag in place.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1:
			path = GetImageCallBack.onGetImage(data, this);
			if (path != null) {
				if (flag == 0) {
					aq.id(ivHead).image(path);
					ivHead.setTag(path);
				} else if (flag == 1) {
					aq.id(ivYYZZ).image(path);
					ivYYZZ.setTag(path);
				}
			}
			break;

		default:
			break;
		}
	}

	public void submit(View v) {
		if (ivHead.getTag().toString().equals("")) {
			showToatWithShort("需要上传身份证正面头部像");
			return;
		} else if (ivYYZZ.getTag().toString().equals("")) {
			showToatWithShort("需要请上传营业执照图片");
			return;
		} else {
			strPart.setLength(0);

			// A pair counts only when both its name and its phone are filled in.
			boolean p1 = TextUtil.checkIsInput(etU1) && TextUtil.checkIsInput(etP1);
			boolean p2 = TextUtil.checkIsInput(etU2) && TextUtil.checkIsInput(etP2);
			boolean p3 = TextUtil.checkIsInput(etU3) && TextUtil.checkIsInput(etP3);
			// Any two of the three pairs are enough. For example, with p1 and p3 complete and p2
			// empty, the check passes and strPart becomes "n1:ph1,n3:ph3,".
			if (p1 && p2 || p1 && p3 || p2 && p3) {
				if (p1) {
					// Each pair passed here is already complete, so the call appends it to
					// strPart.
					checkNameAndPhone(etU1, etP1);
				}
				if (p2) {
					checkNameAndPhone(etU2, etP2);
				}
				if (p3) {
					checkNameAndPhone(etU3, etP3);
				}
				submitData();
				return;
			} else {
				showToatWithShort("至少提供两个生意合作伙伴的姓名和手机号码");
				return;
			}
		}
	}

	/**
	 * 提交认证数据
	 */
	public void submitData() {
		showProgressDialog("正在提交数据，请稍后", false);
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(
				getApplicationContext(), "userid"));// 获得用户id
		// Each image is read whole into memory from the path kept in its tag.
		params.put("idzheng",
				new ByteArrayInputStream(FileUtil.getBytes((String) ivHead
						.getTag())));
		params.put("yinye",
				new ByteArrayInputStream(FileUtil.getBytes((String) ivYYZZ
						.getTag())));
		params.put("par", strPart.toString());
		HttpUtil.getClient().post(
				"http://www.app.example/app.php?op=user&act=renzheng", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						showToatWithShort(e.toString());
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						try {
							if (response != null) {
								if (response.getString("code").equals("1")) {
									setResult(Activity.RESULT_OK, getIntent());
									showToatWithShort("已提交认证");
									// This call replaces the result set just above, adding the
									// isren flag for the caller.
									setResult(Activity.RESULT_OK, getIntent()
											.putExtra("isren", true));
									finish();
								} else {
									showToatWithShort(response.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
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
	 * 核对姓名和手机号码
	 * 
	 * @param etName
	 * @param etPhone
	 */
	private boolean checkNameAndPhone(EditText etName, EditText etPhone) {
		if (!TextUtil.checkIsInput(etName)) {
			showToatWithShort("请输入名字");
			etName.requestFocus();
			return false;
		} else if (!TextUtil.checkIsInput(etPhone)) {
			showToatWithShort("请输入手机号码");
			etPhone.requestFocus();
			return false;
		} else {
			// Every entry ends with a comma, including the last.
			strPart.append(getNameAndPhone(etName, etPhone)).append(",");
			return true;
		}
	}

	/**
	 * 获取姓名和手机号码拼接字符串
	 * 
	 * @param etName
	 * @param etPhone
	 */
	private String getNameAndPhone(EditText etName, EditText etPhone) {
		// Joins the two texts with a colon, e.g. "Li:13800000000".
		return getEditTextString(etName) + ":" + getEditTextString(etPhone);
	}

}
