/*
 * Membership comparator registered under in: a row matches when its column value compares equal to
 * any element of the parameter array. The scan stops at the first equal element.
 */
package com.cyreno.database.second.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.second.ISecondComparable;
import com.cyreno.database.second.SecondAnnotation;
import com.cyreno.database.second.SecondComparableUtil;

@SecondAnnotation("dao_data")
public class ComparableImpl_in implements ISecondComparable {
	public static String Name() {
		return "in";
	}

	String column;
	JSONArray param;

	public void setColumn(String column) {
		this.column = column;
	}

	public void setParam(Object param) {
		// The parameter must be a JSONArray; SecondCriteria builds one for in and outof whether
		// the source was literal values or a parsed set.
		this.param = (JSONArray) param;
	}

	@Override
	public boolean match(JSONObject jsonObject) throws Exception {
		Object columnValue = jsonObject.get(column);
		// An empty array never matches. An element that compare_value cannot pair with the column
		// value throws, unless an earlier element already matched.
		for (int i = 0; i < param.size(); i++) {
			Object paramItem = param.get(i);
			int cmp = SecondComparableUtil.compare_value(columnValue, paramItem);
			if (cmp == 0) {
				return true;
			}
		}
		return false;
	}
}
