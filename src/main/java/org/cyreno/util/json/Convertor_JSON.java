/*
 * Converts a JSON tree between the fastjson types and the com.sagacloud.json types in both
 * directions, recursing through arrays and objects and rebuilding every container. Going to the
 * sagacloud tree, integral numbers are widened to Long and decimal numbers to Double. Coming back,
 * only String, Long, Double and Boolean leaves are kept. In both directions any other leaf type
 * becomes null instead of raising an error.
 */
package org.cyreno.util.json;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;

public class Convertor_JSON
{
	/**
	 * Example: {"n":1,"x":2.5}, parsed by fastjson as Integer 1 and BigDecimal 2.5, comes out
	 * holding Long 1 and Double 2.5.
	 */
	public static Object FastJson2SagaJson(Object source) throws Exception
	{
		if (source==null)
		{
			return null;
		}
		else if (source instanceof JSONArray)
		{	
			JSONArray sourceEntity=(JSONArray)source;
			
			int sourceLength=sourceEntity.size();
			com.sagacloud.json.JSONArray targetObjectArray=new com.sagacloud.json.JSONArray();
			// Elements are converted in index order, so the array keeps its order and length, and
			// null elements stay null.
			for (int i=0;i<sourceLength;i++)
			{
				Object sourceObject=sourceEntity.get(i);
				Object targetObject=FastJson2SagaJson(sourceObject);
				targetObjectArray.add(targetObject);
			}
			return targetObjectArray;
		}
		else if (source instanceof JSONObject)
		{
			JSONObject sourceEntity=(JSONObject)source;
			com.sagacloud.json.JSONObject targetObject=new com.sagacloud.json.JSONObject();
			Iterator<String> keyIter=sourceEntity.keySet().iterator();
			while (keyIter.hasNext())
			{
				String key=keyIter.next();
				Object value=sourceEntity.get(key);
				Object value_convert=FastJson2SagaJson(value);
				targetObject.put(key, value_convert);
			}
			return targetObject;
		}
		else if (source instanceof String)
		{	
			return source;
		}
		// Integral numbers become Long
		else if (source instanceof Integer)
		{	
			return ((Integer)source).longValue();
		}
		else if (source instanceof Long)
		{    
			return ((Long)source).longValue();
		}
		else if (source instanceof BigInteger)
		{    
			// A value outside the long range throws instead of keeping only its low 64 bits.
			return ((BigInteger)source).longValueExact();
		}
		// Floating-point numbers become Double
		else if (source instanceof Float)
		{	
			return ((Float)source).doubleValue();
		}
		else if (source instanceof Double)
		{    
			return ((Double)source).doubleValue();
		}
		else if (source instanceof BigDecimal)
		{
			// The conversion to double can round the value, and a magnitude beyond the double
			// range becomes infinity.
			return ((BigDecimal)source).doubleValue();
		}
		else if (source instanceof Boolean)
		{	
			return source;
		}
		else
		{  
			// Any other leaf type becomes null.
			return null;
		}
	}

	/**
	 * Reverses FastJson2SagaJson for trees whose numbers are only Long and Double; an Integer or
	 * any other leaf type in the sagacloud tree becomes null here.
	 */
	public static Object SagaJson2FastJson(Object source) throws Exception
	{  
		if (source==null)
		{
			return null;
		}
		else if (source instanceof com.sagacloud.json.JSONArray)
		{	
			com.sagacloud.json.JSONArray sourceEntity=(com.sagacloud.json.JSONArray)source;
			int sourceLength=sourceEntity.size();
			JSONArray targetObjectArray=new JSONArray();
			for (int i=0;i<sourceLength;i++)
			{
				Object sourceObject=sourceEntity.get(i);
				Object targetObject=SagaJson2FastJson(sourceObject);
				targetObjectArray.add(targetObject);
			}
			return targetObjectArray;
		}
		else if (source instanceof com.sagacloud.json.JSONObject)
		{
			com.sagacloud.json.JSONObject sourceEntity=(com.sagacloud.json.JSONObject)source;
			JSONObject targetObject=new JSONObject();
			Iterator<String> keyIter=sourceEntity.keySet().iterator();
			while (keyIter.hasNext())
			{
				String key=keyIter.next();
				Object value=sourceEntity.get(key);
				Object value_convert=SagaJson2FastJson(value);
				targetObject.put(key, value_convert);
			}
			return targetObject;
		}
		else if (source instanceof String)
		{       
			return source;
		}
		else if (source instanceof Long)
		{       
			// Long and Double pass through unchanged, so a round trip keeps the widened types
			// rather than restoring Integer or BigDecimal.
			return source;
		}
		else if (source instanceof Double)
		{       
			return source;
		}
		else if (source instanceof Boolean)
		{       
			return source;
		}
		else
		{       
			return null;
		}
	}
}
