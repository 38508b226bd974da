/*
 * Collects the parsed action entries of one response in a list that starts empty, so the parser
 * can append to it at once.
 */
package com.cyvolio.fastpass.wb.transit.commitdev;

import java.util.ArrayList;
import java.util.List;

public class ResponseInfoList {
	public List<ResponseInfo> responseInfos;

	public ResponseInfoList() {
		responseInfos = new ArrayList<ResponseInfo>();
	}
}
