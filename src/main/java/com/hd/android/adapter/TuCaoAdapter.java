/*
 * Shows a feed of posts, each a string map, as rows with title, content, author, avatar, comment
 * text, a time label and up to three photo thumbnails, and reports taps on delete and on photos
 * through a ClickCallback. getView reads the parent's width on every bind and stores thumbnail
 * sizes in fields that loadImages then uses, so loadImages must run after those fields are set.
 * Post ids passed to setReadId are kept in readIds and grey the title on later binds, while
 * updateReadState recolours a row already on screen. Row views are recycled through a ViewHolder
 * kept in the view's tag.
 */
package com.hd.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DateUtil;
import com.hd.android.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class TuCaoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    public ArrayList<Map<String, String>> data;
    private WindowManager manager;
    private int width;
    private int default_image_width = 0;
    private int default_image_width_1 = 0;
    private ClickCallback callback;
    /**
     * Ids of posts marked read through setReadId, kept without duplicates; getView checks it to
     * pick the title colour.
     */
    private ArrayList<String> readIds = new ArrayList<String>();

    /**
     * onDelete receives the post id and row position; onShowImage receives the full photo array
     * and the index of the tapped tile.
     */
    public interface ClickCallback {
        public void onClick(HashMap<String, String> data, int type);

        public void onDelete(String id, int position);
        
        public void onShowImage(JSONArray images, int imagePostion);
    }

    public TuCaoAdapter(ArrayList<Map<String, String>> data, Context context, ClickCallback callback) {
        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.data = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.callback = callback;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Thumbnail sizes follow the parent's current width: with a 900 px parent,
        // default_image_width is 300, so a single photo is 270 px square and a tile in a
        // multi-photo row is 256 px square.
        width = parent.getWidth();
        default_image_width = width / 3;
        default_image_width_1 = width / 2;
        ViewHolder viewHolder = null;
        final HashMap<String, String> map = (HashMap<String, String>) data.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_tucao, null);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_buyandsell_title);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_buyandsell_content);
            viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_buyandsell_username);
            viewHolder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
            viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_buyandsell_push_time);
            viewHolder.llImages = (LinearLayout) convertView.findViewById(R.id.ll_buyandsell_images);
            viewHolder.iamge_head = (RoundConnerImage) convertView.findViewById(R.id.iv_buyandsell_icon);
            viewHolder.tv_buyandsell_Comments = (TextView) convertView.findViewById(R.id.tv_buyandsell_Comments);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AQuery aq = new AQuery(convertView);
        viewHolder.tvTitle.setText(map.get("title"));
        viewHolder.tvContent.setText(map.get("content"));
        viewHolder.tvUsername.setText(map.get("username"));
        viewHolder.tv_buyandsell_Comments.setText(map.get("comment"));
        viewHolder.tvPushTime.setText(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(map.get("date"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));
        ApplicationContext.imageLoader.displayImage(map.get("avatar"), viewHolder.iamge_head, ApplicationContext.options);
        // The delete link is shown only when the post's userid equals the userid stored in
        // preferences, so it appears on the current user's own posts alone.
        if (map.get("userid").equals(PreferenceUtil.getStringValue(context, "userid"))) {
            viewHolder.tv_delete.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_delete.setVisibility(View.GONE);
        }
        // Rebound each time so a recycled row deletes the post now shown; the position passed is
        // the one from this getView call.
        viewHolder.tv_delete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                callback.onDelete(map.get("id"), position);
            }
        });
        // The title colour is set in both branches because a recycled view may still carry the
        // read colour from an earlier row.
        if (readIds.contains(map.get("id"))) {
            viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.readed));
        } else {
            viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.black));
        }
        int count = 0;
        JSONArray photos = null;
        // The photo field is a JSON array string; a missing field, the literal text null, or text
        // that fails to parse all leave count at 0, so the image strip is hidden.
        if (map.get("photo") != null && !map.get("photo").equals("null")) {
            try {
                photos = new JSONArray(map.get("photo"));
                count = photos.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (count > 0) {
            viewHolder.llImages.setVisibility(View.VISIBLE);
            loadImages(aq, viewHolder.llImages, count, photos);

        } else {
            viewHolder.llImages.setVisibility(View.GONE);
            // Clearing the strip stops thumbnails of a recycled row from showing under a post
            // without photos.
            viewHolder.llImages.removeAllViews();
        }
        return convertView;
    }

    /**
     * Rebuilds the thumbnail strip from scratch: one photo gets a single larger tile, more photos
     * get one horizontal row of at most three tiles. It relies on default_image_width having been
     * set by getView for the current parent width.
     */
    private void loadImages(final AQuery aq, LinearLayout ll, int count, final JSONArray photos) {
        // Removing old children first keeps recycled rows from stacking thumbnails from earlier
        // binds.
        ll.removeAllViews();
        if (count == 1) {
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(default_image_width - 30, default_image_width - 30);
            final View child = inflater.inflate(R.layout.list_item_buy_sell_image, null);
            child.setLayoutParams(subParams);
            ImageView iv = (ImageView) child.findViewById(R.id.iv_icon);
            try {
                // The tile is tagged with its URL; a JSON error on the photo leaves the tile
                // without image or tag, but it is still added.
                child.setTag(photos.getJSONObject(0).getString("url"));
                aq.id(iv).image(photos.getJSONObject(0).getString("url"), false, true, 150, 0, null, AQuery.FADE_IN_NETWORK);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            child.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // 预览图片
                    callback.onShowImage(photos, 0);
                }
            });
            ll.addView(child);
        } else {
            LinearLayout.LayoutParams parent_params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(default_image_width - 44, default_image_width - 44);
            LinearLayout parent = new LinearLayout(context);
            parent.setTag("row0");
            parent.setLayoutParams(parent_params);
            parent.setOrientation(LinearLayout.HORIZONTAL);
            final int iCount = 3;
            boolean showCount = true;
            // Only the first three photos get tiles: with 5 photos showNum is 3 and the third tile
            // shows a label with the total 5; with 2 photos no label appears because i never
            // reaches 2.
            int showNum = count;
            if (count > iCount) {
                showNum = iCount;
            }
            for (int i = 0; i < showNum; i++) {
                final View child = inflater.inflate(R.layout.list_item_buy_sell_image, null);
                if (i == iCount - 1 && showCount) {
                    TextView tv = (TextView) child.findViewById(R.id.tv_countpic);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText("共" + count + "张");
                }
                child.setLayoutParams(subParams);
                // The tile's index is kept under its own tag key so the click handler reads the
                // right position, since the URL occupies the plain tag.
                child.setTag(R.id.et_p1, i);
                ImageView iv = (ImageView) child.findViewById(R.id.iv_icon);
                try {
                    child.setTag(photos.getJSONObject(i).getString("url"));
                    aq.id(iv).image(photos.getJSONObject(i).getString("url"), false, true, 150, 0, null, AQuery.FADE_IN_NETWORK);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                child.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // 预览图片
                        callback.onShowImage(photos, (Integer) child.getTag(R.id.et_p1));
                    }
                });
                parent.addView(child);
            }
            ll.addView(parent);
        }

    }

    private class ViewHolder {
        private TextView tvTitle;
        private TextView tvContent;
        private TextView tvUsername;
        private TextView tvPushTime;
        private LinearLayout llImages;
        private RoundConnerImage iamge_head;
        private TextView tv_buyandsell_Comments;
        private TextView tv_delete;
    }

    /**
     * Null ids are ignored and an id already present is not added twice; the colour change shows
     * on the next bind of that row.
     */
    public void setReadId(String id) {
        if (id != null && !readIds.contains(id)) {
            readIds.add(id);
        }
    }

    /**
     * Recolours the title of an already visible row without waiting for a rebind. The list
     * position becomes a child index by subtracting the first visible position: position 12 with
     * 10 first visible gives child 2. Rows off screen give null and are left alone.
     */
    public void updateReadState(ListView lv, int position) {
        View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
        if (v != null) {
            TextView tvFensi = (TextView) v.findViewById(R.id.tv_buyandsell_title);
            tvFensi.setTextColor(context.getResources().getColor(R.color.readed));
        }
    }

    /**
     * Converts dp to pixels by the screen density, rounding half away from zero: at density 1.5, 7
     * dp gives 10.5 + 0.5 and becomes 11, and -3 dp gives -4.5 - 0.5 and becomes -5.
     */
    public int convertDIP2PX(int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + (dip >= 0 ? 0.5f : -0.5f));
    }
}
