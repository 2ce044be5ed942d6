/*
 * Decides whether a requested OrderBy list, of {Column, Asc} objects, agrees with the order of a
 * key column array. The two-argument Match requires OrderBy to be a prefix of keys with a single
 * direction. The four-argument Match first counts the leading keys that Criteria fixes with
 * non-object values. It then calls the count-based Match, which ignores sorts on those fixed keys
 * and checks that the rest follow the keys in order, copying those entries into OrderByReal. A
 * null OrderBy always matches.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CyrenoOrderByUtil {
	/**
	 * With keys c1..c4, the list c1 asc, c2 asc matches; starting at c2, or mixing asc with desc,
	 * does not.
	 */
	public static boolean Match(String[] keys,JSONArray OrderBy) {
		if(OrderBy==null) {
			return true;
		}
		if(OrderBy.size()>keys.length) {
			return false;
		}
		
		Boolean first_Asc=null;
		for(int i=0;i<OrderBy.size();i++) {
			JSONObject item=(JSONObject)OrderBy.get(i);
			String Column=(String)item.get("Column");
			Boolean Asc=(Boolean)item.get("Asc");
			
			String key=keys[i];
			if(!key.equals(Column)) {
				return false;
			}
			if(first_Asc==null) {
				first_Asc=Asc;
			}
			
			if(Asc.booleanValue()!=first_Asc.booleanValue()) {
				return false;
			}
		}
		return true;
	}

	public static boolean Match(String[] keys,JSONObject Criteria,JSONArray OrderBy,JSONArray OrderByReal) {
		if(OrderBy==null) {
			return true;
		}
		if(OrderBy.size()>keys.length) {
			return false;
		}
		
		int column_equal_count=0;
		
		// A key counts as fixed when Criteria holds a null or plain value for it; counting stops
		// at the first missing key or JSONObject value.
		for(int index_key=0;index_key<keys.length;index_key++) {
			String key=keys[index_key];
			if(!Criteria.containsKey(key)) {
				break;
			}
			
			Object value=Criteria.get(key);
			if(value==null || !(value instanceof JSONObject)) {
				column_equal_count++;
			}else {
				break;
			}
		}
		
		// In main, c1 and c2 are fixed and c3 holds an object, so the count is 2.
		return Match(keys,column_equal_count,OrderBy,OrderByReal);
	}
	
	public static boolean Match(String[] keys,int column_equal_count,JSONArray OrderBy,JSONArray OrderByReal) {
		int valid_OrderBy_index=-1;
		Boolean Asc_first=null;
		for(int i=0;i<OrderBy.size();i++) {
			JSONObject item=(JSONObject)OrderBy.get(i);
			String Column=(String)item.get("Column");
			Boolean Asc=(Boolean)item.get("Asc");

			int in_key_index=-1;
			for(int index_key=0;index_key<keys.length;index_key++) {
				String key=keys[index_key];
				if(key.equals(Column)) {
					in_key_index=index_key;
					break;
				}
			}
			if(in_key_index==-1) {
				return false;
			}
			// Sorts on fixed keys are skipped, because those columns are constant; each remaining
			// sort must name keys[column_equal_count+n] for the n-th such sort, in one direction.
			if(in_key_index>=column_equal_count) {
				OrderByReal.add(item);
				if(Asc_first==null) {
					Asc_first=Asc;
				}
				
				valid_OrderBy_index++;
				
				// Guards against more remaining sorts than keys are left after the fixed ones.
				if(column_equal_count+valid_OrderBy_index>=keys.length) {
					return false;
				}
				if(!keys[column_equal_count+valid_OrderBy_index].equals(Column)) {
					return false;
				}
				
				if(Asc_first.booleanValue()!=Asc.booleanValue()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Prints true, since c3 and c4 both descending follow the fixed c1 and c2, then false, since
	 * the plain check sees c3 descending after c1 ascending.
	 */
	public static void main(String[] args) throws Exception{
		String[] keys=new String[] {"c1","c2","c3","c4"};
		JSONObject Criteria=new JSONObject();
		Criteria.put("c1",true);
		Criteria.put("c2",true);
		Criteria.put("c3",new JSONObject());
		
		JSONArray OrderBy=new JSONArray();
		OrderBy.add(generate("c1",true));
		OrderBy.add(generate("c2",true));
		OrderBy.add(generate("c3",false));
		OrderBy.add(generate("c4",false));
		
		
		JSONArray OrderByReal=new JSONArray();
		System.out.println(Match(keys,Criteria,OrderBy,OrderByReal));
		
		System.out.println(Match(keys,OrderBy));
	}
	
	static JSONObject generate(String Column,Boolean Asc) {
		JSONObject result=new JSONObject();
		result.put("Column", Column);
		result.put("Asc", Asc);
		
		return result;
	}
}
