/*
 * Lets the user edit the device avatar and nickname, with a 12-unit length limit enforced as the
 * nickname is typed. onCreateView loads the saved avatar file and, if it can, draws it onto an
 * album frame image, falling back to a default drawable. Tapping the avatar opens
 * AvatarPictureActivity; a successful result reloads the image, notifies the host activity and
 * sends an avatar update through HostManager. The confirm button in the shared head view writes
 * the nickname into ServerInfo and sends a nickname update only when it differs from the old one.
 * mBCallForResult stops the onResume that follows a picker result from overwriting the typed
 * nickname.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvolio.fastpass.AvatarPictureActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilUI;

import java.io.File;

public class AvatarEditFragment extends BaseFragment implements View.OnClickListener {

	/*
	 * 
	 * Constant
	 */
	// 编辑头像请求码
	private static final int REQUEST_CODE_SELECT = 1010;

	/*
	 * 
	 * Widget
	 */
	// Fragment的视图
	private View mEditView = null;
	// 头像视图
	private ImageView mImgAvatar = null;
	// 昵称编辑框
	private EditText mETNickName = null;

	/*
	 * 
	 * Runtime Param
	 */
	// 头像图
	private Bitmap mAvatar = null;

	/*
	 * 
	 * Listener
	 */
	// 头像改变监听器
	private OnServerInfoChangedListener mOnAvatarListener = null;
	// 昵称编辑框文本变化观察者
	private TextWatcher mNkWatcher = null;

	/*
	 * 
	 * Mark
	 */
	// 是否刚从选择头像界面返回结果的标识
	private boolean mBCallForResult = false;

	/**
	 * 初始化控件
	 */
	private void findView() {
		mImgAvatar = (ImageView) mEditView.findViewById(R.id.avatar_edit_img);
		mETNickName = (EditText) mEditView
				.findViewById(R.id.avatar_edit_nickname);
	}

	/**
	 * 从文件中获取头像
	 */
	private void getBmpFromFile() {
		String str = Configs.getDir("/FastPass/.Avatar");
		String path = str + "/" + "localavatar";
		File file = new File(path);
		// Cleared first so a failed decode below leaves null, which selects the default drawable.
		mAvatar = null;
		if (file.exists() && file.isFile()) {
			mAvatar = BitmapFactory.decodeFile(path);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.new_avatar_edit_album);
			// The frame may be decoded immutable, so it is copied to a mutable bitmap; the avatar
			// is only attached to a mutable frame, which suggests attachBmpToAlbum draws onto it.
			if (bmp != null && !bmp.isMutable())
				bmp = bmp.copy(bmp.getConfig(), true);
			if (mAvatar != null && bmp != null && bmp.isMutable()) {
				mAvatar = UtilUI.attachBmpToAlbum(bmp, mAvatar);
			} else {
				// Reached when the saved file cannot be decoded or the frame cannot be made
				// mutable.
				mAvatar = BitmapFactory.decodeResource(getResources(),
						R.drawable.new_avatar_edit_default);
			}
		} else {
			mAvatar = BitmapFactory.decodeResource(getResources(),
					R.drawable.new_avatar_edit_default);
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hiddenInput() {
		InputMethodManager imm = (InputMethodManager) mActivityR
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mActivityR.getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		mNkWatcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				// The string was already trimmed, so this only rejects blank input.
				if (str != null && str.trim().length() > 0) {
					int len = Util.getStringLength(str);
					if (len > 12) {
						UtilUI.showToast(
								getApplicationContext(),
								getString(R.string.toast_over_num),
								Toast.LENGTH_SHORT);
						// Calling setText here runs this watcher again with the shortened text.
						str = Util.trimString(str, 12);
						mETNickName.setText(str);
						mETNickName.setSelection(str.length());
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		mImgAvatar.setOnClickListener(this);
	}

	/**
	 * 创建AvatarEditFragment
	 */
	public static AvatarEditFragment newInstance() {
		return new AvatarEditFragment();
	}

	/**
	 * 设置头像
	 */
	private void setAvatarBmp() {
		getBmpFromFile();
		if (mAvatar != null) {
			mImgAvatar.setImageBitmap(mAvatar);
		} else {
			// Only reached if even the default drawable fails to decode.
			mImgAvatar.setBackgroundResource(R.drawable.new_avatar_edit_default);
		}
	}

	/*
	 * 
	 * BaseFragment Method
	 */
	@Override
	public void adaptHeadViewToMyView() {
		mHeadView.setHeadRightTVEnabled(true);
		mHeadView
				.setHeadRightTVBackgroundResource(R.drawable.btn_confirm_selector);
		mHeadView.setHeadRightTVOnClickListener(this);
		mHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mHeadView.setCenterTitleVisibility(View.VISIBLE);
		mHeadView.setCenterTitleClickable(false);
		mHeadView.setCenterTitleText(R.string.avatar_edit_info);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event from the host goes to the nickname box, whether or not it has focus.
		return mETNickName.dispatchKeyEvent(event);
	}

	/*
	 * 
	 * Override Method
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_SELECT:
			// Set for any result from the picker, even a cancelled one, so onResume keeps the
			// current text.
			mBCallForResult = true;
			if (resultCode == Activity.RESULT_OK) {
				setAvatarBmp();
				if (mOnAvatarListener != null) {
					// A null argument is passed; the listener is only told that something changed.
					mOnAvatarListener.onServerInfoChanged(null);
				}
				// 通知界面端发送头像更新协议
				HostManager.getInstance().sendAvatarUpdate();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity does not have to implement the listener; if it does not, change
			// notifications are skipped.
			mOnAvatarListener = (OnServerInfoChangedListener) activity;
		} catch (ClassCastException e) {
			mOnAvatarListener = null;
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.avatar_edit_img) {
			// Hides the keyboard before the picker activity covers this screen.
			hiddenInput();
			startActivityForResult(new Intent(mActivityR,
					AvatarPictureActivity.class), REQUEST_CODE_SELECT);
		} else if (id == mHeadView.getHeadRightTVId()) {
			String s = mETNickName.getText().toString().trim();
			if (s.length() > 0) {
				// If ServerInfo is not available, the name is neither saved nor announced, and no
				// toast is shown.
				if(ServerInfo.getInstance() != null) {
					String old = ServerInfo.getInstance().getDeviceName();
					ServerInfo.getInstance().setDeviceName(s);
					UtilUI.showToast(getApplicationContext(),
							getString(R.string.toast_save_nickname),
							Toast.LENGTH_SHORT);
					// The listener is notified even when the name did not change; only the network
					// update depends on a change.
					if (mOnAvatarListener != null) {
						mOnAvatarListener.onServerInfoChanged(null);
					}
					if (!s.equals(old)) {
						HostManager.getInstance().sendNickNameUpdate();
					}
				}
			} else {
				UtilUI.showToast(getApplicationContext(),
						getString(R.string.toast_nickname_length),
						Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mEditView = inflater.inflate(R.layout.avatar_edit_fragment_view,
				container, false);
		findView();
		initWidget();
		setAvatarBmp();
		return mEditView;
	}

	@Override
	public void onDestroyView() {
		hiddenInput();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// The watcher is removed here and added again in onResume, so it is never registered twice
		// and does not react to the text set in onResume.
		mETNickName.removeTextChangedListener(mNkWatcher);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a picker result, the stored device name replaces whatever is in the box; an
		// empty or null name leaves the box as it is.
		if (!mBCallForResult && ServerInfo.getInstance() != null) {
			String name = ServerInfo.getInstance().getDeviceName();
			if (name != null && name.length() > 0) {
				mETNickName.setText(name);
			}
		}
		mETNickName.addTextChangedListener(mNkWatcher);
		// Cleared so that later resumes refresh the name again.
		mBCallForResult = false;
	}

	public interface OnServerInfoChangedListener {
		public void onServerInfoChanged(Object obj);
	}

}
