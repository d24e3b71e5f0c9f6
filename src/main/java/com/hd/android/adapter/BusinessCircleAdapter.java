/*
 * Feeds a list with one row per post map. Each row shows the avatar, name, text, an optional
 * address, a relative time, the like state, a photo grid, a line of likers and one line per
 * comment. getView reuses a ViewHolder for each recycled row and hands every user action (like,
 * comment, delete, user tap, image tap, comment tap, context menu) to the onClickCallback given at
 * construction. Two collections outlive row recycling: itemStatu caches whether each position's
 * text measured longer than eight lines, and isPositionIn holds the positions the user expanded.
 * Both are keyed by position, so they must stay aligned with datas. Image cell sizes are fixed
 * once in the constructor from the screen width.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.activity.PersonInfoActivity;
import com.hd.android.ui.activity.UserInfoActivity;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.IntentSpan;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class BusinessCircleAdapter extends BaseAdapter {
	/**
	 * Each map is keyed by strings such as "id", "userid", "content", "photo", "zanlist" and
	 * "commentlist". The adapter only reads it, so the owner changes it and then refreshes the
	 * list.
	 */
	private ArrayList<HashMap<String, String>> datas;
	private LayoutInflater inflater;
	private Activity activity;
	private onClickCallback callback;

	public Context context;
	private int width;
	/**
	 * Side in pixels of one cell in a multi-photo grid; default_image_width_1 is the side of a
	 * lone photo.
	 */
	private int default_image_width = 0;
	private int default_image_width_1 = 0;
	/**
	 * Maps a position to true when its content measured over eight lines and is collapsible, or
	 * false when it fits. A position has no entry until it has been measured after layout.
	 */
	public HashMap<Integer, Boolean> itemStatu;
	/**
	 * Holds positions as Integer objects, so removal must pass an Object, not an int index.
	 */
	public ArrayList<Integer> isPositionIn;// 记录每个item是否点击"显示更多"
	TranslateAnimation mShowAction;
	TranslateAnimation mHiddenAction;

	@SuppressLint({ "UseSparseArrays", "UseSparseArrays" })
	public BusinessCircleAdapter(Activity activity, Context context,
			ArrayList<HashMap<String, String>> datas, onClickCallback callback) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
		this.activity = activity;
		this.callback = callback;
		// Screen width in pixels, read once; rotating the screen does not update the cell sizes.
		width = this.activity.getWindowManager().getDefaultDisplay().getWidth();
		// Example: on a 1080px screen at density 3, 100dp is 300px, so a grid cell is (1080-300)/3
		// = 260px and a lone photo is (1080-300)/2 = 390px.
		this.default_image_width = (width - convertDIP2PX(100)) / 3;
		this.default_image_width_1 = (width - convertDIP2PX(100)) / 2;
		isPositionIn = new ArrayList<Integer>();
		itemStatu = new HashMap<Integer, Boolean>();
	}

	/**
	 * All row actions go through this interface; the adapter itself starts no network work,
	 * deletion or like change.
	 */
	public interface onClickCallback {
		public void registerContextMenu(TextView tvItem);

		public void onUserIconClick(String userId, String userName);

		public void onZanClick(String id, int position, View v);

		public void onShowImage(JSONArray images, int position);

		public void onDelete(String id, int position);

		public void onCommentClick(String id, int position, View view);

		public void onCommentItemClick(String businessId, String businessUserid,
				String commentUserId, String commentUserName,
				String commentUserMobile, int position, View v);
	}

	@Override
	public int getCount() {

		return datas.size();
	}

	@Override
	public Object getItem(int position) {

		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Binds one row. Every property is set on both the fresh and the recycled path, because a
	 * recycled view still carries the state of whatever position it showed last.
	 */
	@SuppressLint({ "SimpleDateFormat", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, String> data = datas.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_syq, null);
			holder.ivUsericon = (ImageView) convertView
					.findViewById(R.id.iv_user_icon);
			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.tvAdress = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.ivDelete = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.llPinglun = (LinearLayout) convertView
					.findViewById(R.id.ll_pinglun);
			holder.llZan = (LinearLayout) convertView.findViewById(R.id.ll_zan);
			holder.llConment = (LinearLayout) convertView
					.findViewById(R.id.ll_conments);
			holder.llImages = (LinearLayout) convertView
					.findViewById(R.id.ll_images);
			holder.tvZan = (TextView) convertView.findViewById(R.id.tv_zan);
			holder.iv_zan = (ImageView) convertView.findViewById(R.id.iv_zan);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.rb_ShowMore = (RadioButton) convertView
					.findViewById(R.id.rb_isShowMore);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AQuery aq = new AQuery(convertView);
		ApplicationContext.imageLoader.displayImage(data.get("avatar"),
				holder.ivUsericon, ApplicationContext.options);
		aq.id(holder.tvUserName).text(data.get("username"));
		aq.id(holder.tvContent).text(data.get("content"));
		// Records the position this content view now shows, so the deferred measurement below can
		// tell whether the view was recycled for another position before it ran.
		holder.tvContent.setTag(R.id.et_p1, position);

		// Applies a cached measurement: true collapses the text to nine lines with an ellipsis and
		// shows the toggle; false shows all the text and hides the toggle.
		if (itemStatu.containsKey(position)) {
			if (itemStatu.get(position)) {
				holder.tvContent.setMaxLines(9);
				holder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
				holder.rb_ShowMore.setVisibility(View.VISIBLE);
			} else {
				holder.tvContent.setMaxLines(1000);
				holder.tvContent.setEllipsize(null);
				holder.rb_ShowMore.setVisibility(View.GONE);
			}
		}
		// A user-expanded position shows its full text with the collapse label, overriding the
		// cached collapsed state set just above.
		if (isPositionIn.contains(position)) {
			holder.tvContent.setMaxLines(1000);
			holder.tvContent.setEllipsize(null);
			holder.rb_ShowMore.setVisibility(View.VISIBLE);
			holder.rb_ShowMore.setText(R.string.pack_up);
		} else {
			holder.rb_ShowMore.setText(R.string.showMore);
			holder.tvContent.post(new Runnable() {// 存在缓存，不能先判断，应该先在加载完view后检验文字是否超过9行

						@Override
						public void run() {
							// Measures only if this position is uncached and the view still shows
							// it. Example: 12 lines gives a count above 8, so the text is cut to
							// nine lines and true is stored; 8 lines stores false and hides the
							// toggle.
							if (!itemStatu.containsKey(position)
									&& Integer.valueOf(position).equals(
											holder.tvContent.getTag(R.id.et_p1))) {
								int count = holder.tvContent.getLineCount();
								if (count > 8) {
									holder.tvContent.setMaxLines(9);
									holder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
									holder.rb_ShowMore.setVisibility(View.VISIBLE);
									itemStatu.put(position, true);
								} else {
									holder.tvContent.setMaxLines(1000);
									holder.tvContent.setEllipsize(null);
									holder.rb_ShowMore.setVisibility(View.GONE);
									itemStatu.put(position, false);
								}
							}
						}
					});
		}

		holder.rb_ShowMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips this position's membership in isPositionIn and applies the matching line
				// limit and label straight away, without rebinding the list.
				if (!isPositionIn.contains(position)) {
					holder.tvContent.setMaxLines(1000);
					holder.tvContent.setEllipsize(null);
					holder.rb_ShowMore.setText(R.string.pack_up);
					isPositionIn.add(position);
				} else {
					holder.tvContent.setMaxLines(9);
					holder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
					holder.rb_ShowMore.setText(R.string.showMore);
					isPositionIn.remove((Object) position);// 如果加int参数会移除下标为该参数的值
				}
			}
		});

		// Runs on every bind, including for recycled views.
		callback.registerContextMenu(holder.tvContent);//注册上下文菜单

		String addres = data.get("addres");
		// A missing or blank address, or the literal text "null", hides the field; otherwise it is
		// shown with a leading space.
		if (addres == null || addres.trim().equals("")
				|| addres.trim().equals("null")) {
			holder.tvAdress.setVisibility(View.GONE);
		} else {
			holder.tvAdress.setVisibility(View.VISIBLE);
			aq.id(holder.tvAdress).text(" " + data.get("addres"));
		}
		String date = data.get("addtime");
		// If addtime does not match sdf's "yyyy-MM-dd HH:mm", the raw addtime text is shown
		// instead of the distance to now.
		try {
			date = DateUtil.twoDateDistance2(
					sdf.parse(data.get("addtime")),
					DateUtil.getCurrentDate());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		aq.id(holder.tvDate).text(date);
		// The label text and the icon are both chosen by whether iszan equals "yes".
		aq.id(holder.tvZan).text(data.get("iszan").equals("yes") ? "已赞" : "赞");
		if (data.get("iszan").equals("yes")) {
			aq.id(holder.iv_zan).image(R.drawable.zan_sel);
		} else {
			aq.id(holder.iv_zan).image(R.drawable.zan_nor);
		}

		// The delete icon appears only when the post's userid equals the current user id stored in
		// preferences.
		if (data.get("userid").equals(
				PreferenceUtil.getStringValue(context, "userid"))) {
			holder.ivDelete.setVisibility(View.VISIBLE);
		} else {
			holder.ivDelete.setVisibility(View.GONE);
		}

		// 点击评论
		holder.llPinglun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hands the comments container to the host along with the post id and position.
				callback.onCommentClick(data.get("id"), position,
						holder.llConment);
			}
		});
		// 删除
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callback.onDelete(data.get("id"), position);
			}
		});
		// 点赞
		holder.llZan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callback.onZanClick(data.get("id"), position, holder.tvZan);
			}
		});

		// A single listener is shared by the avatar and the name.
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callback.onUserIconClick(data.get("userid"),
						data.get("username"));
			}
		};

		holder.ivUsericon.setOnClickListener(onClickListener);
		holder.tvUserName.setOnClickListener(onClickListener);
		holder.llConment.removeAllViews();
		JSONArray images = null;
		int photoCount = 0;
		// If "photo" does not parse as a JSON array, photoCount stays 0 and the image area is
		// hidden and emptied.
		try {
			images = new JSONArray(data.get("photo"));
			photoCount = images.length();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (photoCount > 0) {
			holder.llImages.setVisibility(View.VISIBLE);
			loadImages(aq, holder.llImages, photoCount, images);
		} else {
			holder.llImages.setVisibility(View.GONE);
			holder.llImages.removeAllViews();
		}

		// 给评论,赞列表赋值
		int commentCount = 0;
		int zanCount = 0;
		// If commentcount fails to parse, zancount is never read and both stay 0, so the box below
		// can hide even when likes exist.
		try {
			commentCount = Integer.parseInt(data.get("commentcount"));
			zanCount = Integer.parseInt(data.get("zancount"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		holder.llConment.removeAllViews();
		// The box is hidden only when both counts are at most zero. Once it is shown, its contents
		// come from zanlist and commentlist, not from the counts.
		if (commentCount <= 0 && zanCount <= 0) {
			holder.llConment.setVisibility(View.GONE);
			holder.llConment.removeAllViews();
		} else {
			holder.llConment.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			try {
				JSONArray zans = null;
				String zancount = data.get("zanlist");
				// zanlist is parsed only when its trimmed text has more than one character.
				// Example: "[]" has two characters and parses to an empty array, so no likers line
				// is added.
				if (zancount.trim().length() > 1) {
					zans = new JSONArray(data.get("zanlist"));
				}
				if (zans != null && zans.length() > 0) {
					View v = inflater.inflate(R.layout.view_zan_text, null);
					v.setLayoutParams(style);
					TextView tvZan = (TextView) v.findViewById(R.id.tv_zan_text);
					// Builds a single TextView of liker names separated by " , ", with no
					// separator after the last. The current user's name opens PersonInfoActivity;
					// any other name opens UserInfoActivity with that user's id and name.
					for (int i = 0; i < zans.length(); i++) {
						JSONObject zan = zans.getJSONObject(i);
						String zanUserid = zan.getString("userid");
						String zanUsername = zan.getString("username");
						if (zanUserid.equals(PreferenceUtil.getStringValue(
								context, "userid"))) {
							TextUtil.appTextURLToIntent(
									tvZan, context,
									zanUsername,
									0,
									zanUsername.length(),
									this.getPresonIntent());
						} else {
							TextUtil.appTextURLToIntent(
									tvZan, context,
									zanUsername,
									0,
									zanUsername.length(),
									this.getUserIntent(zanUsername,
											zanUserid));
						}

						if (i != zans.length() - 1) {
							tvZan.append(" , ");
						}
					}
					holder.llConment.addView(v);
				}

				// A JSONException here, or a missing key in any comment, abandons the rest of the
				// comments; rows already added stay in the container.
				JSONArray comments = new JSONArray(data.get("commentlist"));
				style = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				if (comments != null && comments.length() > 0) {

					for (int i = 0; i < comments.length(); i++) {
						final JSONObject comment = comments.getJSONObject(i);
						String lid = comment.getString("lid");
						final View view = inflater.inflate(
								R.layout.view_conment_text, null);
						view.setLayoutParams(style);
						TextView tvConment = (TextView) view
								.findViewById(R.id.tv_conment);

						String cuserid = comment.getString("userid");
						String username = comment.getString("username");
						String content = comment.getString("content");
						// When lid is "0", the comment is a plain one and shows the commenter and
						// the content. Otherwise lid holds the id of the user being replied to,
						// and lidusername holds that user's name.
						if (lid.equals("0")) {
							
								
								if(cuserid.equals(PreferenceUtil.getStringValue(context, "userid"))){
									TextUtil.setTextURLToIntent(tvConment,
											context, username, content, this.getPresonIntent());
								}else{
								
									TextUtil.setTextURLToIntent(tvConment,
										context, username, content,
										this.getUserIntent(username, cuserid));
								}
						} else {
							String touserid = comment.getString("lid");
							String toUserName = comment.getString("lidusername");
							
							if(cuserid.equals(PreferenceUtil.getStringValue(context, "userid"))){
								this.setUserNameAndToUserNameURLToIntent(tvConment,
									context, username, toUserName, content,
									this.getPresonIntent(), this.getUserIntent(
											toUserName, touserid));
							}else{
								this.setUserNameAndToUserNameURLToIntent(tvConment,
										context, username, toUserName, content,
										this.getUserIntent(username, cuserid), this.getUserIntent(
												toUserName, touserid));
							}
						}

						// Tapping another user's comment reports the post id, the post owner's id
						// and the commenter's id, name and mobile. Comments by the current user
						// get no tap handler.
						if (!cuserid.equals(PreferenceUtil.getStringValue(context, "userid"))) {

							view.findViewById(R.id.tv_conment).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											try {
												callback.onCommentItemClick(
														data.get("id"),
														data.get("userid"),
														comment.getString("userid"),
														comment.getString("username"),
														comment.getString("mobile"),
														position, v);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										
										}
									});
						} else {
							tvConment.setOnClickListener(null);
						}

						holder.llConment.addView(view);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the intent start from the adapter's context even when that
	 * context is not an Activity.
	 */
	public Intent getUserIntent(String userName, String userid) {
		return new Intent(context,UserInfoActivity.class).putExtra("userid", userid)
				.putExtra("username", userName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public Intent getPresonIntent() {
		return new Intent(context, PersonInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Appends the user name span, a fixed reply word, the target name span, ":" and the content.
	 * Both names use business_user_color. Because it appends, the TextView must start empty; the
	 * comment views passed from getView are freshly inflated. LinkMovementMethod makes the spans
	 * receive taps.
	 */
	public static void setUserNameAndToUserNameURLToIntent(TextView tv,
			Context context, String username, String toUserName,
			String content, Intent userIntent, Intent toUserIntent) {
		SpannableString sGoTo;
		SpannableString s = new SpannableString(username);
		s.setSpan(new IntentSpan(userIntent, context.getResources().getColor(R.color.business_user_color)), 0,
				username.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		tv.append(s);
		tv.append("回复");
		sGoTo = new SpannableString(toUserName);
		sGoTo.setSpan(new IntentSpan(toUserIntent,context.getResources().getColor(R.color.business_user_color)), 0,
				toUserName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(sGoTo);
		tv.append(":");
		tv.append(content);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * A lone photo gets one larger square. Otherwise the photos fill rows of three equal squares.
	 * Each cell's tag holds the photo URL, and its et_p1 tag holds the index that is passed to
	 * onShowImage.
	 */
	private void loadImages(AQuery aq, LinearLayout llImages,
			int photoCount, final JSONArray images) {
		llImages.removeAllViews();
		View v;
		if (photoCount == 1) {
			LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(
					this.default_image_width_1, this.default_image_width_1);
			v = inflater.inflate(R.layout.list_layout_syq_image, null);
			v.setLayoutParams(style);
			ImageView ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
			try {
				v.setTag(images.getJSONObject(0)
						.getString("url"));
				// AQuery arguments: no memory cache, file cache on, target width 150, no fallback
				// image, and a fade-in only when loaded from the network.
				aq.id(ivIcon)
						.image(images.getJSONObject(0).getString("url"),
								false, true, 150, 0, null,
								AQuery.FADE_IN_NETWORK);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					callback.onShowImage(images, 0);
				}
			});
			llImages.addView(v);
		} else {
			LinearLayout row = null;
			LinearLayout.LayoutParams rowStyle = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(
					this.default_image_width, this.default_image_width);
			row = new LinearLayout(context);
			row.setTag("row" + 0);
			row.setLayoutParams(rowStyle);
			row.setOrientation(LinearLayout.HORIZONTAL);

			for (int i = 0; i < photoCount; i++) {
				if (row == null) {
					row = new LinearLayout(context);
					row.setTag("row" + (photoCount / 3));
					row.setLayoutParams(rowStyle);
					row.setOrientation(LinearLayout.HORIZONTAL);
				}
				v = inflater.inflate(R.layout.list_layout_syq_image, null);
				v.setLayoutParams(style);
				v.setTag(R.id.et_p1, i);
				ImageView ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
				try {
					v.setTag(images.getJSONObject(i).getString("url"));
					aq.id(ivIcon)
							.image(images.getJSONObject(i).getString("url"),
									false, true, 150, 0, null,
									AQuery.FADE_IN_NETWORK);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						callback.onShowImage(images,
								(Integer) v.getTag(R.id.et_p1));
					}
				});
				row.addView(v);
				// A row is closed early only when more photos follow. Example: 5 photos close the
				// first row at i=2 and the loop ends with the second row holding i=3 and i=4. With
				// exactly 3 photos nothing closes inside the loop, so no empty trailing row is
				// added. The call after the loop adds the last row.
				if (i % 3 == 2 && (i < photoCount - 1)) {
					llImages.addView(row);
					row = null;
				}
			}
			llImages.addView(row);
		}

	}

	/**
	 * Holds the child views found once per inflated row, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {
		private ImageView ivUsericon;
		private TextView tvUserName;
		private TextView tvAdress;
		private ImageView ivDelete;
		private TextView tvDate;
		private TextView tvZan;
		private TextView rb_ShowMore;
		private LinearLayout llPinglun;
		private LinearLayout llZan;
		private LinearLayout llConment;
		private LinearLayout llImages;
		private TextView tvContent;
		private ImageView iv_zan;
	}

	/**
	 * Multiplies by the screen density and rounds half away from zero. Example: 3dp at density 1.5
	 * gives 4.5 + 0.5 = 5px.
	 */
	public int convertDIP2PX(int dip) {
		float f = this.context.getResources().getDisplayMetrics().density;
		int px = (int) (dip * f + (dip >= 0 ? 0.5f : -0.5f)); // 四舍五入取整
		return px;
	}

	/**
	 * Declared last, but still initialized before the constructor body runs, so getView can use it
	 * for parsing addtime.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
