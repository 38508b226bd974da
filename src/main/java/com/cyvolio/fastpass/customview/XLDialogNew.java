/*
 * Builds a modal dialog from the xldialog layout with a title, an info line, a progress bar, a
 * text field and two buttons, each reachable as a public field. Callers construct it, then use the
 * setXL methods to fill in text, show or hide each part and bind button clicks; setXLInfo and
 * setXLTitle return the dialog so calls can be chained. Touching outside the dialog does not
 * cancel it.
 */
package com.cyvolio.fastpass.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.fastpass.R;

public class XLDialogNew extends Dialog{
	public TextView mTitle,mInfo;
	public ProgressBar mProgress;
	public EditText mEdit;
	public Button mBtnL,mBtnR;//mL on left.
	private Context mCtx;
	
	public XLDialogNew(Context context) {
		this(context, R.style.xldialog);
	}
	
	public XLDialogNew(Context context, int theme) {
		super(context, theme);
		mCtx=context;
		initUI();
	}
	
	/**
	 * Must run after setContentView, since each lookup searches the inflated layout; a field stays
	 * null if its id is not in that layout.
	 */
	private void initUI(){
		setContentView(R.layout.xldialog);
		setCanceledOnTouchOutside(false);
		mTitle=(TextView) findViewById(R.id.xldlg_title);
		mInfo=(TextView) findViewById(R.id.xldlg_info);
		mProgress=(ProgressBar) findViewById(R.id.xldlg_progress); 
		mEdit=(EditText) findViewById(R.id.xldlg_edit); 
		mBtnL=(Button) findViewById(R.id.xldg_btn_l);
		mBtnR=(Button) findViewById(R.id.xldg_btn_r);
	}
	
	/**
	 * Null text keeps the button's current label, and a background id of zero or below keeps its
	 * current background. The listener is stored in the view tag and fetched again at click time,
	 * so binding again replaces it. Both buttons report which as 0.
	 */
	private void setButton(final Button btn,String text,int background,final DialogInterface.OnClickListener listener){
		if (text!=null) btn.setText(text);
		if (background>0) btn.setBackgroundResource(background);
		btn.setTag(listener);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listen= (DialogInterface.OnClickListener) v.getTag();
				listen.onClick(XLDialogNew.this, 0);
			}
		});
	}
	
	
	
	public Button getmBtnL() {
		return mBtnL;
	}

	public Button getmBtnR() {
		return mBtnR;
	}

	public TextView getmInfo() {
		return mInfo;
	}

	public ProgressBar getmProgress() {
		return mProgress;
	}

	public TextView getmTitle() {
		return mTitle;
	}

	/**
	 * When isShow is false the button is only hidden, and any listener bound before stays
	 * attached.
	 */
	public Button setXLButtonL(boolean isShow,String info,int background,final DialogInterface.OnClickListener listener){
		
		if (isShow) setButton(mBtnL, info, background, listener);
		mBtnL.setVisibility(isShow?View.VISIBLE:View.GONE);
		return mBtnL;
	}
	public Button setXLButtonR(boolean isShow,String info,int background,final DialogInterface.OnClickListener listener){
		
		if (isShow)  setButton(mBtnR, info, background, listener);
		mBtnR.setVisibility(isShow?View.VISIBLE:View.GONE);
		return mBtnR;
	}
	public EditText setXLEdit(boolean isShow,String hint){
		
		if (isShow) mEdit.setHint(hint);
		mEdit.setVisibility(isShow?View.VISIBLE:View.GONE);
		return mEdit;
	}
	/**
	 * Null hides the info line; any other string, even an empty one, shows it.
	 */
	public XLDialogNew setXLInfo(String info){
		
		if (info==null) mInfo.setVisibility(View.GONE);
		else{
			mInfo.setVisibility(View.VISIBLE);
			mInfo.setText(info);
		}
		
		return this;
	}
	public XLDialogNew setXLTitle(String title){
		mTitle.setText(title);
		return this;
	}
}
