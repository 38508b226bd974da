/*
 * Runs an HttpCore NIO server that sends every request to one FBNHttpHandler. initServer builds
 * the parameters, response interceptors, service handler, event logger and dispatch, and must come
 * first because startServer uses mparams and mioReactor. startServer then tries ports one by one
 * and blocks inside the reactor on the first one that binds. stopServer, called from another
 * thread, sets mstopped and shuts that reactor down. mstopped and mioReactor are guarded by this
 * object's lock.
 */
package com.cyvolio.fastpass.fb.server;

import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.task.TaskInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.apache.http.HttpException;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.nio.DefaultServerIOEventDispatch;
import org.apache.http.impl.nio.NHttpConnectionBase;
import org.apache.http.impl.nio.reactor.DefaultListeningIOReactor;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.protocol.AsyncNHttpServiceHandler;
import org.apache.http.nio.protocol.EventListener;
import org.apache.http.nio.protocol.NHttpRequestHandler;
import org.apache.http.nio.protocol.NHttpRequestHandlerResolver;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.nio.reactor.IOSession;
import org.apache.http.nio.reactor.ListeningIOReactor;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class FBNHttpServer {

	private HttpParams mparams;
	private IOEventDispatch mioEventDispatch;
	private volatile ListeningIOReactor mioReactor;
	/**
	 * Set by stopServer so that a startServer loop moving between ports stops instead of binding
	 * another.
	 */
	private boolean mstopped;
	private final NHttpRequestHandler mfbHandler;
	private ServerInfo mserverInfo;
	
	
	/**
	 * 60000 ms socket timeout; the reactor uses two worker threads.
	 */
	private static int DEFAULT_SOCKET_TIMEOUT = 1*60*1000;
	private static int DEFAULT_IOREACTOR_WORKER_COUNT = 2;
	private static final String SERVER_TYPE_INFO = "fast_boat/1.0";
	public static final String TAG = "Conn_NHttpServer";
	public FBNHttpServer(FBNHttpHandler fbHandler,ServerInfo sInfo ){
		mfbHandler = fbHandler;
		mserverInfo = sInfo;
	}
	
	public boolean initServer(){
		
		mparams = new BasicHttpParams();
		// 8 KiB socket buffers, no stale-connection check, Nagle disabled, and "fast_boat/1.0" as
		// the server name added by ResponseServer. SO_REUSEADDR lets a restarted service bind its
		// port again while the connections of the last one linger in TIME_WAIT.
		mparams
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, DEFAULT_SOCKET_TIMEOUT)
            .setBooleanParameter("http.socket.reuseaddr", true)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, SERVER_TYPE_INFO);

		ImmutableHttpProcessor httpproc = new ImmutableHttpProcessor(new HttpResponseInterceptor[] { 
				new ResponseDate(),
        		new ResponseServer(), 
        		new ResponseContent(), 
        		new ResponseConnControl()});
		AsyncNHttpServiceHandler handler = new AsyncNHttpServiceHandler(httpproc,
                new DefaultHttpResponseFactory(),
                new DefaultConnectionReuseStrategy(),
                mparams);
		// 所有请求都交给同一个处理器
		handler.setHandlerResolver(new NHttpRequestHandlerResolver() {
            @Override
            public NHttpRequestHandler lookup(String requestURI) {
            	return mfbHandler;
            }
        } );

		// Provide an event logger
        handler.setEventListener(new EventLogger());
		
		mioEventDispatch = new DefaultServerIOEventDispatch(handler,mparams);
		
		try
		{
			// This first reactor only exists so that startServer has one to shut down on its first
			// pass; each port attempt replaces it.
			mioReactor =new DefaultListeningIOReactor(DEFAULT_IOREACTOR_WORKER_COUNT, mparams);
		} catch (IOReactorException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 启动服务器的方法
	 * @param startPort  启动端口
	 * @param endPort	 尝试端口上限（不含）
	 * @return 服务器是否在某个端口上运行过
	 */
	public boolean startServer(int startPort,int endPort) {
		// Tries ports from startPort up to endPort exclusive. With 8000 and 8003, it tries 8000,
		// and if binding or running throws a non-interrupt IOException it moves to 8001, then
		// 8002, then returns false. execute blocks until shutdown, so true means the server ran
		// and has since stopped.
		boolean isSuccess = false;
		boolean isTrue = true;
		int port = startPort;
		synchronized (this) {
			mstopped = false;
		}
		while(isTrue && port < endPort) {
			try
			{
				// The published port is the one being tried, so after a full failure it holds
				// endPort - 1.
				mserverInfo.setPort(String.valueOf(port));
				UtilAndroid.log(TAG,"try start server port="+ port);
				synchronized (this) {
					if (mstopped) {
						break;
					}
					// Each attempt shuts down the previous reactor and creates a new one under the
					// lock, so stopServer always sees the reactor that is about to run.
					mioReactor.shutdown(0);
					mioReactor =new DefaultListeningIOReactor(DEFAULT_IOREACTOR_WORKER_COUNT, mparams);
					//绑定端口启动监听
					mioReactor.listen(new InetSocketAddress(port));
				}
				//分配不同线程处理，这个一个阻塞调用
				mioReactor.execute(mioEventDispatch);
				UtilAndroid.log(TAG,"server shutdown. port="+ port);
				isSuccess = true;
				isTrue = false;
			} catch (InterruptedIOException ex) {
				UtilAndroid.log(TAG,"server InterruptedIOException: " + ex.getMessage());
				isSuccess = true;
		        isTrue =false;
			} catch (IOException e)
			{
				UtilAndroid.log(TAG,"server Exception: " + e.getMessage());
				e.printStackTrace();
			}
			port = port +1;
		}
		return isSuccess;
	}
	
	/**
	 * 关闭服务器的方法
	 */
	public void stopServer(){
		// The reactor is read under the lock but shut down outside it, with a 1000 ms grace
		// period; this makes the blocking execute in startServer return.
		ListeningIOReactor reactor;
		synchronized (this) {
			mstopped = true;
			reactor = mioReactor;
		}
		if(reactor != null) {
			try
			{
				//关闭停止接收请求
				reactor.shutdown(1000); 
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		UtilAndroid.log(TAG,"stopServer");
	}
	
	
	/**
	 * Fails the task tied to a connection when that connection times out, closes or hits a fatal
	 * error.
	 */
	static class EventLogger implements EventListener {
		
		/**
		 * Only statuses 0, 1, 2, 3 and 7 are overwritten with FAILED; a task in any other status
		 * keeps it.
		 */
		private void checkTask(NHttpConnection conn,int errorCode) {
			Object obj = conn.getContext().getAttribute("fb_atask");
			if(obj != null) {
				ATask atask = (ATask)obj;
				int mTaskStatus = atask.getTaskInfo().mstatus;
				if(0 == mTaskStatus 
						|| 1 == mTaskStatus 
						|| 2 == mTaskStatus 
						|| 3 == mTaskStatus 
						|| 7 == mTaskStatus) {
					UtilAndroid.log(TAG,"EventLogger checkTask");
					atask.updateStatus(TaskInfo.FAILED,errorCode);
				}
			}
		}

        /**
         * Reads the private "session" field of the connection's superclass by reflection to get
         * the peer address, and stores its text form as "fb_host_ip". Any failure there is only
         * logged.
         */
        public void connectionOpen(NHttpConnection conn) {
            if (conn instanceof NHttpConnectionBase) {
            	NHttpConnectionBase connBase = (NHttpConnectionBase)conn;
            	Class<?> clZ = conn.getClass().getSuperclass();
                 try
				{
                	 Field sessionFileld =  clZ.getDeclaredField("session");
                	 sessionFileld.setAccessible(true);
                	 IOSession session =(IOSession) sessionFileld.get(connBase);
                	 InetSocketAddress remoteaddress = (InetSocketAddress) session.getRemoteAddress();
                	 String remoteIP = String.valueOf(remoteaddress.getAddress() == null ? remoteaddress.getAddress():remoteaddress.getAddress().getHostAddress());
                	 
                	 if(remoteIP != null && !remoteIP.equals("")) {
                		 conn.getContext().setAttribute("fb_host_ip", remoteIP);
                	 }
                	 UtilAndroid.log(TAG,"Connection open : remote ip:"+remoteIP);
				} catch (Exception e)
				{
					UtilAndroid.log(TAG,"connectionOpen error message:"+e.getMessage());
				}
            }
        	
        	UtilAndroid.log(TAG,"Connection open: " + conn);
        }

        public void connectionTimeout(NHttpConnection conn) {
        	// A timeout records ERROR_TIMEOUT. Closes and I/O errors record ERROR_IOEXCEPTION, and
        	// protocol errors record ERROR_UNKNOW.
        	checkTask(conn,Configs.ERROR_TIMEOUT);
        	UtilAndroid.log(TAG,"Connection timed out: " + conn);
        }

        public void connectionClosed(NHttpConnection conn) {
        	// Runs on every close, including after a finished upload, so the status filter in
        	// checkTask decides whether anything changes.
        	checkTask(conn,Configs.ERROR_IOEXCEPTION);
        	UtilAndroid.log(TAG,"Connection closed: " + conn);
        }

        public void fatalIOException(IOException ex, NHttpConnection conn) {
        	checkTask(conn,Configs.ERROR_IOEXCEPTION);
        	UtilAndroid.loge(TAG,"I/O error: " + ex.getMessage());
        }

        public void fatalProtocolException(HttpException ex, NHttpConnection conn) {
        	checkTask(conn,Configs.ERROR_UNKNOW);
        	UtilAndroid.loge(TAG,"HTTP error: " + ex.getMessage());
        }

    }
	
	
	
}
