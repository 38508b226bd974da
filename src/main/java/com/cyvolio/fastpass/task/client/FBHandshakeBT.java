/*
 * Performs the upload handshake over Bluetooth. run stops the local BT server, opens a socket to
 * the host's MAC, sends an HTTP-style POST carrying the XML file list and reads back the response
 * headers. The response cookie updates the host's peer id and device name, and the status code
 * becomes the result posted through notifyResult. run reports only RESULT_ACCEPT, RESULT_REJECT or
 * FAIL_EXCEPTION, and it resets the shared BTConnection on every outcome except acceptance.
 */
package com.cyvolio.fastpass.task.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.cyvolio.fastpass.fb.bt.BTConnection;
import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.bt.BTRequest;
import com.cyvolio.fastpass.fb.bt.BTResponse;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.server.CmdSendFileReqParser;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FBHandshakeBT extends FBHandshake {

    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private static final String TAG = "FBHandshakeBT";

    public FBHandshakeBT(HostInfo hostInfo, List<FilesReqInfo.FileInfo> fileInfoList,
            int stype, Handler handler, int msgID) {
        super(hostInfo, fileInfoList, stype, handler, msgID);

    }

    /**
     * Reads one byte at a time until the blank line that ends the headers, or until the stream
     * ends; the body is not read. An IOException gives null, which run reports as FAIL_EXCEPTION.
     */
    private BTResponse readResponseCode() {
        BTResponse hresponse = null;
        byte[] data = new byte[1];
        try {
            StringBuffer bf = new StringBuffer();
            while (mInputStream.read(data) != -1) {
                bf.append(new String(data));
                String s = bf.toString();
                if (s.endsWith("\r\n\r\n")) {
                    break;
                }
            }
            String response = bf.toString();
            hresponse = BTResponse.parser(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hresponse;
    }

    /**
     * A failed write is only printed, and run still goes on to read a response.
     */
    private void write(byte[] buffer) {
        try {
            mOutputStream.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the socket from another thread makes a pending read or write throw, and run then
     * reports FAIL_EXCEPTION.
     */
    public void cancel() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void run() {
        UtilAndroid.log(TAG, "run begain");
        BTManager.getInstance().stopBTServer();
        try {
            String mac = this.mHostInfo.getBtAddress();
            BluetoothDevice device = BTManager.getInstance()
                    .getBluetoothDeviceByMac(mac);

            mSocket = BTConnection.getInstance().connect(device);
            if (mSocket == null) {
                BTConnection.getInstance().reSet();
                notifyResult(FAIL_EXCEPTION);
                UtilAndroid.loge(TAG, "run con't open BTSocket");
                return;
            }

            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();

            String entity = CmdSendFileReqParser.buildXmlOfHandshake(
                    mFileInfoList, mSourceType);
            if (entity != null) {
                /** 创建http请求 */
                BTRequest request = new BTRequest();

                request.setMethod("POST");
                request.setTarget("/xl_server_info?cmd");
                // The length counts UTF-8 bytes, not characters, so a name holding "é" adds 2.
                request.setContentLength(entity.getBytes("UTF-8").length + "");
                request.setContentType("application/xml");
                request.setCookie(ServerInfo.getInstance().getCookiesString());

                // The request headers go out first, followed by the XML body.
                write(request.toString().getBytes());
                write(entity.getBytes("UTF-8"));
            }
            // The response is read even when no entity was built and nothing was sent.
            BTResponse resHeader = this.readResponseCode();
            if(resHeader!=null){
                String cookie = resHeader.getCookie();
                String peerId = HostInfo.getValueByKey(cookie, "peer_id=");
                String deviceName = HostInfo.getValueByKey(cookie, "device_name=");
                if (deviceName != null && deviceName.length() > 0) {
                    // The device name arrives base64-encoded in the cookie.
                    deviceName = Util.base64Decode(deviceName);
                    mHostInfo.setDeviceName(deviceName);
                }
                mHostInfo.setPeerId(peerId);
                // mHostInfo is replaced by the instance HostManager returns, so later reads,
                // including the manager's peer id update, see that object.
                mHostInfo = HostManager.getInstance()
                        .getHostInfoByHostInfo(mHostInfo);
                
                
                int iresponseCode = resHeader.getStatusCode();
                int result;
                // 200 means accept and 400 means reject; any other status is treated as an
                // exception.
                switch (iresponseCode) {
                case 200:
                    result = RESULT_ACCEPT;
                    break;
                case 400:
                    result = RESULT_REJECT;
                    break;
                default:
                    result = FAIL_EXCEPTION;
                    break;
                }
                // Only an accepted handshake leaves the Bluetooth connection as it is.
                if (iresponseCode != 200) {
                    BTConnection.getInstance().reSet();
                }
                notifyResult(result);
                UtilAndroid.loge(TAG, "run responseCode:" + iresponseCode);
                return;
            }else{
                BTConnection.getInstance().reSet();
                notifyResult(FAIL_EXCEPTION);
                UtilAndroid.loge(TAG, "run can not connect socket");
            }
        } catch (Exception e) {
            BTConnection.getInstance().reSet();
            notifyResult(FAIL_EXCEPTION);
            UtilAndroid.loge(TAG, "run Exception" + e.getMessage());
        }

    }

}
