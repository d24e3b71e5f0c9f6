/*
 * Shows a JSONArray of comment objects, one row each, with the avatar, nick, relative time and
 * content. A reply, where lid is not "0", gets a reply prefix and a highlighted target name before
 * its content. Tapping the avatar passes that comment's user id and name to CallBack.onUserClick.
 * A JSONException while binding is printed, and the view is returned as far as it was bound.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.DateUtil;
import com.hd.android.util.IntentSpan;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCircleCommentAdapter extends BaseAdapter {

	private JSONArray datas;
	private LayoutInflater inflater;
	public Context context;
	public CallBack callback;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public BusinessCircleCommentAdapter(Context context, JSONArray datas,
			CallBack callback) {
		super();
		this.context = context;
		this.callback = callback;
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	@Override
	public int getCount() {

		return datas.length();
	}

	/**
	 * Returns null when the entry is missing or is not a JSON object.
	 */
	@Override
	public Object getItem(int position) {

		JSONObject jsonObject = null;
		try {
			jsonObject = datas.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A missing key stops binding at that point; the catch below prints the error and the view
		// is returned as bound so far.
		try {
			final JSONObject data = datas.getJSONObject(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_layout_comment,
						null);

				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tvUsername = (TextView) convertView
						.findViewById(R.id.tv_username);
				holder.tvPushTime = (TextView) convertView
						.findViewById(R.id.tv_push_time);
				holder.tvNick = (TextView) convertView
						.findViewById(R.id.tv_user_nick);
				holder.ivIcon = (RoundConnerImage) convertView
						.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Cleared first because the reply path appends, and a recycled view would otherwise
			// pile up text from earlier rows.
			holder.tvContent.setText("");
			AQuery aq = new AQuery(convertView);
			if (data.getString("lid").equals("0")) {
				aq.id(holder.tvContent).text(data.getString("content"));
			} else {
				this.setUserNameAndToUserNameURLToIntent(
						holder.tvContent,
						context,
						data.getString("lidusername"),
						data.getString("content"));
			}
			aq.id(holder.tvNick).text(data.getString("username"));
			// addtime is parsed with the minute-precision pattern and shown as its distance from
			// the current date.
			aq.id(holder.tvPushTime).text(DateUtil.twoDateDistance2(
					DateUtil.parseDateWithString(data.getString("addtime"),
							"yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
			// AQuery arguments: no memory cache, file cache on, target width 80, and
			// R.drawable.icon as the fallback.
			aq.id(holder.ivIcon).image(data.getString("avatar"), false, true,
					80, R.drawable.icon);
			holder.ivIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						callback.onUserClick(data.getString("userid"),
								data.getString("username"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Appends a fixed reply word, the target name coloured app_panel_bg, and then the content. The
	 * span carries no intent, so it only colours the name. It depends on getView clearing the
	 * TextView first.
	 */
	public void setUserNameAndToUserNameURLToIntent(TextView tv,
			Context context, String toUserName, String content) {
		SpannableString sHF = new SpannableString("");
		tv.append("回复");
		sHF = new SpannableString(toUserName);
		sHF.setSpan(
				new IntentSpan(null, context.getResources().getColor(
						R.color.app_panel_bg)), 0, toUserName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(sHF);
		tv.append(content);

	}

	class ViewHolder {
		private TextView tvContent;
		private TextView tvUsername;
		private TextView tvPushTime;
		private TextView tvNick;
		private RoundConnerImage ivIcon;
	}

	/**
	 * The only hook, fired by an avatar tap.
	 */
	public interface CallBack {
		public void onUserClick(String userid, String userName);
	}
}
