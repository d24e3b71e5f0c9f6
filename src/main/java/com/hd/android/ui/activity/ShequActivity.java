/*
 * Community tab that loads a module menu with banner ads, a list of pinned posts and a new-message
 * indicator, and cycles the banner automatically. Two background schedulers feed one main-thread
 * handler. A Timer runs GetNewData, which posts message 360 and reschedules itself every 10
 * seconds so getNewData polls the server. A single-thread executor runs ScrollTask every 4 seconds
 * to advance the ViewPager. initUI creates the lists and executor that onResume relies on.
 * onResume reloads pinned posts, fetches the menu only while no ads are held and restarts the
 * executor that onStop shuts down; onDestroy cancels the Timer.
 */
package com.hd.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.adapter.RemendTeiziAdapter;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.ui.view.MyListView;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShequActivity extends BaseActivity {
	/**
	 * Module entries in server order; tiezi reads positions 0 to 4, so the order of typelist
	 * decides which button opens which module.
	 */
	private ArrayList<Map<String, String>> data_list;
	/**
	 * data_ads, imageViews and dots are filled in the same loop, one entry per ad, so index i in
	 * each refers to the same banner; MyAdapter and MyPageChangeListener depend on that.
	 */
	private ArrayList<Map<String, String>> data_ads;
	private List<ImageView> imageViews;
	private List<View> dots;
	private LinearLayout ll_dots;
	private TextView tv_ads_title;
	private ViewPager viewPager;
	private ScheduledExecutorService scheduledExecutorService;
	MyListView remend;
	private ArrayList<HashMap<String, String>> tuijian = new ArrayList<HashMap<String, String>>();
	RemendTeiziAdapter adapter;
	private ImageView iv_xinxiaoxi;
	private String xinwen_url, baojia_url;
	
	/**
	 * Index of the banner page on screen. The handler's default case advances it, and
	 * MyPageChangeListener overwrites it when the user swipes, so auto-scroll resumes from the
	 * swiped page.
	 */
	private int currentItem = 0;
	private Timer timer = new Timer();
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 360://不断获取最新信息
				getNewData();//获取帖子是否有最新信息
				break;
			default:
				// 广告数据未加载时跳过
				if (viewPager == null || imageViews.isEmpty()) {
					break;
				}
				// Wraps to the first page after the last: with 3 images, currentItem 2 becomes (2
				// + 1) % 3 = 0. The emptiness check above keeps this from dividing by zero before
				// ads arrive.
				currentItem = (currentItem + 1) % imageViews.size();
				viewPager.setCurrentItem(currentItem);
				break;
			}
		}
	};
	
	private void getNewData() {//获取帖子是否有最新信息
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.market.example/app.php?op=list&act=has_comment_dongtai", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					// The body must be a bare integer. 0 restores the plain icon and disables it,
					// and a positive count shows the new-message icon and enables it. A negative
					// number changes nothing, and a non-numeric body is swallowed by the empty
					// catch, leaving the icon as it was.
					int num = Integer.parseInt(new String(responseBody));
					if(num == 0) {
						iv_xinxiaoxi.setImageResource(R.drawable.xiaoxi_tishi);
						iv_xinxiaoxi.setClickable(false);
					} else if(num > 0) {
						iv_xinxiaoxi.setImageResource(R.drawable.xiaoxi_xintishi);
						iv_xinxiaoxi.setClickable(true);
					}
				} catch (Exception e) {}
				
			}
		});
	}
	
	//帖子有新数据
	public void tieziUnRead() {
		iv_xinxiaoxi.setImageResource(R.drawable.xiaoxi_xintishi);
		iv_xinxiaoxi.setClickable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	//获取社区菜单数据
	private void getSheQuModuleData() {
		RequestParams params = new RequestParams();
		params.put("userid", PreferenceUtil.getStringValue(getApplicationContext(), "userid"));
		HttpUtil.getClient().post("http://www.market.example/app.php?op=list&act=y_formlist", params, new JsonHttpResponseHandler(){
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				ApplicationContext.showToatWithShort("请求失败");
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// Only a msg of exactly 成功 counts as success; any other reply leaves the lists
					// and links untouched and shows nothing to the user.
					if(response.getString("msg").equals("成功")) {
						JSONObject obj_data = response.getJSONObject("data");
						baojia_url = obj_data.getString("baojia_link");
						xinwen_url = obj_data.getString("news_link");
						JSONArray array_typelist = obj_data.getJSONArray("typelist");
						Map<String, String> map;
						JSONObject obj_array;
						// Entries are appended rather than replacing earlier ones, and the picpath
						// key is filled from the picpath_2 field.
						for (int i = 0; i < array_typelist.length(); i++) {
							obj_array = array_typelist.getJSONObject(i);
							map = new HashMap<String, String>();
							map.put("typeid", obj_array.getString("typeid"));
							map.put("module", obj_array.getString("module"));
							map.put("name", obj_array.getString("name"));
							map.put("description", obj_array.getString("description"));
							map.put("picpath", obj_array.getString("picpath_2"));
							data_list.add(map);
						}
						Log.e("data", data_list.toString());
						
						JSONArray array_ads_data = obj_data.getJSONArray("ads_data");
						for (int i = 0; i < array_ads_data.length(); i++) {
							obj_array = array_ads_data.getJSONObject(i);
							map = new HashMap<String, String>();
							map.put("linkurl", obj_array.getString("linkurl"));
							map.put("imageurl", obj_array.getString("imageurl"));
							map.put("alt", obj_array.getString("alt"));
							data_ads.add(map);
						}
						
						//标题下的小圆圈 先建几个圆点容器，然后按照广告条的数目添加到 ViewGroup的视图中, 然后处理点击事件
						View ll_dot;
						// Builds one dot view and one ImageView per ad. The first ad's alt text is
						// set here because the page-change listener is not called for the page
						// shown initially.
						for (int i = 0; i < data_ads.size(); i++) {
							ll_dot = getLayoutInflater().inflate(R.layout.view_dot, null);
							dots.add(ll_dot);
							ll_dots.addView(ll_dot);
							// map2 is final per iteration, so each click listener opens its own
							// ad's linkurl with its own alt as title.
							final Map<String, String> map2 = data_ads.get(i);
							if (i == 0) {
								tv_ads_title.setText(map2.get("alt"));
							}
							
							ImageView image = new ImageView(ShequActivity.this);
							ApplicationContext.imageLoader.displayImage(map2.get("imageurl"), image, ApplicationContext.options, null);
							image.setScaleType(ImageView.ScaleType.FIT_XY);
							imageViews.add(image);
							image.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									if(! isFastDoubleClick()){
										Intent intent = new Intent(ShequActivity.this, WebviewActivity.class);
										intent.putExtra("url", map2.get("linkurl"));
										intent.putExtra("title", map2.get("alt"));
										startActivity(intent);
									}
								}
							});
						}

						// The adapter is attached only after imageViews is complete, because
						// getCount reads data_ads and instantiateItem indexes imageViews with the
						// same position.
						viewPager = (ViewPager) findViewById(R.id.vp);
						viewPager.setAdapter(new MyAdapter());
						// 监听 ViewPager 的切换，更换对应圆点的背景
						viewPager.setOnPageChangeListener(new MyPageChangeListener());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	@Override
	public void undateUI(Message msg) {
		
	}

	@SuppressLint("InflateParams")
	@Override
	public void initUI() {
		setContentView(R.layout.activity_shequ);
		iv_xinxiaoxi = (ImageView) findViewById(R.id.iv_xintishi);
		// Starts the polling chain with no delay; iv_xinxiaoxi is looked up just before because
		// getNewData updates it.
		timer.schedule(new GetNewData(), 0);

		ll_dots = (LinearLayout) findViewById(R.id.ll_dots);
		dots = new ArrayList<View>();
		
		remend = (MyListView) findViewById(R.id.remend);//推荐帖子
		adapter = new RemendTeiziAdapter(tuijian, getApplicationContext());
		remend.setAdapter(adapter);
		tv_ads_title = (TextView) findViewById(R.id.tv_ads_title);
		data_list = new ArrayList<Map<String,String>>();
		data_ads = new ArrayList<Map<String,String>>();
		imageViews = new ArrayList<ImageView>();
		// 利用 newSingleThreadScheduledExecutor 来设定每 4 秒切换一次图片
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(data_ads.size() <= 0){//如有数据 则不重新获取
			getSheQuModuleData();
		}
		getremend();
		
		// A shut-down executor rejects new tasks, so a new one replaces it; this also ends the one
		// created in initUI. The first scroll comes 1 second after resume, then one every 4
		// seconds.
		scheduledExecutorService.shutdown();
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),1, 4, TimeUnit.SECONDS);
	}

	//获取置顶的数据列表
	private void getremend() {
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		HttpUtil.getClient().get("http://mall.market.example/api/account/bbs/zhiding?&v=3.0.2&p=android", params, new JsonHttpResponseHandler(){
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (response != null) {
					try {
						// The list is cleared at the start of every reply, so a failing code or a
						// parse error leaves it empty or partial rather than holding the previous
						// results.
						tuijian.clear();
						if(response.getString("code").equals("1")) {
							Log.e("response", response.toString());
							
							JSONObject jsonObject = response.getJSONObject("data");
							JSONArray array = jsonObject.getJSONArray("zhuti_info");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("userid", object.getString("userid"));
								map.put("id", object.getString("id"));
								map.put("username", object.getString("username"));
								map.put("title", object.getString("title"));
								map.put("catid", object.getString("catid"));
								map.put("date", getStrTime(object.getString("inputtime")));
								map.put("description", object.getString("description"));
								map.put("thumb", object.getString("thumb"));
							
								tuijian.add(map);
							}
							// Each post is then enriched from two lookup objects, keyed by its
							// userid and by its id. A missing key throws JSONException, leaving
							// the remaining posts without avatar, nickname, content or photo
							// fields.
							JSONObject jsonObject2 = jsonObject.getJSONObject("user_info_list");
							for (int i = 0; i < tuijian.size(); i++) {
								HashMap<String, String> map = tuijian.get(i);
								JSONObject object = jsonObject2.getJSONObject(map.get("userid"));
								map.put("avatar", object.getString("avatar"));
								map.put("nickname", object.getString("nickname"));
								map.put("mobile", object.getString("mobile"));
							}
							JSONObject content_list = jsonObject.getJSONObject("content_list_info");
							for (int i = 0; i < tuijian.size(); i++) {
								HashMap<String, String> map = tuijian.get(i);
								JSONObject object = content_list.getJSONObject(map.get("id"));
								map.put("content", object.getString("content"));
								map.put("photo", object.getString("photo"));
							}
								
							adapter.notifyDataSetChanged();
						} else {
							showToatWithShort(response.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// Runs even after a parse error, so the list view always matches whatever
						// tuijian now holds.
						adapter.notifyDataSetChanged();
					}
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
			
		
	}
	public static String getStrTime(String cc_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// cc_time is a Unix time in seconds, and multiplying by 1000 gives milliseconds: "60"
		// becomes 60000. A non-numeric string throws NumberFormatException, which the
		// JSONException catch in getremend does not handle. The format uses the device's default
		// time zone.
		long lcc_time = Long.valueOf(cc_time);
		return sdf.format(new Date(lcc_time * 1000));
	}
	/**
	 * 自动切换图片任务
	 */
	private class ScrollTask implements Runnable {
		public void run() {
			// Runs on the executor thread, so it only posts a message with what 0, and the
			// handler's default case moves the pager on the main thread.
			handler.obtainMessage().sendToTarget(); // 通过Handler在主线程切换图片
		}
	}
	@Override
	public void regUIEvent() {
		iv_xinxiaoxi.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				Intent intent = new Intent(ShequActivity.this, ShequNewMessage.class);
				startActivity(intent);
				
				// Clears the notification only when this screen runs inside MainActivity as its
				// parent.
				if(getParent() instanceof MainActivity) {
					((MainActivity) getParent()).cleanNotification();
				}
			}
		});
		
		remend.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 热门话题跳转

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
				Intent intent = new Intent(ShequActivity.this,
						TieziDetailActivity.class);
				// Passes the whole row map as a Serializable extra, including the user and content
				// fields added in getremend.
				intent.putExtra("data", map);
				startActivity(intent);
			}
		});
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stops auto-scroll while the screen is hidden; onResume builds a new executor.
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer stops further GetNewData runs, and removing message 360 drops a
		// poll already queued.
		timer.cancel();
		handler.removeMessages(360);
		super.onDestroy();
	}

	public void tiezi(View v) {
		if(! isFastDoubleClick()){
			// The four fixed buttons need at least four modules loaded; the tucao button also
			// needs a fifth and otherwise does nothing.
			if(data_list == null || data_list.size() < 4)
				return;
			
			Map<String, String> map = null;
			String title = "";
			switch (v.getId()) {
			case R.id.rl_quanxin:
				title = "全新";
				map = data_list.get(0);
				break;
			case R.id.rl_dadan:
				title = "大单";
				// Index 3 only has to be non-null here; the Intent below sends typeid -1 for this
				// button instead of the module's own typeid.
				map = data_list.get(3);
				break;
			case R.id.rl_ershou:
				title = "二手";
				map = data_list.get(1);
				break;
			case R.id.rl_peijian:
				title = "配件";
				map = data_list.get(2);
				break;
			case R.id.rl_tucao:
				title = "吐槽";
				map = data_list.size() > 4 ? data_list.get(4) : null;
				break;
			}
			
			// map stays null for an unlisted view id or a missing fifth module, so nothing opens.
			if(map != null) {
				Intent intent = new Intent(this, BuyAndSellPageActivity.class);
				if(title.equals("大单")) {
					intent.putExtra("typeid", "-1");
				} else {
					intent.putExtra("typeid", map.get("typeid"));
				}
				
				intent.putExtra("userid", PreferenceUtil.getStringValue(
						getApplicationContext(), "userid"));
				intent.putExtra("title", title);
				startActivity(intent);
			}
		}
		
	}

	// 填充ViewPager页面的适配器
	
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count comes from data_ads while the pages come from imageViews; both have
			// the same length because they are filled together.
			return data_ads.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Tracks the dot focused last so only that dot is reset; it starts at 0, the page shown
		 * first.
		 */
		private int oldPosition = 0;

		public void onPageSelected(int position) {
			Map<String, String> map = data_ads.get(position);
			tv_ads_title.setText(map.get("alt"));
			
			currentItem = position;

			dots.get(oldPosition).findViewById(R.id.v_dot).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).findViewById(R.id.v_dot).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}
	
	public void xinwenLink(View v) {
		if(! isFastDoubleClick()){
			Intent intent = new Intent(this, WebviewActivity.class);
			// xinwen_url and baojia_url stay null until getSheQuModuleData succeeds, so an early
			// tap passes a null url.
			intent.putExtra("url", xinwen_url);
			startActivity(intent);
		}
	}
	
	public void baojiaLink(View v) {
		if(! isFastDoubleClick()){
			Intent intent = new Intent(this, WebviewActivity.class);
			intent.putExtra("url", baojia_url);
			startActivity(intent);
		}
	}
	
	public void call(View v) {
		new BaseDialog(this, "联系客服", "客服热线\n000-00000000", new BaseDialog.OnBtnSureClick() {
			@Override
			public void onSureClick() {
				// ACTION_CALL dials directly instead of only opening the dialer, which Android
				// allows only with the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-00000000"));

				//开启系统拨号器  
				startActivity(intent);
			}
		}, true).show();
	}
	
	private class GetNewData extends TimerTask {

		@Override
		public void run() {
			// Posts the poll to the main thread, then schedules a fresh task 10 seconds out,
			// because a TimerTask can be scheduled only once. With the zero delay from initUI,
			// this polls at once and then about every 10 seconds.
			handler.sendEmptyMessage(360);
			try {
				// schedule throws IllegalStateException once onDestroy has cancelled the Timer,
				// which ends the chain.
				timer.schedule(new GetNewData(), 10*1000);
			} catch (IllegalStateException e) {
				// 计时器已取消
			}
		}
		
	}
}
