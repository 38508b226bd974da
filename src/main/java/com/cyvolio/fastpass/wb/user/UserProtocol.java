package com.cyvolio.fastpass.wb.user;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.tools.JSONLoader;

import java.net.URLEncoder;

/**
 * Account login on the account server, the first step of LoginThread. The reply is read by
 * UserInfoParser: rtn, or blogresult when rtn is 0, is the error the listener gets.
 */
public class UserProtocol extends Protocol {

	private final static String TAG = "UserProtocol";

	private final static String HOST = "http://api.accounts.example/";

	/*返回码*/
	/*登录返回码(blogresult)*/
	public static final int LOGIN_SUCCESS = 0;                  // 成功
	public static final int LOGIN_ACCOUNT_NOT_EXIST = 1;        // 账号不存在
	public static final int LOGIN_PASSWORD_ERROR = 2;           // 密码错误
	public static final int LOGIN_ACCOUNT_LOCKED = 3;           // 账号已被锁定
	public static final int LOGIN_VERIFY_CODE_ERROR = 4;        // 验证码错误

	/*LoginThread 把第一步的错误加上 10000 后交给界面*/
	public static final int LOGIN_ERROR_BASE = 10000;
	/*LoginActivity 本地超时*/
	public static final int LOGIN_TIMEOUT = 10012;

	/*错误信息返回*/
	public static String getErrorMessage(int code) {
		String str;
		switch (code) {
		case LOGIN_SUCCESS:
			str = "登录成功";
			break;
		case LOGIN_ERROR_BASE + LOGIN_ACCOUNT_NOT_EXIST:
			str = "账号不存在";
			break;
		case LOGIN_ERROR_BASE + LOGIN_PASSWORD_ERROR:
			str = "密码错误";
			break;
		case LOGIN_ERROR_BASE + LOGIN_ACCOUNT_LOCKED:
			str = "账号已被锁定";
			break;
		case LOGIN_ERROR_BASE + LOGIN_VERIFY_CODE_ERROR:
			str = "验证码错误";
			break;
		case LOGIN_TIMEOUT:
			str = "登录超时, 请检查网络";
			break;
		case LOGIN_ERROR_BASE + ProtocolInfo.ERROR_JSONLOADERPARSER_PARSE:
			str = "服务器异常";
			break;
		default:
			str = ProtocolInfo.getErrInfo(code);
			break;
		}

		return str;
	}

	public interface LoginListener {
		void onCompleted(int error, UserInfo info, UserProtocol sender);
	}

	/**
	 * @方法名: login
	 * @介绍: 账号登录, 密码与注册时一样以md5(md5)发送, verifyKey以VERIFY_KEY cookie发送
	 * @param user
	 *            账号
	 * @param pwd
	 *            密码
	 * @param verifyKey
	 *            验证码的key(VerifyProcotol或VerifyCheckerProtocol给出)
	 * @param verifyCode
	 *            验证码
	 * @param listener
	 *            在加载线程上回调
	 */
	public void login(String user, String pwd, String verifyKey,
			String verifyCode, final LoginListener listener) {
		String sessionId = null;
		if (null != verifyKey && !verifyKey.equals("")) {
			sessionId = "VERIFY_KEY=" + verifyKey;
		}

		String content = "m=login&account=" + URLEncoder.encode(user)
				+ "&psw=" + Util.md5(Util.md5(pwd)) + "&verifycode="
				+ URLEncoder.encode(verifyCode == null ? "" : verifyCode)
				+ "&f=" + "1003";
		UtilAndroid.log(TAG, "content: " + content.substring(0, content.indexOf("&psw=")));

		JSONLoader loader = new JSONLoader(new UserInfoParser());
		loader.loadURLByPost(HOST + "login", sessionId, content,
				new DataLoader.DataLoaderListener() {

					@Override
					public void loadCompleted(int error, Object result,
							DataLoader sender) {
						UserInfo info = (UserInfo) result;
						// A reply that parsed without its user data counts as a parse failure,
						// so no caller goes on with a null UserInfo.
						if (0 == error && null == info) {
							error = ProtocolInfo.ERROR_JSONLOADERPARSER_PARSE;
						}
						UtilAndroid.log(TAG, "login result: " + error);
						if (listener != null) {
							listener.onCompleted(error, info, UserProtocol.this);
						}
					}

				});
	}
}
