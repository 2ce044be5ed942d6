/*
 * Runs queries over an in-memory list of JSON objects. Select and Delete wrap their criteria into
 * an array and pass it to query_inner, which precompiles the $regex patterns and tests each object
 * through Match and MatchItem. A criteria object maps each field name to one of three things: a
 * plain value (equality), null (the field must be null or absent), or an object of operators ($e,
 * $lt, $lte, $gt, $gte, $regex, in) that must all hold. Delete also removes the hits from the
 * caller's list, so that list is changed. SetColumn is a separate helper that stores a list under
 * a field according to a multiplicity string.
 */
package org.cyreno.util.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.util.common.JSONObjectComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryQueryUtil
{
	/**
	 * Single shared instance, created once in the static initializer; the class has no other
	 * fields, so each query builds its own working state.
	 */
	private static MemoryQueryUtil	instance;
	
	static
	{
		instance = new MemoryQueryUtil();
	}
	
	/**
	 * Returns the shared instance; the private constructor keeps other code from creating one.
	 */
	public static MemoryQueryUtil Instance()
	{
		return instance;
	}
	
	private MemoryQueryUtil()
	{
	}
	
	/**
	 * Removes every object matching criteria from objectList and returns them in a new array, in
	 * reverse list order because no ordering is applied.
	 */
	public JSONArray Delete(List<JSONObject> objectList,
			JSONObject criteria)
	{
		JSONArray Criterias=new JSONArray();
		Criterias.add(criteria);
		return query_inner(objectList,Criterias,null,true);
	}

	/**
	 * Returns the matches for a single criteria without changing objectList; OrderBy may be null
	 * to skip sorting.
	 */
	public JSONArray Select(List<JSONObject> objectList,
			JSONObject criteria,JSONArray OrderBy)
	{
		JSONArray Criterias=new JSONArray();
		Criterias.add(criteria);
		return query_inner(objectList,Criterias,OrderBy,false);
	}
	
	/**
	 * The criteria objects in Criterias are alternatives: an object is returned when it satisfies
	 * any one of them, and an empty array matches nothing.
	 */
	public JSONArray Select(List<JSONObject> objectList,
			JSONArray Criterias,JSONArray OrderBy)
	{
		return query_inner(objectList,Criterias,OrderBy,false);
	}
	
	
	
	/**
	 * need_remove turns the query into a delete. Example: list [a,b,c] where a and c match, with
	 * no OrderBy: the backward walk yields [c,a], and with need_remove the list is left as [b].
	 */
	private JSONArray query_inner(List<JSONObject> objectList,
			JSONArray Criterias,JSONArray OrderBy,boolean need_remove)
	{
		List<JSONObject> content=new ArrayList<JSONObject>();
		// Precompile the $regex conditions of each criteria, keyed by field name
		List<Map<String,Pattern>> PatternMapList=new ArrayList<Map<String,Pattern>>();
		// Patterns are stored by criteria index, so the matching loop below finds them with the
		// same ii.
		for (int ii=0;ii<Criterias.size();ii++)
		{
			Map<String,Pattern> PatternMap=new HashMap<String,Pattern>();
			JSONObject criteria=(JSONObject)Criterias.get(ii);
			Iterator<String> keyIter=criteria.keySet().iterator();
			while (keyIter.hasNext())
			{
				String key=keyIter.next();
				Object condition=criteria.get(key);
				if (condition instanceof JSONObject)
				{
					JSONObject conditionJSON=(JSONObject)condition;
					if (conditionJSON.containsKey("$regex"))
					{
						String regex=(String)conditionJSON.get("$regex");
						// A malformed expression throws PatternSyntaxException here, before any
						// object is tested or removed.
						Pattern pattern=Pattern.compile(regex);
						PatternMap.put(key, pattern);
					}
				}
			}
			PatternMapList.add(PatternMap);
		}
		// Walk backwards so removing an item does not shift the ones still to visit;
		// an object matches when it satisfies all keys of any one criteria
		for (int i=objectList.size()-1;i>=0;i--)
		{
			JSONObject object=objectList.get(i);
			boolean has_all_match=false;
			for (int ii=0;ii<Criterias.size();ii++)
			{
				JSONObject criteria=(JSONObject)Criterias.get(ii);
				Map<String,Pattern> PatternMap=PatternMapList.get(ii);
				// An empty criteria object leaves all_match true, so it matches every object.
				boolean all_match=true;
				Iterator<String> keyIter=criteria.keySet().iterator();
				while (keyIter.hasNext())
				{
					String key=keyIter.next();
					// A field missing from the object reads as null, so it is treated the same as
					// an explicit null.
					Object itemValue=object.get(key);
					Object condition=criteria.get(key);
					// pattern is null unless this key's condition holds $regex.
					Pattern pattern=PatternMap.get(key);
					if(!Match(pattern,itemValue,condition))
					{
						all_match=false;
						break;
					}
				}
				if (all_match)
				{
					has_all_match=true;
					break;
				}
			}
			if (has_all_match)
			{
				content.add(object);
				if (need_remove)
				{
					objectList.remove(i);
				}
			}
		}
		// Collections.sort is stable, so objects the comparator ranks equal keep the reversed
		// order in which they were collected.
		if (OrderBy!=null)
		{
			Collections.sort(content,new JSONObjectComparator(OrderBy));
		}
		// The array holds the same object references as objectList, so changes to a returned item
		// show up in the source list.
		JSONArray result=new JSONArray();
		for (JSONObject item : content) 
		{
			result.add(item);
		}
		return result;
	}
	
	
	
	/**
	 * Tests one field. A null condition requires a null value, an operator object requires every
	 * operator to hold, and any other value is an equality test. Example: condition
	 * {"$gte":1,"$lt":5} with value 3 passes both checks and returns true.
	 */
	private boolean Match(Pattern pattern,Object itemValue,Object condition)
	{
		if (condition==null)
		{
			if (itemValue==null)
			{
				return true;
			}
			else
			{
				return false;
			}
		} 
		else if (condition instanceof JSONObject)
		{
			JSONObject conditionJSON=(JSONObject)condition;
			boolean all_match=true;
			Iterator<String> keyIter=conditionJSON.keySet().iterator();
			while (keyIter.hasNext())
			{
				String key=keyIter.next();
				Object valueInner=conditionJSON.get(key);
				if(!MatchItem(pattern,itemValue,key,valueInner))
				{
					all_match=false;
					break;
				}
			}
			if (all_match)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Plain equality needs no pattern, so null is passed.
			return MatchItem(null,itemValue,"$e",condition);
		}
	}
	/**
	 * Applies one operator to one value. Booleans compare as 1/0 and Strings compare with
	 * compareTo. Values of different kinds never match, so Long 1 against Double 1.0 is false for
	 * every operator. Unknown operators return false.
	 */
	private boolean MatchItem(Pattern pattern,Object itemValue,String operator,Object valueInner)
	{
		// The in operator has no $ prefix. It succeeds when the value equals any element of the
		// array, each element tested with $e, so an empty array never matches.
		if (operator.equals("in"))
		{
			boolean in_exist=false;
			JSONArray valueArray=(JSONArray)valueInner;
			for (int i=0;i<valueArray.size();i++)
			{
				Object valueObject=valueArray.get(i);
				if (MatchItem(pattern,itemValue,"$e",valueObject))
				{
					in_exist=true;
					break;
				}
			}
			if (in_exist)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (operator.equals("$regex"))
		{
			if (itemValue==null)
			{
				return false;
			}
			// matches() requires the whole string to fit the pattern, so "ab" does not match the
			// regex "a".
			Matcher matcher=pattern.matcher((String)itemValue);
			if (matcher.matches())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (itemValue!=null && valueInner!=null)
		{
			// The JSON library keeps small integers as Integer and decimals as BigDecimal; they
			// compare as Long and Double.
			if (itemValue instanceof Integer) itemValue=((Integer)itemValue).longValue();
			if (valueInner instanceof Integer) valueInner=((Integer)valueInner).longValue();
			if (itemValue instanceof BigDecimal) itemValue=((BigDecimal)itemValue).doubleValue();
			if (valueInner instanceof BigDecimal) valueInner=((BigDecimal)valueInner).doubleValue();
			// false maps to 0 and true to 1, so {"$lt":true} matches false.
			if (itemValue instanceof Boolean && valueInner instanceof Boolean)
			{
				long v1=((Boolean)itemValue)?1:0;
				long v2=((Boolean)valueInner)?1:0;
				if (operator.equals("$e"))
				{
					if (v1==v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$lt"))
				{
					if (v1<v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$lte"))
				{
					if (v1<=v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$gt"))
				{
					if (v1>v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$gte"))
				{
					if (v1>=v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else if (itemValue instanceof Long && valueInner instanceof Long)
			{
				long v1=(Long)itemValue;
				long v2=(Long)valueInner;
				if (operator.equals("$e"))
				{
					if (v1==v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$lt"))
				{
					if (v1<v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$lte"))
				{
					if (v1<=v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$gt"))
				{
					if (v1>v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$gte"))
				{
					if (v1>=v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else if (itemValue instanceof Double && valueInner instanceof Double)
			{
				double v1=(Double)itemValue;
				double v2=(Double)valueInner;
				if (operator.equals("$e"))
				{
					if (v1==v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$lt"))
				{
					if (v1<v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$lte"))
				{
					if (v1<=v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$gt"))
				{
					if (v1>v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (operator.equals("$gte"))
				{
					if (v1>=v2)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else if (itemValue instanceof String && valueInner instanceof String)
			{
				String v1=(String)itemValue;
				String v2=(String)valueInner;
				if (operator.equals("$e"))
				{
					return v1.equals(v2);
				}
				else if (operator.equals("$lt"))
				{
					// String.compareTo orders by UTF-16 code units, so "Z" is less than "a".
					if (v1.compareTo(v2)<0)
					{
						return true;
					}
					else 
					{
						return false;
					}
				}
				else if (operator.equals("$lte"))
				{
					if (v1.compareTo(v2)<=0)
					{
						return true;
					}
					else 
					{
						return false;
					}
				}
				else if (operator.equals("$gt"))
				{
					if (v1.compareTo(v2)>0)
					{
						return true;
					}
					else 
					{
						return false;
					}
				}
				else if (operator.equals("$gte"))
				{
					if (v1.compareTo(v2)>=0)
					{
						return true;
					}
					else 
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			// At least one side is null: null orders before any value
			if (operator.equals("$e"))
			{
				if (itemValue==null && valueInner==null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if (operator.equals("$lt"))
			{
				if (itemValue==null && valueInner!=null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if (operator.equals("$lte"))
			{
				// Holds whenever the value is null, including when both sides are null.
				if (itemValue==null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if (operator.equals("$gt"))
			{
				// Here valueInner must be null, so any non-null value counts as greater.
				if (itemValue!=null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if (operator.equals("$gte"))
			{
				// Holds when the bound is null: every value, null or not, counts as >= null.
				if (valueInner==null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Stores objectListInner under Name. For multiplicity "1" or "0..1" it stores the first
	 * element, or null when the list is empty. For "0..n" it stores a new JSONArray holding all
	 * elements in order. Any other multiplicity leaves object unchanged.
	 */
	public void SetColumn(JSONObject object,String Name,String Multiplicity,List<?> objectListInner)
	{
		if (Multiplicity.equals("1") || Multiplicity.equals("0..1"))
		{
			if (objectListInner.size()>0)
			{
				object.put(Name, objectListInner.get(0));
			}
			else
			{
				object.put(Name, null);
			}
		}
		else if (Multiplicity.equals("0..n"))
		{
			JSONArray objectItems=new JSONArray();
			for (int index_objectSub=0; index_objectSub<objectListInner.size(); index_objectSub++) 
			{
				objectItems.add(objectListInner.get(index_objectSub));
			}
			object.put(Name, objectItems);
		}
	}
}
