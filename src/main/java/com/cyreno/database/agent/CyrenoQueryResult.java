/*
 * Holds a query's rows, count and reason, starting empty, at zero and null.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONArray;

public class CyrenoQueryResult {
	public JSONArray content;
	public long count;
	public String reason;

	public CyrenoQueryResult() {
		content = new JSONArray();
		count = 0;
		reason = null;
	}
}
