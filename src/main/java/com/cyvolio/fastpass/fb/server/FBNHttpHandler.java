/*
 * Receives file uploads and command requests for a non-blocking HttpCore server. For a request
 * with a body, entityRequest runs first: it checks the transfer switch, accepts only POST, and
 * sends command URIs to a temp file in the cache directory. For other URIs it asks the task
 * handler to authorize the upload, checks free space, picks a temp file, and returns an entity
 * whose FileWriteListener appends the body to that file. handle then runs with the same
 * HttpContext and finishes the upload through handleUpload. The two phases share state only
 * through the context attributes "fb_tem_file", "fb_err_msg" and "fb_atask".
 */
package com.cyvolio.fastpass.fb.server;

import android.util.Xml;

import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.Locale;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.ContentDecoderChannel;
import org.apache.http.nio.FileContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.entity.ConsumingNHttpEntity;
import org.apache.http.nio.entity.ConsumingNHttpEntityTemplate;
import org.apache.http.nio.entity.ContentListener;
import org.apache.http.nio.entity.NFileEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.NHttpRequestHandler;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlSerializer;

public class FBNHttpHandler implements NHttpRequestHandler {
	private static final String TAG = "Conn_FBNHttpHandler";
	/**
	 * Used as a marker: the outer catch in entityRequest rethrows only an IOException carrying
	 * exactly this message, so a failed space check reaches the library while other failures end
	 * in a null return.
	 */
	private static final String NO_SPACE_EXCEPTION = "no space";
	/**
	 * Authorizes uploads in entityRequest and runs command requests in handle.
	 */
	private final IFBHttpTaskHandler mtaskHandler;
	private final ServerInfo mserverInfo;
	

	public FBNHttpHandler(ServerInfo pserverInfo,IFBHttpTaskHandler pTaskHandler){
		mserverInfo = pserverInfo;
		mtaskHandler = pTaskHandler;
	}


	/**
	 * Always sets status 400 and puts the numeric error code, as text, in the body. If the entity
	 * cannot be built, the failure is only logged, and the response keeps the 400 status with no
	 * body.
	 */
	private void buidBadResponse(HttpResponse pResponse,int errCode){
		pResponse.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		try
		{
			NStringEntity entity = new NStringEntity(String.valueOf(errCode),HTTP.UTF_8);
			entity.setContentType("text/html; charset=UTF-8");
			pResponse.setEntity(entity);
		} catch (UnsupportedEncodingException e)
		{
			UtilAndroid.loge(TAG,e.getMessage());
		}
	}
	
	//文件信息转换成xml字符串
	private String buildXmlOfDirectory(File fileDir,String basePath) {
		String reStr = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "folder");
	        serializer.attribute("", "name",basePath);
	        
	        File[] listFiles = fileDir.listFiles();
	        for(int i=0;i< listFiles.length;i++){
	        	File fi = listFiles[i];
	        	if(fi.isDirectory()){
	        		serializer.startTag("", "folder");
		            serializer.attribute("", "name", fi.getName());
		            serializer.endTag("", "folder");
	        	}else if(fi.isFile()){
	        		serializer.startTag("", "file");
		            serializer.attribute("", "name", fi.getName());
		            serializer.attribute("", "size",String.valueOf(fi.length()));
		            serializer.endTag("", "file"); 
	        	}
	        }
	        
