/*
 * Turns an incoming packet header into a ResponseInfo describing one file download, and passes
 * packet bodies to the XML parser. processHeader upper-cases the header, pulls values out with
 * getValueByKey and the byte range with getRange, and returns null for anything that is not a
 * complete download request. parseXml runs an NXMLParser created with the session id.
 */
package com.cyvolio.fastpass.transit;

import android.os.Handler;

import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.transit.NSocketListener.ResponseInfo;
import com.cyvolio.fastpass.transit.NXMLParser.XMLInfo;

import java.io.ByteArrayInputStream;

public class DataHandler implements IPacketHandler {
    private Handler mHandler;

    DataHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public NSocketListener.ResponseInfo processHeader(String sessionId, String header) {
        NSocketListener.ResponseInfo info = null;
        if (header != null) {
            // Upper-casing makes key matching case-insensitive, but every value extracted later is
            // upper-case too, including the ids stored in info.
            String url = header.toUpperCase();
            String dev_id = null;
            String session_id = null;
            String file_id = null;
            String finish = null;
            try {
                if (url.contains("DOWNLOAD_REQ")) {
                    dev_id = getValueByKey(url, "DEV_ID");
                    session_id = getValueByKey(url, "SESSION_ID");
                    file_id = getValueByKey(url, "FILE_ID");
                    finish = getValueByKey(url, "FINISH");
                    if (dev_id == null || session_id == null || file_id == null) {
                        info = null;
                    } else {
                        info = new ResponseInfo();
                        info.senderDevId = dev_id;
                        info.sessionId = session_id;
                        info.fileId = file_id;
                        info.finish = (finish == null ? 0 : 1);

                        // If getRange throws, the exception lands in the catch below after info is
                        // already set, so the caller still gets info with whatever range fields
                        // were assigned.
                        getRange(url, info);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    /**
     * Reads "RANGE:" followed by start-end; for example, "RANGE: 100-199" gives rangeStart 100 and
     * rangeEnd 199. The end is everything after the first dash up to the end of the text, so
     * parsing succeeds only when the range comes last. Without the marker or the dash, the fields
     * stay unchanged.
     */
    public void getRange(String url, ResponseInfo ri) {
        if (url == null) {
            return;
        }
        int index2 = url.indexOf("RANGE:", 0);
        if (index2 == -1) {
            return;
        }

        String range = url.substring(index2 + "RANGE:".length());
        int index3 = range.indexOf("-");
        if (index3 == -1) {
            return;
        }

        ri.rangeStart = Long.valueOf(range.substring(0, index3).trim());
        ri.rangeEnd = Long.valueOf(range.substring(index3 + 1).trim());
    }

    /**
     * Returns the text from just after the first occurrence of key up to the next "&", or up to
     * the next space if no "&" follows. Returns null if no end is found or if key has fewer than
     * two characters; only whitespace is trimmed from the value.
     */
    public String getValueByKey(String url, String key) {
        String value = null;
        if (url == null || key == null || key.length() <= 1) {
            return value;
        }
        int index = url.indexOf(key, 0);
        if (index == -1) {
            return value;
        }
        // 值以 "&" 或空格结束
        int index2 = url.indexOf("&", index + key.length());
        if (index2 == -1) {
            index2 = url.indexOf(" ", index + key.length());
        }

        if (index2 != -1) {
            value = url.substring(index + key.length(), index2).trim();
        }

        return value;
    }




    @Override
    public ResponseInfo processBody(String sessionId, byte[] data) {
        ResponseInfo ret = null;
        if (data != null) {

            parseXml(sessionId, data);

        }
        return ret;
    }

    /**
     * Returns null when loading fails; the exception is only printed.
     */
    private XMLInfo parseXml(String sessionId, byte[] data) {
        XMLInfo xmlInfo = null;
        NXMLParser parser = new NXMLParser(sessionId);
        XMLLoader loader = new XMLLoader(parser);
        try {
            xmlInfo = (XMLInfo) loader.parse(new ByteArrayInputStream(
                    data));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlInfo;
    }

}
