/*
 * Result of a device-list request: devNum is read from num_dev on its own, apart from the DevInfo
 * entries that ListDevParser appends.
 */
package com.cyvolio.fastpass.wb.transit.listdev;

import java.util.ArrayList;
import java.util.List;

public class DevListInfo {
	/**
	 * 登录用户的设备总数
	 */
	public int devNum;
	public List<DevInfo> devInfos = new ArrayList<DevInfo>();
	
}