	        serializer.endTag("", "folder"); 
	        serializer.endDocument();
	        reStr = writer.toString();
		} catch (Exception e)
		{
			UtilAndroid.log(TAG, "write xml error : "+e.getMessage());
		}
		return reStr;
	}
	
	private void handleDownload(HttpRequest request,HttpResponse response,String mUri, File file) {
		if (!file.exists()) {
			buidBadResponse(response,Configs.ERROR_NOT_FOUND);
			UtilAndroid.log(TAG,"don't found "+file.getName());
		} else if (!file.canRead()) {
			buidBadResponse(response,Configs.ERROR_FORBIDDEN);
			UtilAndroid.log(TAG,file.getName()+" is fobidden");
		} else if (file.isDirectory()) {
			String xmlFileList = buildXmlOfDirectory(file,mUri);
			if (xmlFileList == null) {
				buidBadResponse(response,Configs.ERROR_XML_WRITER_EXCEPTION);
			} else {
				try {
					response.setStatusCode(HttpStatus.SC_OK);
					NStringEntity entity = new NStringEntity(xmlFileList, HTTP.UTF_8);
					entity.setContentType("text/xml; charset=UTF-8");
					response.setEntity(entity);
				} catch (UnsupportedEncodingException e) {
					UtilAndroid.log(TAG,"xml to NStringEntity error : " + e.getMessage());
					buidBadResponse(response,Configs.ERROR_XML_WRITER_EXCEPTION);
				}
			}
		} else {
			response.setStatusCode(HttpStatus.SC_OK);
			NFileEntity entity = new NFileEntity(file, "application/octet-stream");
			response.setEntity(entity);
			UtilAndroid.log(TAG,"Serving file " + file.getPath());
		}
	}
	
	/**
	 * Runs after the body has been consumed and reads what entityRequest, or the task handler,
	 * left in the context. With no temp file, the task is failed and the client gets 400 with the
	 * stored error code, or ERROR_UNKNOW if none was stored.
	 */
	private void handleUpload(HttpRequest request, HttpResponse response,
			HttpContext context) {
		UtilAndroid.log(TAG,"handleUpload begain");
		File temFile = (File) context.getAttribute("fb_tem_file");
		Integer errMsg = (Integer) context.getAttribute("fb_err_msg");
		ATask atask =  (ATask)context.getAttribute("fb_atask");
		boolean isOk = true;
		FBTaskInfo task = (atask==null? null:(FBTaskInfo)atask.getTaskInfo());
		if (temFile == null) {
			UtilAndroid.loge(TAG,"handleUpload no temp file!");
			if (atask != null) {
				atask.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			}
			buidBadResponse(response,(errMsg == null? Configs.ERROR_UNKNOW:errMsg));
		} else if (task != null) {
			// If the free name returned differs from the task's current file name, the task's path
			// and name are switched to it, so the rename, the media scan and later status all use
			// the real target.
			String newPath = Util.getValidNewFileName(task.mfileLocPath);
            if(!newPath.endsWith(task.mfileName)){
            	task.mfileLocPath = newPath;
            	task.mfileName = Util.getFileName(newPath);
            }
            isOk = temFile.renameTo(new File(task.mfileLocPath));
		}
		
		if (temFile != null && task != null) {
			// Success needs both a good rename and a byte count equal to the declared size; for
			// example, 999 of 1000 bytes fails even after a successful rename.
			if (isOk && task.mtransferredSize == task.mfileSize) {
				atask.updateStatus(TaskInfo.SUCCESS, Configs.ERROR_NONE);
				UtilAndroid.sendScanFileBroadcast(task.mfileLocPath);
			} else {
				UtilAndroid.loge(TAG,"handleUpload fail,name="
									+ task.mfileName + " rename="
									+ isOk + " size" + task.mtransferredSize
									+ "/" + task.mfileSize);
				atask.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			}
		}
		
		
	}
	
	@Override
	public ConsumingNHttpEntity entityRequest(HttpEntityEnclosingRequest request,HttpContext context) throws HttpException, IOException {
		//没有打开快船功能直接返回
		if(!Configs.getTransportFlag()){
			// Returning null tells the library that no entity consumer is supplied for this
			// request.
			return null;
		}
		
		try {
			File temFile = null;
			UtilAndroid.log(TAG,"entityRequest begain");
			// Upper-casing with Locale.ENGLISH keeps the comparison independent of the device
			// locale's case rules.
			final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			if (!method.equals("POST")) {
				UtilAndroid.log(TAG,"entityRequest ignore method=" + method);
				return null;
			}

			String uri = request.getRequestLine().getUri();
			UtilAndroid.log(TAG,"entityRequest request uri : "+uri);
			// Decoding before the prefix test lets percent-encoded forms of the command path match
			// as well.
			uri = URLDecoder.decode(uri, "UTF-8");
			
			// Command requests skip authorization. Their body goes to a fresh temp file, and the
			// listener gets no task, so no progress is tracked and there is no cancel check.
			if(uri.startsWith("/xl_server_info?cmd")) {
				UtilAndroid.log(TAG,"entityRequest is SERVER_CMD_REQ");
				String pathString = Configs.getDir("/FastPass/.cache");
				File filePath = new File(pathString);
				filePath.mkdirs();
				temFile = File.createTempFile(".tmp",".tmp",filePath);
				context.setAttribute("fb_tem_file",temFile);
				return new ConsumingNHttpEntityTemplate(request.getEntity(),new FileWriteListener(temFile, mserverInfo.museFileChannels,null));
			}
			//OnEntityRequest为额外的验证函数
			boolean needBuild = false;
			// An exception from the check counts as a refusal.
			try {
				needBuild = mtaskHandler.OnEntityRequest(uri,request, context);
			} catch (Exception e) {
				UtilAndroid.loge(TAG,"entityRequest->OnEntityRequest Exception:"+ e.getMessage());
				e.printStackTrace();
				needBuild = false;
			}

			if (!needBuild) {
				UtilAndroid.log(TAG,"entityRequest ignore unauth task");
				// Stored so that handleUpload, which will find no temp file, answers with this
				// code.
				context.setAttribute("fb_err_msg", Configs.ERROR_UNKNOW);
				UtilAndroid.log(TAG,"entityRequest finish");
				return null;
			}
			
			// 读取任务
			ATask atask = (ATask)context.getAttribute("fb_atask");
			
			//判断磁盘空间是否够用
			long memorySize = UtilAndroid.getAvailableExternalMemorySize();
			// Keeps at least 10 MiB (10485760 bytes) free: with 100 MiB available, bodies up to 90
			// MiB pass. An unknown length is reported as -1 and always passes.
			if(request.getEntity().getContentLength() > memorySize - 10485760L){
				atask.updateStatus(TaskInfo.FAILED, Configs.ERROR_NO_SPACE);
				throw new IOException(NO_SPACE_EXCEPTION);
			}
		
			ConsumingNHttpEntityTemplate template = null;
			try {
				TaskInfo task = atask.getTaskInfo();
				String param = task.mparam;
				File fp = new File(task.mfileLocPath);
				File filePath = fp.getParentFile();
				filePath.mkdirs();
				//有参数时以参数命名临时文件
				if(!"".equals(param)){
					// Naming the temp file after the parameter lets a repeated upload reuse the
					// same file. The listener appends and starts at the file's current length, so
					// the transfer resumes where it stopped.
					temFile = new File(filePath.getAbsoluteFile()+ "/" + param + ".tmp");
					// Comparing canonical parents rejects a parameter holding separators or ".."
					// that would put the file outside the target directory.
					if(!filePath.getCanonicalFile().equals(temFile.getCanonicalFile().getParentFile())) {
						throw new IOException("invalid temp file name");
					}
					if(!temFile.exists()) {
						boolean isTrue = temFile.createNewFile();
	                    UtilAndroid.log(TAG,"isTrue =="+isTrue );
					}
					
				}else{
					// Without a parameter, each request gets a new uniquely named file, so nothing
					// resumes.
					temFile = File.createTempFile("tmp",".tmp",filePath);
				}
				
				context.setAttribute("fb_tem_file",temFile);
				template = new ConsumingNHttpEntityTemplate(request.getEntity(),new FileWriteListener(temFile, mserverInfo.museFileChannels,atask));
				UtilAndroid.log(TAG,"entityRequest save to " + temFile);
			} catch (IOException e) {
				// IOExceptions go on to the outer catch. Any other exception leaves template null,
				// so the method returns null.
				throw e;
			} catch (Exception e) {
				// 非IO异常只记录，IO异常交由外层处理
				UtilAndroid.loge(TAG,"entityRequest Exception:" + e.getMessage());
				e.printStackTrace();
			}
			
			// Set even when the entity is built; handleUpload reads it only when no temp file is
			// present.
			context.setAttribute("fb_err_msg", Configs.ERROR_UNKNOW);
			UtilAndroid.log(TAG,"entityRequest finish");
			return template;
		
		} catch (Exception e) {
			// Swallows every failure except the space check, which is thrown again as a new
			// IOException; all others fall through to return null.
			e.printStackTrace();
			UtilAndroid.loge(TAG,"entityRequest Exception:" + e.getMessage());
			if(NO_SPACE_EXCEPTION.equals(e.getMessage())){
				throw new IOException(NO_SPACE_EXCEPTION);
			}
		}

		return null;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,NHttpResponseTrigger trigger, HttpContext context)throws HttpException, IOException {
		UtilAndroid.log(TAG,"handle begain");
		// With the transfer switch off, every request gets the refusal.
		if(!Configs.getTransportFlag()){
			buidBadResponse(response,Configs.ERROR_UNKNOW);
			trigger.submitResponse(response);
			return;
		}
		
		// 解析uri
		final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		
		String uri = request.getRequestLine().getUri();
		UtilAndroid.log(TAG,"handle request uri : "+uri);
		try
		{
			// URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz"; both
			// catches answer with a bare 400 and no body.
			uri = URLDecoder.decode(uri, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			UtilAndroid.log(TAG,"handle UnsupportedEncodingException");
			UtilAndroid.log(TAG,"handle finish");
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			trigger.submitResponse(response);
			return;
		} catch (IllegalArgumentException e)
		{
			UtilAndroid.log(TAG,"handle IllegalArgumentException");
			UtilAndroid.log(TAG,"handle finish");
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			trigger.submitResponse(response);
			return;
		}
		
		// No response is submitted here for command URIs; that is left to OnCmdHandle, and an
		// exception from it is only logged.
		if(uri.startsWith("/xl_server_info?cmd")) {
			UtilAndroid.log(TAG,"handle SERVER_CMD_REQ");
			try {
				mtaskHandler.OnCmdHandle(uri,request, response, trigger, context);
			} catch (Exception e) {
				UtilAndroid.loge(TAG,"handle->OnCmdHandle Exception:" + e.getMessage());
				e.printStackTrace();
			}
			
			UtilAndroid.log(TAG,"handle finish");
			return;
		}
		
		
		if (method.equals("GET")) {
			//不允许Get
			buidBadResponse(response,Configs.ERROR_FORBIDDEN);
		} else if (method.equals("POST")) {
			handleUpload(request, response, context);
		} else {
			// Propagates to the HttpCore service handler, which turns the HttpException into the
			// error response.
			throw new MethodNotSupportedException(method + " method not supported");
		}

		trigger.submitResponse(response);
		UtilAndroid.log(TAG,"handle finish");
	}
	
	
	/**
	 * Streams a request body into a file at an explicit offset. It updates the task's progress
	 * after each chunk and aborts on cancellation or a long stall.
	 */
	static class FileWriteListener implements ContentListener {
		/**
		 * At most 16 KiB is moved per callback.
		 */
		private static final long MAX_TRANS_COUNT = 16*1024;
		private final File file;
		private final FileOutputStream outputFile;
		private final FileChannel fileChannel;
		private final boolean useFileChannels;
		/**
		 * Next write position and total bytes in the file. It starts at the file's existing
		 * length, so a resumed upload continues after the bytes already stored.
		 */
		private long idx = 0;
		/**
		 * Time of the first empty read in the current run, or 0 once data has moved again.
		 */
		private long lastRecv0Ts = 0;
		
		private ATask task = null;
		private FBTaskInfo taskInfo = null;

		public FileWriteListener(final File file,final boolean useFileChannels,ATask pTask)
				throws IOException {
			this.file = file;
            if(this.file.length() > 0){
                idx = this.file.length();
            }else{
                idx = 0;
            }
			// Append mode is set, but writes go through the channel at the explicit position idx.
			outputFile = new FileOutputStream(this.file,true);
			fileChannel = outputFile.getChannel();
			this.useFileChannels = useFileChannels;
			task = pTask;
			taskInfo = (task==null? null:(FBTaskInfo)task.getTaskInfo());
		}

		@Override
		public void contentAvailable(ContentDecoder decoder,IOControl ioc) throws IOException {
			if(taskInfo != null){
				// Checked before every chunk; throwing aborts the connection, so the sender stops
				// as well.
				if(taskInfo.mstatus == TaskInfo.DELETED || taskInfo.mstatus == TaskInfo.FAILED){
					//通知下载端停止本次请求
					throw new IOException("user canceled");
				}
			}
			long curTrans = 0;
			// A FileContentDecoder can transfer straight into the channel; any other decoder is
			// wrapped as a readable channel and pulled with transferFrom.
			if (useFileChannels && decoder instanceof FileContentDecoder) {
				final FileContentDecoder fileDecoder = (FileContentDecoder) decoder;
				curTrans = fileDecoder.transfer(fileChannel, idx, MAX_TRANS_COUNT);
			} else {
				curTrans = fileChannel.transferFrom(new ContentDecoderChannel(decoder), idx, MAX_TRANS_COUNT);
			}
			if(task != null)
			{
				UtilAndroid.log(TAG,"FileWriteListener-contentAvailable total:"+idx+" cur:"+curTrans);
										
			}
			if (curTrans > 0) {
				idx += curTrans;
				if (taskInfo != null) {
					// Counts every byte in the file, including bytes kept from an earlier resumed
					// attempt.
					taskInfo.mtransferredSize = idx;
					taskInfo.calcProgress();
					//刷新任务超时时间
					taskInfo.updateTimestamp();
				}
				lastRecv0Ts = 0;
			} else {
				// Stall detection: the first empty read records the time, and an empty read more
				// than 60 s later aborts. For example, empty reads at 0 s and 61 s throw, and any
				// data in between resets the timer.
				if (lastRecv0Ts == 0) 
					lastRecv0Ts = System.currentTimeMillis();
				else {
					if(System.currentTimeMillis()- lastRecv0Ts > 60000L) {
						throw new IOException("user canceled");
					}
				}
			}
		}
		@Override
		public void finished() {
			UtilAndroid.log(TAG,"FileWriteListener-finished recved:" + idx
					+ " expected:"+ (taskInfo != null ? taskInfo.mfileSize : 0));
			// Fails the task only when the byte count differs from the declared size and the
			// status is numerically below SUCCESS; tasks at or above that status keep it.
			if (taskInfo != null && idx != taskInfo.mfileSize && taskInfo.mstatus < TaskInfo.SUCCESS) {
				UtilAndroid.loge(TAG,"FileWriteListener-finished Error");
				task.updateStatus(TaskInfo.FAILED, Configs.ERROR_IOEXCEPTION);
			}

			// Both close calls run, and their errors are ignored.
			try {
				outputFile.close();
			} catch (IOException ignore) {}
			try {
				fileChannel.close();
			} catch (IOException ignore) {}
		}
	}

}
