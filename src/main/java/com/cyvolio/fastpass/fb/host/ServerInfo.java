package com.cyvolio.fastpass.fb.host;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Singleton describing this device as a host; the cookie string and URL prefix are derived from
 * its fields and rebuilt by the setters.
 */
public class ServerInfo extends HostInfo {
    
    public static final int SERVER_INFO_REQUEST = 2000;
    public static final int SERVER_INFO_RESPONSE = 2001;
    
    private static ServerInfo minstance = null;
    
    private String mcookies;
    private String mdirRoot;    // dir root of dealing file
    private String mxml;
    public boolean museFileChannels = true; // 是否使用本地文件
    private Context mContext = null;
    
    private ServerInfo(Context context, int productId, String ip, String fbPort,
            String peerId, boolean fbNeedAuth, String userXLId,
            String sessionKey, String token, String icon, String osVersion,
            String swVersion) {
        super(productId, ip, fbPort, peerId, fbNeedAuth, userXLId, sessionKey,
                token, icon, "", osVersion, swVersion, 0L, 26);
        PreferenceHelper.init(context.getApplicationContext());
        String deviceName = PreferenceHelper.getString(context, "nickname", null);
        if (deviceName == null || deviceName.trim().length() == 0) {
            deviceName = UtilAndroid.getdeviceNmae(context);
        }
        // A name longer than 16 by Util.getStringLength is cut to 15 and gets "…" appended, so a
        // 20-unit name becomes its first 15 plus the ellipsis.
        if (deviceName != null && deviceName.trim().length() > 0 && Util.getStringLength(deviceName) > 16) {
            String newDeviceName = Util.trimString(deviceName, 15);
            newDeviceName = new StringBuilder(String.valueOf(newDeviceName)).append("…").toString();
            deviceName = newDeviceName;
        }
        // Calls the base setter directly, so construction does not write the nickname preference
        // or rebuild the cookies before mContext is set.
        super.setDeviceName(deviceName);
        mContext = context;
        // Runs after the device name is set, so device_name is part of the first cookie string.
        reBuildCookies();
        rebuildPrefix();
    }

    public static ServerInfo getInstance() {
        return minstance;
    }
    
    public static ServerInfo init(Context context, int productId, String ip, String fbPort,
            String peerId, boolean fbNeedAuth, String userXLId,
            String sessionKey, String token, String icon, String osVersion,
            String swVersion) {
        // Only the first call builds the instance; later calls update just the ip, port and
        // password, and ignore every other argument.
        if (minstance == null) {
            minstance = new ServerInfo(context, productId, ip, fbPort, peerId, fbNeedAuth, 
                    userXLId, sessionKey, token, icon, osVersion, swVersion);
        } else {
            minstance.setHostIpAndPort(ip, fbPort);
            minstance.setHostPassword(token);
        }
        return minstance;
    }
    
    private void rebuildPrefix() {
        // Leaves the previous prefix unchanged while either ip or port is null.
        if (mip == null || mfbPort == null) return; 
        murlPrefix = "http://" + mip + ":" + mfbPort;
    }
    
    public static void uninit() {
        minstance = null;
    }
    
