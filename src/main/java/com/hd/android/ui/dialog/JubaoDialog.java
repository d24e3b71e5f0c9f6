/*
 * Bottom-anchored dialog offering report reasons for one item. Each of the four reason buttons
 * starts ConfirmJuBao with jubaoType 1 to 4 plus tzid and username. The btn_qita button starts
 * JubaoActivity with tzid only. Every button, cancel included, dismisses the dialog, and tapping
 * outside also closes it.
 */
package com.hd.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.hd.android.R;
import com.hd.android.ui.activity.ConfirmJuBao;
import com.hd.android.ui.activity.JubaoActivity;

public class JubaoDialog extends Dialog{

	
	public JubaoDialog(final Context context,final String tzid,final String username) {
		// Uses jubao_dialog with my_dialog_style at full-window size.
		this(context,R.layout.jubao_dialog, R.style.my_dialog_style, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,tzid,username);
	}
	
	public JubaoDialog(final Context context,int layout,int style,int width,int height,final String tzid,final String username) {
		super(context, style);
		setContentView(layout);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = width;
		wl.height = height;
		getWindow().setAttributes(wl);
		
		findViewById(R.id.btn_xujiaxinxi).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// jubaoType is the only extra that differs among the four reason buttons, sent as
				// an int.
				Intent i=new Intent(context,ConfirmJuBao.class);
				i.putExtra("jubaoType",1);
				i.putExtra("tzid", tzid);
				i.putExtra("username", username);
				context.startActivity(i);
				dismiss();
			}
		});
		
		findViewById(R.id.btn_jiahuo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(context,ConfirmJuBao.class);
				i.putExtra("jubaoType",2);
				i.putExtra("tzid", tzid);
				i.putExtra("username", username);
				context.startActivity(i);
				dismiss();
			}
		});
		
		findViewById(R.id.btn_rumataren).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(context,ConfirmJuBao.class);
				i.putExtra("jubaoType",3);
				i.putExtra("tzid", tzid);
				i.putExtra("username", username);
				context.startActivity(i);
				dismiss();
			}
		});
		
		findViewById(R.id.btn_fandongseqing).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(context,ConfirmJuBao.class);
				i.putExtra("jubaoType",4);
				i.putExtra("tzid", tzid);
				i.putExtra("username", username);
				context.startActivity(i);
				dismiss();
			}
		});
		
		findViewById(R.id.btn_qita).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No username or jubaoType is passed on this path.
				Intent i=new Intent(context,JubaoActivity.class);
				i.putExtra("tzid", tzid);
				context.startActivity(i);
				dismiss();
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// Gravity is set after the window is shown.
		getWindow().setGravity(Gravity.BOTTOM);	
	}
	
}
