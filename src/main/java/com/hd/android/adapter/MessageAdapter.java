/*
 * Shows a chat conversation, one message per row, drawing either the outgoing bubble or the
 * incoming one. The outgoing bubble is chosen when the sender matches the username read from
 * preferences. A time header appears on the first row and on any row where
 * DateUtil.isTwoDateDistanceForTime, given the previous and current timestamps and 3, returns
 * true. Message text goes through FaceConversionUtil to become a SpannableString, and tapping
 * either avatar reports the row's "userid" to the onClickCallback given at construction. The
 * current user's name and avatar are read once in the constructor and then shared by all rows.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.face.FaceConversionUtil;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.DateUtil;
import com.hd.android.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends BaseAdapter {

    public Context context;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> datas;
    private onClickCallback callback;
    private String username;
    private String usericon;
    private String fristDate = "";

    public MessageAdapter(Context context, ArrayList<HashMap<String, String>> datas, final onClickCallback callback) {
        this.context = context;
        this.callback = callback;
        this.inflater = LayoutInflater.from(context);
        this.datas = datas;
        // These preference values are read only once, so a later change to the stored username or
        // avatar is not seen by this adapter.
        this.username = PreferenceUtil.getStringValue(context, "username");
        this.usericon = PreferenceUtil.getStringValue(context, "avatar");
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

    public View getView(int position, View convertView, ViewGroup parent) {

        // The map is final so the avatar listeners can read its "userid".
        final HashMap<String, String> map = datas.get(position);

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_message, null);

            viewHolder.llFrom = (RelativeLayout) convertView.findViewById(R.id.ll_from);
            viewHolder.llTo = (RelativeLayout) convertView.findViewById(R.id.ll_to);
            viewHolder.tvDateTime = (TextView) convertView.findViewById(R.id.tv_date_time);
            viewHolder.tvMessageFrom = (TextView) convertView.findViewById(R.id.tv_message_from);
            viewHolder.tvMessageTo = (TextView) convertView.findViewById(R.id.tv_message_to);
            viewHolder.ivIconFrom = (RoundConnerImage) convertView.findViewById(R.id.iv_user_icon_from);
            viewHolder.ivIconTo = (RoundConnerImage) convertView.findViewById(R.id.iv_user_icon_to);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AQuery aq = new AQuery(convertView);

        // From the second row on, the header depends on this message's time and the previous
        // one's, both parsed with the pattern "yyyy-MM-dd HH:mm".
        if (position != 0) {
            if (DateUtil.isTwoDateDistanceForTime(
                    DateUtil.parseDateWithString(datas.get(position-1).get("datetime"), "yyyy-MM-dd HH:mm"),
                    DateUtil.parseDateWithString(map.get("datetime"), "yyyy-MM-dd HH:mm"),
                    3
                ))
            {
                viewHolder.tvDateTime.setVisibility(View.VISIBLE);
                // The header text is DateUtil.twoDateDistance2 between the message time and the
                // current date.
                aq.id(viewHolder.tvDateTime).text(DateUtil.twoDateDistance2( DateUtil.parseDateWithString(map.get("datetime"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
            }
            else {
                // Visibility has to be set in both branches because a recycled row may still show
                // a header from its earlier binding.
                viewHolder.tvDateTime.setVisibility(View.GONE);
            }
        } else {
            // The first row always shows a header because it has no earlier message to compare
            // with.
            viewHolder.tvDateTime.setVisibility(View.VISIBLE);
            aq.id(viewHolder.tvDateTime).text( DateUtil.twoDateDistance2( DateUtil.parseDateWithString( map.get("datetime"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
        }

        SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context, map.get("text"));
        // The sender field is compared with the stored username; when they match, the outgoing
        // layout is shown and the incoming one hidden.
        if ( map.get("from").equals(username)) {
            viewHolder.llTo.setVisibility(View.VISIBLE);
            viewHolder.llFrom.setVisibility(View.GONE);
            aq.id(viewHolder.tvMessageTo).text(spannableString);
            // The outgoing avatar is the user's own stored avatar, loaded by AQuery with no memory
            // cache, with file caching, at a target width of 60, falling back to R.drawable.icon.
            aq.id(viewHolder.ivIconTo).image(usericon, false, true, 60, R.drawable.icon);
            viewHolder.ivIconTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both bubbles report the same "userid" field of the message, whichever side
                    // is shown.
                    callback.onIconClick(map.get("userid"));
                }
            });
        } else {
            viewHolder.llTo.setVisibility(View.GONE);
            viewHolder.llFrom.setVisibility(View.VISIBLE);
            aq.id(viewHolder.tvMessageFrom).text(spannableString);
            // The incoming avatar URL is read from the "avart" key of the message map.
            aq.id(viewHolder.ivIconFrom).image( map.get("avart"), false, true, 60, R.drawable.icon);
            viewHolder.ivIconFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onIconClick(map.get("userid"));
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        private RelativeLayout llFrom;
        private RelativeLayout llTo;
        private TextView tvDateTime;
        private TextView tvMessageFrom;
        private TextView tvMessageTo;
        private RoundConnerImage ivIconFrom;
        private RoundConnerImage ivIconTo;
    }

    /**
     * Called with the "userid" field of the message whose avatar was tapped.
     */
    public interface onClickCallback {
        void onIconClick(String id);
    }
}
