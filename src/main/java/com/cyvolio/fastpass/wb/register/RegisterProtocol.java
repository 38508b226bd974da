/*
 * Account registration client for an HTTP JSON service. Each public action (checkBind,
 * checkPassword, getVerifyCode, register, sendSms) starts a new Thread and issues one request.
 * When it finishes, it posts a Message to the caller's Handler with what set to an ACTION_ code,
 * arg1 set to the result code and obj set to text, or to a Verify object for getVerifyCode.
 * getErrorMessage turns codes into display text. getVerifyCode stores the verify key in
 * mVerifyKey, and register later sends it with email accounts, so getVerifyCode has to finish
 * first. Passwords travel as a double md5 plus a strength score from generatePwdScore.
 */
package com.cyvolio.fastpass.wb.register;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.wb.tools.JSONCommonParser;
import com.cyvolio.fastpass.wb.tools.JSONLoader;
import com.cyvolio.fastpass.wb.tools.JSONLoaderParser;
import com.cyvolio.fastpass.wb.user.VerifyProcotol;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class RegisterProtocol extends Protocol {
    
    private final static String TAG = "RegisterProtocol";
    
    /*返回码*/
    /*全局返回码*/
    public static final int GLOBAL_SUCCESS = 0;             // 成功
    /**
     * Global codes are below 10. Each action then has its own thousand range: 1xxx bind check,
     * 2xxx password check, 3xxx SMS, 4xxx register.
     */
    public static final int GLOBAL_NEED_PARAMETERS = 1;     // 缺少参数
    public static final int GLOBAL_SERVICE_INVALID = 2;     // 服务无效
    public static final int GLOBAL_TIMES_OVER = 3;          // 超过ip限制次数
    public static final int GLOBAL_SERVICE_EXCEPTION = 9;   // 服务器异常
    
    /*检查账号是否绑定*/
    public static final int CHECK_BIND_IS_BOUND = 1001;     // 已绑定
    public static final int CHECK_BIND_EMAIL_OR_TEL_ERROR = 1002;   // 邮箱地址或手机号码不正确
    public static final int CHECK_BIND_PARAMETERS_ERROR = 1003;     //参数错误
    
    /*检查密码*/
    public static final int CHECK_PASSWORD_TOO_SIMPLE = 2001;       //密码过于简单
    public static final int CHECK_PASSWORD_LENGTH_ERROR = 2002;     //密码长度错误
    
    /*发送短信*/
    public static final int SEND_SMS_FAILED = 3001;                 //激活短信发送失败
    public static final int SEND_SMS_TEL_ERROR = 3002;              //手机号码不正确
    public static final int SEND_SMS_PARAMETERS_ERROR = 3003;       //参数错误
    public static final int SEND_SMS_TOO_FREQUENT_OPERATION = 3004;  //操作频繁
    
    /*注册*/
    public static final int REGISTER_EMAIL_OR_TEL_ERROR = 4001;     //邮箱或手机不正确
    public static final int REGISTER_EMAIL_OR_TEL_BOUND = 4002;     //邮箱或手机已绑定
    public static final int REGISTER_PASSWORD_TOO_SIMPLE = 4003;    //密码过于简单
    public static final int REGISTER_PASSWORD_LENGTH_ERROR = 4004;  //密码长度错误
    public static final int REGISTER_NICKNAME_ERROR = 4005;         //昵称错误
    public static final int REGISTER_IMAGE_VERIFICATION_CODE_ERROR = 4006;  //图片验证码错误
    public static final int REGISTER_TEL_VERIFICATION_CODE_INVALID = 4007;  //手机验证码已失效
    public static final int REGISTER_TEL_VERIFICATION_CODE_ERROR = 4008;    //手机验证码错误
    public static final int REGISTER_PARAMETERS_ERROR = 4009;       //参数错误或数据时为空
    public static final int REGISTER_SEND_ACTIVATION_EMAIL_FAILED = 4010;    //注册成功，发送激活邮件失败
    
    /*错误信息返回*/
    public static String getErrorMessage(int code) {
        // Several codes share one text, e.g. 1003 and 3003. Any code not listed, such as a loader
        // error passed in by the callbacks below, is resolved by ProtocolInfo.getErrInfo.
        String str;
        switch (code) {
        case GLOBAL_SUCCESS:
            str = "操作成功";
            break;
        case GLOBAL_NEED_PARAMETERS:
            str = "参数缺失";
            break;
        case GLOBAL_SERVICE_INVALID:
            str = "服务器异常, 无法查询对应服务";
            break;
        case GLOBAL_TIMES_OVER:
            str = "操作已超过IP次数限制";
            break;
        case GLOBAL_SERVICE_EXCEPTION:
            str = "服务器异常";
            break;
            
        case CHECK_BIND_IS_BOUND:
            str = "邮箱地址或手机号码已绑定";
            break;
        case CHECK_BIND_EMAIL_OR_TEL_ERROR:
            str = "邮箱地址或手机号码不正确";
            break;
        case CHECK_BIND_PARAMETERS_ERROR:
            str = "参数错误";
            break;
            
        case CHECK_PASSWORD_TOO_SIMPLE:
            str = "密码过于简单";
            break;
        case CHECK_PASSWORD_LENGTH_ERROR:
            str = "密码长度错误";
            break;
            
        case SEND_SMS_FAILED:
            str = "激活短信发送失败";
            break;
        case SEND_SMS_TEL_ERROR:
            str = "手机号码不正确";
            break;
        case SEND_SMS_PARAMETERS_ERROR:
            str = "参数错误";
            break;
        case SEND_SMS_TOO_FREQUENT_OPERATION:
            str = "你的操作过于频繁，请稍候重试";
            break;
            
        case REGISTER_EMAIL_OR_TEL_ERROR:
            str = "邮箱地址或手机号码不正确";
            break;
        case REGISTER_EMAIL_OR_TEL_BOUND:
            str = "邮箱地址或手机号码已绑定";
            break;
        case REGISTER_PASSWORD_TOO_SIMPLE:
            str = "密码过于简单";
            break;
        case REGISTER_PASSWORD_LENGTH_ERROR:
            str = "密码长度错误";
            break;
        case REGISTER_NICKNAME_ERROR:
            str = "用户昵称不符合规范";
            break;
        case REGISTER_IMAGE_VERIFICATION_CODE_ERROR:
            str = "图片验证码错误";
            break;
        case REGISTER_TEL_VERIFICATION_CODE_INVALID:
            str = "手机验证码已失效";
            break;
        case REGISTER_TEL_VERIFICATION_CODE_ERROR:
            str = "手机验证码错误";
            break;
        case REGISTER_PARAMETERS_ERROR:
            str = "参数错误或数据为空";
            break;
        case REGISTER_SEND_ACTIVATION_EMAIL_FAILED:
            str = "注册成功, 发送激活邮件失败";
            break;
        default:
            str = ProtocolInfo.getErrInfo(code);
            break;
        }
        
        return str;
    }
	
	/** 注册所需VerifyKey */
	private String mVerifyKey = "";

	private final String HOST = "http://api.accounts.example/";

	/**
	 * Parsed register reply. mResult is the service code, and mUserNewNo is filled only when that
	 * code is 0.
	 */
	private class RegisterRtn {
		public int mResult;
		public String mUserNewNo;
	}

	/**
	 * Reads result from the reply JSON. If result or, on a 0 result, usernewno is missing, parse
	 * sets error 200000005 and the result becomes null.
	 */
	private class RegisterPaser extends JSONLoaderParser {
		private final String TAG = "RegisterPaser";

		private int mError;
		private RegisterRtn mRtn;

		@Override
		public void parse(JSONObject json) {
			try {
				mRtn = new RegisterRtn();
				mRtn.mResult = json.getInt("result");

				// For any other result, including 4010, mUserNewNo stays null.
				if (mRtn.mResult == 0) {
					mRtn.mUserNewNo = json.getString("usernewno");
				}

			} catch (JSONException e) {
				UtilAndroid.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}

		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public String getMessage() {
			return null;
		}

		@Override
		public Object getResult() {
			return mRtn;
		}
	}

	public interface CheckBindListener {
		void onCompleted(int error, String msg, RegisterProtocol sender);
	}

	public interface CheckPwdListener {
		void onCompleted(int error, String msg, RegisterProtocol sender);
	}

	public interface GetVerifyCodeListener {
		void onCompleted(int error, byte[] image, RegisterProtocol sender);
	}

	public interface RegisterListener {
		void onCompleted(int error, String msg, RegisterProtocol sender);
	}

	public interface SendSmsListener {
		void onCompleted(int error, String msg, RegisterProtocol sender);
	}

	/* Action */
	public final static int ACTION_CHECK_BIND = 900;// 检查是否绑定
	/**
	 * Together with ACTION_CHECK_BIND, these values become Message.what, so one Handler can tell
	 * the five actions apart.
	 */
	public final static int ACTION_CHECK_PASSWORD = 901;// 检查密码
	public final static int ACTION_SEND_SMS = 902;// 发送短信
	public final static int ACTION_REGISTER = 903;// 注册
	public final static int ACTION_GET_VERIFY_CODE = 904;// 获得验证码

	/**
	 * @方法名: checkBind
	 * @介绍: 检查邮箱或手机号码是否已绑定
	 * @param account
	 *            邮箱或手机号码
	 * @param handler
	 *            接受服务器返回消息
	 */
	public void checkBind(final String account, final Handler handler) {
		// Each call starts its own thread. The Handler gets the Message on its own looper thread,
		// not on this one.
		new Thread() {

			public void run() {
				String url = HOST + "register?m=checkBind&account=" + URLEncoder.encode(account);
				if (account.indexOf('@') != -1) {
					url += "&type=1";
				} else {
					url += "&type=2";
				}

				JSONLoader loader = new JSONLoader(new JSONCommonParser(
						(byte) 1, "result"));
				loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object result,
							DataLoader sender) {
						// A reply that parsed without its result counts as a parse failure, as
						// in UserProtocol.login.
						if (0 == error && null == result) {
							error = ProtocolInfo.ERROR_JSONLOADERPARSER_PARSE;
						}
						String msg;
						if (0 == error) {
							// On success, the service's own code replaces the loader's 0. The
							// parser must return an Integer here, or the cast fails. arg1 is
							// therefore 0 only when the service itself answered 0.
							error = (Integer) result;
							msg = getErrorMessage(error);
						} else {
							msg = getErrorMessage(error);
						}

						handler.obtainMessage(ACTION_CHECK_BIND, error, 0, msg)
								.sendToTarget();
					}

				});
			}
		}.start();

	}

	/**
	 * @方法名: checkPassword
	 * @介绍: 检查密码
	 * @param psw
	 *            密码
	 * @param handler
	 *            接受服务器返回消息
	 */
	public void checkPassword(final String psw, final Handler handler) {
		new Thread() {

			public void run() {

				// The password is sent only as Util.md5 applied twice, the same form register
				// sends as psw.
				String url = HOST + "register?m=checkPassword&psw="
						+ Util.md5(Util.md5(psw));

				JSONLoader loader = new JSONLoader(new JSONCommonParser(
						(byte) 1, "result"));
				loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object result,
							DataLoader sender) {

						// Same outcome as in checkBind, written as one chain: a loader error is
						// kept, a missing result becomes a parse error, and otherwise the service
						// code is used.
						if (0 == error && result != null) {
							error = (Integer) result;
						} else if (0 == error) {
							error = ProtocolInfo.ERROR_JSONLOADERPARSER_PARSE;
						}
						String msg = getErrorMessage(error);
						handler.obtainMessage(ACTION_CHECK_PASSWORD, error, 0,
								msg).sendToTarget();

					}

				});

			}

		}.start();

	}

	/**
	 * @方法名: getVerifyCode
	 * @介绍: 取得所需verifyKey和验证码
	 * @param handler
	 *            接受服务器返回消息
	 */
	public void getVerifyCode(final Handler handler) {
		new Thread() {

			public void run() {
				VerifyProcotol verifyPro = new VerifyProcotol();
				VerifyProcotol.Verify mVerify = verifyPro.download(2);
				
				// The message is obtained first but sent only after the key is stored, so a
				// Handler that calls register when it arrives already sees the new key.
				Message msg = handler.obtainMessage(ACTION_GET_VERIFY_CODE);
				// A failed download posts a null obj and leaves the previous mVerifyKey in place.
				msg.obj = mVerify;
				
				// BACKUP VERIFY KEY (none when the download failed: the null message says so)
				if (mVerify != null)
					mVerifyKey = mVerify.verifyKey; // 加入到session当中
				msg.sendToTarget();
			}

		}.start();
	}

	/**
	 * @方法名: register
	 * @介绍: 注册verifycode为图片验证码
	 * @param account
	 *            邮箱或手机号码
	 * @param psw
	 *            密码
	 * @param nickname
	 *            昵称
	 * @param verifyCode
	 * @param handler
	 */
	public void register(final String account, final String psw,
			final String nickname, final String verifyCode,
			final Handler handler) {
		new Thread() {
			public void run() {
				String verifyType = "MEA"; // MEA为邮件验证
				String content = "";
				String sessionId = null;

				// 区分
				final boolean isByMail;

				// Email accounts get m=new&type=1&verifytype=MEA plus a verify key. Phone accounts
				// get m=new&type=2, with no verify type and no key.
				if (account.indexOf('@') != -1) {
					// by mail
					isByMail = true;
				} else {
					// By mobile
					isByMail = false;
					content += "m=new&type=2";
				}

				if (isByMail) {
					content += "m=new&type=1&verifytype=" + verifyType;
					if (null != mVerifyKey && !mVerifyKey.equals("")) {
						// The key from getVerifyCode goes in the second argument of loadURLByPost.
						// If mVerifyKey is still empty because getVerifyCode never succeeded, that
						// argument stays null.
						sessionId = "VERIFY_KEY=" + mVerifyKey;
					}

				}

				// psw2 carries the generatePwdScore value of the plain password. Account, nickname
				// and verify code are URL-encoded with the platform default charset, and the
				// hashed password is not.
				content += "&account=" + URLEncoder.encode(account) + "&psw="
						+ Util.md5(Util.md5(psw)) + "&psw2="
						+ generatePwdScore(psw) + "&nickname=" + URLEncoder.encode(nickname)
						+ "&verifycode=" + URLEncoder.encode(verifyCode) + "&f=" + "1003";
				// Only the text before &psw= is logged, so the hash and later fields stay out of
				// the log. The line above always adds &psw=, so indexOf never returns -1 here.
				UtilAndroid.log(TAG, "content: " + content.substring(0, content.indexOf("&psw=")));
				JSONLoader loader = new JSONLoader(new RegisterPaser());

				loader.loadURLByPost(HOST + "register", sessionId, content,
						new DataLoader.DataLoaderListener() {

							@Override
							public void loadCompleted(int error, Object result,
									DataLoader sender) {
								Message msg;
								// A missing result after a clean load becomes a parse error.
								// RegisterPaser's own failures already carry its error code.
								if (0 == error && null == result) {
									error = ProtocolInfo.ERROR_JSONLOADERPARSER_PARSE;
								}
								if (0 == error) {
									RegisterRtn registerRtn = (RegisterRtn) result;
									String str;
									// Codes 0 and 4010 pass the new user number as obj, and other
									// service codes pass their text. arg1 holds the service code
									// in both cases, so the Handler must treat 4010 as a success
									// as well.
									if (registerRtn.mResult == 0
											|| registerRtn.mResult == 4010) {
										str = registerRtn.mUserNewNo;
									} else {
										str = getErrorMessage(registerRtn.mResult);
									}
									msg = handler.obtainMessage(ACTION_REGISTER,
											registerRtn.mResult, 0, str);
								} else {
									// Loader or parse failure: arg1 is the loader code, and the
									// text comes from getErrorMessage's fallback.
									String str = getErrorMessage(error);
									msg = handler.obtainMessage(ACTION_REGISTER,
											error, 0, str);
								}

								msg.sendToTarget();
							}

						});

			}
		}.start();

	}

	/**
	 * @方法名: sendSms
	 * @介绍: 发送短信
	 * @param to
	 *            手机号码
	 * @param handler
	 */
	public void sendSms(final String to, final Handler handler) {
		new Thread() {
			public void run() {
				// f=1003 is sent as a fixed value, the same one register sends.
				String content = "m=sendSms&f="
						+ "1003"
						+ "&to=" + URLEncoder.encode(to);
				String url = HOST + "register?" + content;

				JSONLoader loader = new JSONLoader(new JSONCommonParser(
						(byte) 1,
						"result"));
				loader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object result,
							DataLoader sender) {

						// Same mapping as in checkBind: a loader error is kept, a missing result
						// becomes a parse error, and otherwise the service code is used.
						if (0 == error && null == result) {
							error = ProtocolInfo.ERROR_JSONLOADERPARSER_PARSE;
						}
						String msg;
						if (0 == error) {
							error = (Integer) result;
							msg = getErrorMessage(error);
						} else {
							msg = getErrorMessage(error);
						}
						handler.obtainMessage(ACTION_SEND_SMS, error, 0, msg)
								.sendToTarget();
					}

				});
			}
		}.start();

	}

	/**
	 * @方法名: generatePwdScore
	 * @介绍: 返回密码强度
	 * @param _psw
	 *            密码
	 * @return 数字为强度
	 */
	private int generatePwdScore(String _psw) {
		// Scores from 5 to 100. Length under 8 gives 5, 8 to 10 gives 10, and over 10 gives 25,
		// then bonuses follow for letters, digits and symbols. Example Abc12345!: length 9 gives
		// 10, mixed case +20, five digits +20, one symbol +10, then bonuses 2+3+5, for 70 in
		// total.
		int score = 0;
		boolean bAlpha = false;
		boolean bCap = false;

		if (_psw.length() < 8) {
			score += 5;
		} else if (_psw.length() > 10) {
			score += 25;
		} else {
			score += 10;
		}

		int countNum = 0;
		int countChar = 0;
		// Letters count only in ASCII a-z and A-Z, and digits only in 0-9. Every other character,
		// including spaces and non-ASCII letters, counts as a symbol.
		for (int i = 0; i < _psw.length(); ++i) {
			if (_psw.charAt(i) >= 'a' && _psw.charAt(i) <= 'z') {
				bAlpha = true;
			} else if (_psw.charAt(i) >= 'A' && _psw.charAt(i) <= 'Z') {
				bCap = true;
			} else if (_psw.charAt(i) >= '0' && _psw.charAt(i) <= '9') {
				countNum++;
			} else {
				countChar++;
			}
		}

		// Both cases together add 20 and a single case adds 10. For digits, more than two add 20
		// and one or two add 10. For symbols, more than one adds 25 and exactly one adds 10.
		if (!bAlpha && !bCap) {
			UtilAndroid.log(TAG, "没有字母");
		} else if (bAlpha && bCap) {
			score += 20;
			UtilAndroid.log(TAG, "大小写混合");
		} else {
			score += 10;
			UtilAndroid.log(TAG, "全大（小）写");

		}

		if (countNum == 0) {
			UtilAndroid.log(TAG, "没有数字");
		} else if (countNum > 2) {
			score += 20;
			UtilAndroid.log(TAG, "大于2个数字");
		} else {
			score += 10;
			UtilAndroid.log(TAG, "1或2个数字");
		}

		if (countChar == 0) {
			UtilAndroid.log(TAG, "没有符号");
		} else if (countChar > 1) {
			score += 25;
			UtilAndroid.log(TAG, "大于1个符号");
		} else {
			score += 10;
			UtilAndroid.log(TAG, "1个符号");
		}

		// The three bonus blocks stack, so both cases plus digits and symbols earn 2+3+5 = 10
		// extra.
		if (bAlpha || bCap) {
			if (countNum > 0) {
				score += 2;
				UtilAndroid.log(TAG, "字母和数字");
			}
		}

		if (bAlpha || bCap) {
			if (countNum > 0 && countChar > 0) {
				score += 3;
				UtilAndroid.log(TAG, "字母、数字和符号");
			}
		}

		if (bAlpha && bCap) {
			if (countNum > 0 && countChar > 0) {
				score += 5;
				UtilAndroid.log(TAG, "大小写字母、数字和符号");
			}
		}

		UtilAndroid.log(TAG, "密码强度: " + score);

		return score;
	}
}
