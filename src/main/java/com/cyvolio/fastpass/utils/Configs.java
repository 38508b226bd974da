/*
 * Collects app-wide constants: the product id, timeouts, folder names under the sdcard, preference
 * keys and error codes. getCatalogDir and getDir turn the folder names into absolute paths by
 * putting UtilAndroid.getSdcardDir() in front of them. The one piece of state is the static
 * transport flag. Its setter starts or stops the SSDP server of HostManager's singleton whenever
 * the value changes.
 */
package com.cyvolio.fastpass.utils;

import com.cyvolio.fastpass.fb.host.HostManager;

public abstract class Configs {

	// do not enable the debug in release version
	public static final boolean DEBUG = false;

	public static final int PRODUCT_ID = 26;

	public static final int REPORT_ACTION_CODE = 10011;

	public static final int RECEIVE_ZERO_TIMEOUT_MS = 60000; // 1 min
	public static final int RECEIVE_UPLOAD_TIMEOUT_MS = 600000; // 10 min

	public static final String FP_WEBSITE = "site.example/phone";
	/* qq group number */
	public static final String FP_QQ = "100000000";
	/* feedback address */
	public static final String FP_BBS = "http://bbs.example/thread.php?fid=242";

	public static final String SERVER_CMD_REQ = "/xl_server_info?cmd";

	/**
	 * ssdp server id
	 */
	public static final String SSDP_SERVER_ID = "xlwx_share";

	/**
	 * Device Catalog Name
	 */
	public static final String CATALOG_IMAGE = "IMAGE";
	public static final String CATALOG_APP = "APP";
	public static final String CATALOG_VIDEO = "VIDEO";
	public static final String CATALOG_MUSIC = "MUSIC";
	/**
	 * CATALOG_FILE is OTHER, so the file catalog's folder is named OTHER, not FILE.
	 */
	public static final String CATALOG_FILE = "OTHER";

	/**
	 * Default Folder when phone receives a file
	 *
	 */
	public static final String VDIR_FILE_RECEIVES = "/FastPass";
	/**
	 * VDIR_FILE_RECEIVES and VDIR_APP_ROOT hold the same string, so received files resolve to the
	 * app root folder itself.
	 */
	public static final String VDIR_APP_ROOT = "/FastPass";
	/**
	 * Subfolders are built from the root, e.g. VDIR_CACHE is /FastPass/.cache. Each one starts
	 * with a slash so that getDir can append it directly.
	 */
	public static final String VDIR_VOICE_RECORD = VDIR_APP_ROOT
			+ "/VoiceRecord";
	public static final String VDIR_CACHE = VDIR_APP_ROOT + "/.cache";
	public static final String VDIR_DOWNLOADS = VDIR_APP_ROOT + "/Downloads";
	public static final String VDIR_WALKBOX = VDIR_APP_ROOT + "/NetDiskCache";
	public static final String VDIR_AVATAR = VDIR_APP_ROOT + "/.Avatar";

	public static final String DEFUALT_TRANSIT_PATH = "/.transport";
	public static final String DEFAULT_AUDIO_PATH = "/录音";

	public static final String DEFAULT_PHOTO_PATH = "/手机相册";

	public static final String DEFUALT_WEBFAVO_PATH = "/收藏夹";
	public static final String VDIR_CAMERA = "/DCIM";
	public final static String FILE_CAMERA = "camera";
	public final static String FILE_LOCAL_AVATAR = "localavatar";
	public final static String FILE_AVATAR = "avatar";
	public final static String FILE_SHARE_LOGO = "/FastPass/Logo.png";

	/**
	 * Time out duration
	 */
	public static final long COMFIRM_TIME_OUT = 30 * 1000;
	/**
	 * Size factor is used as file size shifting
	 */
	public static final long SIZE_FACTOR = 1024;
	/**
	 * Reservation of memory size
	 */
	public static final long RESERVE_MEMORY_SIZE = 10 * 1024 * 1024; // > 10MB
	/**
	 * Max file size in bytes
	 */
	public static final long MAX_FILE_SIZE = 2048L * 1024 * 1024; // 2GB
	/**
	 * the const AES key
	 */
	public static final byte[] AES_KEY_128 = "AES_KEY_PLACEHLD".getBytes();

	/**
	 * preference flag
	 */
	public static final String PREF_FB = "com.cyvolio.fastpass.pref";

	public static final String HEADER_AUTH = "Authorization";
	public static final String PREF_SHOWED_GUIDE = "fp_already_show_guide";
	public static final String PREF_TAG = "fp_tag";
	public static final String PREF_TRANSFOR_FLAG = "fp_enable";
	public static final String PREF_TRANSFOR_NET = "fp_net";
	public static final String PREF_NICKNAME = "nickname";
	public static final String PREF_USR_NAME = "username";
	public static final String PREF_USR_PASS = "password";
	public static final String PREF_USER_INFO = "key_user_info";
	public static final String PREF_FIRST_RUN = "key_first_run";
	public static final String PREF_SEND_WIZARD = "key_send_wizard";
	public static final String PREF_UPDATE_CHECK_TIME = "last_update_check_time";
	
	public static final String PREF_PHOTOS_SYNC_DLG = "photos_dlg";
	
	public static final String PREF_AP_GUIDE = "ap_build_guide";
	
	public static final String PREF_MEMO_DRAFT = "memo_draft";
	public static final String PREF_MEMO_BG_INDEX = "memo_bg_idx";

	public static final String PREF_SET_VIBR_ = "set_vibration";
	public static final String PREF_SET_VOICE = "set_voice";

