/*
 * Settings screen: it binds each row and switch to this fragment as its click or checked-change
 * listener. Each time the fragment resumes, it reloads the switches and the account header from
 * stored state. Switch changes are written to PreferenceHelper; the transfer switch also updates
 * Configs. Row clicks open other activities. The account row instead shows a logout dialog when
 * logged in and opens LoginActivity otherwise. The dialog's confirm button and MyHandler's
 * successful MSG_LOGOUT case do the same local logout: clear stored credentials, show a toast,
 * reset the header and call WalkBox.onLogouted.
 */
package com.cyvolio.fastpass.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.About;
import com.cyvolio.fastpass.FeedBackActivity;
import com.cyvolio.fastpass.InviteFriendActivity;
import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.VoiceSetingActivity;
import com.cyvolio.fastpass.WalkBoxSetting;
import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.PhotosSyncManager;
import com.cyvolio.fastpass.wb.WalkBox;

import java.lang.ref.WeakReference;

public class SettingFragment extends BaseFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	/**
	 * Tag used for every UtilAndroid.log call in this class, including those in the static
	 * MyHandler.
	 */
	public static String TAG = "PreSettingFragment";
	RelativeLayout mLoginAccount;//登录账号
	CheckBox mPassSeletor;//快传开关
	CheckBox mAlbumUploadSelector;//相册自动上传
	RelativeLayout mSettingWb;//网盘设置
	RelativeLayout mSettingVoice;//声音设置
	RelativeLayout mLikePass;//喜欢快船
	RelativeLayout mResAdvice;//意见反馈
	RelativeLayout mAbout;//关于
	private TextView mLoginUserName;//显示用户名
	private TextView mLoginAccountTitle;
	/**
	 * Message code for a logout result, with the server or client result code carried in arg1.
	 */
	private static final int MSG_LOGOUT = 0x110;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = null;
		// findView needs the inflated layout, so views and listeners are bound once for each view
		// creation.
		mView = inflater.inflate(R.layout.setting, container,false);
		findView(mView);
		return mView;
	}

	/**
	 * Static with a weak reference, so a pending message does not keep the fragment alive; if the
	 * fragment is gone, the message is dropped.
	 */
	private static class MyHandler extends Handler{
		final WeakReference<SettingFragment> mOutClass;
		public MyHandler(SettingFragment outClass){
			mOutClass = new WeakReference<SettingFragment>(outClass);
		}
		public void handleMessage(Message msg){
        	SettingFragment outClass = mOutClass.get();
        	if(outClass!=null){
        		switch(msg.what){
        		case MSG_LOGOUT:{
        			UtilAndroid.log(TAG, "logout code:"+msg.arg1);
        			// Example: arg1 of 0, -1 or any value from 400 to 499 (such as 401) is treated
        			// as logged out, so local credentials are cleared. Any other code, such as
        			// 500, only shows the failure toast and keeps the stored login.
        			if(msg.arg1 == 0 || (msg.arg1>=400 && msg.arg1<500) || msg.arg1 ==-1){ 
        				outClass.clearLogin();
        				Toast tshow = Toast.makeText(outClass.mActivityR, outClass.mActivityR.getString(R.string.logout_finish), Toast.LENGTH_SHORT);
        				tshow.show();
        				outClass.mLoginAccountTitle.setText(R.string.not_login);
        				outClass.mLoginUserName.setVisibility(View.GONE);
        				WalkBox.getInstance().onLogouted();
        			}else{
        				Toast tshow = Toast.makeText(outClass.mActivityR, outClass.mActivityR.getResources().getString(R.string.logout_failed), Toast.LENGTH_SHORT);
        				tshow.show();
        			}
        		}break;
        		}
        	}
        }
	}

	/**
	 * Binds the views. Every interactive row and switch uses this fragment as its listener, and
	 * onClick and onCheckedChanged tell them apart by view id.
	 */
	private void findView(View mView){
		mLoginAccountTitle = (TextView) mView.findViewById(R.id.xunlei_account_title);
		mLoginAccount = (RelativeLayout) mView.findViewById(R.id.login_name_ry);
		mLoginUserName = (TextView) mView.findViewById(R.id.xunlei_account_username);
		mLoginAccount.setOnClickListener(this);
		mPassSeletor = (CheckBox) mView.findViewById(R.id.setting_pass_seletor);
		mPassSeletor.setOnCheckedChangeListener(this);
		mAlbumUploadSelector = (CheckBox) mView.findViewById(R.id.setting_album_upload_selector);
		mAlbumUploadSelector.setOnCheckedChangeListener(this);
		mSettingVoice = (RelativeLayout) mView.findViewById(R.id.setting_voice_selector_ry);
		mSettingVoice.setOnClickListener(this);
		mLikePass = (RelativeLayout) mView.findViewById(R.id.setting_like_fastpass_ry);
		mLikePass.setOnClickListener(this);
		mResAdvice = (RelativeLayout) mView.findViewById(R.id.setting_res_advice_ry);
		mResAdvice.setOnClickListener(this);
		mAbout = (RelativeLayout) mView.findViewById(R.id.setting_help_ry);
		mAbout.setOnClickListener(this);
		mSettingWb = (RelativeLayout) mView.findViewById(R.id.setting_wb_ry);
		mSettingWb.setOnClickListener(this);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkboxes share this listener, so the view id decides which setting changed.
		switch(buttonView.getId()){
		case R.id.setting_pass_seletor:{
			// The value is written both to the fp_enable preference and to Configs. initData later
			// reads the state back from Configs.getTransportFlag, not from the preference.
			PreferenceHelper.setBoolean(getApplicationContext(), "fp_enable", isChecked);
			Configs.setTransportFlag(isChecked);
			UtilAndroid.log(TAG, "传输开关"+isChecked);
			break;
		}
		case R.id.setting_album_upload_selector:{
			// Turning the option on starts a photo sync at once through PhotosSyncManager; turning
			// it off only stores the flag.
			PreferenceHelper.setBoolean(getApplicationContext(), "wb_auto_bakup", isChecked);
			if(isChecked){
				PhotosSyncManager.getInstance().syncPhotosForExtraClsCall();
			}
			UtilAndroid.log(TAG, "相册自动上传"+isChecked);
			break;
		}
		}
	}

	/**
	 * Builds a yes/no confirmation. Confirming logs out locally: it dismisses the dialog, clears
	 * the stored credentials, shows the finished toast, resets the header and notifies
	 * WalkBox.onLogouted. Cancelling only dismisses.
	 */
	private void onLogOut(){
		XLDialogNew logOut = new XLDialogNew(getActivity());
		logOut.setXLTitle(getString(R.string.setting_logout_query));
		logOut.setXLInfo(null);
		logOut.setXLButtonL(true, getString(R.string.setting_logout_yes), 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				clearLogin();
				Toast tshow = Toast.makeText(mActivityR, mActivityR.getString(R.string.logout_finish), Toast.LENGTH_SHORT);
				tshow.show();
				mLoginAccountTitle.setText(R.string.not_login);
				mLoginUserName.setVisibility(View.GONE);
				WalkBox.getInstance().onLogouted();
			}
		});
		logOut.setXLButtonR(true, getString(R.string.setting_logout_no), 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		logOut.show();
	}
	
	/**
	 * Sends a logout request through WalkBox; the listener ignores whatever result it receives.
	 */
	private void doLogout(){
		WalkBox.getInstance().logout(new WalkBox.WalkboxUIListener() {
			
			@Override
			public void onCompleted(int arg1, Object arg2, Object arg3) {
			}
		});
	}
	
	private void onLogin(){
		Intent mIntent = new Intent(getActivity(),LoginActivity.class);
		startActivity(mIntent);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login_name_ry:{
			UtilAndroid.log(TAG, "跳转到登录界面");
			// The account row toggles: when logged in it asks to log out, otherwise it opens the
			// login screen.
			if(WalkBox.isLogin()){
				onLogOut();
			}else{
				onLogin();
			}
			
			break;
		}
		case R.id.setting_wb_ry:{
			UtilAndroid.log(TAG, "跳转到网盘设置界面");
			Intent mIntent = new Intent(getActivity(),WalkBoxSetting.class);
			startActivity(mIntent);
			break;
		}
		case R.id.setting_voice_selector_ry:{
			UtilAndroid.log(TAG, "跳转到声音设置界面");
			Intent mIntent = new Intent(getActivity(),VoiceSetingActivity.class);
			startActivity(mIntent);
			break;
		}
		case R.id.setting_like_fastpass_ry:{
			UtilAndroid.log(TAG, "喜欢快船");
			Intent mIntent = new Intent(getActivity(),InviteFriendActivity.class);
			startActivity(mIntent);
			break;
		}
		case R.id.setting_res_advice_ry:{
			UtilAndroid.log(TAG, "跳转意见反馈界面");
			Intent mIntent = new Intent(getActivity(),FeedBackActivity.class);
			startActivity(mIntent);
			break;
		}
		case R.id.setting_help_ry:{
			UtilAndroid.log(TAG, "跳转到帮助界面");
			Intent mIntent = new Intent(getActivity(),About.class);
			startActivity(mIntent);
			break;
		}
		}
	}
	
	/**
	 * Overwrites the stored username and password keys through PreferenceHelper.
	 */
	private void clearLogin(){
		PreferenceHelper.setString(getApplicationContext(), "username", "");
		PreferenceHelper.setString(getApplicationContext(), "password", "");
	}
	
	private void initData(){
		// This switch keeps its listener, so if the Configs value differs from the box's current
		// state, setChecked fires onCheckedChanged and writes that value back to fp_enable and
		// Configs.
		mPassSeletor.setChecked(Configs.getTransportFlag());
		// The listener is detached around setChecked so that restoring the saved state does not
		// reach onCheckedChanged. Otherwise every resume with the option on would start a new
		// photo sync.
		mAlbumUploadSelector.setOnCheckedChangeListener(null);
		mAlbumUploadSelector.setChecked(PreferenceHelper.getBoolean(getApplicationContext(), "wb_auto_bakup", false));
		mAlbumUploadSelector.setOnCheckedChangeListener(this);
		if(!WalkBox.isLogin()){
			mLoginAccountTitle.setText(R.string.not_login);
			mLoginUserName.setVisibility(View.GONE);
		}else{
			// The username is stored as encrypted bytes. If the stored object is missing or not a
			// byte array, the header is left as it was.
			Object cipher= PreferenceHelper.getObject(getApplicationContext(), "username", null);
			if(cipher instanceof byte[]){
				// Decrypted with Util.aesDecrypt using Configs.AES_KEY_128, then turned into a
				// String with the platform default charset.
				String mStrAccount = new String(Util.aesDecrypt((byte[]) cipher, Configs.AES_KEY_128));//解密用户名
				mLoginUserName.setText(mStrAccount);
				mLoginUserName.setVisibility(View.VISIBLE);
				mLoginAccountTitle.setText(getResources().getString(R.string.login_name));
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}
	@Override
	public void adaptHeadViewToMyView() {
		// Only the centre title is shown; the side images and the right-hand text and checkbox of
		// the head view are hidden.
		mHeadView.setCenterTitleText(R.string.setting);
    	mHeadView.setCenterTitleVisibility(View.VISIBLE);
    	mHeadView.setCenterLeftImgVisibility(View.GONE);
    	mHeadView.setCenterRightImgVisibility(View.GONE);
    	mHeadView.setHeadRightTVVisibility(View.GONE);
    	mHeadView.setHeadRightCBVisibility(View.GONE);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes no key events; the caller handles them.
		return false;
	}
	
}
