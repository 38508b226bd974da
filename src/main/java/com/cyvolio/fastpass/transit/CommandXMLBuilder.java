/*
 * Produces the text of outgoing messages in the transit protocol and puts it on the wire. The
 * header builders assemble HTTP/1.1 request or response headers line by line, each line ending in
 * CRLF and the block closed by an empty line. The XML builders use an Android XmlSerializer to
 * write one Fastboat element holding one Command element, append CRLF, and return null if
 * serialization throws. writePacket hands any of these strings to a single background thread,
 * which encodes it as UTF-8 and writes it to a socket channel, so callers neither wait for the
 * write nor see its errors.
 */
package com.cyvolio.fastpass.transit;

import android.util.Xml;

import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlSerializer;

public class CommandXMLBuilder {
    /**
     * Shared formatter for the Date line of buildResponseHeader; the pattern has no zone field, so
     * it prints local time.
     */
    private static SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // One writer thread, so packets go out in the order they were written.
    private static final ExecutorService sPacketWriter = Executors.newSingleThreadExecutor();
    /**
     * 生成http请求头
     * @return
     */
    public static String buildRequsetHeader(int fileSize) {
        // Builds a POST header for the fastboat_interface path. Content-Length is fileSize taken
        // verbatim, so the caller must pass the exact byte count of the body it sends next. The
        // gzip Content-Encoding line is only declared; nothing in this method compresses data.
        StringBuffer stringBuffer = new StringBuffer();
        // 包含请求行和请求协议信息
        stringBuffer
                .append("POST " + "/fastboat_interface" + " HTTP/1.1\r\n");
        stringBuffer.append("Content-Type: application/octet-stream"
                + "\r\n");
        stringBuffer.append("Connection: Keep-Alive" + "\r\n");
        stringBuffer.append("Accept: */*" + "\r\n");
        stringBuffer.append("Accept-Encoding: gzip" + "\r\n");
        stringBuffer.append("Content-Encoding: gzip" + "\r\n");
        stringBuffer.append("User-Agent: Mozilla/4.0" + "\r\n");
        stringBuffer.append("Host:" + "203.0.113.1" + "\r\n");
        // http信息头
        stringBuffer.append("Content-Length: " + String.valueOf(fileSize)
                + "\r\n");
        // 请求头部和报文之间有个空行
        stringBuffer.append("\r\n");
        return stringBuffer.toString();
    }
    
    /**
     * Reply header for one byte range of a download, built from a ResponseInfo that
     * DataHandler.processHeader filled in. The Cookie line echoes the sender device id, session id
     * and file id back to the peer. Content-Length treats rangeStart and rangeEnd as inclusive:
     * rangeStart 100 and rangeEnd 199 give 199 - 100 + 1 = 100 bytes.
     */
    public static String buildFileRangeRespHeader(NSocketListener.ResponseInfo info) {
    	StringBuffer dataSeverReq = new StringBuffer();
        dataSeverReq.append("HTTP/1.1 200 OK\r\n");
        dataSeverReq.append("Date: date\r\n");
        dataSeverReq.append(String.format("Cookie: dev_id=%s;session_id=%s;file_id=%s;range_hash=%s\r\n", 
        		info.senderDevId, info.sessionId, info.fileId, "hash"));
        dataSeverReq.append("Content-Type: application/octet-stream\r\n");
        dataSeverReq.append(String.format("Range: bytes %d-%d/%d\r\n", info.rangeStart, info.rangeEnd, 200));
        dataSeverReq.append(String.format("Content-Length: %d\r\n", info.rangeEnd - info.rangeStart + 1));
        dataSeverReq.append("\r\n");
        return dataSeverReq.toString();
    }
    
    /**
     * 生成http响应头
     * @return
     */
    public static String buildResponseHeader(int fileSize, String server) {
        // Header for a body of fileSize bytes; the Server line carries the caller's string
        // unchanged, and the Date line is the current time from sdf.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("HTTP/1.1 200 OK\r\n");
        stringBuffer.append("Date:" + sdf.format(new Date()) + "\r\n");
        stringBuffer.append("Server:" + server + "\r\n");
        stringBuffer.append("Content-Encoding: gzip" + "\r\n");
        stringBuffer.append("Content-Length: " + String.valueOf(fileSize)
                + "\r\n");
        stringBuffer.append("Connection: Keep-Alive" + "\r\n");
        // The empty line ends the header block, so the body must follow directly after it.
        stringBuffer.append("\r\n");
        return stringBuffer.toString();
    }

