/*
 * Shows one product's detail page, lets the user pick attribute values, then adds the chosen SKU
 * to the cart or goes straight to ordering. initUI builds a zoomable list with a header (gallery,
 * cart and favourite icons) and a footer (title, prices, attribute pickers), then getshopdetail
 * fetches the product and fills those views along with the SKU, image and attribute lists. Choices
 * made in the footer or in the bottom AddCarDialog are kept in selectsku, one entry per attribute,
 * and joined into a key that is matched against each SKU's properties_id to show its price and
 * stock. The dialog must be built before updatamoney, addtocar or addBay run, because its
 * constructor assigns the static views they write to and read from.
 */
package com.hd.android.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hd.android.R;
import com.hd.android.adapter.SimpleItemAdapter;
import com.hd.android.ui.dialog.BaseDialog;
import com.hd.android.ui.dialog.BaseDialog.OnBtnSureClick;
import com.hd.android.ui.view.PullToZoomListView;
import com.hd.android.ui.view.RoundConnerImage;
import com.hd.android.util.ApplicationContext;
import com.hd.android.util.DipUtil;
import com.hd.android.util.HttpUtil;
import com.hd.android.util.PreferenceUtil;
import com.hd.android.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends SwipeBackBaseActivity {
	

	private PullToZoomListView mListView;
	
	ImageView good_image,iv_car,iv_collect;
	RelativeLayout moreimage ,hide;
	private 	LinearLayout imglist;
	/**
	 * Assigned by AddCarDialog's constructor; its on-screen position becomes the start point of
	 * the add-to-cart animation.
	 */
	static RoundConnerImage image;
	RelativeLayout[] rel;
	private  TextView title,product_price,original_price,num;
	private  LinearLayout key_arr;
	private TextView comment;
	/**
	 * Static so the nested static AddCarDialog can assign them; updatamoney writes the matched
	 * SKU's price, stock and chosen attribute texts into them.
	 */
	private static TextView price,quantity,title2;;
	private LinearLayout lin_sel_sku;
	/**
	 * Each entry holds sku_id, product_id, pcid, quantity, price and properties_id, all stored as
	 * strings.
	 */
	private ArrayList<HashMap<String, String>> product_skulist = new ArrayList<HashMap<String, String>>();//商品对应的sku列表	
	/**
	 * One map per attribute group with pnid and p_name; its size is the number of choices required
	 * before ordering.
	 */
	private ArrayList<HashMap<String, String>> propname = new ArrayList<HashMap<String, String>>();//商品属性

	/**
	 * Values of every group in one list, each tagged with the pnid of the group it belongs to.
	 */
	private ArrayList<HashMap<String, String>> propvalue = new ArrayList<HashMap<String, String>>();//商品值
	/**
	 * At most one map per pnid, holding pnid, "pnid:pvid" under value, the group's position under
	 * index, and the button text.
	 */
	ArrayList<HashMap<String, String>> selectsku = new ArrayList<HashMap<String, String>>();;//选中的sku
	ArrayList<HashMap<String, String>> list =new ArrayList<HashMap<String, String>>();;//提交订单的商品
	private static EditText ed_num;//输入框中输入数字
	/**
	 * num_quantity stays 0 until updatamoney matches a SKU, so until then every buy or add request
	 * is refused for low stock.
	 */
	int buynum=1,num_quantity;//购买的件数 最大库存数量
	static Animation animation; 
	String id;
	/**
	 * Filled by updatamoney from the matched SKU and sent as sku_id by addBay and addtocar.
	 */
	private String buyskuid="";//购买的skuid
	/**
	 * Static list shared with AddCarDialog; it is cleared and refilled on each successful detail
	 * load.
	 */
	private static ArrayList<HashMap<String, String>> imagelist =new ArrayList<HashMap<String, String>>();;//轮播图片
	/**
	 * "1" means the product is a favourite and "0" means it is not; any other value leaves the
	 * favourite click doing nothing.
	 */
	private String is_collect ="0";
	private ImageView buyImg;//购物车加入动画小球
	/**
	 * Starts as the product price from the detail response and is replaced by the matched SKU's
	 * price; it is sent as last_price.
	 */
	static String pro_price = "";//商品当前价格
	/**
	 * Filled from image.getLocationOnScreen just before addtocar and read by setAnim as the ball's
	 * start point.
	 */
	static int[] start_location = new int[2];//动画小球起点
	/**
	 * Full-window layer holding the flying ball; setAnim removes the previous one before adding a
	 * new one.
	 */
	private ViewGroup anim_mask_layout;//动画层
    
	private ArrayList<String>  data =new ArrayList<String>();//模拟数据源
	SimpleItemAdapter  adapter;
	
	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		animation = AnimationUtils.loadAnimation(this,  
				R.anim.slide_in_from_bottom);  		
		animation.setDuration(250);
		setContentView(R.layout.activity_shop_detail);
		mListView = (PullToZoomListView) findViewById(R.id.listView);
		mListView.getHeaderView().setScaleType(ImageView.ScaleType.CENTER_CROP);
		// 250dp is converted to pixels for this screen's density, e.g. 750px at density 3.0.
		mListView.setmHeaderHeight(DipUtil.dip2px(this,250));//需要设置
		
		//初始化头部
		View mHeaderView  = getLayoutInflater().inflate(R.layout.layout_shopdeatil_head, null);
		iv_car= (ImageView) mHeaderView.findViewById(R.id.iv_car);
		good_image= (ImageView) mHeaderView.findViewById(R.id.product_image);
		moreimage = (RelativeLayout) mHeaderView.findViewById(R.id.moreimage);
		hide= (RelativeLayout) mHeaderView.findViewById(R.id.hide);//隐藏
		imglist = (LinearLayout) mHeaderView.findViewById(R.id.imglist);
		iv_collect = (ImageView) mHeaderView.findViewById(R.id.iv_collect);
		// The inflated header goes into the list's header container before setHeaderView is
		// called.
		mListView.getHeaderContainer().addView(mHeaderView);
		mListView.setHeaderView();
	
		View mFooterView  = getLayoutInflater().inflate(R.layout.layout_shopdeatil_foot, null); 
		title= (TextView) mFooterView.findViewById(R.id.title);
		product_price=(TextView) mFooterView.findViewById(R.id.product_price);
		original_price=(TextView) mFooterView.findViewById(R.id.original_price);
		num=(TextView) mFooterView.findViewById(R.id.num);
		key_arr= (LinearLayout) mFooterView.findViewById(R.id.key_arr);	
		comment = (TextView) mFooterView.findViewById(R.id.comment);
		lin_sel_sku = (LinearLayout) mFooterView.findViewById(R.id.lin_sel_sku);
		mListView.addFooterView(mFooterView);
		
		
		
		moreimage.setBackgroundColor(getResources().getColor(R.color.shop));
		// Alpha 160 out of 255 leaves the overlay about 63% opaque.
		moreimage.getBackground().setAlpha(160);
		// Strikes through the original price; the anti-alias flag is set again because setFlags
		// replaces every existing paint flag.
		original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
		
		// Product id passed by the caller under "id"; the detail, cart, favourite and navigation
		// calls all send it.
		id=getIntent().getStringExtra("id");
		
		// The adapter starts with an empty list, so the page is made of the header and the footer.
		adapter = new SimpleItemAdapter(this, data);
		mListView.setAdapter(adapter);
		
		getshopdetail(id);
		
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		price = null;
		quantity = null;
		title2 = null;
		image = null;
		ed_num = null;
	}

	/**
	 * 获取商品详情
	 * @param product_id
	 */
	private void getshopdetail(String product_id) {
        // The saved login token is sent with the product id.
        RequestParams params = new RequestParams();
        params.put("token", PreferenceUtil.getStringValue(this, "token"));
        params.put("product_id", product_id);
        
        HttpUtil.getClient().get("https://mall.shop.example/api/products/detail?&v=3.0.2&p=android", params,new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
 
            }

            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog("正在获取详情", true);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
					if (response != null) {
						Log.e("response", response.toString());
						// Only code "1" is parsed; any other code falls through to the toast
						// showing the server's msg.
						if (response.getString("code").equals("1")) {
							JSONObject jsonObject = response.getJSONObject("data");
							JSONObject object= jsonObject.getJSONObject("detail");
							title.setText(object.getString("main_title"));
                            product_price.setText(object.getString("product_price"));
                            // Keeps the base price so the dialog can show it before a SKU is
                            // matched.
                            pro_price = object.getString("product_price");
                            original_price.setText("￥"+object.getString("original_price"));
                            num.setText("已售"+object.getString("product_total_num")+" 件");
                            comment.setText("评价（"+object.getString("product_review_count")+"）");
                            // Each key label is inflated and appended in response order.
                            JSONArray array_key= object.getJSONArray("prop_key_arr");
                            for (int i = 0; i < array_key.length(); i++) {
								JSONObject object2= array_key.getJSONObject(i);
								
								View view = LinearLayout.inflate(ShopDetailActivity.this,
										R.layout.view_pro_key, null);
								TextView key= (TextView) view.findViewById(R.id.tv_key);
								key.setText(object2.getString("key_value"));
								key_arr.addView(view);
							}
                            
                            // optString gives "" when the key is absent, and then neither
                            // favourite icon is set.
                            is_collect = object.optString("is_collect");
                            if(is_collect.equals("0")){
                            	iv_collect.setImageResource(R.drawable.collect_no);
                            }else if(is_collect.equals("1")){
                            	iv_collect.setImageResource(R.drawable.collect_yes);
                            }
                            
                            //sku列表
                            
                            
                            JSONArray array = object.getJSONArray("skus");
                            // Numeric fields are read with optInt, so a missing value is stored as
                            // "0"; sku_id, price and properties_id are required and throw if
                            // missing.
                            for (int i = 0; i < array.length(); i++) {
                            	JSONObject object2 = array.getJSONObject(i);
                            	HashMap<String, String>map = new HashMap<String, String>();
                            	map.put("sku_id", object2.getString("sku_id"));
                            	map.put("product_id", object2.optInt("product_id")+"");
                            	map.put("pcid", object2.optInt("pcid")+"");
                            	map.put("quantity", object2.optInt("quantity")+"");
                            	map.put("price", object2.getString("price"));
                            	map.put("properties_id", object2.getString("properties_id"));
                            	product_skulist.add(map);
							}
                            
                            
                            //图片列表
                            JSONArray imgobject=jsonObject.getJSONArray("img_list");
                            // Cleared first because the list is static and may hold another
                            // product's images.
                            imagelist.clear();
                            if(imgobject.length()>0){
                            	hide.setVisibility(View.VISIBLE);
                            	for (int i = 0; i < imgobject.length(); i++) {
                            		HashMap<String, String> imgmap =new HashMap<String, String>();;
                            		JSONObject object2 = imgobject.getJSONObject(i);
                            		// Swaps the size suffix in the URL to request the larger
                            		// image, e.g. a_100x100.jpg becomes a_560x560.jpg.
                            		imgmap.put("image", object2.getString("url").replace("_100x100", "_560x560"));
                            		imagelist.add(imgmap);
								}
                            	
                            	// The first image fills the zoomable header.
                            	ApplicationContext.imageLoader.displayImage(imagelist.get(0).get("image"), mListView.getHeaderView(), ApplicationContext.options);
                            	rel= new RelativeLayout[imagelist.size()];
                            	imglist.removeAllViews();
                            	for(int i=0;i<imagelist.size();i++){  
                                    View view = LinearLayout.inflate(ShopDetailActivity.this,
                                            R.layout.view_shop_image, null);									
                                    rel[i]=(RelativeLayout) view.findViewById(R.id.rel_1);
                                    // The plain tag holds the image URL and the tag under rel_1
                                    // holds the thumbnail's position; updateImage reads both.
                                    rel[i].setTag(imagelist.get(i).get("image"));
                                    rel[i].setTag(R.id.rel_1, i);
                                    ImageView  imageView = (ImageView) view.findViewById(R.id.image1);
                                    aq.id(imageView).image(imagelist.get(i).get("image"), false, true, 150, 0,
                                            null, AQuery.FADE_IN);
                                    
                                    imglist.addView(view);
                                }
                            	// The first thumbnail starts highlighted to match the header
                            	// image.
                            	rel[0].setBackgroundResource(R.drawable.shop_img_bg);
	
                            }else{
                            	hide.setVisibility(View.GONE);
                            }
                            
                            
                            //解析商品属性        
                            JSONObject jsonObject2 = jsonObject.getJSONObject("prop");
                            
                            JSONArray array2 = jsonObject2.getJSONArray("propname_key");
                            JSONArray array3 = jsonObject2.getJSONArray("propvalue_key");
                            // Group names and all values are collected before any picker is built,
                            // so each group can pull its values from the full list.
                            for (int i = 0; i < array2.length(); i++) {
                            	HashMap<String, String> hashMap = new HashMap<String, String>();
                            	JSONObject jsonObject3 = array2.getJSONObject(i);
                            	hashMap.put("pnid", jsonObject3.getString("pnid"));
                            	hashMap.put("p_name", jsonObject3.getString("p_name"));
                            	propname.add(hashMap);
							}
                    		
                    		for (int i = 0; i < array3.length(); i++) {
                    			JSONObject jsonObject3 = array3.getJSONObject(i);
                    			HashMap<String, String> map = new HashMap<String, String>();   
                    			map.put("pnid", jsonObject3.getString("pnid"));
                    			map.put("pvid", jsonObject3.getString("pvid"));
                    			map.put("p_value", jsonObject3.getString("p_value"));
                    			propvalue.add(map);                   			
                    		}

                    		
                    		// Builds one radio group per attribute in the footer; the group's
                    		// position is its tag and becomes the index used for sorting.
                    		for(int i=0;i<propname.size();i++){ 
                    			final HashMap<String, String> map3 =  propname.get(i);
                                View view = LinearLayout.inflate(ShopDetailActivity.this,
                                    R.layout.view_shop_item2, null);	
                                TextView title =(TextView) view.findViewById(R.id.title);
                                title.setText(map3.get("p_name"));
                                
                                final RadioGroup radio_item = (RadioGroup) view
                        				.findViewById(R.id.radio_main);
                                radio_item.setTag(i);
                                // Only values whose pnid matches this group's pnid become buttons
                                // in it.
                                for (int j = 0; j < propvalue.size(); j++) {
    								HashMap<String, String> value_map = propvalue.get(j);
    								if(map3.get("pnid").equals(value_map.get("pnid"))){
    									RadioButton radio_btn = new RadioButton(ShopDetailActivity.this);
    									radio_btn.setPadding(15, 15, 15, 15);
    									radio_btn.setBackground(getResources().getDrawable(
    											R.drawable.btn_item_seletor));
    									radio_btn.setButtonDrawable(android.R.color.transparent);
    									radio_btn.setGravity(Gravity.CENTER);
    									RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
    											ViewGroup.LayoutParams.WRAP_CONTENT,
    											ViewGroup.LayoutParams.WRAP_CONTENT);
    									lp.setMargins(0, 0, 30, 0);
    									radio_btn.setLayoutParams(lp);
    									radio_btn.setTextSize(14);
    									ColorStateList csl = getResources().getColorStateList(
    											R.drawable.text_bg_selector);
    									radio_btn.setTextColor(csl);
    									radio_btn.setText(value_map.get("p_value"));
									    radio_btn.setTag(R.id.rel_0, value_map.get("pnid"));
									    radio_btn.setTag(R.id.rel_1, value_map.get("pvid"));
									    // The button id is the value's position in propvalue, so
									    // ids stay unique across all groups.
									    radio_btn.setId(j);
										radio_item.addView(radio_btn);
    								}
                                }
                                
                                radio_item.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    				
                    				@Override
                    				public void onCheckedChanged(RadioGroup group, int checkedId) {
                    					// The group's checked id resolves to the button just
                    					// chosen, whose tags carry its pnid and pvid.
                    					RadioButton radio_btn = (RadioButton)radio_item.findViewById(group.getCheckedRadioButtonId());  
                    					//记录radioget选中的项
                    					HashMap<String, String> map = new HashMap<String, String>();
                    					map.put("pnid", radio_btn.getTag(R.id.rel_0)+"");
                    					map.put("value", radio_btn.getTag(R.id.rel_0)+":"+radio_btn.getTag(R.id.rel_1));
                    					map.put("index", radio_item.getTag()+"");
                    					map.put("text", radio_btn.getText().toString());
                    					// Removes any earlier choice for the same attribute so
                    					// selectsku holds one entry per pnid.
                    					for (int j = 0; j < selectsku.size(); j++) {
											if(selectsku.get(j).get("pnid").equals(map.get("pnid"))){
												selectsku.remove(j);
												break;
											}
										}
                    					selectsku.add(map);
                    					// Only the footer price changes here; the dialog's views
                    					// are handled by updatamoney.
                    					updateUI(selectsku);
                    				
                    				}
                    			});
                    			lin_sel_sku.addView(view);                      
                            }
                            // Returning here skips the error toast below.
                            return;
                              
                            
						}
						showToatWithShort(response.getString("msg"));
					}
				} catch (JSONException e) {

					// A missing required key throws here, leaving the views filled up to that
					// point as they are.
					e.printStackTrace();
				}
            }
            
			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}
            
        } );
        
    }
	
	public void showImage(View v){
		switch (v.getId()) {
		case R.id.sel_corlor:
			showMoreImage();
			break;

		case R.id.hide_corlor:
			hideMoreImage();
			break;

		default:
			break;
		}
	}
	/**
	 * Shows the tapped thumbnail's image in the header and highlights only that thumbnail, e.g. a
	 * tap on the one tagged 2 gives rel[2] the highlight and turns the rest white.
	 */
	public void updateImage(View v){
		ApplicationContext.imageLoader.displayImage(v.getTag()+"", mListView.getHeaderView(), ApplicationContext.options);
		for (int i = 0; i < imagelist.size(); i++) {
			if(i==Integer.parseInt(v.getTag(R.id.rel_1)+"")){
				rel[i].setBackgroundResource(R.drawable.shop_img_bg);
			}else{
				rel[i].setBackgroundResource(R.color.white);
			}
			
		}
		
	}
	//弹出窗口加入购物车
	public void addCar(View v){
		// false selects the add-to-cart path in initdialog's confirm handler.
		initdialog(false);	
	}
	/**
	 * isbay picks what the confirm button does: true places an order straight away, false adds to
	 * the cart.
	 */
	private void initdialog(final boolean isbay){
		// Building the dialog first assigns the static views that updatamoney and the later
		// purchase calls use.
		AddCarDialog dialog = new AddCarDialog(this, new AddCarDialog.Click(){

			@Override
			public void onSureClick() {
				// Each attribute group needs one choice, e.g. with colour and size, one pick out
				// of two is refused.
				if (selectsku.size()<propname.size()) {
					showToatWithShort("请选择商品属性");
				}else{
					if(!isbay){
						// The thumbnail's position is captured before the dialog is dismissed and
						// before the request is sent.
						image.getLocationOnScreen(start_location);
						addtocar();						
					}else{
						addBay();												
					}

				}
			}			
		});
		
		// Rebuilds the same attribute pickers inside the dialog, one group per propname entry.
		for (int i = 0; i < propname.size(); i++) {
			final HashMap<String, String> map = propname.get(i);
		    View view = LinearLayout.inflate(this,
		            R.layout.view_shop_item, null);	
		    TextView title =(TextView) view.findViewById(R.id.title);
		    title.setText(map.get("p_name"));
		    
		    final RadioGroup radio_item = (RadioGroup) view.findViewById(R.id.radio_main);
		    radio_item.setTag(i);
		    for (int j = 0; j < propvalue.size(); j++) {
		    	final HashMap<String, String> value_map = propvalue.get(j);
				if(map.get("pnid").equals(value_map.get("pnid"))){
					RadioButton radio_btn = new RadioButton(this);
					radio_btn.setPadding(15, 15, 15, 15);
					radio_btn.setBackground(getResources().getDrawable(
							R.drawable.btn_item_seletor));
					radio_btn.setButtonDrawable(android.R.color.transparent);
					radio_btn.setGravity(Gravity.CENTER);
					RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 0, 30, 0);
					radio_btn.setLayoutParams(lp);
					radio_btn.setTextSize(14);
					ColorStateList csl = getResources().getColorStateList(
							R.drawable.text_bg_selector);
					radio_btn.setTextColor(csl);
					radio_btn.setText(value_map.get("p_value"));
					radio_btn.setTag(R.id.rel_0, value_map.get("pnid"));
				    radio_btn.setTag(R.id.rel_1, value_map.get("pvid"));
					radio_btn.setId(j);
					// A button is checked when its text equals any stored choice's text, so the
					// dialog reopens with earlier picks.
					for (int k = 0; k < selectsku.size(); k++) {
						HashMap<String, String> map2=selectsku.get(k);
						if(map2.get("text").equals( value_map.get("p_value"))){
							radio_btn.setChecked(true);
						}
						
					}
					
					radio_item.addView(radio_btn);
				}
            }
		    
		    // The listener is set only after all buttons are added, so the preselected checks
		    // happen before any listener exists.
		    radio_item.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton radio_btn = (RadioButton)radio_item.findViewById(group.getCheckedRadioButtonId());  
					//记录radioget选中的项
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("pnid", radio_btn.getTag(R.id.rel_0)+"");
					map.put("value", radio_btn.getTag(R.id.rel_0)+":"+radio_btn.getTag(R.id.rel_1));
					map.put("index", radio_item.getTag()+"");
					map.put("text", radio_btn.getText().toString());
					for (int j = 0; j < selectsku.size(); j++) {
						if(selectsku.get(j).get("pnid").equals(map.get("pnid"))){
							selectsku.remove(j);
							break;
						}
					}
					selectsku.add(map);
					// Each new choice refreshes the dialog's price, stock, attribute text and
					// chosen SKU.
					updatamoney(selectsku);		
				}
			});
		    // Runs once per group so choices made earlier in the footer show in the dialog right
		    // away.
		    updatamoney(selectsku);		    
		    dialog.addView(view);		    
        
		}
		dialog.show();
	}
	/**
	 * Sorts the choices by group position and joins their "pnid:pvid" values with ";" to build the
	 * SKU key, then shows the matching SKU's price in the footer.
	 */
	private void updateUI(ArrayList<HashMap<String, String>> sku){
        StringBuffer buffer = new StringBuffer();
        StringBuffer buffer2 = new StringBuffer();
        //排序
        Collections.sort(sku, comparator);
        for (int i = 0; i < sku.size(); i++) {
        	HashMap<String, String> hashMap = sku.get(i);
        	buffer.append(hashMap.get("value"));
        	buffer2.append(hashMap.get("text"));
        	if(i<sku.size()-1){
        		buffer.append(";");
        		buffer2.append(",");
        	}
		}
        for (int i = 0; i < product_skulist.size(); i++) {
        	HashMap<String, String> map = product_skulist.get(i);
        	for (int j = 0; j < sku.size(); j++) {
        		// The whole key must equal a SKU's properties_id; a partial choice matches nothing
        		// and leaves the price unchanged.
        		if(map.get("properties_id").equals(buffer.toString())){
        			product_price.setText(map.get("price"));
        			break;
        		}
			}
		}
	}
	
	
	/**
	 * Builds the same sorted key as updateUI and, on a match, fills the dialog and records the
	 * SKU's stock, price and id for the purchase calls.
	 */
	private void updatamoney(ArrayList<HashMap<String, String>> sku){
        StringBuffer buffer = new StringBuffer();
        StringBuffer buffer2 = new StringBuffer();	
        //排序
        Collections.sort(sku, comparator);
        
        for (int i = 0; i < sku.size(); i++) {
        	HashMap<String, String> hashMap = sku.get(i);
        	buffer.append(hashMap.get("value"));
        	buffer2.append(hashMap.get("text"));
        	if(i<sku.size()-1){
        		buffer.append(";");
        		buffer2.append(",");
        	}
		}
        for (int i = 0; i < product_skulist.size(); i++) {
        	HashMap<String, String> map = product_skulist.get(i);
        	for (int j = 0; j < sku.size(); j++) {
        		if(map.get("properties_id").equals(buffer.toString())){
        			price.setText("￥ "+map.get("price"));
        			quantity.setText("库存"+map.get("quantity")+"件");
        			// This stock count bounds the quantity checked in updatenum, addBay and
        			// addtocar.
        			num_quantity = Integer.parseInt(map.get("quantity"));
        			title2.setText(buffer2.toString());
        			pro_price=map.get("price");
        			buyskuid=map.get("sku_id");
        			break;
        		}
			}
		}
	}
	
	//立即购买
	private void addBay(){
		// An empty quantity field is treated as 1.
		if (ed_num.getText().toString().equals("")) {
			ed_num.setText("1");
		}
		buynum=Integer.parseInt(ed_num.getText().toString());
		// A quantity above the matched SKU's stock is refused before any request is sent.
		if(buynum>num_quantity){
			showToatWithShort("库存不足");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("product_id", id);
		params.put("sku_id", buyskuid);
		params.put("buy_num", buynum+"");
		params.put("last_price", pro_price);
		HttpUtil.getClient().post(
				"https://mall.shop.example/api/cart/add_cart?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}
					
					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("请稍后", true);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						
						if (response != null) {	
							try {
								if (response.getString("code").equals("1")) {
									// On success the order list holds only this SKU and quantity
									// and is passed to the order screen under "data".
									list.clear();
									HashMap<String, String> map= new HashMap<String, String>();
									map.put("sku_id", buyskuid);
									map.put("quantity", buynum+"");
									list.add(map);																		
									startActivity(new Intent(ShopDetailActivity.this, ShopOrderActivity.class)
									.putExtra("data", list));										 																	
								}else{
									showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}				
						}
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});		
	}
	
	
	//加入购物车
	private void addtocar(){
		// Same checks and request as addBay; only the success handling differs.
		if (ed_num.getText().toString().equals("")) {
			ed_num.setText("1");
		}
		buynum=Integer.parseInt(ed_num.getText().toString());
		if(buynum>num_quantity){
			showToatWithShort("库存不足");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("product_id", id);
		params.put("sku_id", buyskuid);
		params.put("buy_num", buynum+"");
		params.put("last_price", pro_price);
		HttpUtil.getClient().post(
				"https://mall.shop.example/api/cart/add_cart?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}
					
					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("正在添加", true);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						
						if (response != null) {	
							try {
								if (response.getString("code").equals("1")) {
									showToatWithShort("已添加到购物车");
									// A ball of at most 35dp holding the first product image is
									// made for the fly-to-cart animation.
									buyImg = new ImageView(ShopDetailActivity.this);
									buyImg.setMaxWidth(DipUtil.dip2px(getApplicationContext(), 35));
									buyImg.setMaxHeight(DipUtil.dip2px(getApplicationContext(), 35));
									if (!imagelist.isEmpty()) {
										ApplicationContext.imageLoader.displayImage(imagelist.get(0).get("image"), buyImg, ApplicationContext.options);
									}
									// The ball starts where the dialog's product image was when
									// the confirm button was tapped.
									setAnim(buyImg, start_location);																 																	
								}else{
									showToatWithShort(response.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}				
						}
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});		
	}
	
	/**
	 * Adds a transparent full-window LinearLayout on top of the decor view so the ball can move
	 * over any content.
	 */
	private ViewGroup createAnimLayout() {
	        ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
	        LinearLayout animLayout = new LinearLayout(this);
	        LayoutParams lp = new LayoutParams(
	                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        animLayout.setLayoutParams(lp);
	        // Integer.MAX_VALUE gives the layer an id set apart from the layout's views.
	        animLayout.setId(Integer.MAX_VALUE);
	        animLayout.setBackgroundResource(android.R.color.transparent);
	        rootView.addView(animLayout);
	        return animLayout;
	    }
	    
	 /**
	  * Positions the view through margins so its resting spot is the given window point, e.g.
	  * (120, 900) becomes left 120 and top 900.
	  */
	 private View addViewToAnimLayout(final ViewGroup vg, final View view,  int[] location) {
	        int x = location[0];
	        int y = location[1];
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        lp.leftMargin = x;
	        lp.topMargin = y;
	        view.setLayoutParams(lp);
	        return view;
	    }
	 
	 private void setAnim(final View v, int[] start_location){
	        // Drops the previous layer so repeated adds don't stack layers in the window.
	        if (anim_mask_layout != null) ((ViewGroup) getWindow().getDecorView()).removeView(anim_mask_layout);
	        anim_mask_layout = createAnimLayout();
	        anim_mask_layout.addView(v);//把动画小球添加到动画层
	        final View view = addViewToAnimLayout(anim_mask_layout, v, start_location);
	        int[] end_location = new int[2];
			iv_car.getLocationInWindow(end_location);

			// The offset runs from start to cart icon, less 10px, e.g. start (100, 1500) and icon
			// (600, 200) give endX 490 and endY -1310.
			int endX = end_location[0] - start_location[0] - 10;
			int endY = end_location[1] - start_location[1] - 10;

			TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
			translateAnimationX.setInterpolator(new LinearInterpolator());
			translateAnimationX.setRepeatCount(0);

			TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
			translateAnimationY.setInterpolator(new AccelerateInterpolator());
			translateAnimationY.setRepeatCount(0);

			RotateAnimation rotateAnimation = new RotateAnimation(0, 1080, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			AnimationSet mAnimationSet = new AnimationSet(true);
			mAnimationSet.setFillAfter(false);

			mAnimationSet.addAnimation(translateAnimationX);
			mAnimationSet.addAnimation(translateAnimationY);
			mAnimationSet.setDuration(800);//动画时间
			// The X and Y moves run together for 800ms on one set; the rotation built above is not
			// added to it.
			view.startAnimation(mAnimationSet);
			mAnimationSet.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					v.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// With fill-after off, the ball is hidden when the move ends instead of
					// staying over the cart icon.
					v.setVisibility(View.GONE);

				}

			});

	    }
	 public void buy(View v){
		 // true selects the direct order path in initdialog's confirm handler.
		 initdialog(true);
	 }

	@Override
	public void regUIEvent() {

	}

	/**
	 * Slides the image strip in from the right and hides the control that opens it.
	 */
	private void showMoreImage() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
		animation.setDuration(250);
		moreimage.startAnimation(animation);
		moreimage.setVisibility(View.VISIBLE);
		hide.setVisibility(View.GONE);

	}

	private void hideMoreImage() {
		// Animates out only if the strip is showing; the opener is shown again in either case.
		if (moreimage.getVisibility() == View.VISIBLE) {

			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
			animation.setDuration(250);
			moreimage.startAnimation(animation);
			moreimage.setVisibility(View.GONE);
        }
		hide.setVisibility(View.VISIBLE);

	}
	
	//增加减少数量
	public void updatenum(View v){
		// An empty field counts as 1; other text is parsed as is.
		if (ed_num.getText().toString().toString().equals("")) {
			ed_num.setText("1");
			buynum =1;
		}else{
			buynum =Integer.parseInt(ed_num.getText().toString());
		}
		switch (v.getId()) {
		case R.id.delete:			
			// The quantity can't drop below 1, e.g. at 1 the minus button only shows a toast.
			if(buynum-1==0){
				showToatWithShort("购买数量超出范围");
				return;
			}
			buynum--;
			ed_num.setText(buynum+"");
			
			break;
			
		case R.id.add:
			// The quantity can't pass the matched stock, e.g. with stock 3 and quantity 3 the plus
			// button only shows a toast.
			if(buynum+1>num_quantity){
				showToatWithShort("购买数量超出范围");
				return;				
			}
			buynum++;
			ed_num.setText(buynum+"");
			
			break;

		default:
			break;
		}
		// Moves the cursor after the updated number.
		TextUtil.setEditTextCursorLocation(ed_num);
	}
	
	//收藏
	public void collect(View v){
		// Picks the request from the current state; success handlers flip is_collect and the icon,
		// so a failed call leaves both unchanged.
		if(is_collect.equals("0")){
			collect();
		}else if(is_collect.equals("1")){
			cancel_collect();
		}
	}
	private  void cancel_collect(){
		// The product id is sent wrapped in a one-element array.
		String [] pro_id={id};
		
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("product_id", pro_id);
		HttpUtil.getClient().get(
				"https://mall.shop.example/api/products/cancel_collect?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {

					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}
					
					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("取消收藏", true);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						
						
						if (response != null) {
							
							try {
								 
								if (response.getString("code").equals("1")) {
									// The state and the icon change only when the server returns
									// code "1".
									is_collect = "0";
									iv_collect.setImageResource(R.drawable.collect_no);
									}else{
									showToatWithShort(response.getString("msg"));
									}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}
	
	private void collect(){
		RequestParams params = new RequestParams();
		params.put("token", PreferenceUtil.getStringValue(this, "token"));
		params.put("product_id", id);
		HttpUtil.getClient().get(
				"https://mall.shop.example/api/products/collect?&v=3.0.2&p=android",
				params, new JsonHttpResponseHandler() {
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}
					
					@Override
					public void onStart() {
						super.onStart();
						showProgressDialog("收藏中", true);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						
						
						if (response != null) {
							
							try {
								 
								if (response.getString("code").equals("1")) {
									// Marks the product as a favourite so the next tap sends the
									// cancel request.
									is_collect="1";
									iv_collect.setImageResource(R.drawable.collect_yes);
									}else{
									showToatWithShort(response.getString("msg"));
									}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						dimissProgressDialog();
					}
				});
	}
	
	//晒单详情
	public void showEval(View v){
		// Opens the reviews screen for this product.
		startActivity(new Intent(this, ShopEvaluateActivity.class)
		.putExtra("product_id", id));
	}
	/**
	 * 购物车
	 */
	public void goShopCar(View v){
		startActivity(MyShopCarActivity.class);
	}
	
	/**
	 * 售后服务
	 * @param v
	 */
	public void afterService(View v){
		startActivity(new Intent(this, AfterServiceActivity.class)
		.putExtra("product_id", id));

	}
	/**
	 * 图文详情
	 * @param v
	 */
	public void picturedeatil(View v){

		startActivity(new Intent(this, GraphicDetailsActivity.class)
		.putExtra("product_id", id));
	}
	/**
	 * 联系客服
	 */
	public void call(View v){
		// Asks for confirmation in a dialog first; only the confirm button starts the phone call
		// intent.
		new BaseDialog(this, "联系客服", "客服热线\n0755-00000000", new OnBtnSureClick() {
			
			@Override
			public void onSureClick() {
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+"0755-00000000"));
				startActivity(intent);
				
			}
		},true).show();
	}
	
	/**
	 * Bottom sheet that hosts the attribute pickers, quantity field, price and stock, and runs the
	 * given Click callback when confirmed.
	 */
	static class AddCarDialog extends Dialog {
		private LinearLayout  dialog_Group;

		public AddCarDialog(Context context,Click clickSure) {
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the sheet spans the screen width and
			// fits its content height.
			this(context, R.layout.dialog_addshopcar,R.style.my_dialog_style,-1,-2,clickSure);

		}

		public AddCarDialog(Context context, int layout, int style, int width,
				int height,final Click clickSure) {
			// Assigns the outer class's static views, so the dialog has to be constructed before
			// updatamoney and the purchase calls run.
			super(context, style);
			
			View view = LinearLayout.inflate(context, layout, null);
			setContentView(view);
			dialog_Group =(LinearLayout) findViewById(R.id.lin_view);
			price=(TextView) findViewById(R.id.price);
			// Shows the current price before any SKU is matched.
			price.setText("￥ "+pro_price);
			quantity=(TextView) findViewById(R.id.quantity);
			
			title2 = (TextView) findViewById(R.id.title);
			ed_num = (EditText) findViewById(R.id.num);
			// Each new dialog resets the quantity to 1.
			ed_num.setText("1");
			TextUtil.setEditTextCursorLocation(ed_num);
			image = (RoundConnerImage) findViewById(R.id.image);
            // The product image is shown only when the detail response had images.
            if (!imagelist.isEmpty()) {
                ApplicationContext.imageLoader.displayImage(imagelist.get(0).get("image"), image, ApplicationContext.options);
            }
			setCanceledOnTouchOutside(true);
		       // The requested size is applied through the window attributes.
		       WindowManager.LayoutParams lp = getWindow().getAttributes();
		        lp.width = width;
		        lp.height = height;
		        getWindow().setAttributes(lp);
			findViewById(R.id.btn_sure).setOnClickListener(
					new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The callback runs before dismiss, so the dialog's views can still be
							// read in it.
							clickSure.onSureClick();
							AddCarDialog.this.dismiss();
						}
					});
		}


		
		@Override
		public void show() {
			// Gravity and the window animation are set after super.show(), when the window exists.
			super.show();
			  android.view.Window menuWindow = getWindow();
	            // Anchors the sheet to the bottom of the screen.
	            menuWindow.setGravity(Gravity.BOTTOM);
	            menuWindow.setWindowAnimations(R.style.CardialogWindowAnim);
		}
		/**
		 * Returns the dialog so calls can be chained.
		 */
		public AddCarDialog addView(View view){
			dialog_Group.addView(view,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			return this;
		}

		@Override
		public void dismiss() {
			super.dismiss();
			
		}
		
		/**
		 * Callback for the confirm button; initdialog passes one that checks the choices and sends
		 * the order or cart request.
		 */
		interface Click{
			public void onSureClick();
		}
	}
	
	/**
	 * Orders choice maps by their "index" group position, ascending.
	 */
	Comparator<HashMap<String, String>> comparator = new Comparator<HashMap<String, String>>() {
		@Override
		public int compare(HashMap<String, String> paramT1,
				HashMap<String, String> paramT2) {
			// Parses both indexes and returns their difference, e.g. "0" against "2" gives -2;
			// equal indexes give 0.
			return (Integer.parseInt(paramT1.get("index")) != Integer.parseInt(paramT2.get("index"))) ?
					Integer.parseInt(paramT1.get("index")) - Integer.parseInt(paramT2.get("index")) : 0;
		}
		
	};
	

}