    /**
     * Builds FastBoat/Command/Request/hostinfo/icon; returns null if any serializer call throws.
     */
    public String buildXML(int type) {
        
        StringWriter stringWriter = new StringWriter();
        
        XmlSerializer xmlSerializer = Xml.newSerializer();
        
        String result = null;           
        
        try {
            // Any type other than SERVER_INFO_REQUEST produces a response document.
            String cmdType = (type == ServerInfo.SERVER_INFO_REQUEST) ? "server_info_req" :
                "server_info_resp";
            
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", false);
            xmlSerializer.startTag("", "FastBoat");
            xmlSerializer.attribute("", "version", "1.0");
            xmlSerializer.startTag("", "Command");
            xmlSerializer.attribute("", "type", cmdType);  
            xmlSerializer.startTag("", "Request");
            xmlSerializer.startTag("", "hostinfo");
            xmlSerializer.attribute("", "server_type", "fast_boat");
            xmlSerializer.attribute("", "ip", mip);
            xmlSerializer.attribute("", "fb_port", mfbPort);            
            if (mfbNeedAuth) {
                xmlSerializer.attribute("", "fb_auth", "1");
            } else {
                xmlSerializer.attribute("", "fb_auth", "0");                
            }
            if (mpeerId != null) {
                xmlSerializer.attribute("", "peer_id", mpeerId);
            }
            xmlSerializer.attribute("", "product_id", String.valueOf(mproductId));
            // Device name goes through Util.base64Encode, the same form used for device_name in
            // the cookie.
            if (mdeviceName != null) {
                xmlSerializer.attribute("", "device_name",
                        Util.base64Encode(mdeviceName));
            }
            if (mosVersion != null) {
                xmlSerializer.attribute("", "os_version", mosVersion);
            }
            if (mswVersion != null) {
                xmlSerializer.attribute("", "sw_version", mswVersion);
            }
            // The icon element is always written; it stays empty when there is no avatar file.
            xmlSerializer.startTag("", "icon");
            xmlSerializer.attribute("", "type", "png");
            
            File f = avatarFile();
            if (f != null) {
                byte[] bytes = null;
                FileInputStream fis = null;
                try {                
                    fis = new FileInputStream(f);
                    bytes = new byte[fis.available()];
                    fis.read(bytes, 0, bytes.length);
                } catch (Exception e) {}
                if (fis != null) {
                    try {
                        fis.close();                    
                    } catch (Exception e) {}
                }
                String strIcon = Base64.encodeToString(bytes, Base64.NO_WRAP);
                if (strIcon != null) {
                    xmlSerializer.text(strIcon);
                }
            }
            xmlSerializer.endTag("", "icon");
            xmlSerializer.endTag("", "hostinfo");
            xmlSerializer.endTag("", "Request");
            xmlSerializer.endTag("", "Command");
            xmlSerializer.endTag("", "FastBoat");
            xmlSerializer.endDocument();
            result = stringWriter.toString();
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * True only when the canonical path is mdirRoot or lies inside it; an exception, including a
     * null mdirRoot before setDirRoot, yields false.
     */
    public boolean checkFilePathValid(File reqFile) {
        boolean result = false;
        try {
            String path = reqFile.getCanonicalPath();
            if (path.equals(mdirRoot) || path.startsWith(
                    mdirRoot.endsWith(File.separator) ? mdirRoot : mdirRoot + File.separator)) {
                result = true;
            }
        } catch (Exception e) {
            UtilAndroid.loge("violatesChroot", e.toString());
        }
        return result;
    }
    
    /**
     * This device's own avatar: the avatar editor saves it as "localavatar", not under the peer id.
     */
    @Override
    public File avatarFile() {
        File f = new File(Configs.getDir("/FastPass/.Avatar"), "localavatar");
        return f.isFile() ? f : null;
    }

    public String getCookiesString() {
        UtilAndroid.log("serverInfo", "cookie string[" + mcookies + "]");
        return mcookies;
    }
    
    public String getDirRoot() {
        return mdirRoot;
    }

    public String getPort() {
        return mfbPort;
    }
    
    /**
     * Semicolon-separated key=value pairs; optional fields appear only when non-null, and password
     * is fixed to 1.
     */
    public void reBuildCookies() {
        StringBuilder builder = new StringBuilder(256);
        builder.append("&unsupport;file_num=0").append(";").
                append("peer_id").append("=").
                append(((mpeerId != null) ? mpeerId : "")).append(";").
                append("product_id").append("=").
                append(String.valueOf(mproductId)).append("; ").
                append("password").append("=").
                append(1).append(";").
                append("server_type").append("=").
                append("fast_boat").append(";").
                append("ip").append("=").
                append(mip).append(";").
                append("fb_port").append("=").
                append(mfbPort).append(";").
                append("fb_auth").append("=").
                append((mfbNeedAuth ? "1" : "0")).append(";");
        if (mdeviceName != null) {
            builder.append("device_name").append("=").
                    append(Util.base64Encode(mdeviceName)).append(";");
        }
        if (mosVersion != null) {
            builder.append("os_version").append("=").
                    append(mosVersion).append(";");
        }
        if (mswVersion != null) {
            builder.append("sw_version").append("=").
                    append(mswVersion).append(";");
        }
        if (mxlUserId != null) {
            builder.append("user_id").append("=").
                    append(mxlUserId).append(";");
        }

        mcookies = builder.toString();
    }

    /**
     * Persists the name as "nickname" so the next construction reads it back, then refreshes the
     * cookies.
     */
    @Override
    public void setDeviceName(String mdeviceName) {
        super.setDeviceName(mdeviceName);
        PreferenceHelper.setString(mContext, "nickname", mdeviceName);
        reBuildCookies();
    }
    
    /**
     * Stored in canonical form so checkFilePathValid compares canonical paths on both sides; on
     * IOException the raw string is kept.
     */
    public void setDirRoot(String dirRoot) {
        try {
            File f = new File(dirRoot);
            mdirRoot = f.getCanonicalPath();            
        } catch (IOException e) {
            mdirRoot = dirRoot;
            e.printStackTrace();
        }
        reBuildCookies();
    }
    
    /**
     * Updates the URL prefix only; unlike setIp and setPort, the cookie string is not rebuilt
     * here.
     */
    public void setHostIpAndPort(String ip, String port) {
        this.mip = ip;
        this.mfbPort = port;
        rebuildPrefix();
    }
    
    public void setIp(String ip) {
        this.mip = ip;
        reBuildCookies();
        rebuildPrefix();
    }
    
    public void setPort(String port) {
        this.mfbPort = port;
        reBuildCookies();
        rebuildPrefix();
    }

    @Override
    public void setXlUserId(String mxlUserId) {
        super.setXlUserId(mxlUserId);
        reBuildCookies();
    }

    /**
     * Keeps the most recently built document in mxml.
     */
    public String toXML(int type) {
        mxml = buildXML(type);
        return mxml;
    }
}
