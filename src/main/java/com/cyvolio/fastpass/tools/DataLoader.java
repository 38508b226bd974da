/*
 * Turns each request into one loadCompleted callback that carries an error code, a parsed result
 * and this loader. Each load method stores the listener, builds a URLLoader with the url and an
 * optional cookie, and attaches a completion handler and an error handler. Both handlers write the
 * shared mError before they call the stored listener. A 200 body goes through parse, which
 * subclasses override, and all callbacks run on URLLoader's worker thread.
 */
package com.cyvolio.fastpass.tools;

import com.cyvolio.fastpass.wb.tools.URLLoader;

import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;

public class DataLoader {
	
	private static final String TAG = "DataLoader";
    
    public static interface DataLoaderListener {
        public void loadCompleted(int error, Object result, DataLoader loader);
    }
    
    /**
     * Reset to 0 when a load returns 200. A non-200 code, a load error or a subclass parse changes it.
     */
    protected int mError = 0;
    
    /**
     * Every load call replaces this, and it is read only when a reply arrives, so if a second load
     * starts before the first replies, both replies go to the second listener.
     */
    private DataLoaderListener mListener;
    
    public DataLoader() {
        UtilAndroid.log(TAG, "New a DataLoader Object");
    }
    
    /**
     * Returns at once; the request runs on a new thread and the reply comes back through the
     * handlers set below.
     */
    public void loadURLByGet(String url, String cookie, DataLoaderListener listener) {
        mListener = listener;
        URLLoader loader = new URLLoader();
        loader.setUrl(url);
        if (cookie != null) {
        	loader.addCookie(cookie);
        }
        loader.setOnLoadCompletedListener(
            new URLLoader.OnLoadCompletedListener() {
                @Override
                public void onCompleted(byte[] bytes, int responseCode) {
                	UtilAndroid.log(TAG, "onCompleted responseCode: " + responseCode);
                    Object result = null;
                    // 200 OK
                    if (200 == responseCode) {
                        // On 200 the error is 0 unless parse sets it, and result may be null.
                        mError = 0;
                        result = parse(bytes);
                    } 
                    else {
                        // Codes here are below 400, such as a 204, because URLLoader routes 400
                        // and above to the error handler; a 204 gives error 204 and a null result.
                        mError = responseCode;
                    }
                    if (mListener != null) {
                        mListener.loadCompleted(mError, result, 
                                DataLoader.this);
                    }
                }
            }
        );
        loader.setOnLoadErrorListener(
            new URLLoader.OnLoadErrorListener () {
                @Override
                public void OnError(int err) {
                	UtilAndroid.log(TAG, "OnError " + err);
                    // err is either a status of 400 or more or the loader's read-error constant,
                    // when no such status was received.
                    mError = err;
                    if (mListener != null) {
                        mListener.loadCompleted(mError, null,
                                DataLoader.this);
                    }
                }
            }
        );
        loader.loadByGet();
    }
    
    public void loadURLByPost(String url, String cookie, 
    		String content, DataLoaderListener listener) {
        // getBytes uses the platform default charset; a null content posts a null body, which
        // fails on the worker thread and reaches the error handler.
        post(url, cookie, content == null ? null : content.getBytes(), false, listener);
    }

    /**
     * Posts content encrypted with the session's AES key and decrypts the reply before parse.
     */
    public void loadURLByPostAES(String url, String cookie,
    		String content, DataLoaderListener listener) {
        // content must be non-null: a null throws here on the caller's thread before any request
        // starts.
        post(url, cookie, Util.aesEncrypt(content.getBytes()), true, listener);
    }

    private void post(String url, String cookie,
    		byte[] content, final boolean aes, DataLoaderListener listener) {
        mListener = listener;
        URLLoader loader = new URLLoader();
        loader.setUrl(url);
        if (cookie != null) {
        	loader.addCookie(cookie);
        }
        loader.setOnLoadCompletedListener(
            new URLLoader.OnLoadCompletedListener() {
                @Override
                public void onCompleted(byte[] bytes, int responseCode) {
                	UtilAndroid.log(TAG, "onCompleted responseCode: " + responseCode);
                    Object result = null;
                    // 200 OK
                    if (200 == responseCode) {
                        mError = 0;
                        // Only a 200 body is decrypted; error replies never pass through
                        // aesDecrypt.
                        result = parse(aes ? Util.aesDecrypt(bytes) : bytes);
                    } 
                    else {
                        mError = responseCode;
                    }
                    if (mListener != null) {
                        mListener.loadCompleted(mError, result, 
                                DataLoader.this);
                    }
                }
            }
        );
        loader.setOnLoadErrorListener(
            new URLLoader.OnLoadErrorListener () {
                @Override
                public void OnError(int err) {
                	UtilAndroid.log(TAG, "OnError " + err);
                    mError = err;
                    if (mListener != null) {
                        mListener.loadCompleted(mError, null,
                                DataLoader.this);
                    }
                }
            }
        );
        loader.loadByPost(content);
    }
    
    /**
     * The base returns null, so a plain DataLoader reports error 0 and a null result on every 200;
     * subclasses override this to build a result and may set mError.
     */
    protected Object parse(byte []bytes) {
        return null;
    }
}
