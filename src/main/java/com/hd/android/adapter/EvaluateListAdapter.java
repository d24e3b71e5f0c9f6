/*
 * Binds each map in the backing list to a review row that shows text fields, a star rating, an
 * attribute line built from the JSON array in "type", and a strip of thumbnails built from the
 * JSON array in "imgs". Row widgets are found once and cached in a ViewHolder kept as the row's
 * tag, so recycled rows skip the findViewById lookups. Tapping a thumbnail passes the whole parsed
 * image array and the tapped index to the ClickCallback given at construction. The avatar and the
 * thumbnails load through the shared imageLoader and options held in ApplicationContext.
 */
package com.hd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.hd.android.R;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateListAdapter extends BaseAdapter {

    private Context context;
    ClickCallback callback;
    /**
     * The caller's list is kept by reference, so the caller's changes appear once the adapter is
     * told the data changed.
     */
    private ArrayList<HashMap<String,String>> data;

    public EvaluateListAdapter(ArrayList<HashMap<String,String>> data, Context context, ClickCallback callback){
        this.data = data;
        this.context = context;
        this.callback = callback;
    }
    public int getCount() {return data.size();}
    public Object getItem(int position) { return data.get(position);}
    /**
     * The row id is just the position, so ids shift when items are inserted or removed.
     */
    public long getItemId(int position) {return position;}
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        ViewHolder viewHolder = null;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // widgets cached; otherwise the cached holder is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView =  inflater.inflate(R.layout.list_item_evaluate, null);

            viewHolder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.tv_push_time = (TextView) convertView.findViewById(R.id.tv_push_time);
            viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.tv_sx = (TextView) convertView.findViewById(R.id.tv_sx);
            viewHolder.iv_avater = (RoundConnerImage) convertView.findViewById(R.id.iv_avater);
            viewHolder.tv_buy_time = (TextView) convertView.findViewById(R.id.tv_buy_time);
            viewHolder.ratingbar = (RatingBar) convertView.findViewById(R.id.ratingbar);
            viewHolder.ll_images = (LinearLayout) convertView.findViewById(R.id.ll_images);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final HashMap<String, String> map = data.get(position);

        viewHolder.tv_username.setText(map.get("user_name"));
        viewHolder.tv_push_time.setText(map.get("created_at"));
        viewHolder.tv_content.setText(map.get("content"));
        // A fixed label prefix is put before the raw "buy_time" value.
        viewHolder.tv_buy_time.setText("购买时间："+map.get("buy_time"));
        try {
            // "type" must be a JSON array of objects with "p_name" and "pv_alias"; for example
            // [{"p_name":"A","pv_alias":"B"},{"p_name":"C","pv_alias":"D"}] produces "A:B C:D "
            // with a trailing space.
            JSONArray array = new JSONArray(map.get("type"));
            String sx = "";
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                sx += object.getString("p_name")+":";
                sx += object.getString("pv_alias")+" ";

            }
            viewHolder.tv_sx.setText(sx);
        } catch (JSONException e) {
            // On a parse error the label is cleared so a recycled row does not keep the previous
            // item's text.
            viewHolder.tv_sx.setText("");
            e.printStackTrace();
        }
        // The rating arrives as a string and is parsed to a float for the RatingBar.
        viewHolder.ratingbar.setRating(Float.parseFloat(map.get("rating")));

        // A recycled row still holds the previous item's thumbnails, so the strip is emptied
        // before new ones are added; without this, images from several items would pile up.
        viewHolder.ll_images.removeAllViews();
        try {
            // The array is final so each click listener can hand the full list to the callback.
            final JSONArray array = new JSONArray(map.get("imgs"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                View view = inflater.inflate(R.layout.view_com_image, null);
                final ImageView image = (ImageView) view.findViewById(R.id.image1);
                // The loop index is stored as the image's tag so the listener reads back which
                // thumbnail was tapped.
                image.setTag(i);
                ApplicationContext.imageLoader.displayImage(object.getString("url"), image, ApplicationContext.options);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is turned back into an int through its string form, so the
                        // thumbnail at index 2 reports 2.
                        callback.showImage(array, Integer.parseInt(String.valueOf(image.getTag())));
                    }
                });

                viewHolder.ll_images.addView(view);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApplicationContext.imageLoader.displayImage(map.get("user_avatar"), viewHolder.iv_avater, ApplicationContext.options);

        return convertView;
    }

    class ViewHolder {
        TextView tv_username ;
        TextView tv_push_time ;
        TextView tv_content ;
        TextView tv_sx ;
        TextView tv_buy_time ;
        RoundConnerImage iv_avater;
        RatingBar ratingbar;
        LinearLayout ll_images;
    }


    /**
     * Receives the full "imgs" array and the index of the tapped thumbnail, so the receiver can
     * show that image among all the others.
     */
    public interface ClickCallback {
        void showImage(JSONArray array, int i);
    }

}
