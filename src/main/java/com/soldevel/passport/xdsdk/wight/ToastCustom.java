/*
 * Builds a Toast whose view is a black TextView centered in a LinearLayout with a drawable
 * background looked up by name, shown near the bottom of the screen. The constructor creates
 * mTextView through getRootView, so setText only works after construction; makeText chains
 * construction, text and duration, and show then displays it.
 */
package com.soldevel.passport.xdsdk.wight;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevel.passport.xdsdk.XDHelper;

public class ToastCustom {
	/**
	 * These match Toast's own duration values and are passed straight to Toast.setDuration.
	 */
	public final static int LENGTH_SHORT =0;
	public final static int LENGTH_LONG = 1;
	Context mContext;
	
	TextView mTextView;
	Toast toast;
	public ToastCustom(Context context) {
		mContext=context;
		toast  =new Toast(mContext);
		// Offsets the toast 260 pixels up from the bottom edge.
		toast.setGravity(Gravity.BOTTOM, 0,260);
		View toastView = getRootView(context);
		toast.setView(toastView);
	}
	
	public void setText(String s){
		mTextView.setText(s);
	}
	
	public void setDuration(int duration){
		toast.setDuration(duration);
	}
	
	public void show(){
		toast.show();
	}
	
	public static ToastCustom makeText(Context context, String s,int duration){
		ToastCustom toastCustom =new ToastCustom(context);
		
		toastCustom.setText(s);
		toastCustom.setDuration(duration);
		return toastCustom;
	}
	
	private View getRootView(Context context) {
		mTextView  =new TextView(context);
		mTextView.setTextColor(Color.BLACK);
		// 25*2 gives 50 raw pixels, not scaled by screen density.
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25*2);
		LinearLayout layout = new LinearLayout(context);
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The background is found at runtime by the resource name and type through XDHelper.
		layout.setBackgroundResource(XDHelper.getIdentifier(context,"twxy_toast_bg","drawable"));
		layout.setGravity(Gravity.CENTER);
		
		
		//添加Textview
		layout.addView(mTextView);
		layout.setLayoutParams(params);
		return layout;
	}
}
