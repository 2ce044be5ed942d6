/*
 * Contract for a single-column row test: bind a column and a parameter, then match a JSON row.
 */
package com.cyreno.database.second;

import com.alibaba.fastjson.JSONObject;

public interface ISecondComparable {
	public void setColumn(String column);
	public void setParam(Object param);
	public boolean match(JSONObject jsonObject) throws Exception;
}
