/*
 * Greater-or-equal comparator registered under $gte: a row matches when compare_value ranks its
 * column value at or above the parameter.
 */
package com.cyreno.database.second.impl;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.second.ISecondComparable;
import com.cyreno.database.second.SecondAnnotation;
import com.cyreno.database.second.SecondComparableUtil;

@SecondAnnotation("dao_data")
public class ComparableImpl_gte implements ISecondComparable {
	public static String Name() {
		return "$gte";
	}

	String column;
	Object param;

	public void setColumn(String column) {
		this.column = column;
	}

	public void setParam(Object param) {
		this.param = param;
	}

	@Override
	public boolean match(JSONObject jsonObject) throws Exception {
		// A missing column reads as null and matches only when the parameter is null too, because
		// null against null compares as 0.
		Object columnValue = jsonObject.get(column);
		int cmp = SecondComparableUtil.compare_value(columnValue, param);
		if (cmp >= 0)
			return true;
		else
			return false;
	}
}
