/*
 * Adds to Info a folder's dcid, its file and subfolder counts and an application type. toString
 * appends these to Info's text.
 */
package com.cyvolio.fastpass.wb.list;

public class Folder extends Info
{
	public String mDcid = null;
	public int mSubFileNum = 0;
	public int mSubDirNum = 0;
	public int mAppType = 0;

	public Folder()
	{
	}

	public String toString()
	{
		String result = super.toString() + " cid=" + mDcid + " file_num=" + mSubFileNum + " dirs_num=" + mSubDirNum + " application_type=" + mAppType;

		return result;
	}
}
