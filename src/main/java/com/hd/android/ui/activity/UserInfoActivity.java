/*
 * Shows another user's profile inside one ListView. initUI inflates five views (profile head,
 * introduction, brand grid, version grid, bottom block), adds them as list headers over an empty
 * adapter, then calls getInfo. getInfo posts the logged-in user id and the profile's "userid"
 * extra, and fills those views from the reply's "data" object. That object is kept in info, and
 * the sendMessage, jingyin and jubao handlers do nothing until it is set. isGuanzhu and fensisum
 * are updated by the reply and handed back to the caller by back(), which the back key also goes
 * through.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.ShowBrandAdapter;
import com.hd.android.adapter.ShowCountryAdapter;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.ui.dialog.JubaoDialog;
import com.hd.android.ui.dialog.PhoneDialog;
import com.hd.android.ui.view.MyGridView;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends SwipeBackBaseActivity
{

	private TextView tv_username;
	private TextView tv_province;
	private TextView tv_city;
	private TextView tv_zone;
	private TextView tv_phone;
	private TextView tv_country;
	private TextView tv_brand;
	private TextView tv_sx;
	private RoundConnerImage iv_head;
	private ArrayList<String> banben;
	private ArrayList<String> images;
	private Button btnGuanzhu;
	private boolean noSend = false;// 是否点击显示发送消息的条目
	private String username;
	/**
	 * Set from the server's "friend" field and returned to the caller as the "guanzhu" result
	 * extra.
	 */
	private boolean isGuanzhu;// 是否是关注状态
	private LinearLayout ll_tiezi;
	private ListView lv_info;
	private PhoneDialog pd;
	/**
	 * Seeded from the "fensisum" string extra, replaced by the server's count, and returned as the
	 * "fensisum" result extra.
	 */
	private int fensisum = 0;// 粉丝数量
	private JubaoDialog jbDialog;
	private TextView tv_guanzhu;
	private TextView tv_fensi;
	private TextView tv_introduce;
	LayoutInflater inflater;
	View view_head;
	View view_introduce;
	View view_bottom;
	View view_brand;
	View view_country;
	@Override
	public void undateUI(Message msg)
	{

	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	@Override
	public void back(View view)
	{
		// Puts the follow state and follower count into the extras of this activity's own launch
		// intent and returns that intent as the RESULT_OK data, so the caller can update the row
		// it opened.
		setResult(RESULT_OK, getIntent().putExtra("guanzhu", isGuanzhu).putExtra("fensisum", fensisum));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Routes the hardware back key through back(null) so the result is set before finishing.
		// Returning true stops the default handling, which would finish without these extras.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			UserInfoActivity.this.back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initUI()
	{
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_userinfo);
		username = getIntent().getStringExtra("username");
		btnGuanzhu = (Button) findViewById(R.id.btn_guanzhu);
		banben = new ArrayList<String>();
		images = new ArrayList<String>();
		lv_info = (ListView) findViewById(R.id.list_userinfo);

		inflater = getLayoutInflater();
		// Inflated with no parent because the view becomes a ListView header, and the list
		// supplies its layout params.
		view_head = inflater.inflate(R.layout.view_info_head, null);// 填充头布局
		tv_username = (TextView) view_head.findViewById(R.id.username);
		tv_username.setText(username);
		tv_zone = (TextView) view_head.findViewById(R.id.tv_zone);
		tv_fensi = (TextView) view_head.findViewById(R.id.tv_follows);
		tv_guanzhu = (TextView) view_head.findViewById(R.id.tv_guanzhu);
		iv_head = (RoundConnerImage) view_head.findViewById(R.id.iv_head);
		view_introduce = inflater.inflate(R.layout.view_shortintroduce, null);// 填充简介布局
		tv_introduce = (TextView) view_introduce.findViewById(R.id.tv_introduce);
		// The brand and version views come from the same layout, so each is inflated separately.
		// The shared id tv_brandandversion then resolves inside each instance, and only the label
		// text tells them apart.
		view_country = inflater.inflate(R.layout.view_brand, null);// 填充版本布局
		tv_country = (TextView) view_country.findViewById(R.id.tv_brandandversion);
		tv_country.setText("版本");
		view_brand = inflater.inflate(R.layout.view_brand, null);// 填充品牌布局
		tv_brand = (TextView) view_brand.findViewById(R.id.tv_brandandversion);
		tv_brand.setText("品牌");
		view_bottom = inflater.inflate(R.layout.view_info_bottommodul, null);// 填充底部布局
		ll_tiezi = (LinearLayout) view_bottom.findViewById(R.id.ll_tiezi);
		tv_phone = (TextView) view_bottom.findViewById(R.id.tv_phone);
		tv_sx = (TextView) view_bottom.findViewById(R.id.tv_sx);

		noSend = getIntent().getBooleanExtra("noSend", false);

		// The extra is a string. It is parsed only when present, so fensisum stays 0 until the
		// server reply arrives.
		if (null != getIntent().getStringExtra("fensisum"))
		{
			fensisum = Integer.parseInt(getIntent().getStringExtra("fensisum"));
		}

		// The adapter has no rows, so the list shows only its headers, in the order they are
		// added. The headers are added before setAdapter, which older Android versions require.
		String[] items = {};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		lv_info.addHeaderView(view_head);// 添加头布局
		lv_info.addHeaderView(view_introduce);// 添加简介
		lv_info.addHeaderView(view_brand);// 添加品牌
		lv_info.addHeaderView(view_country);// 添加版本
		lv_info.addHeaderView(view_bottom);// 添加底部布局
		lv_info.setAdapter(adapter);// 设置适配器
		// Called last because the reply writes into every view bound above.
		getInfo();
	}

	/**
	 * Null until a reply with code "1" arrives. The click handlers check it before reading fields.
	 */
	JSONObject info = null;

	private void getInfo()
	{
		RequestParams params = new RequestParams();
		// userid is the logged-in user from preferences and fid is the profiled user. The reply's
		// "friend" field describes the relation between the two.
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		params.put("fid", getIntent().getStringExtra("userid"));
		HttpUtil.getClient().post("http://www.shop.example/app.php?op=user&act=infog", params, new JsonHttpResponseHandler()
		{
			@Override
			public void onStart()
			{
				super.onStart();
				// Shown on start and dismissed in onFinish, which runs after either success or
				// failure.
				showProgressDialog("数据请求中……", true);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				super.onFailure(e, errorResponse);
				showToatWithShort("连接超时，请稍后重试");
			}

			@SuppressLint("InflateParams")
			@Override
			public void onSuccess(JSONObject response)
			{
				super.onSuccess(response);
				try
				{
					// A null reply or any code other than "1" returns silently, leaving info null
					// and the views as initUI set them.
					if (null == response || !response.getString("code").equals("1"))
					{
						return;
					}
					info = response.getJSONObject("data");
					Log.e("json", info.toString());
					// Any value containing "yes" counts as already following, which hides the
					// follow button.
					if (info.getString("friend").contains("yes"))
					{
						isGuanzhu = true;
						btnGuanzhu.setVisibility(View.GONE);
					}
					else
					{
						isGuanzhu = false;
						btnGuanzhu.setVisibility(View.VISIBLE);
					}
					// "1" and "2" select the first two labels, and any other value, including an
					// empty one, selects the third.
					if (info.getString("sx").equals("1"))
					{
						tv_sx.setText("零售商");
					}
					else if (info.getString("sx").equals("2"))
					{
						tv_sx.setText("批发商");
					}
					else
					{
						tv_sx.setText("服务商");
					}
					ApplicationContext.imageLoader.displayImage(info.getString("avatar"), iv_head, ApplicationContext.options, null);
					// The comma-separated region is shown with dot separators, e.g. "A,B,C"
					// becomes "A · B · C".
					tv_zone.setText(info.getString("diqu").replace(",", " · "));
					fensisum = Integer.parseInt(info.getString("fensisum"));
					tv_fensi.setText(fensisum + "");// 粉丝
					tv_guanzhu.setText(info.getString("guanzhunum"));// 关注
					// An empty introduction is replaced by placeholder text drawn in a lighter
					// grey.
					if (info.getString("jianjie").equals(""))
					{
						tv_introduce.setText("这哥们已成土豪，什么都没写");
						tv_introduce.setTextColor(getResources().getColor(R.color.qianhuise));
					}
					else
					{
						tv_introduce.setText(info.getString("jianjie"));
					}
					// Each entry of the "product" array feeds the brand grid. The comma-separated
					// "banben" string feeds the version grid, e.g. "x,y" gives two entries, and an
					// empty string gives one empty entry.
					JSONArray array = info.getJSONArray("product");
					for (int i = 0; i < array.length(); i++)
					{
						String string = array.getString(i);
						images.add(string);
					}
					String[] strs = info.getString("banben").split(",");
					for (int i = 0; i < strs.length; i++)
					{
						banben.add(strs[i]);
					}
					// Each grid is looked up inside its own header view, because both views use
					// the same id.
					MyGridView gv_brand = (MyGridView) view_brand.findViewById(R.id.gv_brandandversion);// 品牌
					ShowBrandAdapter adapter = new ShowBrandAdapter(images, UserInfoActivity.this);
					gv_brand.setAdapter(adapter);
					MyGridView gv_country = (MyGridView) view_country.findViewById(R.id.gv_brandandversion);// 版本
					ShowCountryAdapter cAdapter = new ShowCountryAdapter(banben, UserInfoActivity.this);
					gv_country.setAdapter(cAdapter);
					TextView tv_tiezisum = (TextView) view_bottom.findViewById(R.id.tv_tiezisum);
					tv_tiezisum.setText(info.getString("zhuti_num"));
					tv_phone.setText(info.getString("phone"));
					// A count of "0" skips the loop. Otherwise each object in "zhuti" is inflated
					// as a title and content row and appended to ll_tiezi.
					if (!info.getString("zhuti_num").equals("0"))
					{
						JSONArray array_tiezi = info.getJSONArray("zhuti");
						LinearLayout.LayoutParams itemStyle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						for (int i = 0; i < array_tiezi.length(); i++)
						{
							Map<String, String> map = new HashMap<String, String>();
							JSONObject obj_array = array_tiezi.getJSONObject(i);
							map.put("title", obj_array.getString("title"));
							map.put("content", obj_array.getString("content"));

							View v = UserInfoActivity.this.getLayoutInflater().inflate(R.layout.list_item_tiezi, null);
							v.setLayoutParams(itemStyle);
							TextView tv_tile = (TextView) v.findViewById(R.id.tv_title);
							tv_tile.setText(obj_array.getString("title"));
							TextView tv_content = (TextView) v.findViewById(R.id.tv_content);
							tv_content.setText(obj_array.getString("content"));
							ll_tiezi.addView(v);
						}
					}

					// The avatar listener is attached only after a successful load. It wraps the
					// avatar URL as a one-element array [{"url": ...}] and passes it as the
					// "photo" extra.
					iv_head.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (!isFastDoubleClick())
							{
								try
								{
									JSONObject json = new JSONObject();
									json.put("url", info.getString("avatar"));
									JSONArray array = new JSONArray();
									array.put(json);
									startActivity(new Intent(getApplicationContext(), ShowImageActivity.class).putExtra("photo", array.toString()));
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
						}
					});

				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
					// Views filled before the failing field keep their new values, and the rest
					// stay as initialized.
					showToatWithShort("JSONException:" + e1.toString());
				}
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
				dimissProgressDialog();
			}
		});
	}

	@Override
	public void regUIEvent()
	{

	}

	public void sendMessage(View view)
	{
		// Needs a loaded profile and a non-blank username. It passes the name, id, avatar and
		// phone to the chat screen and then closes this one.
		if (info != null && username != null && !username.trim().equals(""))
		{
			try
			{
				startActivity(new Intent(getApplicationContext(), EMChatActivity.class).putExtra("username", username).putExtra("userid", getIntent().getStringExtra("userid"))
						.putExtra("userHead", info.getString("avatar")).putExtra("phone", info.getString("phone")));
				finish();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
	}

	public void jingyin(View view)
	{
		// Passes the raw "pinpai" and "banben" strings, not the parsed lists.
		if (info != null)
		{
			try
			{
				Intent i = new Intent(getApplicationContext(), BrandVersionActivity.class);
				i.putExtra("pinpai", info.getString("pinpai"));
				i.putExtra("banben", info.getString("banben"));
				startActivity(i);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void guanzhu(View view)
	{
		// Only opens the verification screen. isGuanzhu and the button are not changed here.
		startActivity(new Intent(this, ActivityAddfriendVerify.class).putExtra("fid", getIntent().getStringExtra("userid")));
	}

	public void tiezi(View view)
	{
		if (!isFastDoubleClick())
		{
			startActivity(new Intent(getApplicationContext(), WDTZActivity.class).putExtra("userid", getIntent().getStringExtra("userid")));
		}
	}

	public void call(View view)
	{
		// Reads the phone from the displayed text, so before the load finishes it uses whatever
		// the layout holds. The confirm button dials directly with ACTION_CALL, which needs the
		// CALL_PHONE permission.
		new BaseDialog(this, "联系他（她）", "电话：" + tv_phone.getText().toString(), new BaseDialog.OnBtnSureClick()
		{

			@Override
			public void onSureClick()
			{
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tv_phone.getText().toString()));
				startActivity(intent);
			}
		}, true).show();
	}

	public void jubao(View view)
	{
		// The dialog is built once, on the first tap after the profile has loaded, from the
		// server's "userid"; later taps reuse it. Before loading, nothing is shown.
		if (jbDialog == null && info != null)
		{
			try
			{
				jbDialog = new JubaoDialog(this, info.getString("userid"), username);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (jbDialog != null)
		{
			jbDialog.show();
		}
	}
}
