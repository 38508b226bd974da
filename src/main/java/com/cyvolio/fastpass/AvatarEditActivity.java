/*
 * Lets the user change the local nickname and shows the current avatar cropped to a template
 * shape. onCreate wires the header buttons and fills the nickname field from LocalPeer. onResume
 * reloads the avatar from storage each time the screen returns, so a picture chosen in
 * AvatarPictureActivity appears when the user comes back. The confirm button stores the trimmed
 * nickname and closes the screen, or shows a toast when the name is empty.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.core.host.LocalPeer;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.EncodingConstants;

import java.io.File;

public class AvatarEditActivity extends Activity implements
		View.OnClickListener {
	private TextView backButton = null;
	private TextView confirmButton = null;
	private TextView titleText = null;
	private ImageView avatarView = null;
	private Button selectButton = null;
	EditText nicknameEdit = null;
	/**
	 * Replaced on every onResume, either with the cropped stored avatar or with the default
	 * template image.
	 */
	private Bitmap avatarBitmap = null;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.avatar_btn_select:
			// The picker is opened with startActivity, not for a result, so the new picture is
			// only picked up when onResume runs again.
			startActivity(new Intent(this, AvatarPictureActivity.class));
			break;
		case R.id.fp_common_header_btn_left:
			finish();
			break;
		case R.id.fp_common_header_btn_right:
			// Trimming makes a whitespace-only entry count as empty: "  " becomes "" with length
			// 0, and the toast is shown instead of saving.
			String nickname = nicknameEdit.getText().toString().trim();
			if (nickname.length() > 0) {
				// With no LocalPeer instance the name is not stored, but the screen still closes.
				if (LocalPeer.getInstance() != null) {
					LocalPeer.getInstance().setNickname(nickname);
				}
				finish();
			} else {
				ActivityUtils.showToast(this,
						getString(R.string.toast_nickname_length),
						Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_edit_view);
		backButton = (TextView) findViewById(R.id.fp_common_header_btn_left);
		confirmButton = (TextView) findViewById(R.id.fp_common_header_btn_right);
		titleText = (TextView) findViewById(R.id.fp_common_header_text_show);
		avatarView = (ImageView) findViewById(R.id.avatar_iv_img);
		selectButton = (Button) findViewById(R.id.avatar_btn_select);
		nicknameEdit = (EditText) findViewById(R.id.avatar_et_nickname);

		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.btn_back_selector);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setBackgroundResource(R.drawable.btn_common_header_selector);
		backButton.setText(R.string.back);
		confirmButton.setText(R.string.complete);
		titleText.setText(R.string.avatar_edit_info);

		if (LocalPeer.getInstance() != null) {
			String nickname = LocalPeer.getInstance().getNickname();
			if (nickname != null && nickname.length() > 0) {
				nicknameEdit.setText(nickname);
				// Puts the cursor after the last character of the prefilled name.
				nicknameEdit.setSelection(nickname.length());
			}
		}

		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		nicknameEdit.addTextChangedListener(new NicknameWatcher(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		String path = EncodingConstants.getFolderPath("/FastPass/.Avatar") + "/localavatar";
		File file = new File(path);
		if (file.exists()) {
			avatarBitmap = BitmapFactory.decodeFile(path);
			Bitmap template = BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_edit_template);
			// Cropping needs both bitmaps; if either decode returned null, the default template is
			// shown instead.
			if (avatarBitmap != null && template != null) {
				avatarBitmap = ActivityUtils.cropAvatar(template, avatarBitmap);
			} else {
				avatarBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.avatar_edit_template_default);
			}
		} else {
			avatarBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_edit_template_default);
		}
		if (avatarBitmap != null) {
			avatarView.setImageBitmap(avatarBitmap);
		} else {
			avatarView
					.setBackgroundResource(R.drawable.avatar_edit_template_default);
		}
		// Moves focus onto the select button rather than leaving it in the nickname field.
		selectButton.requestFocus();
	}

}
