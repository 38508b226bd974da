/*
 * Serves one accepted Bluetooth socket with a small HTTP-like protocol on a worker thread that
 * start launches. The thread repeatedly reads a header ending in a blank line and parses it with
 * BTRequest. A GET sends a file, or an XML listing of a directory under the SD card root. A POST
 * to the server-info command reads an XML body and passes it to the task handler; any other POST
 * streams a file body to disk for a task the handler accepts. On a bad header, a rejection or an
 * exception the thread ends and asks BTManager to restart the listening server, unless an upload
 * has already finished.
 */
package com.cyvolio.fastpass.fb.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Xml;

import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.Configs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Runs a thread during a connection with a remote device that handles all
 * incoming and outgoing transmissions.
 */
public class BTHandler {
	private final String TAG = "BTHandler";
	private final Handler mHandler;
	private final BluetoothSocket mmSocket;
	private ConnectedThread mConnectedThread;
	/**
	 * Answers server-info commands and decides whether an incoming file POST gets a task; it must
	 * be set for any POST to be handled.
	 */
	private IFBBtTaskHandler mTaskHandler = null;

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Body bytes of the latest application/xml POST, filled by eatContent and read by run
		 * right after that call returns true.
		 */
		private byte[] mHandShakeXMLBuf;
		private StringBuffer mHandShakeXML;
		/**
		 * Set once an upload task is marked as succeeded or failed; after that, a lost connection
		 * no longer restarts the server.
		 */
		private boolean isFinish = false;
		
		/**
		 * If getting a stream throws, the matching field stays null, and the first read or write
		 * on it in run fails into run's catch.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			UtilAndroid.log(TAG, "create ConnectedThread");
			mSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				UtilAndroid.loge(TAG, "temp sockets not created" + e.getMessage());
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/**
		 * The status is always 400 Bad Request and the code argument is sent only as the text
		 * body; a code of 5 gives the body "5" with Content-Length 1.
		 */
		public void bulidBadResponse(int code) {
			BTResponse bbtResponse = new BTResponse();
			bbtResponse.setStatusCode(400);
			bbtResponse.setStatus("Bad Request");
			bbtResponse.setContentType("text/html");
			String errorCodeContent = String.valueOf(code);
			bbtResponse.setContentBody(errorCodeContent);
			bbtResponse.setContentLength(errorCodeContent.length());
			byte[] buffer = bbtResponse.toString().getBytes();
			this.write(buffer);
		}
		
