/*
 * Lets the user rotate and confirm a crop of an image whose path arrives in the "avatar_path"
 * extra, with the work delegated to ImageCropView. The back control returns RESULT_CANCELED. The
 * confirm control saves through the crop view once, returns RESULT_OK and finishes. The
 * mbSaveAvatar flag is shared by these handlers, so once a save starts, further saves and
 * rotations are ignored until onResume clears it.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.cyvolio.fastpass.view.ImageCropView;
import com.cyvolio.fastpass.view.MainHeadView;

public class AvatarCropActivity extends Activity implements OnClickListener {

	private ImageCropView mCropView = null;
	private MainHeadView mHeadView = null;
	/**
	 * Set when confirm is tapped; it blocks repeat saves and rotations and is cleared only in
	 * onResume.
	 */
	private boolean mbSaveAvatar = false;
    private ImageView mImgRotate = null;
    private ImageView mImgAntiRotate = null;

	private void initUIWidget(String avatarName){
		mHeadView = (MainHeadView)findViewById(R.id.head_view_layout);
        mHeadView.setHeadLeftTVVisibility(View.VISIBLE);
        mHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
        
        mHeadView.setHeadRightTVVisibility(View.VISIBLE);
        mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_confirm_selector);
        mHeadView.setCenterTitleClickable(false);
        mHeadView.setCenterTitleText(R.string.avatar_welcome_to_use);
        mHeadView.setCenterTitleVisibility(View.VISIBLE);
        
        //init the image crop view
        mCropView = (ImageCropView)findViewById(R.id.avatar_img_crop_view);
        mCropView.setAvatarSource(avatarName);

        mImgRotate = (ImageView) findViewById(R.id.avatar_crop_rotate_img);
        mImgAntiRotate = (ImageView) findViewById(R.id.avatar_crop_anti_rotate_img);

        mHeadView.setHeadLeftTVOnClickListener(this);
        mHeadView.setHeadRightTVOnClickListener(this);
        mImgRotate.setOnClickListener(this);
        mImgAntiRotate.setOnClickListener(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_crop_view);

        Intent data = getIntent();
        // The path is put here by AvatarPictureActivity; if the extra is missing, null is passed
        // on to the crop view unchanged.
        String avatarName = data.getStringExtra("avatar_path");
		initUIWidget(avatarName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mbSaveAvatar = false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id==mHeadView.getHeadLeftTVId()) {
			// A cancelled result makes AvatarPictureActivity stay open rather than finish.
			setResult(RESULT_CANCELED);
			finish();
		}else if (id==mHeadView.getHeadRightTVId()){
				if (!mbSaveAvatar){
					// The flag is set before saving, so a second tap arriving before finish takes
					// effect does not save again.
					mbSaveAvatar = true;
					mCropView.saveAvatar();
					// RESULT_OK makes AvatarPictureActivity finish with RESULT_OK as well.
					setResult(RESULT_OK);
					finish();
				}
		}else if (id==mImgAntiRotate.getId()){
            // Rotations are ignored once a save has started.
            if (!mbSaveAvatar){
                mCropView.antiRotateBmp();
            }
        }else if (id==mImgRotate.getId()){
                if (!mbSaveAvatar){
                    mCropView.rotateBmp();
                }

        }
	}
}
