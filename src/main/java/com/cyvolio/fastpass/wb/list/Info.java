/*
 * Base record for a listed node, extended by File, WBFile and Folder: name, type code, revision,
 * size, parent path and props flag. It is Serializable with a fixed serialVersionUID.
 */
package com.cyvolio.fastpass.wb.list;

import java.io.Serializable;

public class Info implements Serializable
{
	public static final int TYPE_OF_FILE = 1;
	public static final int TYPE_OF_FOLDER = 2;
	public static final int TYPE_OF_UNKNOWN = 3;

	public String mName = null;
	
	/**
	 * -1 until set. InfoListParser stores 1 for files and 2 for folders, matching TYPE_OF_FILE and
	 * TYPE_OF_FOLDER.
	 */
	public int mType = -1;
	public int mRevision = 0;
	public long mSize = 0;
	public String mPath = null;
	public boolean mHasProps = false;
	private static final long serialVersionUID = -2121259338371029929L;
	
	public String toString()
	{
		String result = "name=" + mName + " type=" + mType + " revision=" + mRevision + " size=" + mSize + " has_props=" + mHasProps;

		return result;
	}

}
