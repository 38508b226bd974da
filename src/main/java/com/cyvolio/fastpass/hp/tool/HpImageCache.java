/*
 * Loads thumbnails for image, video and other media cells asynchronously and reports each result
 * to a caller's listener on the thread that built this object. getBitmap first checks the
 * application-wide bitmap cache under the key path followed by "240400". On a hit, it posts the
 * cached bitmap through mHandler. On a miss, an AsyncTask decodes a downsampled image or a video
 * frame, or asks WBThumbnailHelper for a thumbnail file that mGetWBThumbnail later decodes. Every
 * result passes through mHandler, which stores non-null bitmaps in the shared cache before calling
 * the listener, so later requests for the same path become hits.
 */
package com.cyvolio.fastpass.hp.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HpImageCache {

    private Context         mContext             = null;
    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread running the
     * HpImageCache constructor; that thread must have a Looper, and handleMessage, cache writes
     * and listener calls all run on it. A message whose bitmap is null still reaches the listener
     * with a null bitmap, but nothing is cached.
     */
    private Handler         mHandler             = new Handler() {
                                                     @Override
                                                     public void handleMessage(Message msg) {
                                                         switch (msg.what) {
                                                             case GET_BITMAP_SUCCESS: {
                                                                 if (msg.obj instanceof MsgData) {
                                                                     MsgData msgData = (MsgData) msg.obj;
                                                                     Bitmap bm = msgData.bitmap;
                                                                     String path = msgData.path;
                                                                     if (path != null && bm != null) {
                                                                         addBitmapToCache(path, bm);
                                                                     }
                                                                     onGetBitmapListener listener = msgData.listener;
                                                                     if (listener != null) {
                                                                         listener.onCompleted(bm, path, msgData.userData);
                                                                     }
                                                                 }
                                                             }
                                                                 break;
                                                         }
                                                     }
                                                 };
    private final static String TAG                  = "HpImageCache";
    private final static int    GET_BITMAP_SUCCESS   = 3000;
    /**
     * Pixel budget of 96,000; larger images are subsampled so their decoded area falls near this
     * value.
     */
    private final static int    MAX_IMG_SIZE         = 480 * 200;
    /**
     * userData must be the MsgData built in getThumbnail. For types 1001 and 1002 it decodes the
     * thumbnail file at full size, crops it with adjustBitmap and posts it; a null decode or any
     * exception sends nothing, so the listener is not called in that case, and other types are
     * ignored.
     */
    private WBThumbnailHelper.OnGetThumbnailListener mGetWBThumbnail = new WBThumbnailHelper.OnGetThumbnailListener() {
                                                         @Override
                                                         public void onGetThumbnail(int type, String path, Object userData) {
                                                             if (path != null && userData != null && userData instanceof MsgData) {
                                                                 MsgData msgData = (MsgData) userData;
                                                                 switch (type) {
                                                                     case 1001:
                                                                     case 1002:
                                                                         try {
                                                                             Bitmap bitmap = BitmapFactory.decodeFile(path);
                                                                             bitmap = adjustBitmap(bitmap);
                                                                             if (bitmap != null) {
                                                                                 msgData.bitmap = bitmap;
                                                                                 Message msg = mHandler.obtainMessage();
                                                                                 msg.what = GET_BITMAP_SUCCESS;
                                                                                 msg.obj = msgData;
                                                                                 mHandler.sendMessage(msg);
                                                                             }
                                                                         }
                                                                         catch (Exception e) {
                                                                         }
                                                                         break;
                                                                     default:
                                                                         break;
                                                                 }
                                                             }
                                                         }
                                                     };

    // 高宽比(整数部分)超过2时裁剪为宽:高 = 1:2
    private Bitmap adjustBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Example: 300x1000 gives an integer quotient of 3, above 2, so the bitmap is cut to
            // its top 300x600; 300x800 gives 2 and is left unchanged.
            if (bitmapHeight / bitmapWidth > 2.0f) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapWidth * 2);
            }
        }
        return bitmap;
    }

    /**
     * Decodes twice: first the bounds only, to read the size, then the pixels with a sample size
     * chosen from MAX_IMG_SIZE; side is only logged. A null path, a missing file or an undecodable
     * image yields null.
     */
    private Bitmap getBigImageBitmap(String path, int side) {
        Bitmap bitmap = null;
        if (path != null) {
            UtilAndroid.log(TAG, "getBigImageBitmap path=" + path + "size=" + side);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;

            // If the bounds decode fails, outWidth and outHeight are -1, so the product is 1 and
            // the sample size stays 1.
            if (imgWidth * imgHeight < MAX_IMG_SIZE) {
                options.inSampleSize = 1;
            }
            else {
                // The division is done in integers before the square root: 4000x3000 gives
                // 12,000,000 / 96,000 = 125, sqrt is about 11.18, so inSampleSize becomes 11;
                // 480x200 gives 1.
                double pos = Math.sqrt((double) ((imgWidth * imgHeight) / MAX_IMG_SIZE));
                options.inSampleSize = (int) pos;
            }

            // Must be reset so the second decode returns pixels instead of only the bounds.
            options.inJustDecodeBounds = false;
            try {
                File file = new File(path);
                if (file.exists()) {
                    // The stream is closed in finally even if decoding throws.
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        bitmap = BitmapFactory.decodeStream(fis, null, options);
                    }
                    finally {
                        try {
                            fis.close();
                        }
                        catch (IOException e) {
                        }
                    }
                    bitmap = adjustBitmap(bitmap);
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public HpImageCache(Context context) {
        mContext = context;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; 64 gives 67,108,864, so this cache may hold 8,388,608
        // bytes of bitmaps, since sizeOf counts bytes rather than entries.
        int memoryClass = am.getMemoryClass() * 1024 * 1024;
        mImgCache = new LruCache<String, Bitmap>(memoryClass / 8) {

            @Override
            protected Bitmap create(String arg0) {
                return super.create(arg0);
            }

            @Override
            protected void entryRemoved(boolean arg0, String arg1, Bitmap arg2, Bitmap arg3) {
                super.entryRemoved(arg0, arg1, arg2, arg3);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Row bytes times height is the size of the pixel buffer in bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Takes a frame at full-screen thumbnail size; side is ignored, adjustBitmap is not applied,
     * and any failure yields null.
     */
    private Bitmap getBigVideoBitmap(String cellPath, int side) {
        Bitmap videoThumbnail = null;
        try {
            // Returns the thumbnail to keep its aspect ratio
            videoThumbnail = ThumbnailUtils.createVideoThumbnail(cellPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        }
        catch (Exception ex) {
        }

        return videoThumbnail;
    }

    public void addBitmapToCache(String path, Bitmap bm) {
        if (path != null && bm != null) {
            // Concatenation gives keys of the form path + "240400"; getBitmapFromCache finds these
            // entries only when called with 240 and 400.
            String key = path + 240 + 400;
            mLruCache.putBitmap(key, bm);
        }
    }

    /**
     * Field initialisers run before the constructor body, so FastBoatApplication.mApplication must
     * already be set when an HpImageCache is built.
     */
    private GlobalImageLRUCacher mLruCache = FastBoatApplication.mApplication.getImageCacher();// 一级缓存

    public interface onGetBitmapListener {
        void onCompleted(Bitmap bitmap, String path, Object userData);
    }

    /**
     * Carries one request's result, path, listener and userData through mHandler or
     * WBThumbnailHelper back to the listener.
     */
    class MsgData {
        Bitmap                 bitmap   = null;
        String                 path     = null;
        onGetBitmapListener    listener = null;
        Object                 userData = null;
    }

    public LruCache<String, Bitmap> mImgCache;

    /**
     * @param userData : 自带的追加信息
     */

    public void getBitmap(String path, String cid, int cellType, onGetBitmapListener listener, Object userData) {
        // Without a path or a listener the request is dropped with no callback.
        if (path == null || listener == null) {
            return;
        }
        // Only the 240/400 key is looked up, matching addBitmapToCache.
        Bitmap bitmap = getBitmapFromCache(path, 240, 400);
        if (bitmap != null) {
            MsgData msgData = new MsgData();
            msgData.bitmap = bitmap;
            msgData.path = path;
            msgData.listener = listener;
            msgData.userData = userData;
            // A hit is still delivered through the handler, so the listener runs after getBitmap
            // returns, and handleMessage puts the same bitmap into the cache again.
            Message msg = mHandler.obtainMessage(GET_BITMAP_SUCCESS, -1, -1, msgData);
            msg.sendToTarget();

        }
        else {
            // Each miss starts its own task, so two requests for the same uncached path both
            // decode it.
            getBitmapTask bitmaptask = new getBitmapTask(path, cid, cellType, listener, userData);
            bitmaptask.execute();
        }
    }

    /** 从一级缓存中,获取指定path的图片 */
    public Bitmap getBitmapFromCache(String cellPath, int width, int height) {
        if (cellPath == null) {
            return null;
        }

        String key = cellPath + width + height;
        return mLruCache.getBitmap(key);
    }

    /**
     * Runs getThumbnail on a background thread; its return value is discarded because results
     * travel only through mHandler.
     */
    private class getBitmapTask extends AsyncTask {

        public getBitmapTask(String cellPath, String mcid, int cellType, onGetBitmapListener listener, Object userData) {
            this.mCellPath = cellPath;
            this.mCid = mcid;
            this.mCellType = cellType;
            this.mUserData = userData;
            this.mListener = listener;
        }

        private String                mCellPath = null;
        private String                mCid      = null;
        private int                   mCellType = 0;
        private onGetBitmapListener   mListener = null;
        private Object                mUserData = null;

        private Bitmap getThumbnail(String cellPath, String cid, int cellType) {
            if (cellPath == null) {
                return null;
            }

            Bitmap bitmap = null;
            // 1000 decodes an image file and 1001 a video frame; both post a message even when the
            // bitmap is null, so the listener gets null on failure. 1005, 1006 and 1008 go through
            // WBThumbnailHelper and report only through mGetWBThumbnail; any other type, or a null
            // cid for those three, produces no callback at all.
            switch (cellType) {
                case 1000:
                case 1001: {
                    if (cellType == 1000) {
                        try {
                            bitmap = getBigImageBitmap(cellPath, 240);
                        }
                        catch (Exception ex) {
                        }
                    }
                    else {
                        try {
                            bitmap = getBigVideoBitmap(cellPath, 240);
                        }
                        catch (Exception e) {
                        }
                    }

                    Message msg = mHandler.obtainMessage();
                    msg.what = GET_BITMAP_SUCCESS;
                    MsgData msgData = new MsgData();
                    msgData.bitmap = bitmap;
                    msgData.path = mCellPath;
                    msgData.listener = mListener;
                    msgData.userData = mUserData;
                    msg.obj = msgData;
                    mHandler.sendMessage(msg);

                }
                    break;
                case 1005:
                case 1006:
                case 1008: {
                    WBThumbnailHelper weiboThumbnailHelper = new WBThumbnailHelper(240, mGetWBThumbnail);
                    MsgData userData = new MsgData();
                    userData.path = cellPath;
                    userData.listener = mListener;
                    userData.userData = mUserData;
                    if (cid != null) {
                        weiboThumbnailHelper.getThumbnail(cellPath, cid, userData);
                    }
                }
                    break;
                default:
                    break;

            }
            UtilAndroid.log(TAG, "getBitmapTask path=" + cellPath + ",type=" + cellType);
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                getThumbnail(mCellPath, mCid, mCellType);
            }
            catch (Exception ex) {
            }
            return null;
        }

    }

    /**
     * Built without a Resources object, so the drawable uses the default density rather than the
     * display's; a null bitmap gives null.
     */
    public Drawable bitmap2Drawable(Bitmap bitmap) {
        Drawable drawable = null;
        if (bitmap != null) {
            drawable = new BitmapDrawable(bitmap);
        }

        return drawable;
    }
    
}
