/*
 * Builds rows for a list of notifications, each showing a username, content text, a "con" field, a
 * relative time, an avatar and, when present, the first photo from the "photo" JSON array. Rows
 * whose "iszan" is "yes", in any letter case, show the like icon and replace the content with a
 * fixed label. Tapping the avatar reports the row's "userid" and "username" to CallBack, and
 * nothing happens when no callback was set. Widgets are cached in a ViewHolder kept as the row's
 * tag.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageListAdapter extends BaseAdapter {

    public Context context;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> datas;
    public CallBack callback;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public MessageListAdapter(Context context, ArrayList<HashMap<String, String>> datas, CallBack callback) {
        this.context = context;
        this.callback = callback;
        this.inflater = LayoutInflater.from(context);
        this.datas = datas;
    }

    public int getCount() {
        return datas.size();
    }

    public Object getItem(int positon) {
        return datas.get(positon);
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("DefaultLocale")
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The map is final so the avatar listener can read it when clicked.
        final HashMap<String, String> data = datas.get(position);

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_layout_new_message, null);

            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvCon = (TextView) convertView.findViewById(R.id.tv_con);
            viewHolder.ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_icon);
            viewHolder.ivSpace = (ImageView) convertView.findViewById(R.id.iv_space);
            viewHolder.ivZan = (ImageView) convertView.findViewById(R.id.iv_zan);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        AQuery aq = new AQuery(convertView);
        // The content set here is overwritten a few lines below for "yes" rows, so this must come
        // first.
        aq.id(viewHolder.tvContent).text(data.get("content"));
        aq.id(viewHolder.tvUsername).text(data.get("username"));
        aq.id(viewHolder.tvCon).text(data.get("con"));
        // The comparison ignores case, so "YES" and "Yes" also count as a like.
        if (data.get("iszan").equalsIgnoreCase("yes")) {
            viewHolder.ivZan.setVisibility(View.VISIBLE);
            viewHolder.tvContent.setText("赞了我的帖子");
        } else {
            // Only the other branch makes tvCon visible; a "yes" row leaves it as the layout or
            // the recycled view had it.
            viewHolder.ivZan.setVisibility(View.GONE);
            viewHolder.tvCon.setVisibility(View.VISIBLE);
        }

        // The time shown is DateUtil.twoDateDistance2 between "addtime", parsed as "yyyy-MM-dd
        // HH:mm", and the current date.
        aq.id(viewHolder.tvPushTime).text(
                DateUtil.twoDateDistance2(
                        DateUtil.parseDateWithString(data.get("addtime"), "yyyy-MM-dd HH:mm"),
                        DateUtil.getCurrentDate()
                )
        );
        // The avatar is loaded by AQuery with no memory cache, with file caching, at a target
        // width of 80, falling back to R.drawable.icon.
        aq.id(viewHolder.ivIcon).image(data.get("avatar"), false, true, 80, R.drawable.icon);

        // A missing value and the literal string "null" both mean there is no photo and hide the
        // image.
        if (data.get("photo") != null && !data.get("photo").equals("null")) {
            // a recycled row may have hidden the image before
            viewHolder.ivSpace.setVisibility(View.VISIBLE);
            try {
                JSONArray photos = new JSONArray(data.get("photo"));
                if (photos != null && photos.length() > 0) {
                    // Only the "url" of the first element is shown, however many photos the array
                    // holds.
                    aq.id(viewHolder.ivSpace).image(photos.getJSONObject(0).getString("url"), false, true, 100, R.drawable.icon);
                } else {
                    viewHolder.ivSpace.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                viewHolder.ivSpace.setVisibility(View.GONE);
            }
        } else {
            viewHolder.ivSpace.setVisibility(View.GONE);
        }

        viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check runs at click time, so rows built before a callback is set still
                // work once it is set.
                if (callback != null) {
                    callback.onUserClick(data.get("userid"), data.get("username"));
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        private TextView tvContent;
        private TextView tvUsername;
        private RoundConnerImage ivIcon;
        private TextView tvPushTime;
        private TextView tvCon;
        private ImageView ivSpace;
        private ImageView ivZan;
    }

    public interface CallBack {
        void onUserClick(String uid, String username);
    }

}
