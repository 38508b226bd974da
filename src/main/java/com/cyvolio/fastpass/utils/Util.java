/*
 * Static helpers used across the app: string encoding (Base64, hex, GZip), hashing and AES, a
 * sampled SHA-1 file id, file naming and deletion, size and date formatting, and a few device
 * lookups. The class holds no mutable state of its own, and every date method builds its own
 * SimpleDateFormat. getFileInfoFromPath calls creatFileCid, which calls byte2hex. The
 * session-keyed AES pair derive their key through getMD5, so a value encrypted under one session
 * id reads back only while that id is current. Many methods catch exceptions and return null, an
 * empty string or the input unchanged.
 */
package com.cyvolio.fastpass.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Base64;

import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public class Util {
	/**
	 * Divisors for convertFileSize; BASE_GB is 1073741824, which still fits in an int.
	 */
	private static final int BASE_KB = 1024;
	private static final int BASE_MB = 1024 * 1024;
	private static final int BASE_GB = 1024 * 1024 * 1024;
	private static final int BASE_B = 1;
	private static final String UNIT_KB = "KB";
	private static final String UNIT_MB = "MB";
	private static final String UNIT_GB = "GB";
	private static final String UNIT_BIT = "B";
	
	public static final String TAG = "Util";
	
	/**
	 * 取int的第offset个字节
	 * @param value
	 * @param offset
	 * @return
	 */
	public static byte byteOfInt(int value, int offset) 
	{
	      // Shifts right by 8 bits per offset and keeps the low byte, so offset 0 is the least
	      // significant byte: for 0x0100A8C0, offset 0 gives 0xC0 and offset 3 gives 0x01.
	      return (byte) (value >> 8 * offset);
	}

   /**
    * Base64解码
    * @param str 要解码的字符串
    * @return 解码后的字符串(如果出错，则返回原字符串)
    */
	public static String base64Decode(String str) {
		// Null passes through. Malformed Base64 makes decode throw IllegalArgumentException, which
		// is caught, so the original string is returned. Decoded bytes become text in the platform
		// default charset.
		if (null == str) return null;
		String result = str;
        try {
               result = new String(Base64.decode(str, Base64.NO_WRAP));
        } catch (IllegalArgumentException e) { }
        
        return result;
	}
	
	/**
	 * Base64编码
	 * @param str 要编码的字符串
	 * @return 编码后的字符串
	 */
	public static String base64Encode(String str) {
		if (null == str) return null;
		// NO_WRAP keeps the output on one line with no trailing newline; the input bytes come from
		// the platform default charset.
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}
	

	/**
	 * 把int型IP地址转成InetAddress型
	 * @param value
	 * @return InetAddress型IP
	 */
	public static InetAddress intToInet(int value) {
	     // Byte i takes the i-th lowest byte of value, so the int is read low byte first:
	     // 0x0100A8C0 yields bytes C0 A8 00 01, that is 192.168.0.1.
	     byte[] bytes = new byte[4];
	     for(int i = 0; i < 4; i++) {
	            bytes[i] = byteOfInt(value,i);
	     }
	     InetAddress addr = null;
	     try {
	     		addr = InetAddress.getByAddress(bytes);
	     } catch (UnknownHostException e) {
	    	 addr=null;
	     }
	     return addr;
	}
	
	/**
	 * byte数组转成16进制
	 * @param bytes 数组
	 * @return   16进制字符串
	 */
	public static String byte2hex(byte[] bytes) {   
	     String tmp = ""; 
	     String sStr = "";
	     // Masking with 0xFF turns negative bytes into 128–255 before conversion, and single-digit
	     // results get a leading zero, so each byte gives exactly two digits: {0x0A, 0xFF} becomes
	     // "0AFF". An empty array gives "".
	     for (int n = 0; n < bytes.length; n++) {   
	         tmp = (Integer.toHexString(bytes[n] & 0XFF));   
	         if (tmp.length() == 1) {
	        	 sStr=sStr+"0"+tmp;  
	         }
	         else{
	        	 sStr=sStr+tmp;
	         }	
	     }   
	     return sStr.toUpperCase(); 
	}

    /**
     * 对文件流CID算法计算
     * @param path 文件路径
     * @return CID
     */
	public static String creatFileCid( String path) {
		
		// Files shorter than 0xF000 (61440) bytes are hashed whole; longer ones are sampled as
		// three 0x5000 (20480) byte blocks. The result is 40 uppercase hex characters from SHA-1,
		// or "" for a null or empty path, an empty file, or any exception.
		final int sampleSize = 0xF000;
		final int unitsize = 0x5000;
		
		String cid="";
		RandomAccessFile fp = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			if("".equals(path)||path == null){
				return cid;
			}
			File f = new File(path);
			fp = new RandomAccessFile(f, "r"); 
			long flen = fp.length();
		
			if(flen < sampleSize){
				if(0 == flen){
					cid="";
					fp.close();
					return cid;
				}
				byte[] buffer=new byte[(int) flen];
				fp.read(buffer, 0, (int) flen);
				md.update(buffer);
				byte[] cidTemp = md.digest();
				
				fp.close();
				cid = byte2hex(cidTemp);
				return cid;
			}
		
			// Samples are taken at the start, one third in, and the last 20480 bytes: for flen =
			// 100000 the offsets are 0, 33333 and 79520. The first read needs no seek because a
			// newly opened file is at position 0, and each block gets a fresh buffer before
			// md.update.
			long step[] = {0,flen/3,flen-unitsize};
			byte[] buffer=new byte[unitsize];
			
			fp.read(buffer, 0, unitsize);
			md.update(buffer);
			buffer = new byte[unitsize];
			fp.seek(step[1]);
			fp.read(buffer, 0, unitsize);
			md.update(buffer);
			
			buffer = new byte[unitsize];
			fp.seek(step[2]);
			fp.read(buffer, 0, unitsize);
			md.update(buffer);
			
			byte[] cidTemp = md.digest();
			cid = byte2hex(cidTemp);
			
			fp.close();
			
		} catch (Exception e) {
			// On failure the normal-path close calls were skipped, so the handle is closed here
			// and "" is returned.
			e.printStackTrace();
			cid = "";
			if (fp != null) {
				try { fp.close(); } catch (Exception ignored) {}
			}
		}
		return cid;
	}
	
	
	/**
	 * 获取有效的文件名
	 * @param srcName 原文件名
	 * @return
	 */
	public static String getValidNewFileName(String srcName)
	{
		// Only when the path is taken does it insert a bracketed counter before the last dot. If
		// "dir/a.txt" exists it tries "dir/a[1].txt", then "dir/a[2].txt", and returns the first
		// that does not exist. A dot at index 0 is not treated as an extension, so ".cfg" becomes
		// ".cfg[1]".
		File file = new File(srcName);
		if (file.exists())
		{
			String fileName = srcName;
			String suffix = "";
			int dotIndex = srcName.lastIndexOf('.');
			
			if (dotIndex != -1 && dotIndex != 0)
			{
				fileName = srcName.substring(0, dotIndex);	
				suffix = srcName.substring(dotIndex);
			}
			
			int count = 1;
			String endFileName = fileName + "[" + count +"]" + suffix;
			file = new File(endFileName);
			
			while (file.exists())
			{
				count++;
				endFileName = fileName + "[" + count +"]" + suffix;
				file = new File(endFileName);
			}
			return endFileName;
		}
		return srcName;
	}
	
	/**
	 * 计算二次贝塞尔
	 * @param percent 百分比
	 * @param p0 起点
	 * @param p1 控制点
	 * @param p2 终点
	 * @return
	 */
	public static long calcQuadratic(float percent, float p0, float p1, float p2) {
		// Quadratic Bézier (1-t)²p0 + 2(1-t)t·p1 + t²p2, rounded to the nearest long: percent 0.5
		// with p0 = 0, p1 = 100, p2 = 0 gives 50.
		return Math.round(Math.pow((1 - percent), 2) * p0 + 2 * (1 - percent) * percent * p1 + Math.pow(percent, 2) * p2);
	}	
	
	private static final int TCID_SAMPLE_SIZE = 60 * 1024;
	private static final int TCID_SAMPLE_UNITSIZE = 20 * 1024;
	
	/**
	 * 通过文件路径获取文件信息
	 * @param pathList 路径
	 * @param s 备注
	 * @return
	 */
	public static List<FilesReqInfo.FileInfo> getFileInfoFromPath(List<String> pathList,String s) {
		List<FilesReqInfo.FileInfo> list = new ArrayList<FilesReqInfo.FileInfo>();
		for (String pathName : pathList) {
			//pathName 包括文件名
			File file = new File(pathName);
			// Missing files and files over 2147483648 bytes are skipped, so the result can be
			// shorter than pathList. Each entry keeps the full path as mUrl, the bare name, the
			// size and the shared catalog string s.
			if (!file.exists() || file.length() > 2147483648L) {
				continue;
			}
			FilesReqInfo.FileInfo info = new FilesReqInfo.FileInfo();
			String key = pathName;
			info.mUrl = key;
			info.mName = file.getName();
			info.mFileSize = file.length();
			info.mCatolog = s;
			try {
				// creatFileCid catches its own exceptions, so a failure shows up as an empty mCid
				// and the entry is still added.
				info.mCid = creatFileCid(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			list.add(info);
		}		
		return list;
	}
	
	public static void createDirectory(String path)
	{
        File logDirectory = new File(path);
        if (!logDirectory.exists())
        {
            // mkdirs also creates missing parent directories; its boolean result is ignored.
            logDirectory.mkdirs();
        }
	}
	
    /**
     * 删除文件/目录
     * @param fs 文件/目录列表
     */
	public static void deleteMultiFiles(List<File> fs) {
		// Children are deleted first, because File.delete cannot remove a non-empty directory.
		// deleteFile wraps each child in a single-element list and recurses back here. Delete
		// results are not checked, so anything that fails to delete is left in place without
		// notice.
		for (File f : fs)
		{
			if (f.isDirectory())	//是否是目录
			{				
				File files[] = f.listFiles();	//获取该目录下的子目录
				if (files != null && files.length>0)			
				{							
		         	for (int i = 0; i < files.length; i++)	//遍历该目录下所有目录	
					{		
		         		File temp = files[i];		//获取遍历到的目录
		         		deleteFile(temp);  //递归删除
					}		
				}
				//目录下没有文件或者目录，删除			
				f.delete();     
			}
			//是文件，删除
			f.delete();
		}
	}
	
	public static void deleteFile(File f)
	{
		// Routes a single file or directory through the same recursive deletion as
		// deleteMultiFiles.
		List<File> l = new ArrayList<File>();
		l.add(f);
		deleteMultiFiles(l);
	}
	
	/**
	 * GZip压缩字符串
	 * @param str 字符串
	 * @return 压缩后的byte数组
	 */
	public static byte[] gzipStringToByte(String str) {
		// Encodes with the platform default charset. finish writes the GZip trailer before the
		// bytes are taken. Null input or an I/O error gives null.
		byte[] out = null;
		
		if (null != str) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream stream = new GZIPOutputStream(baos);
				stream.write(str.getBytes());
				stream.flush();
				stream.finish();
				stream.close();
				out = baos.toByteArray();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	/**
	 * GZip压缩数组
	 * @param arr byte数组
	 * @return 压缩后的byte数组
	 */
	public static byte[] gzipStringToByte(byte[] arr) {
		// Same as the String overload but compresses the bytes as given.
		byte[] out = null;
		
		if (null != arr) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream stream = new GZIPOutputStream(baos);
				stream.write(arr);
				stream.flush();
				stream.finish();
				stream.close();
				out = baos.toByteArray();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	/**
	 * 解压GZip字符串
	 * @param string the gzip bytes, one char per byte (as ISO-8859-1 decodes them)
	 * @return	解压后的字符串
	 */
	public static String ungzipString(String string) {
		String out = null;
		
		try {
			if (null != string) {
				// ISO-8859-1 maps each char 0–255 back to exactly one byte, so the compressed
				// bytes come through the String unchanged; another charset could alter them.
				ByteArrayInputStream bais = new ByteArrayInputStream(string.getBytes("ISO-8859-1"));
				GZIPInputStream stream = new GZIPInputStream(bais);
				
				int size = -1;
				byte[] buff = new byte[1024];
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Reads 1024-byte chunks until -1 marks the end of the decompressed stream. The
				// result is decoded with the platform default charset. Any exception, including
				// non-GZip input, returns null.
				while (true) {
					size = stream.read(buff, 0, buff.length);
					if (-1 == size) break;
					
					baos.write(buff, 0, size);
				}
				
				out = baos.toString();
				baos.flush();
				baos.close();
				stream.close();
				bais.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	/**
	 * 解压GZip数组
	 * @param arr byte数组
	 * @return	解压后的字符串
	 */
	public static String ungzipString(byte[] arr) {
		String out = null;
		
		try {
			if (null != arr) {
				// Decompresses the bytes as given and returns text in the platform default
				// charset, or null for null input or a decompression error.
				ByteArrayInputStream bais = new ByteArrayInputStream(arr);
				GZIPInputStream stream = new GZIPInputStream(bais);
				
				int size = -1;
				byte[] buff = new byte[1024];
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while (true) {
					size = stream.read(buff, 0, buff.length);
					if (-1 == size) break;
					
					baos.write(buff, 0, size);
				}
				
				out = baos.toString();
				baos.flush();
				baos.close();
				stream.close();
				bais.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * 利用base64加密用户密码
	 * @param user 用户名
	 * @param pwd 用户密码
	 * @return
	 */
	public static String encodeUserPwdByBase64(String user, String pwd) {
		// Builds an HTTP Basic authorization value from "user:pwd": user "a" with pwd "b" gives
		// "Basic YTpi". If either argument is null, the result is null.
		if (null == user || null == pwd) 
			return null;
		else
			return "Basic " + Base64.encodeToString((user + ":" + pwd).getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * 获取文件名(不带路径)
	 * @param path 文件路径
	 * @return 文件名
	 */
	public static String getFileName(String path)
	{
		String name = path;
		
		if (null != name)
		{
			// Only '/' is treated as a separator: "a/b/c.txt" gives "c.txt", and a path without
			// '/' is returned unchanged.
			int index = name.lastIndexOf('/');
			if (-1 != index) name = name.substring(index + 1);
		}
		
		return name;
	}
	
	public static String getMainVerName(String ver)
	{
		String name = ver;
		
		if (null != name)
		{
			// Keeps the text before the second dot: "1.2.3" becomes "1.2", while "1.2" and "1" are
			// returned whole and null stays null.
			int index = name.indexOf('.');
			if (-1 != index)
			{
				index = name.indexOf('.', index + 1);
				if (-1 != index) name = name.substring(0, index);
			}
		}
		
		return name;
	}
	
	/**
	 * 添加“''”
	 * @param str 字符串
	 * @return
	 */
	public static String replaceSToD(String str)
	{
		String result = str;
		
		if (null != result && result.length() != 0)
		{
			// Doubles each single quote, as SQL string literals need: "it's" becomes "it''s". Null
			// and empty input are returned as is.
			str = str.replaceAll("'", "''");
		}
		
		return str;
	}
	
	/**
	 * 缩进“''”
	 * @param str 字符串
	 * @return
	 */
	public static String replaceDToS(String str)
	{
		String result = str;
		
		if (null != result && result.length() != 0)
		{
			// Reverses replaceSToD by collapsing each pair of quotes: "it''s" becomes "it's".
			str = str.replaceAll("''", "'");
		}
		
		return str;
	}
	
	/**
	 * 判断服务是否启动
	 * @param context 上下文
	 * @param className 服务名
	 * @return boolean
	 */
	public static boolean isServiceStarted(Context context, String className) {
		if (null != context) {
			@SuppressWarnings("static-access")
			ActivityManager mgr = (ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE);
			// Only the first 30 entries from getRunningServices are checked. className must equal
			// the service's fully qualified class name. A null context returns false, while a null
			// className throws on equals.
			List<ActivityManager.RunningServiceInfo> list = mgr.getRunningServices(30);
			for (int i = 0; i < list.size(); i++) {
				if (className.equals(list.get(i).service.getClassName()))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 使用MD5加密
	 * @param str 需要加密的字符串
	 * @return
	 */
	public static byte[] getMD5(String str) {
		byte[] result = null;
		
		if (null != str) {
			try {
				// Hashes the UTF-8 bytes and returns the raw 16-byte digest, which the AES helpers
				// use directly as a 128-bit key. Null input or an error gives null.
				result = str.getBytes("UTF-8");
				result = MessageDigest.getInstance("MD5").digest(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * 计算MD5, 返回小写16进制字符串(出错时返回原字符串)
	 * @param str 字符串
	 * @return
	 */
	public static String md5(String str) {
		try {
			// str must be non-null. Unlike getMD5, this hashes the platform default charset bytes
			// and returns 32 lowercase hex characters.
			char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = str.getBytes();
			md.update(bytes, 0, bytes.length);
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// b >> 4 sign-extends a negative byte, but the 0xf mask keeps only the high
				// nibble, so 0xAB becomes "ab".
				sb.append(hexDigits[b >> 4 & 0xf]).append(hexDigits[b & 0xf]);
			}
			str = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * 利用AES加密
	 * @param arr 需要加密的数组
	 * @param key 加密密钥
	 * @return byte数组
	 */
	public static byte[] aesEncrypt(byte[] arr, byte[] key) {
		byte[] result = null;
		
		try {
			// Cipher "AES" uses the provider's default mode and padding, so aesDecrypt must use
			// the same transformation. The key must be 16, 24 or 32 bytes long. Any failure,
			// including a null key, returns null.
			SecretKeySpec skey = new SecretKeySpec(key, "AES");
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, skey);
			result = c.doFinal(arr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result; 
	}
	
	/**
	 *  利用AES加密
	 *  @param arr 需要加密的数组
	 *  @return byte数组
	 */
	public static byte[] aesEncrypt(byte[] arr) {
		// The key is the MD5 of the current session id, so aesDecrypt(byte[]) can read the result
		// only while that same id is current. If getMD5 yields null, key creation fails and null
		// is returned.
		return aesEncrypt(arr, getMD5(WalkBox.getUserInfo().mSessionID));
	}
	
	/**
	 * 利用AES解密
	 * @param arr 需要解密的数组
	 * @param key 解密密钥
	 */
	public static byte[] aesDecrypt(byte[] arr, byte[] key) {
		byte[] result = null;
		
		try {
			// Mirrors aesEncrypt(byte[], byte[]) and needs the same key bytes. A wrong key or
			// corrupt data makes doFinal throw, which gives null.
			SecretKeySpec skey = new SecretKeySpec(key, "aes");
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, skey);
			result = c.doFinal(arr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static byte[] aesEncrypt(String content, String psww) { 
        try {   
        	byte[] result = null;
    	   // The key is the password's MD5, as aesEncrypt(byte[]) keys by the session id's, so
    	   // aesDecrypt(arr, getMD5(psww)) reads the result.
    	   SecretKeySpec key = new SecretKeySpec(getMD5(psww), "AES");
    	   
    	   Cipher cipher = Cipher.getInstance("AES"); 
    	   // Content is encoded as UTF-8. A null content or a null password ends in the catch and
    	   // returns null.
    	   byte[] byteContent = content.getBytes("utf-8"); 
    	   cipher.init(Cipher.ENCRYPT_MODE, key); 
    	   result = cipher.doFinal(byteContent);
    		return result;   
        } catch (Exception e) {   
            return null;   
        }   
    }  

	
	/**
	 *  利用AES解密
	 *  @param arr 需要解密的数组
	 *  @return byte数组
	 */
	public static byte[] aesDecrypt(byte[] arr) {
		// Counterpart of aesEncrypt(byte[]), keyed by the MD5 of whatever session id is current at
		// the time of the call.
		return aesDecrypt(arr, getMD5(WalkBox.getUserInfo().mSessionID));
	}
	
	/**
	 * 获取本地IP
	 * @return
	 */
	public static String getLocalIpAddress() { 
		try { 
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
				NetworkInterface intf = en.nextElement(); 
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					String strIpAddr = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(strIpAddr)) { 
						return strIpAddr.toString(); 
					} 
				} 
			}
		} catch (SocketException ex) { 
			UtilAndroid.log("WifiPreference IpAddress", ex.toString()); 
			} 
			return "127.0.0.1"; 
		} 
	
	/**
	 * 判断字符串(的byte数组)的长度，中文为2，英文为1
	 * @return
	 */
	public static int getStringLength(String str)
	{
		int length = 0;
		
		// Counts each char below 0x80 as 1 and any other char as 2, per UTF-16 char rather than
		// per encoded byte: "ab中" gives 4. A null str throws.
		for (int i = 0; i < str.length(); ++i)
		{
			//英文为1个byte，中文为2个
			if (str.charAt(i) < 0x80)
			{
				length += 1;
			}
			else
			{
				length += 2;
			}
		}
		
		return length;
	}
	
	/**
	 * 根据规定的英文长度裁切字符串
	 * @param str
	 * @param length
	 * @return
	 */
	public static String trimString(String str, int length)
	{
		int count = 0;
		int i = 0;
		
		// Stops at the first char that would push the running count past length and cuts before
		// it: "ab中文" with length 3 gives "ab", since 中 brings the count to 4. If the whole string
		// fits, i ends at its length and the string is returned whole.
		for (i = 0; i < str.length(); ++i)
		{
			if (str.charAt(i) < 0x80)
			{
				count += 1;
			}
			else
			{
				count += 2;
			}
			
			if (count > length)
			{
				break;
			}
		}	
		
		return str.substring(0, i);
	}
	
	
	/**
	 * 延迟指定毫秒, 对取消抛出捕获异常
	 * @param millSecond 毫秒数
	 */
	public static void sleepIgnoreInterupt(long millSecond)
	{
		try
		{
			// An interrupt ends the sleep early, and throwing the exception clears the thread's
			// interrupted status, so callers cannot tell the wait was cut short.
			Thread.sleep(millSecond);
		}
		catch (InterruptedException e)
		{
			// do nothing
		}
	}
	/**
     * 格式化数据
     * @params：数据，保留小数点位数
     * @return ：带单位的数据量
     */
    public static String convertFileSize(long fileSize, int afterPointNum) {
    	String str;
        long originSize = fileSize;
        int multTimes = 0;          //倍数，top
        long tmpFileSize = fileSize;
        // Counts how many times the size divides by 1024 to pick the unit: 1536 takes one step
        // (KB), 1500000 takes two (MB).
        while (0 < (tmpFileSize / 1024)) {
            tmpFileSize /= 1024;
            ++multTimes;
        }

        int multBase = 0;
        String multUnit= null;
        switch (multTimes) {
            case 0:
                multBase = BASE_B;
                multUnit = UNIT_BIT;
                break;
            case 1:
                multBase = BASE_KB;
                multUnit = UNIT_KB;
                break;
            case 2:
                multBase = BASE_MB;
                multUnit = UNIT_MB;
                break;
            case 3:
                multBase = BASE_GB;
                multUnit = UNIT_GB;
                break;
            // Sizes of 1024 GB and above stay in GB, so 2 TB with one decimal place is shown as
            // "2048.0GB".
            default:
                multBase = BASE_GB;
                multUnit = UNIT_GB; 
        }

        //计算除法，并全部变为字符形式保存
        double div = 1;
        // The Double.toString text of the quotient is cut as text rather than rounded.
        div = (double)originSize/multBase;
        String tmpDiv = Double.toString(div);

        //按照小数点后保留一位，整数部分前三位，得到有效保留的整数位数
        if(0 == afterPointNum)
        {
        	// With no decimals wanted, the text is cut at the dot, so 1.5 KB becomes "1KB".
        	int index = tmpDiv.indexOf('.');
        	if(-1 == index)
        	{
        		str = tmpDiv + multUnit;
        	}
        	else
        	{
        		str = tmpDiv.substring(0,index) + multUnit;
        	}        	
        }
        else
        { 
        	int index = tmpDiv.indexOf('.');
        	if(-1 == index)
        	{
        		str = tmpDiv + multUnit;
        	}
        	else
        	{
        		// If the text has no more than afterPointNum digits after the dot it is kept
        		// whole: 1536 bytes with one decimal gives "1.5KB".
        		if(tmpDiv.length() <= index + afterPointNum +1 )
        		{
        			str = tmpDiv + multUnit;
        		}
        		else
        		{
        			// Otherwise the cut moves past the dot when the integer part has fewer than
        			// three digits. It then moves forward by afterPointNum only while that stays
        			// under 6. So 1500000 with two decimals gives "1.4305…" cut at 4, "1.43MB",
        			// while "123.456…" with two decimals is cut at 5, "123.4".
        			if(index < 3)
        			{
        				index++;
        			}
        			if(index + afterPointNum < 6)
        			{
        				index = index + afterPointNum;
        			}
        			str = tmpDiv.substring(0,index) + multUnit;
        			
        		}
        	}
        }
        
        return str;
    }	
    
	/**
	 * 将时间格式化为字符串(格式:"yyyy-MM-dd HH:mm:ss")
	 * @param time
	 * @return
	 */
	public static String convertTime(long time)
	{
		// Uses the default locale and time zone, with a new formatter per call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
	
	/**
	 * 获取当前系统时间(格式:"yyyy-MM-dd HH:mm:ss")
	 * @return
	 */
	public static String getNowDateString()
	{
		return getNowDateString("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 获取当前系统时间(按指定格式)
	 * @param format 指定格式
	 * @return
	 */
	public static String getNowDateString(String format)
	{
		return getDateString(new Date(System.currentTimeMillis()), format);
	}

	/**
	 * 获取时间的字符串型(格式:"yyyy-MM-dd HH:mm:ss")
	 * @param time
	 * @return
	 */
	public static String getDateString(long time)
	{
		return getDateString(time, "yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 获取时间的字符串型(按指定格式)
	 * @param time
	 * @param format
	 * @return
	 */
	public static String getDateString(long time, String format)
	{
		return getDateString(new Date(time), format);
	}
	
	/**
	 * 获取时间的字符串型(格式:"yyyy-MM-dd HH:mm:ss")
	 * @param date
	 * @return
	 */
	public static String getDateString(Date date)
	{
		return getDateString(date, "yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * 将时间格式化为特定格式的字符串
	 * @param date
	 * @param format
	 * @return
	 */
	public static String getDateString(Date date, String format)
	{
		// format must be a valid SimpleDateFormat pattern; otherwise the constructor throws
		// IllegalArgumentException, which is not caught here.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
	/**
	 * 将特定格式的时间的字符串转化为long型
	 * @param timeStr
	 * @return
	 */
	public static long parseDateString(String timeStr)
	{
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long time = 0L;
		try
		{
			// timeStr must match "yyyy-MM-dd HH:mm:ss". Text that does not parse gives 0, which is
			// also the epoch value, so callers cannot tell a failure from 1970-01-01 00:00:00 UTC.
			time = sf.parse(timeStr).getTime();
		}
		catch (ParseException e)
		{
			time = 0L;
		}
		
		return time;
	}
}
