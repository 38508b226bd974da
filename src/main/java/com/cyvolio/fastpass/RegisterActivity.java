/*
 * Drives account sign-up. The typed account picks a path: an email path that needs a
 * four-character image code, or a phone path that swaps in an SMS-code screen with a resend
 * countdown. A submit first checks the fields locally. It then chains RegisterProtocol requests,
 * whose results come back to mHandler as messages: a password check, then registration for email,
 * or a bind check and an SMS send for phone. On the phone path the user then enters the SMS code
 * before registration. vType, isPhoneDlgExist and the saved field copies carry state between these
 * steps. On success the credentials go back to the caller and are stored encrypted in preferences.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.register.RegisterProtocol;
import com.cyvolio.fastpass.wb.user.VerifyProcotol;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends Activity 
{
	/**
	 * Characters a nickname may not contain; doRegister rejects the nickname if any of them
	 * appears anywhere in it.
	 */
	public static final char[] FORBIDDEN_CHARACTER = {'#', '@', '#', '$', '%', '&', '^', '*', ')', '('};
	
	/**
	 * Bundle keys under which onRegisterOk returns the new account and password in the result
	 * intent.
	 */
	public static final String DATA_USERNAME = "UserName";
	public static final String DATA_USERPASSWORD = "UserPassword";
	
	private static final String TAG				= "RegisterActivity";
	
	private EditText		mEUserName;
	private EditText		mENickName;
	private EditText		mEPassword;
	private EditText		mEPasswordConfirm;
	private EditText        mEPhoneVerifyCode;
	private TextView        mBtnPhoneSubmit = null;
	private EditText		mEVerifyCode;
	private LinearLayout	mVerifyCodeView;
	private ImageView		mIVerifyCode;
	private TextView		mBtnSubmit;
	private TextView		mBtnBack;
	private TextView		mTvTitle;
	private Button          mBtnSendAgain;
	
		
	private int 			mScreenWidth;
	private int 			mScreenHeight;
	
	private Bitmap			mBitmap;
	
	/**
	 * Account kind set by the username text watcher on every edit (TYPE_UNKNOWN, TYPE_EMAIL or
	 * TYPE_PHONE); doRegister and the 901/903 branches choose their path from it.
	 */
	private int             vType = 0;
	/**
	 * Copies of the form taken when the phone screen replaces the form, so its back button can
	 * refill the freshly inflated fields.
	 */
	private String			mTempNickName;
	private String			mTempPassword;
	private String			mTempPasswordConfirm;
	private String 			mTempUserName;
	/**
	 * True once the SMS screen has been built for the current submit; doRegister clears it, so a
	 * later successful SMS send only restarts the countdown instead of rebuilding the screen.
	 */
	private boolean			isPhoneDlgExist = false;
	/**
	 * Makes the image code load once each time the account turns into an email, not on every
	 * keystroke while it stays one.
	 */
	private boolean			isEmailAppear = false;
	
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_EMAIL = 1;
	private static final int TYPE_PHONE = 2;
	
	private RegisterProtocol mRegisterProtocol = new RegisterProtocol();
	
	private ProgressDialog				mProgressDialog;
	
	private Handler  mToastHanlder = new Handler();
	/**
	 * Re-enables both submit buttons when run; mBtnPhoneSubmit stays null until the phone screen
	 * has been built, hence the check.
	 */
	private Runnable mToastRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			mBtnSubmit.setEnabled(true);
			if(mBtnPhoneSubmit != null)
			{
				mBtnPhoneSubmit.setEnabled(true);
			}
		}
		
	};
	
	public static final int MSG_TIMER       = 10101010;
	/**
	 * Resend countdown in seconds; the timer handler and the phone back button reset it to 120.
	 */
	private int   seconds = 120;
	/**
	 * Non-null only while a countdown is running; startTimer and stopTimer use that to avoid a
	 * second timer.
	 */
	private Timer   mTimer = null;
	/**
	 * Created on the activity's thread, so timer ticks posted from the Timer thread are handled
	 * where views may be touched.
	 */
	private Handler mTimerHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_TIMER:
			{
				// Each tick drops one second and shows it; at zero the timer stops and resend is
				// allowed again. Since the first tick fires at once, the text reads 119 straight
				// away and reaches 0 after 119 more one-second ticks.
				seconds -= 1;
				String c_time_tip = getResources().getString(R.string.register_phone_tip);
				String currMessage = String.format(c_time_tip, seconds);
				mTVTimer.setText(currMessage);
				if(seconds == 0)
				{
					stopTimer();
					mBtnSendAgain.setEnabled(true);
					seconds = 120;
				}
				break;
			}
			}
		}
	};
	
	/**
	 * Receives every RegisterProtocol result. arg1 is a result code, with zero meaning success,
	 * and obj holds either the error text or the payload.
	 */
	private Handler mHandler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	switch (msg.what) 
        	{
				case 901: // check password
				{
					UtilAndroid.log(TAG, "FeedBox.ACTION_CHECK_PASSWORD");
					// Password rejected: close the dialog, unlock submit and show the returned
					// text next to the password field.
					if (msg.arg1 != 0)	
					{
						dismissProgressDialog();
						mBtnSubmit.setEnabled(true);
						UtilAndroid.log(TAG, "ACTION_GET_VERIFY_CODE" + msg.arg1 + " " + msg.obj);					
						showHint(mEPassword, (String) msg.obj);
					}
					else
					{
						//email register
						if (vType == TYPE_EMAIL)
						{
							dismissProgressDialog();
							//入参
							String strVerifyCode = mEVerifyCode.getText().toString().trim();
							if (strVerifyCode.equals("")) 
							{
								showHint(mVerifyCodeView, R.string.register_error_msg_input_verify);
								return;
							}
							showProgressDialog(R.string.register_msg_ing_waiting);
							String strUserName = mEUserName.getText().toString().trim();
							String strPwd = mEPassword.getText().toString().trim();
							String strNickName = mENickName.getText().toString().trim();
							mRegisterProtocol.register(strUserName, strPwd, strNickName, strVerifyCode, mHandler);
						}
						else if (vType == TYPE_PHONE) //phone register
						{	
	                       UtilAndroid.log(TAG, "mRegisterType = TYPE_PHONEsendSms");
	                       showProgressDialog(R.string.register_msg_ing_waiting);
	                	   String strMobile = mEUserName.getText().toString().trim();
	                	   // For phone sign-up the number must first pass the bind check (900);
	                	   // only then is an SMS sent.
	                	   mRegisterProtocol.checkBind(strMobile, mHandler);
						}	
					}
					break;
				}
				case 900: // check bind
				{
					UtilAndroid.log(TAG, "FeedBox.ACTION_CHECK_BIND");
					dismissProgressDialog();
					if (msg.arg1 != 0)
					{
						mBtnSubmit.setEnabled(true);
						showMyToast((String) msg.obj);						
					}
					else 
					{
						showProgressDialog(R.string.register_msg_sending_sms_waiting);
						String strMobile = mEUserName.getText().toString().trim();
						mRegisterProtocol.sendSms(strMobile, mHandler);
					}
					break;
				}
				case 902: // send sms
				{
					UtilAndroid.log(TAG, "FeedBox.ACTION_SEND_SMS");
					dismissProgressDialog();
					if (msg.arg1 != 0) 
					{
						mBtnSubmit.setEnabled(true);
						showMyToast((String) msg.obj);
						// On the SMS screen a failed resend makes the resend button usable again,
						// since its click handler had disabled it.
						if (isPhoneDlgExist) 
						{
							mBtnSendAgain.setEnabled(true);
						}
					} 
					else 
					{
						// A successful send builds the SMS screen the first time; after that it
						// only restarts the countdown that the resend click had triggered.
						if (msg.obj != null)
						{
							if(!isPhoneDlgExist)
							{
						    	showPhoneVerifyView();
						        isPhoneDlgExist = true;
							}
							else
							{
								startTimer(1000);
							}
						}
					}
					break;
				}
				case 903: // register
				{
					UtilAndroid.log(TAG, "FeedBox.ACTION_REGISTER");
					dismissProgressDialog();
					mBtnSubmit.setEnabled(true);
					int nResult = msg.arg1;			
					// Result codes 0 and 4010 both count as success.
					if (nResult == 0 || nResult == 4010)
					{
						onRegisterOk();	
					} 
					else 
					{
						showMyToast((String)msg.obj);
						// After a failed email registration a new image code is requested, so the
						// user can enter a fresh one.
						if (vType == TYPE_EMAIL) 
						{
							mRegisterProtocol.getVerifyCode(mHandler);//获取验证码
						}
						
                        mBtnSubmit.setEnabled(true);
					}
					break;
				}
				case 904: // get verify code
				{					
					UtilAndroid.log(TAG, "FeedBox.ACTION_GET_VERIFY_CODE");  
					// A null payload means the image code could not be fetched; otherwise the
					// Verify payload's bitmap replaces the shown one.
					if (msg.obj == null) 
					{
						UtilAndroid.log(TAG, "ACTION_GET_VERIFY_CODE +  failure");
						showHint(mVerifyCodeView, R.string.register_error_msg_getVerifyFail_retry);
					}
					else 
					{
						VerifyProcotol.Verify output = (VerifyProcotol.Verify) msg.obj;
						onRefreshVerifyCode(output.bitmap);// 更新验证码图片显示
					}
					break;
				}
        	}
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		initUI();
		// showHint reuses this single Toast, so it must exist before any hint is shown.
		toast = new Toast(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Cancels the timer, then drops any tick already queued, so the handler never writes to
		// views of a destroyed activity.
		stopTimer();
		mTimerHandler.removeMessages(MSG_TIMER);
		destroyBitmap();
	}
	
	/**
	 * Frees the bitmap of the current image code; mBitmap is cleared so it cannot be recycled
	 * twice.
	 */
	private void destroyBitmap() 
	{
		if (mBitmap != null && !mBitmap.isRecycled()) 
		{
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	/**
	 * Builds the form and rebinds all its fields. The phone back button calls it again to bring
	 * the form back, which replaces the field objects; the screen size read here is what showHint
	 * uses for placement.
	 */
	private void initUI() 
	{
		//加载布局
		setContentView(R.layout.register);
		//获取屏宽高
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		//顶部左侧功能键
		mBtnBack = (TextView) findViewById(R.id.head_view_left_tv);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setBackgroundResource(R.drawable.btn_back_selector);
		//顶部Title
		mTvTitle = (TextView) findViewById(R.id.head_view_center_title);
		mTvTitle.setVisibility(View.VISIBLE);
		mTvTitle.setText(R.string.register_title);
		//以下绑定UI事件
		//注册项
		mEUserName = (EditText) findViewById(R.id.register_username);
		mENickName = (EditText) findViewById(R.id.register_nickname);
		mEPassword = (EditText) findViewById(R.id.register_password);
		mEPasswordConfirm = (EditText) findViewById(R.id.register_password_confirm);
		mVerifyCodeView = (LinearLayout) findViewById(R.id.register_verifycode_view);
		mVerifyCodeView.setVisibility(View.GONE);
		mEVerifyCode = (EditText) findViewById(R.id.register_verifycode);
		mIVerifyCode = (ImageView) findViewById(R.id.register_verifycode_image);	
		//注册按钮
		mBtnSubmit = (TextView) findViewById(R.id.register_btn);		
		mBtnBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				hiddenInput(v);
				finish();
			}
		});
		mEUserName.addTextChangedListener(new TextWatcher() {	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			
			UtilAndroid.log(TAG, "onTextChanged--" + s + "start : " + start + "before :" + before + "count : " + count);
			String accountStr = mEUserName.getText().toString();
			if(accountStr.matches("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$") == true)
			{
				vType = TYPE_EMAIL;
				mVerifyCodeView.setVisibility(View.VISIBLE);
				mIVerifyCode.setVisibility(View.VISIBLE);
				if (!isEmailAppear) 
				{
					isEmailAppear = true;
					mRegisterProtocol.getVerifyCode(mHandler);
				}
			}
			else if (accountStr.matches("^1[0-9]{10}$") == true) 
			{
				vType = TYPE_PHONE;
				isEmailAppear = false;
				mVerifyCodeView.setVisibility(View.GONE);
				mIVerifyCode.setVisibility(View.GONE);
			}
			else 
			{
				vType = TYPE_UNKNOWN;
				isEmailAppear = false;
				mVerifyCodeView.setVisibility(View.GONE);
				mIVerifyCode.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{
		}
		
		@Override
		public void afterTextChanged(Editable s) 
		{
		}
				
	});
		mIVerifyCode.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				mRegisterProtocol.getVerifyCode(mHandler);
			}
		});
		
		mBtnSubmit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				hiddenInput(v);
				doRegister();	         			
			}
		});		
	}
	
	/**
	 * Hides the soft keyboard of the window that holds the given view.
	 */
	private void hiddenInput(View v)
	{
		InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 		
	}
	
	/**
	 * Checks the form in a fixed order and stops at the first failure, showing a hint beside that
	 * field. Only when every check passes does it lock submit and start the password check, whose
	 * reply (901) continues the flow.
	 */
	private void doRegister()
	{
		// Each new submit starts a new phone flow, so the next successful SMS send rebuilds the
		// SMS screen.
		isPhoneDlgExist = false;
		String strUserName = mEUserName.getText().toString().trim();
		String strNickName = mENickName.getText().toString().trim();
		String strPwd = mEPassword.getText().toString().trim();
		String strPwdConfirm = mEPasswordConfirm.getText().toString().trim();
		if(strUserName.equals("")) 
		{
			showHint(mEUserName, R.string.register_error_msg_input_account);
			return;	
		}
		else
		{
			if (vType == TYPE_EMAIL) 
			{
				if(strUserName.matches("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$") == false) 
				{
					showHint(mEUserName, R.string.register_error_msg_input_email);
					return; 
				}
			}
			else if (vType == TYPE_PHONE) 
			{
				if(strUserName.matches("^1[0-9]{10}$") == false) 
				{
					showHint(mEUserName, R.string.register_error_msg_input_phone);
                    return;
				}
			}
			else 
			{
				showHint(mEUserName, R.string.register_error_msg_input_valid_account);
				return;
			}
		}	
		if(strNickName.equals("")) 
		{
			showHint(mENickName, R.string.register_error_msg_input_nickname);
			return;	
		}
		else 
		{
			try {
				// The length limit counts GBK bytes, not characters: ten ASCII letters pass, and
				// five Chinese characters (two bytes each) reach the limit of 10. If GBK is
				// unsupported, the exception skips both this and the forbidden-character check,
				// and the checks go on to the password.
				int len = strNickName.getBytes("GBK").length;
				UtilAndroid.log(TAG, "len = " + len );
				if(len > 10)
				{
					showHint(mENickName, R.string.register_error_msg_nickname_too_long);
					return;
				}
				else
				{
					for(char str : FORBIDDEN_CHARACTER)
					{
						if(strNickName.indexOf(str) >= 0)
						{
							showHint(mENickName, R.string.register_error_msg_nickname_illegal);
							return;
						}
					}
				}
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
	    }	
		
		if (strPwd.equals("")) 
		{
			showHint(mEPassword, R.string.register_error_msg_input_password);
			return;
		} 
		else 
		{
			// The length is counted after trimming and must be 6 to 16 characters, both ends
			// included.
			if (strPwd.length() < 6) 
			{
				showHint(mEPassword, R.string.register_error_msg_pwd_too_short);
				return;
			} 
			else if (strPwd.length() > 16) 
			{
				showHint(mEPassword, R.string.register_error_msg_pwd_too_long);
				return; 
			}
		}
		
		if (strPwdConfirm.equals("")) 
		{
			showHint(mEPasswordConfirm, R.string.register_error_msg_input_confirm_pwd);
			return;
		} 
		else if (!strPwdConfirm.equals(strPwd))
		{
			showHint(mEPasswordConfirm, R.string.register_error_msg_pwd_not_match);
			return;
		}
		if(vType == TYPE_EMAIL)
		{
			if (mEVerifyCode.getText().toString().trim().equals("")) 
	        {
	        	showHint(mVerifyCodeView, R.string.register_error_msg_input_verify);
	        	return;            	
	        }
	        else
	        {
	        	// The empty check trims the text, but this length check uses the code as typed,
	        	// which must be exactly 4 characters.
	        	if (mEVerifyCode.getText().toString().length() != 4) 
	        	{
	        		showHint(mVerifyCodeView, R.string.register_error_msg_verify_slip);
	        		return;
	        	}
	        } 
		}   
       
		// Submit stays disabled until a handler branch re-enables it or the screen closes, which
		// keeps a double tap from sending two requests.
		mBtnSubmit.setEnabled(false);
		showProgressDialog(R.string.register_msg_ing_waiting);
		mRegisterProtocol.checkPassword(strPwd, mHandler);//检查密码，返回后再注册
	}
	
	
	private void onRefreshVerifyCode(Bitmap bitmap) 
	{
		// The old image is recycled before the new one is taken; a null bitmap leaves mBitmap null
		// and does not update the image view.
		destroyBitmap();
		mBitmap = bitmap;
		if (mBitmap != null) 
		{			
			mIVerifyCode.setImageBitmap(mBitmap);
		}
	}
	
	/**
	 * Registration succeeded. The credentials are saved and returned as the result, and the screen
	 * closes.
	 */
	private void onRegisterOk() 
	{
		UtilAndroid.log(TAG, "onRegisterOk");		
		showMyToast(R.string.register_error_msg_ok);
		Intent intent = new Intent();		
		Bundle bundle= new Bundle();			
		bundle.putCharSequence(DATA_USERNAME, mEUserName.getText().toString().trim());
		bundle.putCharSequence(DATA_USERPASSWORD, mEPassword.getText().toString().trim());		
		intent.putExtras(bundle);			
		saveUser(mEUserName.getText().toString().trim(), mEPassword.getText().toString().trim());//保存到本地偏好设置 
		setResult(RESULT_OK, intent);	
		// A login screen that started this one gets the result; from elsewhere, go to the login screen.
		ComponentName caller = getCallingActivity();
		// getCallingActivity is null unless this screen was started for a result, so a login
		// screen is opened only when no LoginActivity is waiting for the result.
		if (caller == null || !LoginActivity.class.getName().equals(caller.getClassName()))
			startActivity(new Intent(this, LoginActivity.class));//注册成功跳到登录界面	
		finish();			
	}
	
	/**
	 * Both values are encoded with the platform default charset, passed through Util.aesEncrypt
	 * with Configs.AES_KEY_128, and stored under "username" and "password". Any failure is only
	 * printed, so the registration still finishes.
	 */
	private void saveUser(String username, String password)
	{
		try 
		{
			byte[] usernames = username.getBytes();
			byte[] passwords = password.getBytes();
			usernames = Util.aesEncrypt(usernames, Configs.AES_KEY_128);
			passwords = Util.aesEncrypt(passwords, Configs.AES_KEY_128);
			PreferenceHelper.setObject(getApplicationContext(), "username", usernames);
			PreferenceHelper.setObject(getApplicationContext(), "password", passwords);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/*显示Toast方法*/
	private void showMyToast(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	private void showMyToast(int nId)
	{
		Toast.makeText(this, nId, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Closes any open dialog first, so at most one is showing. The dialog can't be cancelled, so
	 * it stays until a handler branch dismisses it.
	 */
	private void showProgressDialog(int nResId)
	{		
		dismissProgressDialog();		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
		mProgressDialog.setMessage(getResources().getString(nResId));
		mProgressDialog.setCancelable(false);		
		mProgressDialog.show();
	}
	
	
	private void dismissProgressDialog()
	{
		if (mProgressDialog != null)  
		{	
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	
	
  /*以下为跳转短信界面的UI布局*/	
   private void showPhoneVerifyView() 
    {
	    // The form values are copied because the form is about to be replaced by the SMS layout.
	    // The field references themselves still point at the old, now detached form, and the SMS
	    // submit reads from them.
	    mTempUserName = mEUserName.getText().toString().trim();
	    mTempNickName = mENickName.getText().toString().trim();
		mTempPassword = mEPassword.getText().toString().trim();
		mTempPasswordConfirm = mEPasswordConfirm.getText().toString().trim();
		View convertView = null;
		convertView = getLayoutInflater().inflate(R.layout.register_phone, null);
		mEPhoneVerifyCode = (EditText) convertView.findViewById(R.id.register_phone_verifycode);
		mBtnSendAgain = (Button) convertView.findViewById(R.id.register_phone_sendagain);
		mTVTimer = (TextView) convertView.findViewById(R.id.register_phone_timer);
		TextView mTvTitle = (TextView) convertView.findViewById(R.id.head_view_center_title);
		mTvTitle.setVisibility(View.VISIBLE);
		mTvTitle.setText(R.string.register_title);
		TextView mPhoneBtnBack = (TextView) convertView.findViewById(R.id.head_view_left_tv);
		mPhoneBtnBack.setVisibility(View.VISIBLE);
		mPhoneBtnBack.setBackgroundResource(R.drawable.btn_back_selector);
		// The countdown starts with resend disabled; the timer handler enables it when the count
		// reaches zero.
		startTimer(1000);
		mBtnSendAgain.setEnabled(false);
		mBtnPhoneSubmit = (TextView) convertView.findViewById(R.id.head_view_right_tv);
		mBtnPhoneSubmit.setVisibility(View.VISIBLE);
		mBtnPhoneSubmit.setBackgroundResource(R.drawable.btn_confirm_selector);
		
		mEPhoneVerifyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				hiddenInput(v);
				return false;
			}
		});
        
		mBtnSendAgain.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				UtilAndroid.log(TAG, "btnSendAgain + onClick");			
				// A resend clears the typed code and disables resend until the 902 reply either
				// restarts the countdown or turns it back on after a failure.
				mEPhoneVerifyCode.setText("");
				showProgressDialog(R.string.register_msg_sending_sms_waiting);		
				mBtnSendAgain.setEnabled(false);
				String strMobile = mEUserName.getText().toString().trim();
				mRegisterProtocol.sendSms(strMobile, mHandler);
			}	
		});
		
		mPhoneBtnBack.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				hiddenInput(v);
				// Back stops the countdown and resets it, then rebuilds the form and refills it.
				// Refilling the username runs the text watcher again, which restores vType and,
				// for an email, the image-code view.
				stopTimer();
	            seconds = 120;
				initUI();
				mEUserName.setText(mTempUserName);
				mENickName.setText(mTempNickName);
				mEPassword.setText(mTempPassword);
				mEPasswordConfirm.setText(mTempPasswordConfirm);
			}
		});
		
		mBtnPhoneSubmit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String strUserName = mEUserName.getText().toString().trim();
				String strNickName = mENickName.getText().toString().trim();
				String strPwd = mEPassword.getText().toString().trim();
				// Unlike the form fields, the SMS code is sent untrimmed; only an empty code is
				// blocked here.
				String strVerifyCode = mEPhoneVerifyCode.getText().toString();
				if (strVerifyCode.equals("")) 
				{
					showMyToast(R.string.register_error_msg_input_phone_verify);
				}
				else 
				{	
					hiddenInput(v);
					showProgressDialog(R.string.register_msg_ing_waiting);
					mRegisterProtocol.register(strUserName, strPwd, strNickName, strVerifyCode, mHandler);
				}
			}
		});	
		setContentView(convertView);
    }  

   /**
    * Countdown label on the SMS screen, set in showPhoneVerifyView; timer ticks update it, and the
    * timer is started only after the label exists.
    */
   private TextView mTVTimer;  
   /**
    * Runs on the Timer's own thread, so it only posts MSG_TIMER and leaves the view update to
    * mTimerHandler.
    */
   protected class TaskInfoTask extends TimerTask 
   {
	@Override
	public void run() 
	{
		Message msg = new Message();
        msg.what = MSG_TIMER;
        mTimerHandler.sendMessage(msg);
	}
	
  }
   
   /**
    * Does nothing if a timer is already running or the period is under 500 ms. Otherwise the first
    * tick fires at once and then every ms milliseconds.
    */
   protected void startTimer(int ms)
   {
	   if(mTimer == null)
	   {
		   if(ms < 500)
		   {
			   return;
		   }
		   mTimer = new Timer();
		   mTimer.schedule(new TaskInfoTask(), 0, ms);
	   }
   }
    
   protected void stopTimer()
   {
	   if(mTimer == null)
	   {
		   return;
	   }
	   mTimer.cancel();
	   mTimer = null;
   }
   
   private Toast toast = null;
   private void showHint(View view, String strHint)
	{
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.register_show_hint, (ViewGroup)findViewById(R.id.register_show_hint_root));
        TextView TVhint = (TextView) v.findViewById(R.id.register_show_hint_txt);
        TVhint.setText(strHint);
        int[] Out_location = new int[2];
        view.getLocationInWindow(Out_location);
        // Places the hint from the bottom-right corner so its right edge lines up with the view's
        // right edge and its bottom sits at the view's top. On a 1080×1920 window, a view at x=40,
        // y=600 with width 1000 gives offsets 40 and 1320.
        int xOffset = mScreenWidth - Out_location[0] - view.getWidth();
		int yOffset = mScreenHeight - Out_location[1];
		toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, xOffset, yOffset);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(v);
		toast.show();
	};
	
	private void showHint(View view, int nResId)
	{
		String str =getResources().getString(nResId);
		showHint(view, str);
	}	
}
