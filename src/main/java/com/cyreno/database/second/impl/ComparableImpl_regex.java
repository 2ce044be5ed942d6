/*
 * Pattern comparator registered under $regex: the parameter is compiled once when set, and a row
 * matches when the pattern covers its whole column string.
 */
package com.cyreno.database.second.impl;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.second.ISecondComparable;
import com.cyreno.database.second.SecondAnnotation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SecondAnnotation("dao_data")
public class ComparableImpl_regex implements ISecondComparable {

	public static String Name() {
		return "$regex";
	}

	String column;
	String param;

	Pattern pattern;

	public void setColumn(String column) {
		this.column = column;
	}

	public void setParam(Object param) {
		this.param = (String) param;
		// Compiling here makes a malformed pattern throw PatternSyntaxException while the
		// criterion is built, and every match reuses this Pattern.
		this.pattern = Pattern.compile(this.param);
	}

	@Override
	public boolean match(JSONObject jsonObject) throws Exception {
		Object columnValue = jsonObject.get(column);
		// A missing column never matches; a non-String value fails the cast below with
		// ClassCastException.
		if (columnValue == null)
			return false;
		String valueString = (String) columnValue;

		Matcher matcher = pattern.matcher(valueString);
		// matches() needs the entire string to fit, so pattern ab matches "ab" but not "xaby"; a
		// substring test needs .*ab.*.
		return matcher.matches();
	}
}
