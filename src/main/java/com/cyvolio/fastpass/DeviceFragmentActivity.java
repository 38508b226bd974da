/*
 * Hosts the device-picker fragment and returns the chosen device to the caller. onCreate reads the
 * "send_number" and "send_anim" extras, shows the count and attaches a NewDeviceFragment. When the
 * fragment reports a selection through onDeviceSelected, the intent becomes result code 1, and the
 * activity either closes at once or first plays a send animation toward the chosen host. The back
 * key and the back view close the activity with a slide-out transition.
 */
package com.cyvolio.fastpass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fragment.BaseFragment;
import com.cyvolio.fastpass.fragment.NewDeviceFragment;
import com.cyvolio.fastpass.utils.UtilSendAnim;

/** 作为设备选择页面的承载者 */
public class DeviceFragmentActivity extends FragmentActivity implements NewDeviceFragment.OnDeviceSelectListener, View.OnClickListener
{
    
    private TextView mLeftTV = null;
    private View mBackView = null;
    private int mNumber = 0;
    private boolean bAnim = false;
    private View mView = null;
    /**
     * True while the send animation plays; it blocks the back key until the animation's end
     * handler closes the activity.
     */
    private boolean bIsAnim = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.transport_device_fragment_view, null);
        setContentView(mView);
        this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        findView();
    }
    
    private void findView() {
        mLeftTV = (TextView) findViewById(R.id.transport_device_left_tv);
        mBackView = findViewById(R.id.transport_device_back_view);
        
        mBackView.setOnClickListener(this);
        
        Intent intent = getIntent();
        
        // The count defaults to 0 and is shown as is; "send_anim" decides whether a selection
        // plays the send animation.
        mNumber = intent.getIntExtra("send_number", 0);
        bAnim = intent.getBooleanExtra("send_anim", false);
        mLeftTV.setText(String.valueOf(mNumber));
        
        bIsAnim = false;
        
        NewDeviceFragment fragment = NewDeviceFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.transport_device_fragment, fragment, "from_device");
        
        ft.commit();
        // Runs the replace now so dispatchKeyEvent can find the fragment right after creation.
        getSupportFragmentManager().executePendingTransactions();
        
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isDispatch = false;
        // The fragment gets the key first; only a key it does not handle reaches the back handling
        // below.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.transport_device_fragment);
        if (fragment != null) {
            isDispatch = fragment.dispatchKeyEvent(event);
        }
        
        if (!isDispatch) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!bIsAnim) {
                        destroyThisView(true);
                    }
                }
                // Back is consumed on both down and up, but only the down closes the activity, and
                // only when no send animation is running.
                isDispatch = true;
            }
        }
        return isDispatch || super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.transport_device_back_img) {
            destroyThisView(true);
        } else if (v.getId() == mBackView.getId()) {
            destroyThisView(true);
        }
    }
    
    private void destroyThisView(boolean isShowAnim) {
        finish();
        // Called after finish so this transition replaces the closing animation; the selection
        // path passes false and keeps the default.
        if (isShowAnim) {
            this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }
    
    @Override
    public void onDeviceSelected(Intent intent, Object Obj) {
        // A null intent is ignored and the activity stays open.
        if (intent != null) {
            setResult(1, intent);
            if (bAnim) {
                //添加动画
                HostManager hostMgr = HostManager.getInstance();
                HostInfo hostInfo = null;
                hostInfo = hostMgr.getHostInfoByPeerId(intent.getStringExtra("peerid"));
                // The host is looked up by the "peerid" extra and then passed through
                // getHostInfoByHostInfo before it goes to UtilSendAnim.
                hostInfo = hostMgr.getHostInfoByHostInfo(hostInfo);
                Animation.AnimationListener listenere = new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                        
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Puts the inflated layout back as the content view, then closes without
                        // the slide transition.
                        setContentView(mView);
                        destroyThisView(false);
                        bIsAnim = false;
                    }
                };
                UtilSendAnim anim = new UtilSendAnim(this, hostInfo, mNumber, listenere);
                anim.showSendAnim();
                bIsAnim = true;
            } else {
                destroyThisView(false);
            }
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
}