    /**
     * A bare GET request line followed at once by the empty line, so the request has no header
     * fields; url is inserted as given, with no encoding.
     */
    public static String buildConnectDataSeverReq(String url) {
    	StringBuffer dataSeverReq = new StringBuffer();
        dataSeverReq.append("GET " + url + " HTTP/1.1\r\n\r\n");
        return dataSeverReq.toString();
    }

    /**
     * 写数据报
     * 
     * @param packet
     */
    public static void writePacket(final SocketChannel channel,
            final String packet) {
        // The task runs later on sPacketWriter, so this method returns before anything is written.
        // An IOException is only printed, and the caller gets no signal that the packet was lost.
        sPacketWriter.execute(new Runnable() {
            @Override
            public void run() {
                Charset cs = Charset.forName("UTF-8");
                try {
                    channel.write(cs.encode(packet));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Logged after the write attempt, including when that attempt failed.
                UtilAndroid.log("TransitLog", "【commandxmlbuilder】 【write p】:"
                        + packet);
            }
        });
        
    }

    /**
     * Plain value holder for buildMatchPairReq. Each field becomes one attribute of the Request
     * element, the numeric ones through String.valueOf, so lng 116.4 is written as "116.4".
     */
    public static class MatchPairReqInfo {
        public String devName;
        public double lng;
        public double lat;
        public double acc;
        public String peerId;
        public String clientVer;
        public String devModel;
        public int devId;
        public int ability;
    }

    /**
     * Writes a match_pair_req command with the fixed SEQ_MATCH_PAIR_REQ value. The nesting is
     * Fastboat (version 1.0), then Command (type, seq), then a Request element with no children
     * that carries all device and location attributes.
     */
    public static String buildMatchPairReq(MatchPairReqInfo info) {
        String retVal = null;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // startDocument emits the utf-8 XML declaration; endDocument must come after the last
            // endTag so the serializer flushes everything into writer before toString reads it.
            serializer.startDocument("utf-8", null);
            serializer.startTag("", CommandInfo.NODE_FASTBOAT);
            serializer.attribute("", CommandInfo.ATTR_VERSION, "1.0");

            serializer.startTag("", CommandInfo.NODE_COMMAND);
            serializer.attribute("", CommandInfo.ATTR_TYPE,
                    CommandInfo.COMMAND_MATCH_PAIR_REQ);
            serializer.attribute("", CommandInfo.ATTR_SEQ,
                    CommandInfo.SEQ_MATCH_PAIR_REQ);

            serializer.startTag("", CommandInfo.NODE_REQUEST);
            serializer.attribute("", CommandInfo.ATTR_DEV_NAME, info.devName);
            serializer.attribute("", CommandInfo.ATTR_LNG,
                    String.valueOf(info.lng));
            serializer.attribute("", CommandInfo.ATTR_LAT,
                    String.valueOf(info.lat));
            serializer.attribute("", CommandInfo.ATTR_ACC,
                    String.valueOf(info.acc));
            serializer.attribute("", CommandInfo.ATTR_PEERID, info.peerId);
            serializer.attribute("", CommandInfo.ATTR_CLIENT_VER,
                    info.clientVer);
            serializer.attribute("", CommandInfo.ATTR_DEV_MODEL,
                    info.devModel);
            serializer.attribute("", CommandInfo.ATTR_ABILITY,
                    String.valueOf(info.ability));
            serializer.attribute("", CommandInfo.ATTR_DEV_ID,
                    String.valueOf(info.devId));
            serializer.endTag("", CommandInfo.NODE_REQUEST);

            serializer.endTag("", CommandInfo.NODE_COMMAND);
            serializer.endTag("", CommandInfo.NODE_FASTBOAT);

            serializer.endDocument();

            // Each XML builder appends CRLF after the document, so a successful result ends in
            // \r\n.
            retVal = writer.toString() + "\r\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns null without building anything when files is empty or recvDevId is null. A null
     * files list throws NullPointerException from the size check before the id is tested.
     */
    public static String buildSelectReceiverFileReq(String recvDevId,
            List<File> files) {
        String retVal = null;
        if (files.size() < 1 || recvDevId == null) {
            return null;
        }

        int fileCount = files.size();

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag("", CommandInfo.NODE_FASTBOAT);
            serializer.attribute("", CommandInfo.ATTR_VERSION, "1.0");

            serializer.startTag("", CommandInfo.NODE_COMMAND);
            serializer.attribute("", CommandInfo.ATTR_TYPE,
                    CommandInfo.COMMAND_SELECT_RECVER_FILE_REQ);
            serializer.attribute("", CommandInfo.ATTR_SEQ,
                    CommandInfo.SEQ_SELECT_RECVER_FILE_REQ);

            serializer.startTag("", CommandInfo.NODE_REQUEST);
            serializer
                    .attribute("", CommandInfo.ATTR_RECV_DEV_ID, recvDevId);
            // file_elem_num equals the number of file_elem children written below, because both
            // come from the same list.
            serializer.attribute("", CommandInfo.ATTR_FILE_ELEM_NUM,
                    String.valueOf(fileCount));
            // One file_elem child per file, in list order. Each has an empty file_id, the file
            // name without its directory, and the size from File.length, which is 0 for a file
            // that does not exist.
            for (File file : files) {
                serializer.startTag("", CommandInfo.ATTR_FILE_ELEM);
                serializer.attribute("", CommandInfo.ATTR_FILE_ID, "");
                serializer.attribute("", CommandInfo.ATTR_FILE_NAME,
                        String.valueOf(file.getName()));
                serializer.attribute("", CommandInfo.ATTR_FILE_SIZE,
                        String.valueOf(file.length()));
                serializer.endTag("", CommandInfo.ATTR_FILE_ELEM);
            }
            serializer.endTag("", CommandInfo.NODE_REQUEST);

            serializer.endTag("", CommandInfo.NODE_COMMAND);
            serializer.endTag("", CommandInfo.NODE_FASTBOAT);

            serializer.endDocument();

            retVal = writer.toString() + "\r\n";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Reply to push_file_list_recver_req. seq, status and message go on the Command element as
     * passed, so seq is the caller's value rather than a constant, and a Response child carries
     * sendDevId.
     */
    public static String buildPushFileListRecverResp(String seq, String status,
            String message, String sendDevId) {
        String retVal = null;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag("", CommandInfo.NODE_FASTBOAT);
            serializer.attribute("", CommandInfo.ATTR_VERSION, "1.0");

            serializer.startTag("", CommandInfo.NODE_COMMAND);
            serializer.attribute("", CommandInfo.ATTR_TYPE,
                    CommandInfo.COMMAND_PUSH_FILE_LIST_RECVER_RESP);
            serializer.attribute("", CommandInfo.ATTR_SEQ, seq);
            serializer.attribute("", CommandInfo.ATTR_STATUS, status);
            serializer.attribute("", CommandInfo.ATTR_MESSAGE, message);

            serializer.startTag("", CommandInfo.NODE_RESPONSE);
            serializer
                    .attribute("", CommandInfo.ATTR_SEND_DEV_ID, sendDevId);
            serializer.endTag("", CommandInfo.NODE_RESPONSE);

            serializer.endTag("", CommandInfo.NODE_COMMAND);
            serializer.endTag("", CommandInfo.NODE_FASTBOAT);

            serializer.endDocument();

            retVal = writer.toString() + "\r\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Writes a push_dev_list_resq Command with no child element; seq and message are the literals
     * below.
     */
    public static String buildPushDevListResp(int status, String type) {
        String retVal = null;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag("", CommandInfo.NODE_FASTBOAT);
            serializer.attribute("", CommandInfo.ATTR_VERSION, "1.0");

            serializer.startTag("", CommandInfo.NODE_COMMAND);
            serializer.attribute("", CommandInfo.ATTR_TYPE,
                    CommandInfo.COMMAND_PUSH_DEV_LIST_RESP);
            serializer.attribute("", CommandInfo.ATTR_SEQ, "15166");
            serializer.attribute("", CommandInfo.ATTR_MESSAGE, "");

            serializer.endTag("", CommandInfo.NODE_COMMAND);
            serializer.endTag("", CommandInfo.NODE_FASTBOAT);

            serializer.endDocument();

            retVal = writer.toString() + "\r\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }
    
    /**
     * Generic status reply. type is written as given, so the caller chooses the command name; like
     * buildPushDevListResp, the Command element has no Request or Response child.
     */
    public static String buildReturnSuccResp(String type, String seq, String status, String message) {
        String retVal = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.startTag("", CommandInfo.NODE_FASTBOAT);
            serializer.attribute("", CommandInfo.ATTR_VERSION, "1.0");

            serializer.startTag("", CommandInfo.NODE_COMMAND);
            serializer.attribute("", CommandInfo.ATTR_TYPE, type);
            serializer.attribute("", CommandInfo.ATTR_SEQ, seq);
            serializer.attribute("", CommandInfo.ATTR_STATUS, status);
            serializer.attribute("", CommandInfo.ATTR_MESSAGE, message);

            serializer.endTag("", CommandInfo.NODE_COMMAND);
            serializer.endTag("", CommandInfo.NODE_FASTBOAT);

            serializer.endDocument();

            retVal = writer.toString() + "\r\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }
}
