/*
 * Drives a login screen that fills saved credentials, checks whether a captcha is needed, and
 * submits the login. On first resume it decrypts the stored name and password and, if both are
 * present, logs in at once. A login click runs CheckImgTask, which either shows the captcha and
 * loads its image, or calls doLogin with the key and code returned by the check. doLogin starts a
 * WalkBox login task and a 15-second timeout; whichever finishes first reaches onLoginResult on
 * the main thread through mLoginHandler. A code of 0 saves the credentials and finishes the
 * activity.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;
import com.cyvolio.fastpass.wb.user.UserProtocol;
import com.cyvolio.fastpass.wb.user.VerifyCheckerProtocol;
import com.cyvolio.fastpass.wb.user.VerifyProcotol;

public class LoginActivity extends Activity implements OnClickListener {
    private static final String TAG = "LoginActivity";
    /**
     * Converted to milliseconds in doLogin, giving a 15000 ms delay before LoginPost forces a
     * result.
     */
    private static final int LOGIN_TIMEOUT_SEC = 15;
    
    private MainHeadView mMainHeadView;
    private AutoCompleteTextView mTvUserName;
    private EditText mEtPassWord;
    private ProgressBar mProgressBar;
    private Button mBtnLogin;
    private TextView mBtnRegister;
    private TextView mBtnForgetPassword;

    /**
     * Set from the "authrized_fail" extra in onCreate.
     */
    private boolean timeout = false;
    private Handler mLoginHandler;
    private WTask mLoginTask;
    /**
     * Message id posted by the login callback; its arg1 carries the result code.
     */
    private static final int MSG_ID_LONGIN_RESULT = 0x10;
    public static final int REQUEST_CODE_REGISTER = 9000;

    /**
     * True when the caller passed "loginforresult"; only then do back-press and a successful login
     * set a result code.
     */
    private boolean mActivityForResult = false;

    public static final int ACTIVITY_LOGIN_KEYBACK = 0x2;
    public static final int ACTIVITY_LOGIN_OK = 0x3;
    public static final int ACTIVITY_LOGIN_OTHER = 0x2500;

    /**
     * Starts true, so onDestroy cancels nothing before the first login; doLogin clears it and
     * onLoginResult sets it again.
     */
    private boolean isLoginFinished = true;
    /**
     * Set only when onResume starts a login from stored credentials, and never cleared afterwards;
     * while true, a failed login keeps the password field.
     */
    private boolean isAutoLogin = false;
    /**
     * Makes the stored-credential load and auto-login in onResume happen only on the first resume.
     */
    private boolean isFirstShow = true;
    
    /**
     * Trimmed field values captured in onPause and written back on later resumes.
     */
    private String mAccount;
    private String mPassword;

    private LinearLayout mIdentifyBg;
    private EditText mIdentify;
    private ImageView mIdentifyPic;
    private GetImgTask mIdentifyTask;
    private static final int MSG_ID_IDENTIFY_GET = 0x11;
    private CheckImgTask mCheckImgTask;
    /**
     * Tells CheckImgTask whether verifyKey already belongs to a downloaded captcha image, so it
     * can log in directly instead of fetching one.
     */
    private boolean downloadedVerifyCode = false;
    private String verifyKey;
    
    private Runnable mLoginPost = new LoginPost();

    /**
     * Timeout runnable. If no result has come back yet, it cancels the login task and reports
     * 10012 through the normal result path.
     */
    class LoginPost implements Runnable {
        @Override
        public void run() {
            UtilAndroid.log(TAG, "++[login]timeout, finish:" + isLoginFinished);
            if (!isLoginFinished) {
                // force finish
                mLoginTask.cancel();
                onLoginResult(10012);
            }
        }
    }
    
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and can touch views
     * whatever thread the login callback used.
     */
    class LoginHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_LONGIN_RESULT: {
                    int result = msg.arg1;
                    onLoginResult(result);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilAndroid.log(TAG, "++LoginActivity oncreate");
        setContentView(R.layout.login);
        initView();

        Intent i = getIntent();
        if (i != null && i.getExtras() != null) {
            // Both flags default to false when the extras are missing.
            timeout = i.getExtras().getBoolean("authrized_fail");
            mActivityForResult = i.getExtras().getBoolean("loginforresult");
        }

        mLoginHandler = new LoginHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstShow) {
            UtilAndroid.log(TAG, "++[login] not logined:" + mAccount);
            isFirstShow = false;
            // Both strings stay empty unless both preferences hold byte arrays, so a partly stored
            // pair never fills the fields or triggers auto-login.
            String password = "";
            String name = "";
            Object userNameObj = PreferenceHelper.getObject(
                    getApplicationContext(), "username", null);
            Object userPwdObj = PreferenceHelper.getObject(
                    getApplicationContext(), "password",
                    null);

            if (userNameObj instanceof byte[] && userPwdObj instanceof byte[]) {
                byte[] userPwdBt = (byte[]) userPwdObj;
                byte[] userNameBt = (byte[]) userNameObj;
                name = new String(Util.aesDecrypt(userNameBt,
                        Configs.AES_KEY_128));
                password = new String(Util.aesDecrypt(userPwdBt,
                        Configs.AES_KEY_128));
            }
            
            // Each setText fires the shared TextWatcher; the explicit setEnabled calls below
            // override whatever state it leaves.
            mTvUserName.setText(name);
            mEtPassWord.setText(password);
            mEtPassWord.clearFocus();

            // Auto-login needs both decrypted values non-empty; for example, a saved name with no
            // saved password only fills the name and leaves the button disabled.
            if (!"".equals(name) && !"".equals(password)) {
                mTvUserName.setSelection(mTvUserName.getText().toString()
                        .length());
                mBtnLogin.setEnabled(true);

                isAutoLogin = true;
                onLoginClick();
                UtilAndroid.log(TAG,
                        "++[login]not logined,to logined self:" + name);
            } else {
                mBtnLogin.setEnabled(false);
            }
            UtilAndroid.log(TAG, "++[login]saved name:" + name);
        } else {
            // Later resumes restore the fields only if onPause captured a non-empty account.
            if(!TextUtils.isEmpty(mAccount)){
                mTvUserName.setText(mAccount);
                mEtPassWord.setText(mPassword);
                UtilAndroid.log(TAG, "++[login]have logined:" + mAccount);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Values are trimmed here, so the fields refill without leading or trailing spaces.
        mAccount = mTvUserName.getText().toString().trim();
        mPassword = mEtPassWord.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        // Only a login in progress has a pending timeout, so this stops both the task and the
        // timeout before the activity goes away.
        if (!isLoginFinished) {
            mLoginTask.cancel();
            if (mLoginPost != null)
                mLoginHandler.removeCallbacks(mLoginPost);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed(), because that call finishes the activity.
        if (mActivityForResult)
            setResult(ACTIVITY_LOGIN_KEYBACK);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Fills the fields with the credentials the registration screen sent back, without logging
        // in.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            String username = data.getStringExtra("UserName");
            String password = data.getStringExtra("UserPassword");
            mTvUserName.setText(username);
            mEtPassWord.setText(password);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login: {
                onLoginClick();
                break;
            }
            case R.id.login_identify_pic:
                getIdentifyPic();
                break;
            case R.id.tv_login_forget_pwd:
                Intent it = new Intent("android.intent.action.VIEW");
                it.setData(Uri.parse("http://account.example/password_find.html"));
                startActivity(it);
                break;
        }
    }

    /**
     * Stops the captcha download, the captcha check and the login task. The AsyncTasks are
     * interrupted, and each is skipped if it was never created or is already cancelled.
     */
    private void cancelAllTask() {
        if (mIdentifyTask != null && !mIdentifyTask.isCancelled())
            mIdentifyTask.cancel(true);
        if (mCheckImgTask != null && !mCheckImgTask.isCancelled())
            mCheckImgTask.cancel(true);
        if (mLoginTask != null)
            mLoginTask.cancel();
    }
    
    private void getIdentifyPic() {
        // Cancels any earlier download without interrupting it before starting a fresh one, so
        // clicking the image again reloads the captcha.
        if(mIdentifyTask != null) 
            mIdentifyTask.cancel(false);
        mIdentifyTask = new GetImgTask();
        mIdentifyTask.execute();
    }

    /**
     * Loads a captcha image and its key off the main thread.
     */
    class GetImgTask extends AsyncTask<Void, Void, VerifyProcotol.Verify> {
        @Override
        protected VerifyProcotol.Verify doInBackground(Void... params) {
            return new VerifyProcotol().download(1);
        }

        @Override
        protected void onPostExecute(VerifyProcotol.Verify result) {
            super.onPostExecute(result);
            if(result != null) {
                mIdentifyPic.setImageBitmap(result.bitmap);
                verifyKey = result.verifyKey;
                downloadedVerifyCode = true;
            }
            else
                showToast("加载验证码失败！");
            unShowProgressBar();
        }
    }
    
    /**
     * Asks the server whether this username needs a captcha and continues the login from the
     * answer. Params are username, password and an optional entered code.
     */
    class CheckImgTask extends AsyncTask<String, Integer, VerifyCheckerProtocol.CheckResult> {
        private String un;
        private String pwd;
        private String code;

        @Override
        protected VerifyCheckerProtocol.CheckResult doInBackground(String... params) {
            un = params[0];
            pwd = params[1];
            if(params.length == 3)
                code = params[2];
            // Only the username is sent to the check; password and code are kept for the doLogin
            // call in onPostExecute.
            return new VerifyCheckerProtocol().check(un);
        }

        @Override
        protected void onPostExecute(VerifyCheckerProtocol.CheckResult result) {
            super.onPostExecute(result);
            if(result != null) {
                UtilAndroid.log(TAG, "onPostExecute result:" + result);
               // Result 1 means a captcha is required. If an image is already loaded, the login
               // goes ahead with its key and the typed code. Otherwise the image is fetched, the
               // user types the code and clicks again, and the progress bar stays until GetImgTask
               // finishes.
               if(1 == result.result)
               {
                   showIdentify();
                   if(downloadedVerifyCode) {
                       UtilAndroid.log(TAG, "onPostExecute downloadedVerifyCode:" + downloadedVerifyCode);
                       mBtnLogin.setEnabled(true);
                       doLogin(un, pwd, verifyKey, code);
                   }
                   else
                       getIdentifyPic();
               } else if(0 == result.result)
               {
                   hideIdentify();
                   doLogin(un, pwd, result.verifyKey, result.verifyCode);
               }
               else
               {
                   unShowProgressBar();
                   showToast("网络链接失败！");
               }
            }
            else
            {
                unShowProgressBar();
                showToast("网络链接失败！");
            }
        }

        @Override
        protected void onPreExecute() {
            // Disables the login button while the check runs, so a second click cannot start
            // another check.
            showProgressBar();
            super.onPreExecute();
        }
    }

    /**
     * Hiding the captcha also drops any pending image download, so a late result cannot replace
     * the image or key.
     */
    private void hideIdentify() {
       mIdentifyBg.setVisibility(View.GONE);
       if(mIdentifyTask != null) {
           mIdentifyTask.cancel(false);
           mIdentifyTask = null;
       }
    }

    private void initView() {
        mMainHeadView = (MainHeadView)findViewById(R.id.head_view_layout);
        mMainHeadView.setCenterTitleText(R.string.login);
        
        mMainHeadView.setCenterTitleVisibility(View.VISIBLE);

        mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
        mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
        // Unlike onBackPressed, this header back button sets ACTIVITY_LOGIN_KEYBACK whether or not
        // the activity was started for a result.
        mMainHeadView.setHeadLeftTVOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(ACTIVITY_LOGIN_KEYBACK);
                UtilUI.hiddenInput(LoginActivity.this, mEtPassWord);
                cancelAllTask();
                finish();
            }
        });
        
        mTvUserName = (AutoCompleteTextView) findViewById(R.id.tv_username_edit);
        mEtPassWord = (EditText) findViewById(R.id.et_password_edit);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_login_progressbar);
        mProgressBar.setVisibility(View.GONE);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnRegister = (TextView) findViewById(R.id.tv_login_register);
        mBtnForgetPassword = (TextView) findViewById(R.id.tv_login_forget_pwd);

        mBtnLogin.setOnClickListener(this);
        
        // One watcher serves both fields and looks only at the field just edited: typing a
        // username while the password is empty still enables the button. onLoginClick then does
        // the full check.
        TextWatcher textWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString();
                boolean hasUserNamePassWord = "".equals(str) ? false : true;
                mBtnLogin.setEnabled(hasUserNamePassWord);
            }
        };
        mTvUserName.addTextChangedListener(textWatcher);
        mEtPassWord.addTextChangedListener(textWatcher);

        mBtnRegister.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
            }
        });
        mBtnForgetPassword.setOnClickListener(this);
        
        mIdentifyBg = (LinearLayout)findViewById(R.id.ll_login_identify);
        mIdentify = (EditText)findViewById(R.id.login_identify_value);
        mIdentifyPic = (ImageView)findViewById(R.id.login_identify_pic);
        mIdentifyPic.setOnClickListener(this);
    }

    private void showIdentify() {
        mIdentifyBg.setVisibility(View.VISIBLE);
    }

    private boolean isIdentifyShow() {
        return mIdentifyBg.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Validates in order: network, username, password, then the captcha only while it is visible.
     * The first failure shows a hint; if everything passes, CheckImgTask starts.
     */
    private void onLoginClick()
    {
        UtilUI.hiddenInput(LoginActivity.this, mEtPassWord);
        if (!WalkBox.isNetAvailable()) {
            showToast(getString(R.string.no_wifi));
        } else {
            // Disabled up front so a repeated click can't start a second check; each failing
            // branch re-enables it.
            mBtnLogin.setEnabled(false);
            String username = mTvUserName.getText().toString().trim();
            String password = mEtPassWord.getText().toString().trim();
            String idenfify = mIdentify.getText().toString().trim();
            if ("".equals(username)) {
                showLoginToast(getString(R.string.null_username_hint));
                // showLoginToast then disables the button again for 2 seconds, so this setEnabled
                // only matters until that call.
                mBtnLogin.setEnabled(true);
            } else if ("".equals(password)) {
                mBtnLogin.setEnabled(true);
                showLoginToast(getString(R.string.null_password_hint));
            } else if(isIdentifyShow() && "".equals(idenfify))
            {
                mBtnLogin.setEnabled(true);
                showLoginToast(getString(R.string.null_identify_hint));
            } else {
                showProgressBar();
                mCheckImgTask = new CheckImgTask();
                // Three arguments are always passed, so CheckImgTask always receives a code,
                // possibly empty.
                mCheckImgTask.execute(username, password, idenfify);
            }
        }
    }
    
    private void onLoginOK() {
        // Saves the untrimmed field text, as shown in the views when the login succeeded.
        saveUser(mTvUserName.getText().toString(), mEtPassWord.getText().toString());
        if (mActivityForResult) {
            setResult(ACTIVITY_LOGIN_OK);
        }
        UtilUI.hiddenInput(LoginActivity.this, mEtPassWord);
        finish();
    }

    /**
     * Handles both real results and the 10012 timeout. It marks the login finished, removes the
     * timeout, and restores the button and progress bar. A toast shows the message UserProtocol
     * maps from the code.
     */
    private void onLoginResult(int result) {
        UtilAndroid.log(TAG, "++[login]onLoginResult:" + result);
        isLoginFinished = true;
        mLoginHandler.removeCallbacks(mLoginPost);
        unShowProgressBar();
        Toast.makeText(this, UserProtocol.getErrorMessage(result),
                Toast.LENGTH_SHORT).show();
        switch (result) {
            case 0:
                onLoginOK();
                break;
            // For 10002 and 10004, a manual login clears the password. A visible captcha gets a
            // new image, since the old one cannot be reused.
            case 10002:
            case 10004:
                if(!isAutoLogin)
                    mEtPassWord.getEditableText().clear();
                if(isIdentifyShow()) {
                    mIdentifyTask = new GetImgTask();
                    mIdentifyTask.execute();
                }
                break;
        }

    }

    private void saveUser(String username, String password) {
        // save user name & password
        try {
            // getBytes() uses the platform default charset; onResume decodes with new
            // String(byte[]), which uses the same default, so the round trip matches.
            byte[] userNameBt = Util.aesEncrypt(username.getBytes(),
                    Configs.AES_KEY_128);
            byte[] userPwdBt = Util.aesEncrypt(password.getBytes(),
                    Configs.AES_KEY_128);
            PreferenceHelper.setObject(getApplicationContext(),
                    "username", userNameBt);
            PreferenceHelper.setObject(getApplicationContext(),
                    "password", userPwdBt);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doLogin(String username, String password, String verifyKey, String verifyCode) {
        UtilAndroid.log(TAG, "++[login]do login");
        // The timeout is scheduled before the login call, so even if the call throws, LoginPost
        // still reports a result and the spinner does not stay forever.
        isLoginFinished = false;
        mLoginHandler.postDelayed(mLoginPost, LOGIN_TIMEOUT_SEC * 1000);
        try {
            showProgressBar();
            String deviceId = UtilAndroid.getPeerId(this);
            String deviceName = ServerInfo.getInstance().getDeviceName();

            mLoginTask = WalkBox.getInstance().login(username,
                    password, verifyKey, verifyCode, deviceId, deviceName,
                    new WalkBox.WalkboxUIListener() {

                        @Override
                        public void onCompleted(int event, Object obj,
                                Object subObj) {
                            // The callback does no view work itself. It passes the code as arg1 to
                            // mLoginHandler; arg2 (-1) is ignored by LoginHandler.
                            int result = ((UserInfo) obj).mLoginResult;
                            mLoginHandler.obtainMessage(MSG_ID_LONGIN_RESULT,
                                    result, -1).sendToTarget();
                            UtilAndroid.log(TAG,
                                    "++[login]onComplete, ret:" + result);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the hint and keeps the login button disabled for 2 seconds. The delayed enable is
     * posted first, but the immediate disable below runs before it.
     */
    private void showLoginToast(String message) {
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();     
        mLoginHandler.postDelayed(new Runnable() {
            public void run() {
                mBtnLogin.setEnabled(true);
            }
        }, 2000);
        mBtnLogin.setEnabled(false);
    }

    private void showToast(String message) {
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();     
    }

    /**
     * Showing progress always disables the login button, and hiding it always enables the button
     * again, so button state follows the spinner.
     */
    private void showProgressBar() {
        mBtnLogin.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void unShowProgressBar() {
        mBtnLogin.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
    }
}
