/*
 * Base thread for non-blocking socket listeners. Subclasses supply the selector, the packet
 * handler and the run loop. The base supplies framing helpers for HTTP-like packets: readHeader
 * reads bytes until four CR/LF bytes in a row, getContentlen takes the body length from that
 * header, and readLenData reads that many body bytes. quit() sets a volatile flag and wakes the
 * selector so the run loop can stop.
 */
package com.cyvolio.fastpass.transit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public abstract class NSocketListener extends Thread{

	private static final String TAG = "NSocketListener";
    
	protected Selector mSelector;
	protected IPacketHandler mProcesser;
	protected Charset charset = Charset.forName("UTF-8");
	protected byte crlf13 = 13;
	protected byte crlf10 = 10;
	/**
	 * Volatile so the listener thread sees a quit() made from another thread.
	 */
	protected volatile boolean isQuit=false;

	public abstract void initProcesser ();
	public abstract void initSelector ();
	public abstract void run ();
	
	
	/**
	 * The header is uppercased so the field name matches in any case. For example,
	 * "content-length: 42\r\n" gives 42, and a header without the field gives 0. A non-numeric
	 * value makes Integer.parseInt throw, and so does a field with no CRLF after it, through
	 * substring.
	 */
	protected int getContentlen(String header) {
		
		int ret=0;
		String upcaseHeader = header.toUpperCase();
		
		int getStartPos = upcaseHeader.indexOf("CONTENT-LENGTH:");
		if (getStartPos != -1) {
			int getPoss = upcaseHeader.indexOf("\r\n", getStartPos);
			String lenstr = upcaseHeader.substring(getStartPos+ "CONTENT-LENGTH:".length(), getPoss).trim();
			ret=Integer.parseInt(lenstr);
		}
		
		return ret;
	}
	
	public void quit() {
		isQuit=true;
		if (mSelector != null) {
			// wakeup makes a select() that is blocked return, so the loop can act on the flag.
			mSelector.wakeup();
		}
	}

	
    /**
     * Returns the whole header, including its terminating CR/LF bytes, or null on end of stream or
     * IOException. CRLFtag counts consecutive CR or LF bytes and any other byte resets it to zero.
     * A read of zero bytes is retried at once.
     */
    protected String readHeader(SocketChannel ssc) {
		
		String header = null;
		StringBuffer headerBuff = new StringBuffer();
		ByteBuffer buf = ByteBuffer.wrap(new byte[1]);

		try {
			int CRLFtag = 0;
			int HTTPlen = 0;
			while (true) {
				int hasRead = ssc.read(buf);
				if (hasRead > 0) {
					ssc.read(buf);
					HTTPlen += hasRead;
					buf.flip();
					byte abyte[] = buf.array();
					if ((abyte[0] == crlf13)
							|| (abyte[0] == crlf10)) {
						CRLFtag++;
					} else {
						CRLFtag = 0;
					}
					headerBuff.append(new String(buf.array(), 0, 1));
					if (CRLFtag == 4) {
						break;
					}
				} else if (hasRead == -1) {
					// end of stream before a complete header
					return header;
				} else {
					continue;
				}
			}

			header = headerBuff.toString();

		} catch (IOException e) {

			System.out.println("Read Http Header Error!");
			 
		}

		return header;

	}
    

	/**
	 * Collects bytes until curRead reaches lenth or the stream ends. On IOException it returns
	 * whatever was gathered so far, and a length of zero or less gives an empty array.
	 */
	protected byte[] readLenData(int lenth, SocketChannel sc) {
		ByteBuffer buff = ByteBuffer.wrap(new byte[1]);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (lenth <= 0) {
			return data.toByteArray();
		}

		int curRead = 0;
		try {

			while (true) {

				int hasRead = sc.read(buff);

				if (hasRead > 0) {
					sc.read(buff);
					buff.flip();

					data.write(buff.array(), 0, 1);
					buff.clear();

					curRead += hasRead;

					if (curRead >= lenth) {
						break;
					}

				} else if (hasRead < 0) {
					break;
				}
			}

		} catch (IOException e) {
			System.out.println("Read readLenData Error!");

		}

		return data.toByteArray();

	}

  //会话信息
  public static class ResponseInfo {
		public String packetToResponse;
		public String sessionId;
		public String senderDevId;
		public String fileId;
		public String dataServerip;
		public String dataPort;
		
		/**
		 * -1 marks a range bound that has not been set.
		 */
		public long rangeStart = -1;
		public long rangeEnd = -1;
	
		public long downLoadRangeStart = -1;
		public long downLoadRangeEnd = -1;
		
		public int finish;
		
	}
    

}
