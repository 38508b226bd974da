/*
 * Compound button that inflates an icon-and-text layout, centers it inside this RelativeLayout,
 * and offers setters that forward to the icon ImageView or the label TextView.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;

public class XLButtonWithImgTxt extends RelativeLayout{
	private ImageView image ;
	private TextView text ;
	
	public XLButtonWithImgTxt(Context context , AttributeSet attrs){
		super(context , attrs) ;
		
		// Inflating with a null root drops the root layout parameters from the XML, so the
		// centered wrap-content parameters below take their place.
		View layoutView = LayoutInflater.from(context).inflate(R.layout.button_with_icon_txt, null) ;
		
		image = (ImageView)layoutView.findViewById(R.id.image) ;
		text = (TextView)layoutView.findViewById(R.id.text) ;
		
		LayoutParams layoutPara = new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT) ;
		layoutPara.addRule(RelativeLayout.CENTER_IN_PARENT) ;
		addView(layoutView,layoutPara) ;
	}
	
	public XLButtonWithImgTxt(Context context) {
		this(context , null) ;
	}
	
	public void setIconDrawable(Drawable drawable){
		image.setImageDrawable(drawable);
	}
	
	public void setIconResource(int resId){
		image.setImageResource(resId);
	}
	
	public void setIconBackgroundDrawable(Drawable backgroundDrawable){
		image.setBackgroundDrawable(backgroundDrawable);
	}
	
	public void setIconBackgroundResource(int resId){
		image.setBackgroundResource(resId);
	}
	
	public void setTxtColor(int color){
		text.setTextColor(color);
	 }
	
	/**
	 * Size is in scaled pixels, as TextView.setTextSize(float) uses.
	 */
	public void setTxtSize(int size){
		text.setTextSize(size);
	}
	
	public void setTxt(CharSequence txt){
		text.setText(txt);
	}
	
	public void setTxt(int txtId){
		text.setText(txtId);
	}
	
	/**
	 * The given context supplies the theme used to resolve the text appearance style.
	 */
	public void setTxtStyle(Context context ,int style){
		text.setTextAppearance(context, style);
	}
	
	/**
	 * Sets only the right padding; the label's left, top and bottom padding are reset to 0.
	 */
	public void setDrawablePadding(int padding){
		text.setPadding(0, 0, padding, 0);
	}
	
	public void  setBackgroundResource(int resid){
		super.setBackgroundResource(resid);
	}

}
