/*
 * Runs the pairing listener thread. It waits on the shared pair selector, reads one packet from
 * each readable socket, and passes the packet to a PairHandler bound to the given Android Handler.
 * A packet is a CR/LF-terminated header, then a body of Content-Length bytes. Any reply the
 * handler builds is written straight back on the same channel. The loop ends when select returns
 * zero, when the quit flag is seen on a ready key, or when the selector itself throws.
 */
package com.cyvolio.fastpass.transit;

import android.os.Handler;

import com.cyvolio.fastpass.utils.UtilAndroid;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NPairSocketListener extends NSocketListener {
	private static final String TAG = "NPairSocketListener";
	private Handler mTransitHandler;

	
	/**
	 * The handler must be stored before initProcesser runs, because the PairHandler is built from
	 * mTransitHandler.
	 */
	public NPairSocketListener(Handler handler) {
		this.setName("NPairSocketListener");
		mTransitHandler = handler;
		initSelector();
		initProcesser();
	}
	
	
	@Override
	public void initProcesser() {
	     mProcesser = new PairHandler(mTransitHandler);
	}

	@Override
	public void initSelector() {
		 mSelector = PairSelector.getInstance();
	}

	@Override
	public void run() {
		try {
			while (mSelector.select() > 0) {
				// The selected keys are iterated over a copy so that removing each key from the
				// live selected-key set inside the loop does not disturb the iteration.
				Set<SelectionKey> keySet = new HashSet<SelectionKey>(mSelector.selectedKeys());
				Iterator<SelectionKey> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					SelectionKey key = iterator.next();
					// Removing the key means select reports it again only when the channel becomes
					// ready anew.
					mSelector.selectedKeys().remove(key);
					if (key.isValid()) {
						try {
						SocketChannel sc = (SocketChannel) key.channel();
						
						// The quit flag is only checked when some key is ready. A wakeup from
						// quit() with nothing ready makes select return 0, which also ends the
						// outer loop.
						if(isQuit) {
							key.interestOps(0);
							sc.close();
							key.cancel();
							return;
						}
						
						// The key's attachment is cast to String and used as the session id for
						// both handler calls.
						String sessionId = (String) key.attachment();
						if (key.isReadable()) {
							
							String header = readHeader(sc);
							UtilAndroid.log(TAG, "packet header:"+header);

							// readHeader gives null when the stream ended or a read failed, so the
							// channel is closed and its key dropped.
							if (header == null) {
								sc.close();
								key.cancel();
								continue;
							}

							mProcesser.processHeader(sessionId, header);
							
							int contentlen = getContentlen(header);
							byte[] databuf;
							String body=null;
							
							if(contentlen!=0) {
								databuf = readLenData(contentlen, sc);
								body= new String(databuf);
								// Anything after the last '>' is cut off, so "<a/>xy" becomes
								// "<a/>", and the parser sees only up to the closing tag.
								if(body!=null && body.lastIndexOf(">")!=-1) {
									   body=body.substring(0,  body.lastIndexOf(">")+1);
								}
								UtilAndroid.log("TransitLog", "【nsocketlistener】 【receive】 body:"+body);
								UtilAndroid.log("TransitLog", "++++【NPairSocketListener】sc num:"+keySet.size());
								ResponseInfo response = mProcesser.processBody(sessionId, body.getBytes());
						
								if(response !=null && response.packetToResponse!=null) {
									UtilAndroid.log("TransitLog", "【nsocketlistener】 【to response】:" + response.packetToResponse);
									sc.write(charset.encode(response.packetToResponse));
								}
							}
							
							// The key is re-armed for read and write interest after each handled
							// packet, whether or not a body was read.
							key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
						}
						} catch (Exception e) {
							e.printStackTrace();
							key.cancel();
							try {
								key.channel().close();
							} catch (java.io.IOException ignored) {
							}
						}
						
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
