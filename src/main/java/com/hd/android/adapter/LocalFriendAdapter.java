/*
 * Binds each map in the list to a user row with a real name, a nickname, an avatar and one action
 * button whose state depends on the "friend" value. Pressing the button hands that row's map to
 * the GuanzhuCallBack given at construction, leaving it to the caller to act on it.
 * updateFocusState changes the button of a row that is on screen directly, without rebinding it,
 * by turning the adapter position into a child index of the ListView. A later getView for the same
 * row resets the button text, so that direct change lasts only until the row is bound again.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalFriendAdapter extends BaseAdapter {

    public Context context;
    private ArrayList<HashMap<String, String>> datas;
    private LayoutInflater inflater;
    private GuanzhuCallBack callback;

    public LocalFriendAdapter(Context context, ArrayList<HashMap<String, String>> datas, GuanzhuCallBack callback) {
        this.context = context;
        this.callback = callback;
        // The inflater is created once here and reused for every row.
        this.inflater = LayoutInflater.from(context);
        this.datas = datas;
    }

    public int getCount() {
        return datas.size();
    }

    public Object getItem(int position) {
        return datas.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final HashMap<String, String> map = datas.get(position);

        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_localfriends, null);

            viewHolder.btnGuanzhu = (Button) convertView.findViewById(R.id.btn_guanzhu);
            viewHolder.tvLocalName = (TextView) convertView.findViewById(R.id.tv_local_name);
            viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.ivIcon = (RoundConnerImage) convertView.findViewById(R.id.iv_user_icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // AQuery wraps the row view only to set the two text fields.
        AQuery aq = new AQuery(convertView);
        aq.id(viewHolder.tvLocalName).text(map.get("m_truename"));
        aq.id(viewHolder.tvUsername).text(map.get("nickname"));

        ApplicationContext.imageLoader.displayImage(map.get("avatar"), viewHolder.ivIcon, ApplicationContext.options, null);
        // The label is reset on every bind, which undoes any text set earlier by updateFocusState.
        viewHolder.btnGuanzhu.setText("加好友");
        // "true" disables the button and greys it and "false" enables it with the blue shape; any
        // other value leaves the enabled state and background the recycled view already had.
        if (map.get("friend").equals("true")) {
            viewHolder.btnGuanzhu.setClickable(false);
            viewHolder.btnGuanzhu.setEnabled(false);
            viewHolder.btnGuanzhu.setBackgroundResource(R.color.tab_text_color_normal);

        } else if (map.get("friend").equals("false")) {
            viewHolder.btnGuanzhu.setClickable(true);
            viewHolder.btnGuanzhu.setEnabled(true);
            viewHolder.btnGuanzhu.setBackgroundResource(R.drawable.btn_blue_shape_round);
        }
        // The listener is replaced on every bind so it captures this row's map rather than one
        // from a recycled row.
        viewHolder.btnGuanzhu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.onClick(map);
            }
        });
        return convertView;
    }

    public void updateFocusState(ListView lv, int position, String guanzhu) {
        // The ListView only has children for visible rows, so the index is relative to the first
        // visible one: position 12 with first visible 10 gives child 2. Rows off screen give null
        // and are skipped.
        View view = lv.getChildAt(position -  lv.getFirstVisiblePosition());

        if (view == null) {
            return;
        } else {
            Button btnGuanzhu = (Button) view.findViewById(R.id.btn_guanzhu);
            // Only the exact string "true" picks the grey style and its label; any other value
            // picks the blue style and the other label.
            if (guanzhu.equals("true")) {
                btnGuanzhu.setText("取消");
                btnGuanzhu.setBackgroundResource(R.drawable.btn_gray_shape_round);
            } else {
                btnGuanzhu.setText("关注");
                btnGuanzhu.setBackgroundResource(R.drawable.btn_blue_shape_round);
            }
        }
    }

    /**
     * The callback gets the row's map itself, so changes made to it change the adapter's data.
     */
    public interface GuanzhuCallBack {
        void onClick(HashMap<String, String> data);

    }

    class ViewHolder {
        private TextView tvUsername;
        private TextView tvLocalName;
        private Button btnGuanzhu;
        private RoundConnerImage ivIcon;
    }
}
