/*
 * Holds one update-check result, which UpdateParser fills field by field from the server's XML.
 */
package com.cyvolio.fastpass.update;

public class UpdateInfo {
	public static final int STATUS_SUCCEED = 0;
	public static final int UPDATE_TYPE_NONE = 0;
	public static final int UPDATE_TYPE_DISPLAY = 1;
	public static final int UPDATE_TYPE_RECOMMEND = 2;
	public static final int UPDATE_TYPE_FORCE = 3;
	
	public String mlatestVersion; // 最新版本号
	public String mthisVersion;
	/**
	 * Expected to be one of the UPDATE_TYPE_ constants; the parser sets UPDATE_TYPE_NONE when the
	 * value is missing or not a number.
	 */
	public int mtype; // 更新类型
	public String mdata;
	public String mlatestUrl;
	public String mmessage; //更新提示
	public String mintroduction; //新版本简介
	public String mdescription; //新版本详细介绍

	public String toString()
	{
		return "latestVersion" + mlatestVersion +
				"thisVersion" + mthisVersion +
				"type" + mtype +
				"data" + mdata +
				"latestUrl" + mlatestUrl +
				"message " + mmessage +
				"introduction" + mintroduction +
				"description" + mdescription;
	}
}
