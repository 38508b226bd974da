/*
 * Holds endpoint constants, client identity strings and the status codes used by the protocol
 * classes, and maps a handful of HTTP codes to short error texts. The mutable statics mPeerID,
 * mClientVersion, mCookies and mClientType are public, non-final and shared process-wide;
 * mClientType supplies the device attribute of every request envelope built by Protocol.
 */
package com.cyvolio.fastpass.wb;

import com.cyvolio.fastpass.utils.UtilAndroid;

public class ProtocolInfo {
    private static final String TAG = "ProtocolInfo";
    public static final String  PROTOCOL_HOST                       = "http://svr.photodisk.example/";
    public static final String  PROTOCOL_WALKBOX_TRANSIT_URL        = "http://portal.m.photodisk.example/wireless_interface_trans";
    public static final String  PROTOCOL_WALKBOX_NETDISK_ACTION_URL = "http://portal.m.photodisk.example/wireless_interface_timeline";
    public static final String  PROTOCOL_WALKBOX_MEMO_URL           = "http://portal.m.photodisk.example/wireless_interface_memo";

    public static       String  mPeerID                              = "";
    public static       String  mClientVersion                      = "";

    /**
     * HTTP_FORBIDDEN and HTTP_UNAUTHRIZED are both 403, so getErrInfo has a single case for that
     * value, yielding unAuthrized.
     */
    public static final int     HTTP_FORBIDDEN                      = 403;
    public static final int     HTTP_BAD_REQUEST                    = 400;
    public static final int     HTTP_NOT_FOUND                      = 404;
    public static final int     HTTP_NOT_MODIFIED                   = 304;
    public static final int     HTTP_UNAUTHRIZED                    = 403;
    public static final int     HTTP_INTERNAL_SERVER_ERROR          = 500;

    //框架层错误
    public static final int     SYSTEM_BASE_ERROR                   = 200000000;
    public static final int     ERROR_URLLOADER_PREPARE             = SYSTEM_BASE_ERROR+1;
    public static final int     ERROR_URLLOADER_READ                = SYSTEM_BASE_ERROR+2;
    public static final int     ERROR_URLLOADER_ASYNCTASK_EXCEPTION = SYSTEM_BASE_ERROR+3;

    public static final int     ERROR_DATALOADER_PARSE              = SYSTEM_BASE_ERROR+4;
    public static final int     ERROR_JSONLOADERPARSER_PARSE        = SYSTEM_BASE_ERROR+5;
    public static final int     ERROR_XMLLOADERPARSER_PARSE         = SYSTEM_BASE_ERROR+6;
    public static final int     ERROR_IMAGELOADER_WRITE             = SYSTEM_BASE_ERROR+7;
    public static final int     ERROR_NET_CONFIG                    = SYSTEM_BASE_ERROR+8;



    /**
     * Action result codes, with 0 for success and -1 for unknown; getErrInfo leaves each of them
     * with the default text.
     */
    public static final int     ACTION_STATUS_OK = 0;
    public static final int     ACTION_STATUS_UNKNOWN = -1;
    public static final int     ACTION_STATUS_CANCEL = 1;
    public static final int     ACTION_STATUS_TARGET_NOT_EXIST = 102;
    public static final int     ACTION_STATUS_TARGET_EXIST = 103;
    public static final int     ACTION_STATUS_DIR_NOT_EMPTY = 105;
    public static final int     ACTION_STATUS_NOVALID_PATH = 107;
    public static final int     ACTION_STATUS_NOT_ENOUGH_SPACE = 201;
    public static final int     ACTION_STATUS_VOD_DENIED = 202;
    public static final int     ACTION_STATUS_VOD_NOT_SUPPORT = 203;
    public static final int     COMMIT_INSUFFICIEN_STORAGE = 507;
    public static final int     COMMIT_BANDWIDTH_LIMIT_EXCEEDED = 509;


    /**
     * True only when getErrInfo maps the code to something other than its default string, which
     * holds for exactly 304, 400, 403, 404 and 500. Example: 404 gives not_found and true; 201 or
     * 0 keep the default and give false.
     */
    public static boolean isErrorInProtocolInfo(int error){
        if (getErrInfo(error).equals("未知错误")){
            return false;
        }
        return true;
    }

    /**
     * Only the five HTTP codes get a text; every other listed case breaks out with the default,
     * exactly as an unlisted code does.
     */
    public static String getErrInfo(int error) {
        UtilAndroid.log(TAG,"getErrInfo: "+error);
        String err = "未知错误";
        switch (error) {
        case HTTP_BAD_REQUEST:
            err = "bad_request";
            break;
        case HTTP_NOT_FOUND:
            err = "not_found";
            break;
        case HTTP_NOT_MODIFIED:
            err = "not modified";
            break;
        case HTTP_UNAUTHRIZED:
            err = "unAuthrized";
            break;
        case HTTP_INTERNAL_SERVER_ERROR:
            err = "internal_server_error";
            break;
        case ACTION_STATUS_CANCEL:
            break;
        case ACTION_STATUS_DIR_NOT_EMPTY:
            break;
        case ACTION_STATUS_NOT_ENOUGH_SPACE:
            break;
        case ACTION_STATUS_NOVALID_PATH:
            break;
        case ACTION_STATUS_OK:
            break;
        case ACTION_STATUS_TARGET_EXIST:
            break;
        case ACTION_STATUS_TARGET_NOT_EXIST:
            break;
        case ACTION_STATUS_UNKNOWN:
            break;
        case ACTION_STATUS_VOD_DENIED:
            break;
        case ACTION_STATUS_VOD_NOT_SUPPORT:
            break;
        case COMMIT_INSUFFICIEN_STORAGE:
            break;
        case COMMIT_BANDWIDTH_LIMIT_EXCEEDED:
            break;
        }

        return err;
    }
    public static String mCookies             = "TE=iPad_4.3.1,748x1024&2.3.1.44&zyq_ipad&ipad1;";
    public static String mClientType          = "android";

    //take task
    public static final int TASK_STATUS_COMMIT = 0;
    /**
     * Transfer task status values, from commit at 0 up to paused at 11.
     */
    public static final int TASK_STATUS_UPLOADING = 1;
    public static final int TASK_STATUS_SERVER_ERROR = 2;
    public static final int TASK_STATUS_FAIL = 3;
    public static final int TASK_STATUS_SUCCESS = 4;
    public static final int TASK_STATUS_CANCELED = 5;
    public static final int TASK_STATUS_TRANSFERRING = 6;
    public static final int TASK_STATUS_PAUSED = 11;
}
