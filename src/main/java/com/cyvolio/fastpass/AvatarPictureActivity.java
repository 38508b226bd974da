/*
 * Lets the user pick one picture from an FEPicFallsView grid, or take one through the picture
 * view's capture path, and passes its file path to AvatarCropActivity. A RESULT_OK from the crop
 * screen is forwarded to this activity's caller and this activity finishes, while a cancelled crop
 * leaves the picker open. mbOnJump stops a second selection from launching another crop, and
 * onPause and onResume clear it.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.cyvolio.fastpass.fe.FEPicFallsView;
import com.cyvolio.fastpass.fe.OnItemSelectedListener;
import com.cyvolio.fastpass.gallery.IImage;
import com.cyvolio.fastpass.view.MainHeadView;

import java.util.List;

public class AvatarPictureActivity extends Activity {

	//capture result
	private final int CAMERA_REQUEST_CODE = 1010;
	/**
	 * Request code for AvatarCropActivity; onActivityResult matches on it to forward a successful
	 * crop.
	 */
	private final int AVATARCROP_REQUEST_CODE = 1011;
	
	//prevent multiple response
	private boolean mbOnJump = false;
	
	private MainHeadView mHeadView = null;
	private FrameLayout mContainer = null;
	private FEPicFallsView mPicView;
	
	

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //result of a camera capture started from the picture view
        if (requestCode == 11) {
        	// For request code 11, the picture view processes the result first. Then only the
        	// first captured file path, if there is one, is sent to the crop screen.
        	mPicView.onCaptureResult(resultCode, data);
 
        	List<String> strList = mPicView.getCaptureFiles();
        	// If the list is null or empty, nothing is launched and the picker stays open.
        	if( null != strList && ! strList.isEmpty() ){
        		String strName = strList.get(0);
        		
        		//to avatar crop
	            Intent intent = new Intent(this,
	            		AvatarCropActivity.class);
	            intent.putExtra("avatar_path", strName);
	            startActivityForResult(intent, AVATARCROP_REQUEST_CODE);
        	}
        }else if (requestCode == AVATARCROP_REQUEST_CODE && resultCode == RESULT_OK ){
        	// Reached only for RESULT_OK from the crop screen; a cancelled crop returns here with
        	// no effect, so the user can choose again.
        	setResult(RESULT_OK);
        	finish();
        }
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_picture_view);
		
		mHeadView = (MainHeadView)findViewById(R.id.head_view_layout);
		mContainer = (FrameLayout)findViewById(R.id.avatar_picture_body_view);
		
        mHeadView.setHeadLeftTVVisibility(View.VISIBLE);
        mHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
        mHeadView.setHeadLeftTVOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View view){
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        });
        mHeadView.setCenterTitleClickable(false);
        mHeadView.setCenterTitleText(R.string.choose_picture);
        mHeadView.setCenterTitleVisibility(View.VISIBLE);
        
        //init picture fall view
        mPicView = new FEPicFallsView(this, true);
        // Single selection, so each tap reports one image.
        mPicView.setMultiSelected(false);
        mContainer.addView(mPicView.getView());
        
        mPicView.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id, Object stub) {
				// Position 0 is ignored here. The flag lets only the first qualifying tap launch a
				// crop until the activity pauses or resumes.
				if (position != 0 && mbOnJump==false){
					mbOnJump = true;
					
					// The listener's last argument is cast to IImage, and its data path is used as
					// the crop source.
					IImage img = (IImage) stub;
					//to image crop
					Intent intent = new Intent(AvatarPictureActivity.this,AvatarCropActivity.class);
					intent.putExtra("avatar_path", img.getDataPath());
               		AvatarPictureActivity.this.startActivityForResult(intent,AVATARCROP_REQUEST_CODE);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// The picture view is paused before the superclass call, and the flag is cleared so a
		// selection works again after returning.
		mPicView.doPause();
		super.onPause();
		mbOnJump = false;
	}

	@Override
	protected void onResume() {
		mPicView.doResume();
		// Cleared again on resume, so returning from a cancelled crop allows a new pick.
		mbOnJump = false;
		super.onResume();
	}
	
}
