/*
 * Handles packets on the pairing channel. processBody parses the body with a fresh NXMLParser, and
 * dispatch turns the result into numbered messages for the Android Handler. For request types,
 * dispatch also builds a reply (a response header followed by XML), which goes back to the
 * listener through ResponseInfo to be written. processHeader returns null, so the header plays no
 * part in the result.
 */
package com.cyvolio.fastpass.transit;

import android.os.Handler;

import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class PairHandler implements IPacketHandler {
	public static final String TAG = "pairhandler";
	public Handler mTRMHandler;
	private String mTaskSession;// 任务的sessionid

	PairHandler(Handler handler) {
		mTRMHandler = handler;
	}
	
	/**
	 * A new parser is made for each packet because NXMLParser accumulates state. A parse failure
	 * is printed and gives null, which dispatch treats as nothing to do.
	 */
	private NXMLParser.XMLInfo parseXml(String pSessionId, byte[] data) {
		
		NXMLParser parser = new NXMLParser(pSessionId);
		XMLLoader mLoader = new XMLLoader(parser);
		NXMLParser.XMLInfo rxml = null;
		try {
			rxml = (NXMLParser.XMLInfo) mLoader.parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return rxml;
		
	}



	/**
	 * Posts what and obj to the Handler's thread through obtainMessage and sendToTarget.
	 */
	private void sendMessage(int what, Object obj) {
		UtilAndroid.log("TransitLog",
				"【pairhandler】 【send msg】:" + what);
		mTRMHandler.obtainMessage(what, obj).sendToTarget();
	}
	
	/**
	 * Returns the full reply packet, or null when nothing should be sent back: a null XMLInfo,
	 * match_pair_resq, or an unrecognised type.
	 */
	public String dispatch(String pSessionId,NXMLParser.XMLInfo xmlInfo) throws UnsupportedEncodingException {
		String type;
		String seq;
		String packetResponse=null;
		
		if (xmlInfo != null) {
			type = xmlInfo.cmd.type;
			seq = xmlInfo.cmd.seq;

			UtilAndroid.log("TransitLog", "【pairhandler】 【dispatch】:" + type );

			// The device id is sent first as a string with code 5005. The pair list goes out under
			// 5001 only when the count is positive.
			if ("match_pair_resq".equals(type)) {

                sendMessage(5005,	String.valueOf(xmlInfo.dev.id));
				if (xmlInfo.devicesNum > 0) {
					sendMessage(5001, xmlInfo.pairDevs);
					UtilAndroid.log("TransitLog","++++【PairHandler】response dev to trm,session:+" + pSessionId);
				}
			} else if ("push_dev_list_req".equals(type)) {          
				if (xmlInfo.devicesNum > 0) {
					sendMessage(5000, xmlInfo.pairDevs);
					UtilAndroid.log("TransitLog","++++【PairHandler】push dev to trm,session:+" + pSessionId);
				}
				
				String xmlStr=CommandXMLBuilder.buildPushDevListResp(0 , "fastboat");
				// The length passed to the header is counted in UTF-8 bytes, not chars, to match
				// the byte-wise body read on the other side. For example, "a" plus one three-byte
				// character gives 4.
				String header = CommandXMLBuilder.buildResponseHeader(xmlStr.getBytes("UTF-8").length,"pair-server");
				packetResponse=header+xmlStr;
			}else if("push_file_list_recver_req".equals(type)) {
				String xmlStr = CommandXMLBuilder.buildPushFileListRecverResp(seq, String.valueOf(0), "msg-push_file_list_recver_resq", String.valueOf(xmlInfo.dev.id));
				String header = CommandXMLBuilder.buildResponseHeader(xmlStr.getBytes("UTF-8").length,"pair-server");
				packetResponse=header+xmlStr;
			}else if("return_succ_sender_req".equals(type)){
                // The message is sent and postFile is started before this method returns the
                // reply, so the upload begins before the listener writes the response.
                sendMessage(5003, xmlInfo);
				String xmlStr = CommandXMLBuilder.buildReturnSuccResp("return_succ_sender_resq", seq, String.valueOf(0), "msg-return_succ_sender_resq");
				String header = CommandXMLBuilder.buildResponseHeader(xmlStr.getBytes("UTF-8").length,"pair-server");
				packetResponse=header+xmlStr;
				TransitManager.getInstance().postFile("203.0.113.10",10060,xmlInfo.uploadUrl,pSessionId);
			}else if("return_succ_recver_req".equals(type)){
                sendMessage(5004, xmlInfo);
				String xmlStr = CommandXMLBuilder.buildReturnSuccResp("return_succ_recver_resq", seq, String.valueOf(0), "msg-return_succ_recver_resq");
				String header = CommandXMLBuilder.buildResponseHeader(xmlStr.getBytes("UTF-8").length,"pair-server");
				packetResponse=header+xmlStr;
				TransitManager.getInstance().downloadFile(xmlInfo.transFiles,pSessionId);
			}
		}
		return packetResponse;
	}

	@Override
	public NSocketListener.ResponseInfo processHeader(String pSessionId, String header) {

		return null;
	}

	/**
	 * A null body gives null. An exception from dispatch is printed and also gives null, so the
	 * listener writes nothing back.
	 */
	@Override
	public NSocketListener.ResponseInfo processBody(String pSessionId, byte[] body) {
		NSocketListener.ResponseInfo responseInfo=null;
		NXMLParser.XMLInfo xr = null;

		if (body != null) {
			xr = parseXml(pSessionId, body);
			
			try {
				String packet = dispatch(pSessionId, xr);
				if(packet!=null){
					responseInfo=new NSocketListener.ResponseInfo();
					responseInfo.packetToResponse=packet;
				}
				UtilAndroid.log("pairhandler", "to response:"+packet);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return responseInfo;

	}

}
