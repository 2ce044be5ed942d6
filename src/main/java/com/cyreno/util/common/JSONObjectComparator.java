/*
 * Compares two rows by going through the OrderBy items in order, and the first column whose values
 * differ decides the result. Each pair of values is first ranked by kind, then compared within the
 * kind. Numbers compare by value across Java types, and strings compare by code point rather than
 * by UTF-16 char.
 */
package com.cyreno.util.common;

import java.math.BigDecimal;
import java.util.Comparator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Orders rows by the OrderBy items [{"Column":c,"Asc":true}] in turn, as a database scan orders them:
 * null first, numbers by value, false before true, strings by code point. Values of different kinds
 * rank null, Boolean, Number, String, other.
 */
public class JSONObjectComparator implements Comparator<JSONObject> {

	private JSONArray OrderBy;

	public JSONObjectComparator(JSONArray OrderBy) {
		this.OrderBy = OrderBy;
	}

	@Override
	public int compare(JSONObject a, JSONObject b) {
		for (int i = 0; i < OrderBy.size(); i++) {
			JSONObject item = OrderBy.getJSONObject(i);
			String Column = item.getString("Column");
			int result = compare_value(a.get(Column), b.get(Column));
			// Only an explicit Asc of false reverses the order; a missing or null Asc sorts
			// ascending.
			if (result != 0)
				return Boolean.FALSE.equals(item.get("Asc")) ? -result : result;
		}
		return 0;
	}

	private static int rank(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Boolean)
			return 1;
		if (value instanceof Number)
			return 2;
		if (value instanceof String)
			return 3;
		return 4;
	}

	private static int compare_value(Object a, Object b) {
		int rank_a = rank(a);
		int rank_b = rank(b);
		if (rank_a != rank_b)
			return Integer.compare(rank_a, rank_b);
		switch (rank_a) {
		case 1:
			return ((Boolean) a).compareTo((Boolean) b);
		case 2:
			// If either side is floating or decimal, both compare as double, so Integer 2 and
			// BigDecimal 2.0 tie; otherwise both compare as long.
			if (a instanceof Double || a instanceof Float || a instanceof BigDecimal || b instanceof Double || b instanceof Float || b instanceof BigDecimal)
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		case 3:
			return compare_string((String) a, (String) b);
		case 4:
			// Values of any other kind compare by their text form.
			return a.toString().compareTo(b.toString());
		default:
			return 0;
		}
	}

	/**
	 * Steps by code points so a supplementary character sorts above every BMP character: U+1F600
	 * is the pair D83D DE00, which would sort below U+FFFF as chars but sorts above it here.
	 */
	private static int compare_string(String a, String b) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			int ca = a.codePointAt(i);
			int cb = b.codePointAt(j);
			if (ca != cb)
				return Integer.compare(ca, cb);
			i += Character.charCount(ca);
			j += Character.charCount(cb);
		}
		// When one string is a prefix of the other, the one with chars left over is greater: "ab"
		// against "abc" compares 0 with 1 and gives -1.
		return Integer.compare(a.length() - i, b.length() - j);
	}
}