	public static final String PREF_WB_CAPTURE_UPLOAD_TIPS = "wb_capture_upload_no_tips";
	public static final String PREF_WB_AUTO_BACKUP = "wb_auto_bakup";
	public static final String PREF_WB_UPLOAD_TIP = "wb_upload_tip";

	/**
	 * Zero means success; UpdateProtocol maps HTTP 200 to this value.
	 */
	public static final int ERROR_NONE = 0;

	/**
	 * The other errors count up from 25600, e.g. ERROR_CANCEL is 25602 and
	 * ERROR_XML_WRITER_EXCEPTION is 25612. This keeps them far above the HTTP status codes that
	 * UpdateProtocol passes through alongside them.
	 */
	public static final int ERROR_UNKNOW = 25600;
	public static final int ERROR_REJECT = ERROR_UNKNOW + 1;
	/**
	 * TransitRecverTask reports this when fewer bytes arrive than the server announced.
	 */
	public static final int ERROR_CANCEL = ERROR_UNKNOW + 2;
	public static final int ERROR_NO_SPACE = ERROR_UNKNOW + 3;
	public static final int ERROR_EXISTED = ERROR_UNKNOW + 4;
	public static final int ERROR_UNSUPPORTED = ERROR_UNKNOW + 5;
	public static final int ERROR_TIMEOUT = ERROR_UNKNOW + 6;
	public static final int ERROR_FILELENGTH = ERROR_UNKNOW + 7;
	/**
	 * TransitRecverTask reports this for any exception during a download, not only for
	 * IOException.
	 */
	public static final int ERROR_IOEXCEPTION = ERROR_UNKNOW + 8;
	public static final int ERROR_INVALID_AUTH = ERROR_UNKNOW + 9;
	public static final int ERROR_NOT_FOUND = ERROR_UNKNOW + 10;
	public static final int ERROR_FORBIDDEN = ERROR_UNKNOW + 11;
	public static final int ERROR_XML_WRITER_EXCEPTION = ERROR_UNKNOW + 12;

	/* 内部存储 */
	public static final String DIR_INNER_DATA = "/data/data/com.cyvolio.fastpass";
	/**
	 * Resolves to /data/data/com.cyvolio.fastpass/picture, a fixed internal path that is not built
	 * with getDir.
	 */
	public static final String DIR_INNER_PICTURE = DIR_INNER_DATA + "/picture";

	/**
	 * Starts false, so the first setTransportFlag(true) starts the SSDP server.
	 */
	private static boolean mbTransportFlag = false;

	/**
	 * Each known catalog maps to a folder of the same name under the app root. For example, MUSIC
	 * gives the sdcard dir + /FastPass/MUSIC, and OTHER gives the sdcard dir + /FastPass/OTHER.
	 * Any other string, null included, returns null, because equals is called on the constant.
	 */
	public static String getCatalogDir(String catalog) {
		String catalogDir = null;
		if (Configs.CATALOG_APP.equals(catalog)) {
			catalogDir = Configs.getDir(Configs.VDIR_APP_ROOT) + "/"
					+ Configs.CATALOG_APP;
		} else if (Configs.CATALOG_FILE.equals(catalog)) {
			catalogDir = Configs.getDir(Configs.VDIR_APP_ROOT) + "/"
					+ Configs.CATALOG_FILE;
		} else if (Configs.CATALOG_IMAGE.equals(catalog)) {
			catalogDir = Configs.getDir(Configs.VDIR_APP_ROOT) + "/"
					+ Configs.CATALOG_IMAGE;
		} else if (Configs.CATALOG_MUSIC.equals(catalog)) {
			catalogDir = Configs.getDir(Configs.VDIR_APP_ROOT) + "/"
					+ Configs.CATALOG_MUSIC;
		} else if (Configs.CATALOG_VIDEO.equals(catalog)) {
			catalogDir = Configs.getDir(Configs.VDIR_APP_ROOT) + "/"
					+ Configs.CATALOG_VIDEO;
		}
		return catalogDir;
	}

	/**
	 * Returns the given path appended to the sdcard dir.
	 */
	public static String getDir(String path) {
		// No separator is added, so path must begin with a slash: /FastPass gives the sdcard dir
		// followed by /FastPass.
		return UtilAndroid.getSdcardDir() + path;
	}
	
	public final static int AUDIO_VOLUME = 1000;
	public final static int AUDIO_FILE_ENCODE = 1001;
	public final static int AUDIO_FILE_ENCODE_START = 1000001;
	public final static int AUDIO_FILE_ENCODE_END = 1000002;

	public static boolean getTransportFlag() {
		return mbTransportFlag;
	}

	/**
	 * Acts only on a real change: calling with true twice starts the server once, and false stops
	 * it only when the flag was true.
	 */
	public static void setTransportFlag(boolean bEnable) {
            if (mbTransportFlag != bEnable) {
                mbTransportFlag = bEnable;
                if (bEnable) {
                    HostManager.getInstance().startSSDPServer();
                } else {
                    HostManager.getInstance().stopSSDPServer(true);
                }
            }
	}

	public static final String FP_AP_SSID_PREFIX = "XLFP_";

	/* FastPass local server's port range */
	public static final int FB_SERVER_PORT_START = 2146;
	/**
	 * Together with FB_SERVER_PORT_START, this bound gives the span of ports, 2146 to 2148, set
	 * aside for the local server.
	 */
	public static final int FB_SERVER_PORT_END = 2148;

}
