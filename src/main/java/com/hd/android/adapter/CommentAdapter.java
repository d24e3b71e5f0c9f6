/*
 * Binds comment maps into rows with nickname, avatar, relative time and content, where a reply
 * shows a tappable reply-to nickname. Long comments fold to nine lines: after a position's first
 * layout, a posted Runnable counts its lines and records in itemStatu whether it needs a show-more
 * toggle, and isFirstMeasure keeps that check from repeating. Positions the user expanded are kept
 * in isPositionIn and restored on rebind. Taps on the content or the row go to
 * CallBack.onCommentClick, and taps on the avatar go to onUserClick.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.activity.UserInfoActivity;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.DateUtil;
import com.hd.android.util.IntentSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class CommentAdapter extends BaseAdapter {

    public Context context;
    public CallBack callback;
    private LayoutInflater inflater;
    /**
     * Positions the user has expanded, toggled by the show-more button.
     */
    public ArrayList<Integer> isPositionIn;
    private HashMap<Integer, Boolean> isFirstMeasure;// 是否第一次measure的标记，防止用户点动后，每次measure时都会判断行数
    /**
     * Per position, true when measuring found more than eight lines and the content was folded,
     * false when it fits.
     */
    private HashMap<Integer, Boolean> itemStatu;
    private ArrayList<HashMap<String, String>> datas;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @SuppressLint("UseSparseArrays")
    public CommentAdapter(Context context, ArrayList<HashMap<String, String>> datas, CallBack callback) {
	this.context = context;
	this.callback = callback;
	this.inflater = LayoutInflater.from(context);
	this.datas = datas;
	isPositionIn = new ArrayList<Integer>();
	isFirstMeasure = new HashMap<Integer, Boolean>();
	itemStatu = new HashMap<Integer, Boolean>();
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	final HashMap<String, String> data = datas.get(position);
	ViewHolder viewHolder = null;
	if (convertView == null) {
	    viewHolder = new ViewHolder();
	    convertView = inflater.inflate(R.layout.list_layout_comment, null);
	    viewHolder.ll_comments = (LinearLayout) convertView.findViewById(R.id.ll_comments);
	    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
	    viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
	    viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_push_time);
	    viewHolder.tvNick = (TextView) convertView.findViewById(R.id.tv_user_nick);
	    viewHolder.ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_icon);
	    viewHolder.tvShowMore = (TextView) convertView.findViewById(R.id.tv_showmore);
	    convertView.setTag(viewHolder);
	} else {
	    viewHolder = (ViewHolder) convertView.getTag();
	}
	// Tagging the content view with its position lets the posted measurement skip a view that has
	// since been recycled for another row.
	viewHolder.tvContent.setTag(position);
	AQuery aq = new AQuery(convertView);

	((AQuery) aq.id(viewHolder.tvNick)).text(data.get("user_nickname"));
	
	// addtime is in epoch seconds and is multiplied by 1000 to get milliseconds (60 becomes
	// 60000), then formatted and parsed back so DateUtil.twoDateDistance2 can compare it with now.
	// A missing or "null" value leaves the time text untouched.
	if(data.get("addtime")!=null && !data.get("addtime").equals("null")){
	Long ll = Long.parseLong(data.get("addtime")) * 1000;
	 sdf.format(ll);
	((AQuery) aq.id(viewHolder.tvPushTime)).text(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(sdf.format(ll), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
	}


	// A reply is drawn as the reply prefix, the nickname, ":" and the content, with the nickname
	// opening that user's profile through getUserIntent.
	if (data.get("re_userid") != null && !data.get("re_userid").equals("null")) {

	    setUserNameAndToUserNameURLToIntent(viewHolder.tvContent, context, data.get("re_nickname"), data.get("content"), getUserIntent(data.get("re_nickname"), data.get("re_userid")));

	    ((AQuery) aq.id(viewHolder.ivIcon)).image(data.get("user_avatar"), false, true, 80, R.drawable.icon);
	} else {
	    ((AQuery) aq.id(viewHolder.tvContent)).text(data.get("content"));
	    ((AQuery) aq.id(viewHolder.ivIcon)).image(data.get("user_avatar"), false, true, 80, R.drawable.icon);
	}

	// A recorded measurement is applied first, so a recycled view takes this position's fold state
	// before the checks below.
	if (itemStatu.containsKey(position)) {
	    if (itemStatu.get(position)) {
		viewHolder.tvContent.setMaxLines(9);
		viewHolder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
		viewHolder.tvShowMore.setVisibility(View.VISIBLE);
	    } else {
		viewHolder.tvContent.setMaxLines(1000);
		viewHolder.tvContent.setEllipsize(null);
		viewHolder.tvShowMore.setVisibility(View.GONE);
	    }
	}
	if (!isFirstMeasure.containsKey(position)) {
	    isFirstMeasure.put(position, false);// 默认都没测量过
	}
	// 检查恢复当前position是否处于显示更多的位置
	if (isPositionIn.contains(position)) {
	    // 显示整条评论
	    viewHolder.tvContent.setMaxLines(1000);
	    viewHolder.tvContent.setEllipsize(null);
	    viewHolder.tvShowMore.setVisibility(View.VISIBLE);
	    viewHolder.tvShowMore.setText(R.string.pack_up);
	} else {
	    // 检查恢复当前position处于缩略显示状态时，若没测量过，则需要隐藏查看详细的按钮
	    if (!isFirstMeasure.get(position)) {
		viewHolder.tvShowMore.setVisibility(View.GONE);
	    }

	    viewHolder.tvShowMore.setText(R.string.showMore);
	    final ViewHolder holder = viewHolder;
	    // Posting defers the line count until the TextView has been laid out, when getLineCount
	    // reflects the new text.
	    viewHolder.tvContent.post(new Runnable() {
		@Override
		public void run() {
		    // 当前textview只有在第一次setText的时候，只有第一次setText的时候，才去计算他是否需要显示全评论按钮
		    if (!isFirstMeasure.get(position) && Integer.valueOf(position).equals(holder.tvContent.getTag())) {
			int lineCount = holder.tvContent.getLineCount();
			Log.e("得到的行数", lineCount + "");
			// For example, 12 lines fold to 9 with an ellipsis and show the button, while 5 lines
			// stay whole and hide it.
			if (lineCount > 8) {
			    holder.tvContent.setMaxLines(9);
			    holder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
			    holder.tvShowMore.setVisibility(View.VISIBLE);
			    Log.e("设置可见的position", position + "");
			    itemStatu.put(position, true);
			} else {
			    holder.tvContent.setMaxLines(1000);
			    holder.tvContent.setEllipsize(null);
			    holder.tvShowMore.setVisibility(View.GONE);
			    Log.e("设置不可见的position", position + "");
			    itemStatu.put(position, false);
			}
			// Marking the position as measured stops later binds from re-counting a text that is
			// already folded to nine lines.
			isFirstMeasure.put(position, true);
		    }

		}
	    });
	}

	final ViewHolder holder = viewHolder;
	// The toggle applies the change straight to the holder and records it in isPositionIn so the
	// next bind restores it.
	viewHolder.tvShowMore.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (!isPositionIn.contains(position)) {
		    holder.tvContent.setMaxLines(1000);
		    holder.tvContent.setEllipsize(null);
		    holder.tvShowMore.setText(R.string.pack_up);
		    Log.e("添加的position", position + "");
		    isPositionIn.add(position);
		} else {
		    holder.tvContent.setMaxLines(9);
		    holder.tvContent.setEllipsize(TextUtils.TruncateAt.END);
		    holder.tvShowMore.setText(R.string.showMore);
		    Log.e("删除的position", position + "");
		    // Removing the boxed Integer removes the matching position value; remove(int) would
		    // remove by index instead.
		    isPositionIn.remove(Integer.valueOf(position));
		}
	    }
	});

	// The content view and the whole row both call onCommentClick with the same userid, nickname,
	// id and mobile.
	viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onCommentClick(data.get("userid"), data.get("user_nickname"), data.get("id"), data.get("mobile"));
	    }
	});

	viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onUserClick(data.get("userid"), data.get("user_nickname"));
	    }
	});
	
	viewHolder.ll_comments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
        	callback.onCommentClick(data.get("userid"), data.get("user_nickname"), data.get("id"), data.get("mobile"));
            }
        });

	return convertView;
    }

    /**
     * Clears the TextView, then appends the reply prefix, the nickname wrapped in an IntentSpan
     * coloured qingxin_blue over its full length, then ":" and the content. LinkMovementMethod is
     * set so the span receives taps.
     */
    public static void setUserNameAndToUserNameURLToIntent(TextView tv, Context context, String ToUserName, String content, Intent toUserIntent) {

	tv.setText("");
	tv.append("回复");
	SpannableString s = new SpannableString(ToUserName);
	s.setSpan(new IntentSpan(toUserIntent, context.getResources().getColor(R.color.qingxin_blue)), 0, ToUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	tv.append(s);
	tv.append(":" + content);
	tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds the UserInfoActivity intent with userid and username extras; FLAG_ACTIVITY_NEW_TASK
     * lets it start from a context that is not an Activity.
     */
    public Intent getUserIntent(String userName, String userid) {
	return new Intent(context, UserInfoActivity.class).putExtra("userid", userid).putExtra("username", userName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    class ViewHolder {
	private TextView tvUsername;
	private TextView tvContent;
	private TextView tvPushTime;
	private TextView tvNick;
	private RoundConnerImage ivIcon;
	private TextView tvShowMore;
	private LinearLayout ll_comments;
    }

    /**
     * Row tap callbacks; track_id carries the comment's "id" field.
     */
    public interface CallBack {

	void onCommentClick(String userid, String username, String track_id, String mobile);
	
	void onUserClick(String userid, String username);

    }

}
