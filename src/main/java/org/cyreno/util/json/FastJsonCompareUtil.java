package org.cyreno.util.json;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Deep equality of fastjson trees; numbers are equal by value whatever their type.
 */
public class FastJsonCompareUtil
{
	private static FastJsonCompareUtil instance;

	static
	{
		instance=new FastJsonCompareUtil();
	}

	public static FastJsonCompareUtil Instance()
	{
		return instance;
	}

	private FastJsonCompareUtil()
	{
	}

	/**
	 * Same keys, absent differing from null, and equal values.
	 */
	public boolean Compare(JSONObject a, JSONObject b)
	{
		if (a.size()!=b.size())
			return false;
		for (Map.Entry<String, Object> entry:a.entrySet())
		{
			if (!b.containsKey(entry.getKey()) || !Equal(entry.getValue(),b.get(entry.getKey())))
				return false;
		}
		return true;
	}

	/**
	 * Every value of part is in item; an absent key counts as null.
	 */
	public boolean Contain(JSONObject item, JSONObject part)
	{
		if (part==null)
			return true;
		for (Map.Entry<String, Object> entry:part.entrySet())
		{
			if (!Equal(item.get(entry.getKey()),entry.getValue()))
				return false;
		}
		return true;
	}

	/**
	 * Some row of content has the values of item in all keys.
	 */
	public boolean Contain(JSONArray content, JSONObject item, String[] keys)
	{
		for (int i=0;i<content.size();i++)
		{
			JSONObject row=content.getJSONObject(i);
			boolean same=true;
			for (String key:keys)
			{
				if (!Equal(row.get(key),item.get(key)))
				{
					same=false;
					break;
				}
			}
			if (same)
				return true;
		}
		return false;
	}

	private boolean Equal(Object a, Object b)
	{
		if (a==null || b==null)
			return a==b;
		if (a instanceof Number && b instanceof Number)
		{
			if (a instanceof Double || a instanceof Float || a instanceof BigDecimal || b instanceof Double || b instanceof Float || b instanceof BigDecimal)
				return ((Number)a).doubleValue()==((Number)b).doubleValue();
			return ((Number)a).longValue()==((Number)b).longValue();
		}
		if (a instanceof JSONObject && b instanceof JSONObject)
			return Compare((JSONObject)a,(JSONObject)b);
		if (a instanceof JSONArray && b instanceof JSONArray)
		{
			JSONArray arrayA=(JSONArray)a;
			JSONArray arrayB=(JSONArray)b;
			if (arrayA.size()!=arrayB.size())
				return false;
			for (int i=0;i<arrayA.size();i++)
			{
				if (!Equal(arrayA.get(i),arrayB.get(i)))
					return false;
			}
			return true;
		}
		return a.equals(b);
	}
}
