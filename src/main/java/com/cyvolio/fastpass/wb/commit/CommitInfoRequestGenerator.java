/*
 * Static builders for the XML action fragments that a commit request carries in its body. Each
 * method turns its input into action elements, passing paths through Protocol.getValidXmlString,
 * and returns them concatenated; the thread classes hand that string to CommitProcotol.commit.
 * Items are emitted in list order, and an empty list yields an empty string.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.list.Info;

import java.util.Iterator;
import java.util.List;

/**
 * 请求数据生成器，通过commmit命令对服务器操作生成请求数据供CommitProtocol使用
 */

public class CommitInfoRequestGenerator {
	/**
	 * 生成rm请求数据：目前只支持"文件/文件夹"的删除 
	 * @param infos rm文件或文件夹列表对应的详细信息
	 * @return XML报文段
	 */
	public static String genRmRequset(List<Info> infos){
		StringBuffer buffer = new StringBuffer();
		
		Iterator<Info> it = infos.iterator();
		while(it.hasNext()){
			Info info = it.next();
			
			String path = info.mPath;
			// Only types 1 (file) and 2 (folder) produce an action; any other type is skipped
			// without notice.
			if(info.mType == 1){
				// If mPath already ends with "/" and the name, or equals the name, it is taken as the
				// full path. Otherwise the
				// name is appended after one slash, e.g. "/a" and "b.txt" give "/a/b.txt".
				if(path.equals(info.mName) || path.endsWith("/"+info.mName)){
					buffer.append("<action type=\"rm\" path=\""
						+Protocol.getValidXmlString(path)+"\" node_type=\"1\" /> ");
				}else{
					String string = info.mPath.endsWith("/")?info.mPath:(info.mPath+"/");
					buffer.append("<action type=\"rm\" path=\""
							+Protocol.getValidXmlString(string+info.mName)+"\" node_type=\"1\" /> ");
				}
			}else if(info.mType == 2){
				// Folders always get the name joined after the path, without the full-path check
				// files have, e.g. "/a/" and "docs" give "/a/docs".
				String string = info.mPath.endsWith("/")?info.mPath:(info.mPath+"/");
				buffer.append("<action type=\"rm\" path=\""
							+Protocol.getValidXmlString(string+info.mName)+"\" recursive=\"true\" node_type=\"2\" /> ");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Builds a single cp action copying srcPath into dstDir; node_type is fixed at 1, so the
	 * source is always described as a file.
	 */
	public static String genCpFileRequest(String srcPath, String dstDir) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<action type=\"cp\" path=\""+ Protocol.getValidXmlString(srcPath) +"\" " +
				"path_dest=\""+Protocol.getValidXmlString(dstDir)+"\" node_type=\"1\" />");
		return buffer.toString();
	}
	
	/**
	 * 生成mkdir请求数据：目前只支持多个文件夹的创建
	 * 
	 * @param paths mkdir文件夹列表
	 * @return XML报文段
	 */
	public static String genMkdirRequest(List<String> paths){
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iter = paths.iterator();
		while(iter.hasNext()){
			// Every path is sent as a folder (node_type 2), and each element is followed by a
			// space.
			buffer.append("<action type=\"mkdir\" path=\""
					+ Protocol.getValidXmlString(iter.next()) +"\" node_type=\"2\" /> ");
		}
		return buffer.toString();
	}

	public static String genAddfileRequest(String fileName, long fileSize) {
		StringBuffer buffer = new StringBuffer();
		// gcid and cid are sent empty, size is fileSize as given and last_modified is 0; overwrite
		// is always true.
		buffer.append("<action type=\"add_file\" path=\"" +Protocol.getValidXmlString(fileName)+"\" gcid=\"\" cid=\"\" from=\"1\" " +
				"size=\""+fileSize+"\" last_modified=\"0\" node_type=\"1\" " +
						"overwrite=\"true\" upload_type=\"2\" /> ");
		return buffer.toString();
	}
	
	public static String genRename(List<Info> infos, Object name) {
		StringBuffer buffer = new StringBuffer();
		// name is converted with String.valueOf, so a null name becomes the text "null"; the same
		// destination is given to every item.
		String dest = Protocol.getValidXmlString(String.valueOf(name));
		
		Iterator<Info> it = infos.iterator();
		while(it.hasNext()){
			Info info = it.next();
			
			String path = info.mPath;
			if(info.mType == 1){
				// Files use the same full-path check as genRmRequset before joining path and name.
				if(path.equals(info.mName) || path.endsWith("/"+info.mName)){
					buffer.append("<action type=\"mv\" path=\""
						+Protocol.getValidXmlString(path)+"\" path_dest=\""+dest+"\""+" node_type=\"1\" /> ");
				}else{
					String string = info.mPath.endsWith("/")?info.mPath:(info.mPath+"/");
					buffer.append("<action type=\"mv\" path=\""
							+Protocol.getValidXmlString(string+info.mName)+"\" path_dest=\""+dest+"\""+" node_type=\"1\" /> ");
				}
			}else if(info.mType == 2){
				String string = info.mPath.endsWith("/")?info.mPath:(info.mPath+"/");
				buffer.append("<action type=\"mv\" path=\""
						+Protocol.getValidXmlString(string+info.mName)+"\" path_dest=\""+dest+"\""+" node_type=\"2\" /> ");
			}
		}
		return buffer.toString();
	}
	
}
