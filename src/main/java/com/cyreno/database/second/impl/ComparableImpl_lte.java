/*
 * Less-or-equal comparator registered under $lte: a row matches when compare_value ranks its
 * column value at or below the parameter.
 */
package com.cyreno.database.second.impl;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.second.ISecondComparable;
import com.cyreno.database.second.SecondAnnotation;
import com.cyreno.database.second.SecondComparableUtil;

@SecondAnnotation("dao_data")
public class ComparableImpl_lte implements ISecondComparable {
	public static String Name() {
		return "$lte";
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
		// A missing column reads as null and matches every parameter: it ranks below non-null
		// values and equals a null one.
		Object columnValue = jsonObject.get(column);
		int cmp = SecondComparableUtil.compare_value(columnValue, param);
		if (cmp <= 0)
			return true;
		else
			return false;
	}
}
