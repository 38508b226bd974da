/*
 * Runs a thread that serves file byte ranges to peers through the shared data Selector. For each
 * readable channel it reads a header and lets DataHandler turn it into a ResponseInfo. For a
 * download request, it queues the range reply header through CommandXMLBuilder.writePacket, then
 * streams the file bytes directly from this thread with postData. A header that announces a body
 * is followed by reading and parsing that body, and transfer status and progress go to the
 * matching ATask from TransitManager.
 */
package com.cyvolio.fastpass.transit;

import android.os.Handler;

import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashSet;

public class NDataSocketListener extends NSocketListener {
    private static final String TAG = "NDataSocketListener";
    private Handler mTRMHandler;

    /**
     * mTRMHandler must be set before initProcesser runs, because initProcesser passes it to the
     * new DataHandler.
     */
    NDataSocketListener(Handler handler) {
        setName(TAG);
        mTRMHandler = handler;
        initSelector();
        initProcesser();
    }

    @Override
    public void initSelector() {
        mSelector = DataSelector.getInstance();
    }

    @Override
    public void initProcesser() {
        mProcesser = new DataHandler(mTRMHandler);
    }

    /**
     * Only queues the header; the actual write happens later on the CommandXMLBuilder writer
     * thread.
     */
    public void postDataRangeRespHeader(SocketChannel socketChannel, 
    		ResponseInfo responseInfo) {
        String dataSeverReq = CommandXMLBuilder.buildFileRangeRespHeader(responseInfo);
        if (dataSeverReq != null && socketChannel != null) {
            try {
                CommandXMLBuilder.writePacket(socketChannel, dataSeverReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Finds the session's task whose local path equals path; with no match it returns at once and
     * sends nothing. Otherwise the task moves to RUNNING, and to FAILED if the file is shorter
     * than rangeStart or any exception occurs.
     */
    public void postData(SocketChannel socketChannel, String path, long rangeStart, long rangeEnd, String sessionId) {
        ATask task = null;
        for (ATask t : TransitManager.getInstance().getSessionTaskList(
                sessionId)) {
            if (t.getTaskInfo().mfileLocPath.equals(path)) {
                task = t;
                break;
            }
        }
        if (task != null) {
            // 2: 传输中
            task.updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
        } else {
            return;
        }
        String filePath = path;
        RandomAccessFile imgFile = null;

        try {
            imgFile = new RandomAccessFile(new File(filePath), "r");
            if (imgFile.length() < rangeStart) {
                // 5: 失败
                task.updateStatus(TaskInfo.FAILED, Configs.ERROR_UNKNOW);
                return;
            }
            imgFile.seek(rangeStart);

            // A one-byte buffer, so each loop pass reads, writes and reports progress for a single
            // byte.
            byte[] buf = new byte[1];
            long offset = 0;

            int numRead;
            while ((numRead = imgFile.read(buf)) != -1) {
                offset += numRead;
                ByteBuffer out = ByteBuffer.wrap(buf, 0, numRead);
                // A channel write may accept fewer bytes than offered, so it repeats until the
                // buffer is drained.
                while (out.hasRemaining()) {
                    socketChannel.write(out);
                }
                // Progress counts the bytes sent since rangeStart, not the file position, cast to
                // int.
                task.getTaskInfo().mtransferredSize = (int) offset;
                task.getTaskInfo().calcProgress();
                // Stops once rangeStart + offset reaches rangeEnd, or earlier at end of file;
                // rangeStart 100 and rangeEnd 110 end the loop after 10 bytes.
                if (rangeStart + offset >= rangeEnd) {
                	break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            task.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
        } finally {
            try {
                if (imgFile != null) {
                    imgFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the first task in senderId's session list whose local path equals fileLocPath, or
     * null if there is none; this is the same lookup as the loop at the start of postData.
     */
    public ATask getTask(String senderId, String fileLocPath) {
        ATask task = null;
        for (ATask t : TransitManager.getInstance()
                .getSessionTaskList(senderId)) {
            if (t.getTaskInfo().mfileLocPath.equals(fileLocPath)) {
                task = t;
                break;
            }
        }
        return task;
    }
    
    @Override
    public void run() {
        try {
            // select never returns a negative count, so the loop ends only through isQuit or an
            // exception that reaches the outer catch.
            while (mSelector.select() >= 0) {
                if (isQuit) {
                    break;
                }
                // Iterates over a copy so that keys can be removed from the live selected-key set
                // inside the loop.
                HashSet<SelectionKey> keySet = new HashSet<SelectionKey>(
                        mSelector.selectedKeys());
                for (SelectionKey key : keySet) {
                    mSelector.selectedKeys().remove(key);
                    SocketChannel sc = null;
                    try {
                    if (key.isValid()) {
                        // The key's attachment is the session id; it is used for both the
                        // processor calls and the TransitManager lookups.
                        String sessionId = (String) key.attachment();
                        if (key.isReadable()) {
                            sc = (SocketChannel) key.channel();
                            String header = readHeader(sc);
                            UtilAndroid.log("NDataSocketListener", "packet header:" + header);
                            if (header == null) {
                                sc.close();
                                key.cancel();
                                continue;
                            }
                            ResponseInfo info = mProcesser.processHeader(sessionId, header);
                            if (info != null) {
                            	postDataRangeRespHeader(sc, info);
                            	// info.fileId comes upper-cased from DataHandler, so senderFileMap
                            	// is looked up with that form. A missing entry throws, and the
                            	// catch below closes the channel.
                            	postData(sc, TransitManager.getInstance().getSessionContext(sessionId)
                            			.senderFileMap.get(info.fileId).getPath(), 
                            			info.rangeStart, info.rangeEnd, sessionId);
                            }
                            // A content length of 0 means no body; otherwise exactly that many
                            // bytes are read next.
                            int dataLength = getContentlen(header);
                            if (dataLength != 0) {
                                // 接下来收数据体
                                byte[] data = readLenData(dataLength, sc);
                                // Decoded with the platform default charset. Everything after the
                                // last '>' is dropped, so only the XML up to its closing tag is
                                // parsed.
                                String xmlString = new String(data);
                                // 将截断点之后的部分全部截断
                                if (xmlString != null
                                        && xmlString.lastIndexOf(">") != -1) {
                                    xmlString = xmlString.substring(0,
                                            xmlString.lastIndexOf(">") + 1);
                                }
                                UtilAndroid
                                        .log("TransitLog",
                                                "【nsocketlistener】 【receive】 body:"
                                                        + xmlString);
                                ResponseInfo ret = mProcesser.processBody(
                                        sessionId, xmlString.getBytes());
                                if (ret != null && ret.packetToResponse != null) {
                                    UtilAndroid.log("TransitLog",
                                            "【nsocketlistener】 【to response】:" + ret.packetToResponse);
                                    sc.write(charset.encode(ret.packetToResponse));
                                }
                            }
                            // Sets the key's interest back to reading so the channel's next packet
                            // is picked up.
                            key.interestOps(SelectionKey.OP_READ);
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure on one connection cancels its key and closes its channel, and
                        // the loop goes on serving the other channels.
                        key.cancel();
                        try {
                            key.channel().close();
                        } catch (IOException ce) {
                            ce.printStackTrace();
                        }
                    }
                    
                }
            }
        
        
        } catch (Exception e) {
        	// An exception from select itself ends run, and with it this listener thread.
        	e.printStackTrace();
		}
        
    }


}
