/*
 * Describes one commit action and renders it as an XML action element through toString. mType
 * selects the command from CommitProcotol's constants: rm, mkdir and add_file produce an element,
 * while any other command yields null.
 */
package com.cyvolio.fastpass.wb.commit;

import com.cyvolio.fastpass.wb.Protocol;

import java.util.List;

public class CommitInfoReq {
	public static final int NODETYPE_FILE = 1;
	public static final int NODETYPE_FOLDER = 2;
	public int mType;
	public String mPath;
	public List<String> mPathList;
	public int mNodeType;
	
	public String cid = "";
	public String gcid = "";
	public String mFrom;
	public String mSize;
	public String mLastModified;
	public boolean overwrite;
	
	public String mPathDest;
	
	@Override
	public String toString() {
		String result = null;
		if(mType == CommitProcotol.COMMIT_COMMAND_RM){
			StringBuffer sb = new StringBuffer();
			for(@SuppressWarnings("unused") String path : mPathList){
				
			}
			// An rm whose node type is neither file nor folder appends nothing, so the result is
			// an empty string.
			if(mNodeType == NODETYPE_FILE){
				sb.append("<action type=\"rm\" path=\""+Protocol.getValidXmlString(mPath)+"\" node_type=\""+mNodeType+"\" />");
			}else if(mNodeType == NODETYPE_FOLDER){
				// Folder removal differs from file removal only by the added recursive="true"
				// attribute.
				sb.append("<action type=\"rm\" path=\""+Protocol.getValidXmlString(mPath)+"\" recursive=\"true\" node_type=\""+mNodeType+"\" />");
			}
			result = sb.toString();
		}else if(mType == CommitProcotol.COMMIT_COMMAND_MKDIR){
			StringBuffer sb = new StringBuffer();
			sb.append("<action type=\"mkdir\" path=\""+Protocol.getValidXmlString(mPath)+"\" node_type=\""+mNodeType+"\" />");
			result = sb.toString();
		}else if(mType == CommitProcotol.COMMIT_COMMAND_ADDFILE){
			StringBuffer sb = new StringBuffer();
			// cid and gcid default to empty strings, so an add_file built without them still sends
			// empty attributes; mFrom, mSize and mLastModified print as "null" if unset.
			sb.append("<action type=\"add_file\" path=\"" +Protocol.getValidXmlString(mPath)+"\" gcid=\""
					+gcid+"\" cid=\""+cid+"\" from=\""+mFrom+"\" " +
							"size=\""+mSize+"\" last_modified=\""+mLastModified+ "\" node_type=\""+mNodeType+"\" />");
			result = sb.toString();
		}
		return result;
	}
}
