/*
 * Helpers for fastjson values. Numbers are narrowed to Long or Double, so that values that are
 * equal also compare and hash alike in sets. Set union, intersection and difference use
 * LinkedHashSet, so results keep first-seen order. Serializers write fields whose value is null.
 */
package org.cyreno.util.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FastJsonUtil {

	/**
	 * Narrows every number in the tree, in place: integral numbers become Long, the others Double.
	 */
	public static void Normalize(Object json) {
		if (json instanceof JSONObject) {
			for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
				Object value = entry.getValue();
				// Recursing first narrows nested objects and arrays; NormalizeValue then returns
				// containers unchanged, so setting the slot back is harmless.
				Normalize(value);
				// Entry.setValue writes through to the backing map, so the object changes in
				// place.
				entry.setValue(NormalizeValue(value));
			}
		} else if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			for (int i = 0; i < array.size(); i++) {
				Object value = array.get(i);
				Normalize(value);
				array.set(i, NormalizeValue(value));
			}
		}
	}

	private static Object NormalizeValue(Object value) {
		// For example, Integer 3 becomes 3L and BigInteger 5 becomes 5L; a BigInteger past the
		// long range keeps only its low 64 bits.
		if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof BigInteger)
			return ((Number) value).longValue();
		// BigDecimal 1.10 and Float 1.1f become doubles; Double and Long pass through unchanged.
		if (value instanceof Float || value instanceof BigDecimal)
			return ((Number) value).doubleValue();
		return value;
	}

	/**
	 * The distinct values of the array, numbers narrowed, in their first order. null gives an empty set.
	 */
	public static Set<Object> ValueArray2ValueSet(JSONArray values) {
		Set<Object> result = new LinkedHashSet<Object>();
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				Object value = values.get(i);
				// After narrowing, Integer 1 and Long 1 both become 1L and count once, while 1L
				// and 1.0 remain two values.
				Normalize(value);
				result.add(NormalizeValue(value));
			}
		}
		return result;
	}

	public static JSONArray ValueSet2ValueArray(Set<Object> values) {
		JSONArray result = new JSONArray();
		result.addAll(values);
		return result;
	}

	public static Set<Object> ValueSet_or(List<Set<Object>> sets) {
		Set<Object> result = new LinkedHashSet<Object>();
		for (Set<Object> set : sets)
			result.addAll(set);
		return result;
	}

	public static Set<Object> ValueSet_and(List<Set<Object>> sets) {
		Set<Object> result = new LinkedHashSet<Object>();
		// An empty list gives an empty set; the loop also intersects the first set with itself,
		// which leaves it unchanged.
		if (sets.size() > 0) {
			result.addAll(sets.get(0));
			for (Set<Object> set : sets)
				result.retainAll(set);
		}
		return result;
	}

	public static Set<Object> ValueSet_sub(Set<Object> a, Set<Object> b) {
		Set<Object> result = new LinkedHashSet<Object>(a);
		// Keeps a's order, minus every element of b.
		result.removeAll(b);
		return result;
	}

	public static Long getLong(JSONObject obj, String key) {
		Object value = obj.get(key);
		if (value == null)
			return null;
		// Any Number is truncated to long, so 2.9 gives 2; a non-number value throws
		// ClassCastException.
		return ((Number) value).longValue();
	}

	public static String toFormatString(JSONObject o) {
		// WriteMapNullValue keeps keys whose value is null, which the default serialization leaves
		// out.
		return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.PrettyFormat);
	}

	public static String toFormatString(JSONArray o) {
		return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.PrettyFormat);
	}

	public static String toString(JSONObject o) {
		return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue);
	}

	public static String toString(JSONArray o) {
		return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue);
	}
}
