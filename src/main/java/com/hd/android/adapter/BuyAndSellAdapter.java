/*
 * Binds buy/sell post rows, each a string map, into a recycled list item showing title, content,
 * author avatar, relative post time, category label, comment count and photo thumbnails. getView
 * fills a ViewHolder cached on the row, shows the delete button only to the post's owner, colours
 * read titles, then rebuilds the photo strip through loadImages. Every tap (delete, chat, add
 * friend, comments, photo) goes to the OnImageClickCallback with the row's map or id and its
 * position. Titles recorded through setReadId are greyed on each later bind, while updateReadState
 * recolours a row that is already on screen.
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

public class BuyAndSellAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Backing list read directly by getCount and getView, so changes appear only after the list is
     * told to refresh.
     */
    public ArrayList<Map<String, String>> data;
    private Context context;
    private int width;
    /**
     * Thumbnail base size, one third of the parent width, recomputed in each getView before
     * loadImages uses it.
     */
    private int default_image_width = 0;
    private int default_image_width_1 = 0;
    /**
     * Post ids whose titles are drawn in the read colour; setReadId adds ids without duplicates
     * and nothing removes them.
     */
    private ArrayList<String> readIds = new ArrayList<String>();
    private OnImageClickCallback callback;

    public BuyAndSellAdapter(ArrayList<Map<String, String>> data, Context context, OnImageClickCallback callback) {
	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	this.data = data;
	this.context = context;
	this.inflater = LayoutInflater.from(context);
	this.callback = callback;
    }

    @Override
    public int getCount() {
	return data.size();
    }

    @Override
    public Object getItem(int position) {
	return data.get(position);
    }

    @Override
    public long getItemId(int position) {
	return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
	// Sizes come from the current parent width, e.g. width 1080 gives 360 for a third and 540 for
	// a half; loadImages then makes 360 - 44 = 316 px tiles.
	width = parent.getWidth();
	default_image_width = (width / 3);
	default_image_width_1 = (width / 2);
	// The row map is cast to HashMap because the callback methods take HashMap.
	final HashMap<String, String> map = (HashMap<String, String>) data.get(position);
	ViewHolder viewHolder = null;
	// New rows inflate the layout once and cache their view lookups in a ViewHolder tag; recycled
	// rows reuse it, so every field below is reset on each bind.
	if (convertView == null) {
	    viewHolder = new ViewHolder();
	    convertView = inflater.inflate(R.layout.list_item_buyandsell, null);
	    viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_buyandsell_title);
	    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_buyandsell_content);
	    viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_buyandsell_username);
	    viewHolder.tvDelete = (ImageView) convertView.findViewById(R.id.tv_buyandsell_delete);
	    viewHolder.tvPushTime = (TextView) convertView.findViewById(R.id.tv_buyandsell_push_time);
	    viewHolder.tvComments = (TextView) convertView.findViewById(R.id.tv_buyandsell_Comments);
	    viewHolder.lin_buyandsell_comments = (LinearLayout) convertView.findViewById(R.id.lin_buyandsell_comments);
	    viewHolder.llImages = (LinearLayout) convertView.findViewById(R.id.ll_buyandsell_images);
	    viewHolder.iamge_head = (RoundConnerImage) convertView.findViewById(R.id.iv_buyandsell_icon);
	    viewHolder.type = (TextView) convertView.findViewById(R.id.type);
	    viewHolder.lin_buyandsell_chat = (LinearLayout) convertView.findViewById(R.id.lin_buyandsell_chat);
	    viewHolder.lin_buyandsell_add = (LinearLayout) convertView.findViewById(R.id.lin_buyandsell_add);
	    convertView.setTag(viewHolder);
	} else {
	    viewHolder = (ViewHolder) convertView.getTag();
	}
	AQuery aq = new AQuery(convertView);

	viewHolder.tvTitle.setText(map.get("title"));
	viewHolder.tvContent.setText(map.get("content"));
	viewHolder.tvUsername.setText(map.get("username"));
	viewHolder.tvComments.setText(map.get("comment"));

	// Category 11 selects the sell label and 12 the wanted label; any other id leaves the label
	// text as it was.
	if (map.get("catid").equals("11")) {
	    viewHolder.type.setText("【出售】");
	} else if (map.get("catid").equals("12")) {
	    viewHolder.type.setText("【求购】");
	}

	// date
	viewHolder.tvPushTime.setText(DateUtil.twoDateDistance2(DateUtil.parseDateWithString(map.get("date"), "yyyy-MM-dd HH:mm"), DateUtil.getCurrentDate()));

	ApplicationContext.imageLoader.displayImage(map.get("avatar"), viewHolder.iamge_head, ApplicationContext.options);

	// Delete is shown only when the post's userid equals the logged-in userid kept in preferences;
	// map.get("userid") has to be non-null here.
	if(map.get("userid").equals(PreferenceUtil.getStringValue(context, "userid"))){
	    viewHolder.tvDelete.setVisibility(View.VISIBLE);
	}else{
	    viewHolder.tvDelete.setVisibility(View.GONE);
	}

	// Listeners are reattached on each bind because the anonymous classes capture this row's map
	// and position; a recycled view would otherwise report the previous row.
	viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onDelete(map.get("id"), position);
	    }
	});
	// The title colour is set in both branches so a recycled row does not keep the read colour of
	// an earlier post.
	if (readIds.contains(map.get("id"))) {
	    viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.readed));
	} else {
	    viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.black));
	}

	viewHolder.lin_buyandsell_chat.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		callback.onChat(map, position);
	    }
	});
	viewHolder.lin_buyandsell_add.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		callback.onAddFriend(map, position);
	    }
	});
	viewHolder.lin_buyandsell_comments.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		callback.onClick(map, position);
	    }
	});
	// The photo field holds a JSON array string; a missing value, the literal "null" or unparsable
	// JSON all leave imagesLen at 0 and hide the strip.
	int imagesLen = 0;
	JSONArray photos = null;
	if (map.get("photo") != null && !map.get("photo").equals("null")) {
	    try {
		photos = new JSONArray((String) map.get("photo"));
		imagesLen = photos.length();
	    } catch (JSONException e1) {
		e1.printStackTrace();
	    }
	}
	if (imagesLen > 0) {
	    viewHolder.llImages.setVisibility(View.VISIBLE);

	    loadImages(aq, viewHolder.llImages, imagesLen, photos);
	} else {
	    // removeAllViews also drops thumbnails left over from the row this view showed before.
	    viewHolder.llImages.setVisibility(View.GONE);
	    viewHolder.llImages.removeAllViews();
	}
	return convertView;
    }

    /**
     * Rebuilds the thumbnail strip: exactly one photo gets a single larger tile, otherwise one
     * horizontal row holds the first min(imagesLen, 3) tiles. Each tile loads its url through
     * AQuery and reports its index to onShowImage when tapped. Callers pass imagesLen > 0, and
     * beyond three photos only the first three get tiles.
     */
    private void loadImages(AQuery aq, LinearLayout linearLayout, int imagesLen, final JSONArray photos) {
	// Clears tiles from any earlier bind before new ones are added.
	linearLayout.removeAllViews();
	if (imagesLen != 1) {
	    LinearLayout.LayoutParams photoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(default_image_width - 44,
		    default_image_width - 44);

	    LinearLayout linearLayoutRow = new LinearLayout(context);

	    linearLayoutRow.setTag("row" + 0);

	    linearLayoutRow.setLayoutParams(photoLayoutParams);

	    linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);

	    int numPerRow = 0;
	    boolean isShowCount = false;
	    // With five photos numPerRow is 3 and the third tile (j == 2) shows the total count text;
	    // with two photos j never reaches 2, so no count appears.
	    if (imagesLen > 3) {
		numPerRow = 3;
		isShowCount = true;
	    } else {
		numPerRow = imagesLen;
		isShowCount = true;
	    }

	    for (int j = 0; j < numPerRow; j++) {
		final View item = inflater.inflate(R.layout.list_item_buy_sell_image, null);
		if (j == 2 && isShowCount) {
		    TextView tvCountPic = (TextView) item.findViewById(R.id.tv_countpic);
		    tvCountPic.setVisibility(View.VISIBLE);
		    tvCountPic.setText("共" + imagesLen + "张");
		}
		item.setLayoutParams(itemParams);

		// The index goes in a keyed tag because the plain tag is overwritten with the photo url
		// just below; the click handler reads the index back from the keyed tag.
		item.setTag(R.id.et_p1, j);
		ImageView iv =(ImageView)item.findViewById(R.id.iv_icon);
		try {
		    item.setTag(photos.getJSONObject(j).getString("url"));
		    ((AQuery) aq.id(iv)).image(photos.getJSONObject(j).getString("url"), false, true, 150, 0, null, -2);
		} catch (JSONException e) {
		    e.printStackTrace();
		}

		item.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			callback.onShowImage(photos, (Integer) item.getTag(R.id.et_p1));
		    }
		});

		linearLayoutRow.addView(item);
	    }
	    linearLayout.addView(linearLayoutRow);
	} else {
	    // A single photo uses a slightly larger square, width/3 - 30, e.g. 330 px for a 1080 px
	    // parent.
	    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(default_image_width - 30,
		    default_image_width - 30);

	    View item = inflater.inflate(R.layout.list_item_buy_sell_image, null);
	    item.setLayoutParams(itemParams);

	    ImageView iv = (ImageView)item.findViewById(R.id.iv_icon);
	    try {
		item.setTag(photos.getJSONObject(0).getString("url"));
		((AQuery) aq.id(iv)).image(photos.getJSONObject(0).getString("url"), false, true, 150, 0, null, -2);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	    item.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    callback.onShowImage(photos, 0);
		}
	    });

	    linearLayout.addView(item);
	}
    }
    /**
     * Converts density-independent pixels to pixels, rounding halves away from zero: dip 3 at
     * density 1.5 gives 4.5 + 0.5 = 5, and dip -3 gives -4.5 - 0.5 = -5 before the int cast.
     */
    public int convertDIP2PX(int dip) {
	float scale = context.getResources().getDisplayMetrics().density;
	return (int) (dip * scale + (dip >= 0 ? 1 : -1) * 0.5f);
    }

    /**
     * Null ids are ignored and an id already present is not added again; the change shows on the
     * next getView bind.
     */
    public void setReadId(String readId) {
	if (readId != null && !readIds.contains(readId)) {
	    readIds.add(readId);
	}
    }

    /**
     * 刷新已读标题的样式
     */
    public void updateReadState(ListView mListView, int position) {
	// ListView children are only the visible rows, so the adapter position is offset by the first
	// visible position; an off-screen row gives null and is skipped. Only this view is recoloured,
	// so the colour outlasts a rebind only if the id was also passed to setReadId.
	View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
	if (v != null) {
	    TextView tvFensi = (TextView) v.findViewById(R.id.tv_buyandsell_title);
	    tvFensi.setTextColor(context.getResources().getColor(R.color.readed));
	}
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    private class ViewHolder {
	private TextView tvTitle;
	private TextView tvContent;
	private TextView tvUsername;
	private ImageView tvDelete;
	private TextView tvPushTime;
	private TextView tvComments;
	private LinearLayout lin_buyandsell_comments;
	private LinearLayout llImages;
	private TextView type;
	private RoundConnerImage iamge_head;
	private LinearLayout lin_buyandsell_chat;
	private LinearLayout lin_buyandsell_add;

    }

    /**
     * Receives row actions: onDelete gets the post id, onChat, onAddFriend and onClick get the row
     * map, and onShowImage gets the photo array and the tapped tile index.
     */
    public interface OnImageClickCallback {

	void onDelete(String id, int position);

	void onChat(HashMap<String, String> maps, int position);

	void onAddFriend(HashMap<String, String> maps, int position);

	void onClick(HashMap<String, String> maps, int position);

	void onShowImage(JSONArray photos, int position);

    }


}