		public void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				UtilAndroid.loge(TAG, "close() of connect socket failed" + e.getMessage());
			}
		}

		/**
		 * Reads the body that follows the header from the same input stream, so it must be called
		 * right after readHeaderContent. Returns true once the body is stored. Returns false if
		 * the content type is neither of the two handled types, if the target file already exists,
		 * or if a read fails; the last two cases also send a 400 response.
		 */
		public boolean eatContent(BTRequest btRequest ,ATask task) {
			if (btRequest.getContentType().equals("application/octet-stream")) {
				TaskInfo taskInfo = task.getTaskInfo();
				// When the name that Util.getValidNewFileName returns no longer ends with the
				// requested file name, the task info is switched to that path and name before the
				// file is created.
				String localFilePath = Util.getValidNewFileName(taskInfo.mfileLocPath);
				if (!localFilePath.endsWith(taskInfo.mfileName)) {
					taskInfo.mfileLocPath = localFilePath;
					taskInfo.mfileName = Util.getFileName(localFilePath);
				}
				File file = new File(taskInfo.mfileLocPath);
				if (file.exists()) {
					bulidBadResponse(Configs.ERROR_EXISTED);
				} else {
					try {
						byte[] buffer = new byte[1024];
						int length = 0;
						int value;
						String newFilePath = file.getPath();
						String newFilePathHead = newFilePath.substring(0, newFilePath.lastIndexOf("/") + 1);
						File head = new File(newFilePathHead);
						head.mkdirs();
						file.createNewFile();
						
						FileOutputStream fout = new FileOutputStream(file);
						try {
					    // A missing or non-numeric Content-Length makes parseInt throw, and run's
					    // catch turns that into a disconnect. Reading stops at end of stream or
					    // once the total reaches Content-Length: for a length of 2500, totals of
					    // 1024 and 2048 continue, and a total of 2500 stops the loop.
					    long contentLength = Integer.parseInt(btRequest.getContentLength());
						while ((value = mmInStream.read(buffer)) != -1) {
							length += value;
							UtilAndroid.log(TAG, "download file read file length:" + length);
					    	fout.write(buffer, 0, value);
					    	if (task != null) {
					    		// Progress is recalculated after every chunk from the running byte
					    		// total.
					    		task.getTaskInfo().mtransferredSize = length;
					    		task.getTaskInfo().calcProgress();
					    	}
					    	if (length >= contentLength) {
					    		break;
						    }
						}
						fout.flush();
						} finally {
							fout.close();
						}
					    return true;
					} catch (IOException e) {
						e.printStackTrace();
						bulidBadResponse(Configs.ERROR_CANCEL);
					}
				}
			} else if (btRequest.getContentType().equals("application/xml")) {
				// XML bodies are read one byte at a time, so the read stops exactly at
				// Content-Length and leaves the next request's header unread.
				byte[] buffer = new byte[1];
				int length = 0;
				int value;
				try {
					long contentLength = Integer.parseInt(btRequest.getContentLength());
					ByteArrayOutputStream mCache = new ByteArrayOutputStream();
					while ((value = mmInStream.read(buffer)) != -1) {
						length += value;
				    	mCache.write(buffer, 0, value);
				    	if (length >= contentLength) {
				    		break;
					    }
					}
					mHandShakeXMLBuf = mCache.toByteArray();
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					bulidBadResponse(Configs.ERROR_CANCEL);
				}
			}
			return false;
		}

		/**
		 * The target is resolved relative to the SD card directory and must still lie inside it
		 * once canonicalized, so a target such as /../x is answered as not found.
		 */
		private void handleDownLoad(BTRequest btRequest) {
			String fileName = btRequest.getTarget();
			File requestFile = new File(UtilAndroid.getSdcardDir(), fileName);
			if (!isInsideSdcard(requestFile)) {
				bulidBadResponse(Configs.ERROR_NOT_FOUND);
			} else if (!requestFile.exists()) {
				bulidBadResponse(Configs.ERROR_NOT_FOUND);
			} else if (!requestFile.canRead()) {
				bulidBadResponse(Configs.ERROR_FORBIDDEN);
			} else if (requestFile.isDirectory()) {
				UtilAndroid.log(TAG, "This file is DIRECTORY");
				String xml = buildXmlOfDirectory(requestFile, fileName);
				UtilAndroid.log(TAG, "XML : " + xml);
				if (xml != null) {
					BTResponse bbtResponse = new BTResponse();
					bbtResponse.setStatus("OK");
					bbtResponse.setStatusCode(200);
					bbtResponse.setContentType("text/html");
					// The length counts the XML's bytes in the default charset, the same encoding
					// that getBytes below applies to the whole response.
					bbtResponse.setContentLength(xml.getBytes().length);
					bbtResponse.setContentBody(xml);
					byte[] buffer = bbtResponse.toString().getBytes();
					this.write(buffer);
				} else {
					bulidBadResponse(Configs.ERROR_UNKNOW);
				}
			} else {
				// For a plain file only the header goes through write; the body is then copied in
				// 16 KB chunks straight to the output stream. An IOException here is only printed,
				// so run goes on to wait for the next request.
				BTResponse bbtResponse = new BTResponse();
				bbtResponse.setStatusCode(200);
				bbtResponse.setStatus("OK");
				long fileLenth = requestFile.length();
				bbtResponse.setContentLength(fileLenth);
				bbtResponse.setContentType("application/octet-stream");
				String response = bbtResponse.toString();
				try {
					byte[] buffer = response.getBytes();

					this.write(buffer);
					FileInputStream fin = new FileInputStream(requestFile);
					try {
					byte[] crap = new byte[16 * 1024];
					int count = 0;
					while ((count = fin.read(crap)) != -1) {
						mmOutStream.write(crap, 0, count);
					}
					mmOutStream.flush();
					} finally {
						fin.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Canonical paths resolve symlinks and .. segments first. Appending a separator to the
		 * base keeps a sibling such as /sdcard2 from passing as a path under /sdcard. Any
		 * IOException counts as outside.
		 */
		private boolean isInsideSdcard(File file) {
			try {
				String basePath = new File(String.valueOf(UtilAndroid.getSdcardDir())).getCanonicalPath();
				String filePath = file.getCanonicalPath();
				String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				return filePath.equals(basePath) || filePath.startsWith(prefix);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Sends 200 OK when the body was stored, otherwise a 400 carrying the unknown-error code.
		 */
		public void handleUpload(BTRequest btRequest, boolean result, ATask task) {
			if (result) {
				if (btRequest.getContentType().equals("application/octet-stream")) {
					UtilAndroid.log(TAG, "UPLOAD COMPLETED");
				}	
				BTResponse bbtResponse = new BTResponse();
				bbtResponse.setStatusCode(200);
				bbtResponse.setStatus("OK");
				bbtResponse.setContentType("text/html");
				byte[] buffer = bbtResponse.toString().getBytes();
				this.write(buffer);
			} else {
				bulidBadResponse(Configs.ERROR_UNKNOW);
			}
		}
		
		/**
		 * Reads one byte at a time until the text ends with CRLF CRLF, so no body byte is
		 * consumed. Returns null if the stream ends or a read fails first. Each byte is decoded on
		 * its own, so only single-byte characters come through intact.
		 */
		public String readHeaderContent() {
			byte[] buffer = new byte[1];
			StringBuffer headerContent;
			try {
				headerContent = new StringBuffer();
				while (mmInStream.read(buffer) != -1) {
					headerContent.append(new String(buffer));
					if (headerContent.toString().endsWith("\r\n\r\n")) {
						return headerContent.toString();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return null;
		}

		@Override
		public void run() {
			UtilAndroid.loge(TAG, "BEGIN mConnectedThread");
			// Each pass handles one request; the loop ends only through a return or the catch
			// below.
			while (true) {
				try {
					String headerContent = readHeaderContent();
					// A null header means the peer closed the stream or the read failed; a 400 is
					// still attempted before the socket is closed.
					if (headerContent == null) {
						UtilAndroid.log(TAG, "headerContent is null");
						UtilAndroid.log(TAG, "Bad Request!");
						bulidBadResponse(Configs.ERROR_UNKNOW);
						if (mSocket != null)
							mSocket.close();
						if (!isFinish) {
							BTManager.getInstance().startBTServer();
						}
						return;
					}
					// Parse HTTP REQUEST COMMAND
					BTRequest btRequest = BTRequest.parserBTRequest(headerContent);
					String requestMethod = btRequest.getMethod();
					if (requestMethod == null) {
						UtilAndroid.log(TAG, "Bad Request!");
						bulidBadResponse(Configs.ERROR_UNKNOW);
						if (mSocket != null)
							mSocket.close();
						if (!isFinish) {
							BTManager.getInstance().startBTServer();
						}
						return;
					}
					
					// Request Handler
					if (requestMethod.equals("GET")) {
						handleDownLoad(btRequest);
					} else if (requestMethod.equals("POST")) {
						String target = btRequest.getTarget();
						// Command POSTs carry an XML body. The handler fills bbtResponse, and if
						// it sets status 400 the server is restarted and the loop ends; otherwise
						// the loop waits for another request.
						if (target.startsWith("/xl_server_info?cmd")) {
							boolean result = eatContent(btRequest, null);
							if (result) {	
								InputStream mIns = new ByteArrayInputStream(mHandShakeXMLBuf);  
								BTResponse bbtResponse = new BTResponse();
								BluetoothDevice btRemoteDevice = mmSocket.getRemoteDevice();
								mTaskHandler.OnBtCmdHandle(target, mIns, bbtResponse, btRequest, btRemoteDevice); 
								byte[] buffer = bbtResponse.toString().getBytes();
								this.write(buffer);
								if (bbtResponse.getStatusCode() == 400) {
									BTManager.getInstance().startBTServer();
									return;
								}
							}
						} else {
							// The handler returns the task that receives the upload, or null to
							// reject it. After one upload, successful or not, isFinish is set and
							// the loop reads the next header.
							ATask task = mTaskHandler.OnBtEntityRequest(btRequest);
							if (task != null) {
								boolean result = eatContent(btRequest, task);
								handleUpload(btRequest, result, task);
								if (result) {
									task.updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
									isFinish = true;
								} else {
									task.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
									isFinish = true;
								}
							} else {
								bulidBadResponse(Configs.ERROR_REJECT);
								UtilAndroid.loge(TAG, "Reject!!");
								BTManager.getInstance().startBTServer();
								return;
							}
						}
					}
				} catch (Exception e) {
					// Any exception, including a parse failure in BTRequest or in Content-Length,
					// closes the socket and restarts the server unless an upload finished.
					UtilAndroid.loge(TAG, "disconnected" + e.getMessage());
					connectionLost();
					cancel();
					if (!isFinish) {
						BTManager.getInstance().startBTServer();
					}
					break;
				}
			}
		}

		/**
		 * Write errors are only logged, so callers carry on as if the bytes were sent.
		 */
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				UtilAndroid.log(TAG, "ConectedThread write buffer");
			} catch (IOException e) {
				UtilAndroid.loge(TAG, "Exception during write" + e.getMessage());
			}
		}
	}

	public BTHandler(BluetoothSocket socket, Handler handler, IFBBtTaskHandler mTaskHandler) {
		mmSocket = socket;
		mHandler = handler;
		this.mTaskHandler = mTaskHandler;
	}

	/**
	 * Closing the socket from another thread makes the blocked read in run fail, and the thread
	 * then leaves through its catch.
	 */
	public void cancel() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void connectionLost() {
	}

	// Create XML
	private String buildXmlOfDirectory(File dir, String fileName) {
		// Lists only the direct children of dir: each subfolder as an empty folder element, and
		// each regular file as a file element with its byte size, all inside a root folder named
		// after the requested path. A serializer error, or listFiles returning null, yields null.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag("", "folder");
			serializer.attribute("", "name", fileName);
			File[] files = dir.listFiles();
			for (int i = 0, max = files.length; i < max; i++) {
				File file = files[i];
				
				if (file.isDirectory()) {
					serializer.startTag("", "folder");
					serializer.attribute("", "name", file.getName());
					serializer.endTag("", "folder");
				} else if (file.isFile()) {
					serializer.startTag("", "file");
					serializer.attribute("", "name", file.getName());
					serializer.attribute("", "size", String.valueOf(file.length()));
					serializer.endTag("", "file");
				}
			}
			serializer.endTag("", "folder");
			serializer.endDocument();
		} catch (Exception e) {
			UtilAndroid.log(TAG, "write xml error : " + e.getMessage());
			return null;
		}

		return writer.toString();
	}

	/**
	 * Call once after construction; calling cancel before start does nothing.
	 */
	public void start() {
		mConnectedThread = new ConnectedThread(mmSocket);
		mConnectedThread.start();
	}
}
