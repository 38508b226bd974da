/*
 * Collects the nodes of one list response in arrival order, with the response's node count, total
 * count and dcid.
 */
package com.cyvolio.fastpass.wb.list;

import java.util.ArrayList;
import java.util.List;

public class InfoList
{
	public List<Info> mInfoList = null;
	public int mNodeNum = 0;
	public int mTotalNodes = 0;
	public String mDcid = null;

	public InfoList()
	{
		// Created here so the list is empty, never null, before any node arrives.
		mInfoList = new ArrayList<Info>();
	}

	public void addInfoNode(Info nodeInfo)
	{
		mInfoList.add(nodeInfo);
	}
}
