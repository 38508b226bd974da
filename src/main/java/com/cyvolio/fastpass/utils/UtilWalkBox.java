/*
 * Static helpers that classify files by extension, supply avatar drawables, build cache paths and
 * open local files with a viewer. A name goes through getFileMIMEType, which looks up mMIMEMap,
 * and then getFileType turns the MIME string into an FI_ code. getFileIcon, getFileCatalog and
 * openLocalFile then act on that code or MIME string. The only shared state is the static
 * extension map, filled once when the class loads and only read afterwards. Avatar and cache paths
 * are resolved under directories given by Configs.getDir.
 */
package com.cyvolio.fastpass.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.cyvolio.fastpass.PhotoBrowerActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.hp.view.XLBubbleView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UtilWalkBox {
    private static final String TAG = "UtilWalkBox";

    /**
     * Type codes returned by getFileType and getLocFileType; getFileIcon and getFileCatalog switch
     * on them, and a code with no case there keeps that method's default icon or label.
     */
    public final static int FI_FOLDER = 1000;
    public final static int FI_IMAGE = 1001;
    public final static int FI_MUSIC = 1002;
    public final static int FI_VIDEO = 1003;
    public final static int FI_URL = 1004;
    public final static int FI_APP = 1005;    
    public final static int FI_DOC = 1006;
    public final static int FI_RAR = 1007;
    public final static int FI_OTHER = 1008;

    /**
     * getFileType and openLocalFile compare these strings with equals, so map values must be
     * exactly these constants to match; MIME_DEFAULT is the result for null or unknown names.
     */
    public static final String MIME_DEFAULT = "*/*";
    public static final String MIME_IMAGE = "image/*";
    public static final String MIME_AUDIO = "audio/*";
    public static final String MIME_VIDEO = "video/*";
    public static final String MIME_TEXTPLAIN = "text/plain";
    public static final String MIME_TEXTHTML = "text/html";
    public static final String MIME_APP_PDF = "application/pdf";
    public static final String MIME_APP_MSWORD = "application/msword";
    public static final String MIME_APP_MSPPT = "application/vnd.ms-powerpoint";
    public static final String MIME_APP_MSEX = "application/vnd.ms-excel";
    public static final String MIME_APP_CHM = "application/x-chm";
    public static final String MIME_APP_ARCHIVE = "application/vnd.android.package-archive";

    /**
     * Maps a lower-case extension, without its dot, to a MIME constant. Only getFileMIMEType reads
     * it, and a repeated put for the same key just overwrites the same value.
     */
    private static HashMap<String, String> mMIMEMap = new HashMap<String, String>();

    static {
        mMIMEMap.put("mp3", MIME_AUDIO);
        mMIMEMap.put("wav", MIME_AUDIO);
        mMIMEMap.put("m4a", MIME_AUDIO);
        mMIMEMap.put("mid", MIME_AUDIO);
        mMIMEMap.put("ogg", MIME_AUDIO);
        mMIMEMap.put("aac", MIME_AUDIO);
        mMIMEMap.put("wma", MIME_AUDIO);
        mMIMEMap.put("wav", MIME_AUDIO);
        mMIMEMap.put("ape", MIME_AUDIO);
        mMIMEMap.put("flac", MIME_AUDIO);

        mMIMEMap.put("mp4", MIME_VIDEO);
        mMIMEMap.put("3gp", MIME_VIDEO);
        mMIMEMap.put("avi", MIME_VIDEO);
        mMIMEMap.put("mov", MIME_VIDEO);
        mMIMEMap.put("rmvb", MIME_VIDEO);
        mMIMEMap.put("rm", MIME_VIDEO);
        mMIMEMap.put("wmv", MIME_VIDEO);
        mMIMEMap.put("mkv", MIME_VIDEO);
        mMIMEMap.put("xv", MIME_VIDEO);
        mMIMEMap.put("flv", MIME_VIDEO);
        mMIMEMap.put("ts", MIME_VIDEO);
        mMIMEMap.put("tp", MIME_VIDEO);

        mMIMEMap.put("jpeg", MIME_IMAGE);
        mMIMEMap.put("jpg", MIME_IMAGE);
        mMIMEMap.put("png", MIME_IMAGE);
        mMIMEMap.put("gif", MIME_IMAGE);
        mMIMEMap.put("bmp", MIME_IMAGE);

        mMIMEMap.put("txt", MIME_TEXTPLAIN);
        mMIMEMap.put("html", MIME_TEXTHTML);
        mMIMEMap.put("pdf", MIME_APP_PDF);
        mMIMEMap.put("doc", MIME_APP_MSWORD);
        mMIMEMap.put("docx", MIME_APP_MSWORD);
        mMIMEMap.put("ppt", MIME_APP_MSPPT);
        mMIMEMap.put("pptx", MIME_APP_MSPPT);
        mMIMEMap.put("xls", MIME_APP_MSEX);
        mMIMEMap.put("xlsx", MIME_APP_MSEX);
        mMIMEMap.put("chm", MIME_APP_CHM);

        // Both extensions share the package-archive MIME, so the MIME alone cannot tell them
        // apart; getFileType checks the suffix again to turn rar into FI_RAR.
        mMIMEMap.put("apk", MIME_APP_ARCHIVE);
        mMIMEMap.put("rar", MIME_APP_ARCHIVE);
    }

    /**
     * Decodes the named avatar, or takes the bundled default head when no such file exists, and
     * returns a copy rotated by degree through a Matrix. Returns null for null arguments or when
     * the avatar file fails to decode; unlike getFace it does not fall back to the default in that
     * case.
     */
    public static Drawable getDegreeFace(Context context, String filename, int degree) {
        if(context == null || filename == null) {
            return null;
        }

        File faceFile = getFaceFile(filename);
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        if(faceFile != null) {
            bitmap = BitmapFactory.decodeFile(faceFile.getPath(), options);
        } else {
            // The cast assumes the default head resource is a bitmap drawable.
            Drawable drawable = context.getResources().getDrawable(R.drawable.transport_default_head);
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        
        if(bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // Uses the full source rectangle with the rotation matrix and no filtering; at 90 or
            // 270 degrees width and height swap, so a 100x60 avatar becomes 60x100.
            Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            return new BitmapDrawable(rotateBitmap);
        }

        return null;
    }

    /**
     * Returns the avatar decoded without rotation. It falls back to the default head when the file
     * is missing, is not a regular file or fails to decode; only null arguments give null.
     */
    public static Drawable getFace(Context context, String filename) {
        if(context == null || filename == null) {
            return null;
        }

        File faceFile = getFaceFile(filename);
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        if(faceFile != null) {
            bitmap = BitmapFactory.decodeFile(faceFile.getPath(), options);
        }

        if(bitmap != null) {
            return new BitmapDrawable(bitmap);
        } else {
            return context.getResources().getDrawable(R.drawable.transport_default_head);
        }
    }

    /**
     * Resolves filename inside the avatar directory; null or empty names and paths that do not
     * exist or are not regular files give null, so callers never try to decode a directory.
     */
    private static File getFaceFile(String filename) {
        File faceFile = null;
        if (filename != null && filename.length() > 0) {
            String path = Configs.getDir("/FastPass/.Avatar");
            faceFile = new File(path, filename);
            if (!faceFile.exists() || !faceFile.isFile()) {
                faceFile = null;
            }
        }

        return faceFile;
    }

    /**
     * Maps a name to a catalog label through getFileType. Documents and archives share OTHER, and
     * codes with no case here (FI_URL, FI_FOLDER) keep the default, so "a.pdf" and "link.url" both
     * give OTHER.
     */
    public static String getFileCatalog(String fileName) {
        String tong_catalog = "OTHER";
        if (fileName != null) {
            switch(getFileType(fileName)) {
            case FI_OTHER:
            case FI_RAR:
            case FI_DOC:
                tong_catalog = "OTHER";
                break;
            case FI_IMAGE:
                tong_catalog = "IMAGE";
                break;
            case FI_MUSIC:
                tong_catalog = "MUSIC";
                break;
            case FI_APP:
                tong_catalog = "APP";
                break;
            case FI_VIDEO:
                tong_catalog = "VIDEO";
                break;
            }
        }
        return tong_catalog;
    }

    /**
     * Picks a drawable by type code; FI_URL, FI_OTHER and null names keep icon_file. For example
     * "song.MP3" is lower-cased to mp3, maps to audio, and gets icon_music.
     */
    public static int getFileIcon(String fileName) {
        int nResouce = R.drawable.icon_file;
        if (fileName != null) {
            switch (getFileType(fileName)) {
            case FI_FOLDER:
                nResouce = R.drawable.wb_normal_folder;
                break;
            case FI_IMAGE:
                nResouce = R.drawable.icon_img;
                break;
            case FI_MUSIC:
                nResouce = R.drawable.icon_music;
                break;
            case FI_VIDEO:
                nResouce = R.drawable.icon_video;
                break;
            case FI_APP:
                nResouce = R.drawable.icon_apk;
                break;
            case FI_RAR:
                nResouce = R.drawable.icon_rar;
                break;                
            case FI_DOC:
                nResouce = R.drawable.icon_doc;
                break;
            }
        }

        return nResouce;
    }

    public static String getFileLocalSaveName(String urlPath, String wb_path) {
        String path = null;
        if (wb_path != null && urlPath != null) {
            String suffix = getSuffix(urlPath);
            path = wb_path + suffix;
        }

        return path;
    }

    public static String getFileMIMEType(String fileName) {
        if (fileName == null) {
            return MIME_DEFAULT;
        }

        // With no dot lastIndexOf gives -1 and the substring starts at 0, so the whole name is
        // looked up: "MP3" becomes mp3 and matches audio.
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        String mime = mMIMEMap.get(suffix);
        if(mime != null) {
            return mime;
        }
        
        return MIME_DEFAULT;
    }

    /**
     * Returns the text after the last slash, or the whole string when it has none. When that text
     * is empty, as for "a/b/", the full input comes back instead.
     */
    public static String getFileName(String urlPath) {
        String fileName = null;

        if (urlPath != null && !urlPath.equals("")) {
            fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());
        }

        if (fileName == null || fileName.equals("")) {
            fileName = urlPath;
        }

        return fileName;
    }

    /**
     * Classifies by MIME group, then by suffix for the two cases the MIME cannot settle. The catch
     * keeps the last assigned code. For a dotless "apk" the lookup matches and FI_APP is set, then
     * getPureSuffix returns null, the rar comparison throws and FI_APP is returned. For a dotless
     * unknown name the url comparison throws and FI_OTHER stays.
     */
    public static int getFileType(String fileName) {
        int fileType = FI_OTHER;

        try {
            if (fileName != null) {
                String mime = getFileMIMEType(fileName);
                if (mime.equals(MIME_IMAGE)) {
                    fileType = FI_IMAGE;
                } else if (mime.equals(MIME_AUDIO)) {
                    fileType = FI_MUSIC;
                } else if (mime.equals(MIME_VIDEO)) {
                    fileType = FI_VIDEO;
                } else if (mime.equals(MIME_APP_ARCHIVE)) {
                    fileType = FI_APP;
                    if(getPureSuffix(fileName).equals("rar")) {
                        fileType = FI_RAR;
                    }
                } else if (mime.equals(MIME_TEXTPLAIN) || mime.equals(MIME_TEXTHTML) || mime.equals(MIME_APP_PDF)
					|| mime.equals(MIME_APP_MSWORD) || mime.equals(MIME_APP_MSPPT) || mime.equals(MIME_APP_MSEX)
					|| mime.equals(MIME_APP_CHM)) {
                    fileType = FI_DOC;
                } else if(getPureSuffix(fileName).equals("url")) {
                    fileType = FI_URL;
                }
            }
        } catch (Exception e) {

        }

        return fileType;
    }

    /**
     * Reads a catalog label by prefix, so "IMAGE_2" gives FI_IMAGE and unmatched prefixes stay
     * FI_OTHER. locName must be non-null because startsWith is called on it directly.
     */
    public static int getLocFileType(String locName) {
        int folder_type = FI_OTHER;
        if (locName.startsWith("IMAGE")) {
            folder_type = FI_IMAGE;
        } else if (locName.startsWith("VIDEO")) {
            folder_type = FI_VIDEO;
        } else if (locName.startsWith("APP")) {
            folder_type = FI_APP;
        } else if (locName.startsWith("MUSIC")) {
            folder_type = FI_MUSIC;
        } else if (locName.startsWith("OTHER")) {
            folder_type = FI_OTHER;
        }

        return folder_type;
    }

    /**
     * Drops the last dot and everything after it; because the test is index > 0, a dotless name or
     * one whose only dot comes first, like ".nomedia", gives null.
     */
    public static String getPureFileName(String filename) {
        String pureFileName = null;
        if (filename != null) {
            int index = filename.lastIndexOf(".");
            if (index > 0) {
                pureFileName = filename.substring(0, filename.lastIndexOf("."));
            }
        }
        return pureFileName;
    }

    /**
     * Same rule as getPureFileName, returning the part after the last dot, lower-cased and without
     * the dot, so "a.TAR.GZ" gives gz.
     */
    public static String getPureSuffix(String fileName) {
        String suffix = null;
        if (fileName != null) {
            int index = fileName.lastIndexOf(".");
            if (index > 0) {
                suffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
            }
        }

        return suffix;
    }

    /**
     * Like getPureSuffix but keeps the dot, so "Photo.JPG" gives .jpg and callers can concatenate
     * it straight onto a base path.
     */
    public static String getSuffix(String filename) {
        String suffix = null;
        if (filename != null) {
            int index = filename.lastIndexOf(".");
            if (index > 0) {
                suffix = filename.substring(filename.lastIndexOf("."), filename.length()).toLowerCase();
            }
        }
        return suffix;
    }

    /**
     * Path of a file named by the md5 string inside the NetDiskCache directory; null gives null.
     */
    public static String getUploadLinkFileLocalPath(String md5) {
        return md5 != null ? getWbLocalPath() + "/" + md5 : null;
    }

    /**
     * Builds the cache directory plus "/" plus wb_path plus the dotted suffix of clid, so clid
     * "f.MP4" with wb_path "abc" ends in "/abc.mp4".
     */
    public static String getWbFileLocalPath(String clid, String wb_path) {
        String path = null;
        if (wb_path != null && clid != null) {
            String suffix = getSuffix(clid);
            path = getWbLocalPath() + "/" + wb_path + suffix;
        }

        return path;
    }

    public static String getWbLocalPath() {
        return Configs.getDir("/FastPass/NetDiskCache");
    }

    public static void openLocalFile(File file, Context mContext) {
        if(file == null || mContext == null) {
            return;
        }

        try {
            if (file.exists()) {
                String type = getFileMIMEType(file.getName());

                Intent intent = new Intent();
                // Needed because mContext may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                Uri fileUri = Uri.fromFile(file);
                intent.setDataAndType(fileUri, type);

                // The resolve check uses the real MIME type, so images reach the built-in browser
                // only when some installed app can also view image content.
                if (mContext.getPackageManager().resolveActivity(intent, 0) != null) {
                    if (type.equals(MIME_IMAGE)) {
                        // Images open in the built-in photo browser
                        Intent in = new Intent();
                        List<XLBubbleView.SimpleFileItem> items = new ArrayList<XLBubbleView.SimpleFileItem>();
                        XLBubbleView.SimpleFileItem item = new XLBubbleView.SimpleFileItem();
                        item.fileLocPath = file.getPath();
                        item.fileName = file.getName();
                        items.add(item);

                        // The list is cast so the Serializable overload of putExtra is chosen; the
                        // extras describe one item shown at index 0 with switching off.
                        in.putExtra("LIST", (Serializable)items);
                        in.putExtra("TYPE", 2);
                        in.putExtra("FILESIZE", items.size());
                        in.putExtra("SWITCHABLE", false);
                        in.putExtra("INDEX", 0);
                        in.setClass(mContext, PhotoBrowerActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(in);
                    } else {
                        mContext.startActivity(intent);
                    }
                } else {
                    // Falls back to the generic type so the system may offer any viewer; if none
                    // exists startActivity throws and the catch below logs it.
                    intent.setDataAndType(fileUri, MIME_DEFAULT);
                    mContext.startActivity(intent);
                }
            } else {
                Toast.makeText(mContext, R.string.hp_file_not_exist, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            UtilAndroid.log(TAG, "openLocalFile error =" + e.getMessage());
        }
    }

    /**
     * Null path or context does nothing; a missing file shows a toast here, otherwise the call
     * goes to the File overload, which checks existence again.
     */
    public static void openLocalFile(String path, Context mContext) {
        if (path != null && mContext != null) {
            File file = new File(path);
            if (file.exists()) {
                openLocalFile(file, mContext);
            } else {
                Toast.makeText(mContext, R.string.hp_file_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
