/*
 * Shows an about screen for the app. onCreate inflates the layout, then fillView sets up the
 * header with a title and a back control that finishes the activity, findView caches four text
 * views, and init fills them with the app name plus version and three fixed strings. init depends
 * on findView having run first, because it writes into the cached views.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.view.MainHeadView;

public class About extends Activity implements OnClickListener {
    private MainHeadView mMainHeadView = null;

    private TextView mAppName = null;
    private TextView mWebsite = null;
    private TextView mQQ = null;
    private TextView mBbs = null;

    private void fillView() {
        mMainHeadView = (MainHeadView) findViewById(R.id.setting_about);
        mMainHeadView.setCenterTitleText(R.string.setting_about);
        mMainHeadView.setCenterTitleVisibility(View.VISIBLE);
        mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
        mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
        mMainHeadView.setHeadLeftTVOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void findView() {
        mAppName = (TextView) findViewById(R.id.about_appname);
        mWebsite = (TextView) findViewById(R.id.about_website_value);
        mQQ = (TextView) findViewById(R.id.about_qq_value);
        mBbs = (TextView) findViewById(R.id.about_bbs_value);
    }

    /**
     * The display name is the app name with the version name from UtilAndroid appended directly
     * after it, with no separator in between.
     */
    private void init() {
        String name =
                (new StringBuilder(String.valueOf(getString(R.string.app_name))).append(UtilAndroid.getVerName(this)))
                        .toString();
        mAppName.setText(name);
        mWebsite.setText("m.vendor.example/phone");
        mQQ.setText("123456789");
        mBbs.setText("http://forum.vendor.example/thread.php?fid=242");
    }

    @Override
    public void onClick(View view) {
        // Only the header's left button id finishes the activity; any other id is ignored.
        switch (view.getId()) {
            case R.id.fp_common_header_btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // These three calls must follow setContentView, because each looks up views in the
        // inflated layout. Also, init must come after findView, or the text fields would still be
        // null.
        fillView();
        findView();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
