/*
 * Turns a criteria object into a row-key range plus column value filters for an index whose key is
 * ColumnNames concatenated in order. It walks the key columns, consuming a leading run of plain or
 * null values and at most one range object. Every other criterion is moved to otherCriteria and
 * becomes a filter on family "f". For tables not typed "all_column", it returns null when a key
 * column could not be served by the key prefix. Key bounds are built from
 * HTableUtil.GenerateKeyBytes and filter values from GenerateBytes.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;

public class CyrenoCriteriaMatchUtil {
	public static CyrenoCriteriaMatchItem CriteriaMatch(
			CyrenoTableSchema schema,
			String[] ColumnNames,
			JSONObject Criteria) throws IOException {
		
		// Length of the leading run of key columns given as plain or null values; counting stops
		// at the first absent column, $regex object or range object.
		int equalCount = 0;
		
		boolean lastRange = false;
		CyrenoTableColumn lastRangeColumn = null;
		JSONObject lastRangeJSON = null;
		
		for (int i = 0; i < ColumnNames.length; i++) {
			String ColumnName = ColumnNames[i];
			CyrenoTableColumn column = schema.ColumnMap.get(ColumnName);
			if (Criteria.containsKey(ColumnName)) {
				Object columnObject = Criteria.get(ColumnName);
				if (columnObject == null) {
					equalCount++;
				} else if (columnObject instanceof JSONObject) {
					JSONObject columnJSON = (JSONObject) columnObject;
					// A $regex on a key column ends the prefix without a range, so that column
					// falls into otherCriteria.
					if(columnJSON.containsKey("$regex")) {
						break;
					}
					lastRange = true;
					lastRangeColumn = column;
					lastRangeJSON = columnJSON;
					break;
				} else {
					equalCount++;
				}
			} else {
				break;
			}
		}
		
		// Columns covered by the key. Example: ColumnNames [a,b,c], Criteria {a:1, b:{$gt:5},
		// d:"x"} gives equalCount 1, lastRange true, keyMatchCount 2.
		int keyMatchCount = equalCount;
		if (lastRange) {
			keyMatchCount = keyMatchCount + 1;
		}
		
		JSONObject otherCriteria = new JSONObject();
		
		// Keeps every key not among the first keyMatchCount column names; in the example above,
		// otherCriteria is {d:"x"}.
		Iterator<String> keyIter = Criteria.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			Object value = Criteria.get(key);
			
			boolean key_match = false;
			for (int i = 0; i < keyMatchCount; i++) {
				String ColumnName = ColumnNames[i];
				if (ColumnName.equals(key)) {
					key_match = true;
					break;
				}
			}
			if (!key_match) {
				otherCriteria.put(key, value);
			}
		}

		boolean match = false;
		if (schema.table_type.equals("all_column")) {
			match = true;
		} else {
			// Example: ColumnNames [a,b,c], Criteria {b:1}. Here a is absent, so equalCount is 0
			// and b lands in otherCriteria; b is a key column, so null is returned. A $regex on a
			// key column ends the same way.
			boolean other_bad = false;
			// 只要有一个不是key里面的，判定为不通过，返回空
			for (int i = 0; i < ColumnNames.length; i++) {
				String ColumnName = ColumnNames[i];
				if (otherCriteria.containsKey(ColumnName)) {
					other_bad = true;
					break;
				}
			}
			if (!other_bad) {
				match = true;
			}
		}

		if (!match) {
			return null;
		}
		
		CyrenoCriteriaMatchItem result = new CyrenoCriteriaMatchItem();

		// Key bytes of each equality column, in index order, reused by every bound built below.
		List<byte[]> bytess = new ArrayList<byte[]>();

		for (int i = 0; i < equalCount; i++) {
			String ColumnName = ColumnNames[i];
			CyrenoTableColumn column = schema.ColumnMap.get(ColumnName);
			Object columnObject = Criteria.get(ColumnName);
			byte[] bytes = HTableUtil.GenerateKeyBytes(column, columnObject);
			bytess.add(bytes);
		}

		if (lastRange) {
			int bytes_count = 0;
			for (int i = 0; i < equalCount; i++) {
				bytes_count = bytes_count + bytess.get(i).length;
			}

			// Both default bounds are the equality prefix plus one extra byte, 0 for the lower and
			// 2 for the upper. With prefix bytes k, they are k+0 and k+2.
			byte[] bytes_gte = new byte[bytes_count + 1];
			byte[] bytes_lt = new byte[bytes_count + 1];

			int bytes_index = 0;
			for (int i = 0; i < equalCount; i++) {
				byte[] bytes = bytess.get(i);
				System.arraycopy(bytes, 0, bytes_gte, bytes_index, bytes.length);
				System.arraycopy(bytes, 0, bytes_lt, bytes_index, bytes.length);
				bytes_index = bytes_index + bytes.length;
			}

			bytes_gte[bytes_gte.length - 1] = 0;
			bytes_lt[bytes_lt.length - 1] = 2;

			result.matched = keyMatchCount;
			
			result.bytes_gt = ByteToObject.lastBytes(bytes_gte);
			result.bytes_gt_include = false;
			result.bytes_lt = bytes_lt;
			result.bytes_lt_include = false;

			// Each recognised operator overwrites one side, so {$gte:1, $lt:9} sets both bounds.
			// Keys other than $lt, $lte, $gt and $gte are ignored, leaving the defaults.
			Iterator<String> keyIterInner = lastRangeJSON.keySet().iterator();
			while (keyIterInner.hasNext()) {
				String fuhao = keyIterInner.next();
				Object columnObject = lastRangeJSON.get(fuhao);

				byte[] bytes_object = HTableUtil.GenerateKeyBytes(lastRangeColumn, columnObject);

				byte[] bytes_inner;
				// When the range column is the last key column, the bound is prefix plus value
				// bytes. Otherwise one trailing byte is added and set per operator below.
				if (keyMatchCount == ColumnNames.length){
					bytes_inner = new byte[bytes_count + bytes_object.length];
				}else{
					bytes_inner = new byte[bytes_count + bytes_object.length + 1];
				}

				int bytes_index_inner = 0;
				for (int i = 0; i < equalCount; i++) {
					byte[] bytes = bytess.get(i);
					System.arraycopy(bytes, 0, bytes_inner, bytes_index_inner, bytes.length);
					bytes_index_inner = bytes_index_inner + bytes.length;
				}

				System.arraycopy(bytes_object, 0, bytes_inner, bytes_index_inner, bytes_object.length);

				if (keyMatchCount == ColumnNames.length){
					
					if (fuhao.equals("$lt")) {
						result.bytes_lt = ByteToObject.lastBytes(bytes_inner);
						result.bytes_lt_include = true;
					}else if (fuhao.equals("$lte")) {
						result.bytes_lt = bytes_inner;
						result.bytes_lt_include = true;
					}else if (fuhao.equals("$gt")) {
						result.bytes_gt = bytes_inner;
						result.bytes_gt_include = false;
					}else if (fuhao.equals("$gte")) {
						result.bytes_gt = ByteToObject.lastBytes(bytes_inner);
						result.bytes_gt_include = false;
					}
					
				}else{
					
					// For $lte and $gt the trailing byte becomes 2. For $lt and $gte the copy is
					// taken while that byte is still the array's initial 0. Example: prefix k with
					// {$gt:5} gives bytes_gt = k + key(5) + 2.
					if (fuhao.equals("$lt")) {
						byte[] bytes_inner_copy = new byte[bytes_inner.length];
						System.arraycopy(bytes_inner, 0, bytes_inner_copy, 0, bytes_inner.length);
						bytes_inner[bytes_inner.length - 1] = 0;
						result.bytes_lt = ByteToObject.lastBytes(bytes_inner_copy);
						result.bytes_lt_include = true;
					}else if (fuhao.equals("$lte")) {
						bytes_inner[bytes_inner.length - 1] = 2;
						result.bytes_lt = bytes_inner;
						result.bytes_lt_include = false;
					}else if (fuhao.equals("$gt")) {
						bytes_inner[bytes_inner.length - 1] = 2;
						result.bytes_gt = bytes_inner;
						result.bytes_gt_include = false;
					}else if (fuhao.equals("$gte")) {
						byte[] bytes_inner_copy = new byte[bytes_inner.length];
						System.arraycopy(bytes_inner, 0, bytes_inner_copy, 0, bytes_inner.length);
						bytes_inner[bytes_inner.length - 1] = 0;
						result.bytes_gt = ByteToObject.lastBytes(bytes_inner_copy);
						result.bytes_gt_include = false;
					}
					
				}
			}

		} else {

			int bytes_count = 0;
			for (int i = 0; i < equalCount; i++) {
				bytes_count = bytes_count + bytess.get(i).length;
			}

			result.matched = equalCount;
			
			// Every key column fixed: bytes_lt is the full key, inclusive, and bytes_gt is
			// lastBytes of it, exclusive.
			if (equalCount == ColumnNames.length){
				byte[] get_key = new byte[bytes_count];
				int bytes_index = 0;
				for (int i = 0; i < equalCount; i++) {
					byte[] bytes = bytess.get(i);
					System.arraycopy(bytes, 0, get_key, bytes_index, bytes.length);
					bytes_index = bytes_index + bytes.length;
				}
				result.bytes_gt = ByteToObject.lastBytes(get_key);
				result.bytes_gt_include = false;
				result.bytes_lt = get_key;
				result.bytes_lt_include = true;
			}else{
				// Equality prefix only. With equalCount 0, the arrays are {0} and {2}.
				byte[] bytes_gte = new byte[bytes_count + 1];
				byte[] bytes_lt = new byte[bytes_count + 1];
	
				int bytes_index = 0;
				for (int i = 0; i < equalCount; i++) {
					byte[] bytes = bytess.get(i);
					System.arraycopy(bytes, 0, bytes_gte, bytes_index, bytes.length);
					System.arraycopy(bytes, 0, bytes_lt, bytes_index, bytes.length);
					bytes_index = bytes_index + bytes.length;
				}
	
				bytes_gte[bytes_gte.length - 1] = 0;
				bytes_lt[bytes_lt.length - 1] = 2;

				result.bytes_gt = ByteToObject.lastBytes(bytes_gte);
				result.bytes_gt_include = false;
				result.bytes_lt = bytes_lt;
				result.bytes_lt_include = false;
			}
			
		}
		
		result.otherCriteria = otherCriteria;

		Iterator<String> keyIterOther = otherCriteria.keySet().iterator();
		
		while (keyIterOther.hasNext()) {
			String key = keyIterOther.next();
			Object columnObject = otherCriteria.get(key);
			
			CyrenoTableColumn column = schema.ColumnMap.get(key);
			
			// A null criterion matches an empty stored value; filterIfMissing drops rows that lack
			// the column entirely.
			if (columnObject == null){
				SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
						ByteToObject.toBytes(key), 
						CompareFilter.CompareOp.EQUAL, 
						new byte[0]);
				filter.setFilterIfMissing(true);
				
				result.valueFilterList.add(filter);
				
			}else if (columnObject instanceof JSONObject) {
				
				JSONObject columnJSON = (JSONObject)columnObject;
				
				if (columnJSON.containsKey("in")){
					
					JSONArray inArray = (JSONArray)columnJSON.get("in");
					
		            // a row passes if it equals any of the values
					FilterList.Operator operator = FilterList.Operator.MUST_PASS_ONE;
		            List<Filter> rowFilters = new ArrayList<Filter>();
		            
		            for (int i0 = 0; i0 < inArray.size(); i0++) {
		            	Object inValue = inArray.get(i0);
		            	
		            	byte[] bytes_object = HTableUtil.GenerateBytes(column, inValue);
		            	
		    			// An empty string value for STRING or COMPRESSSTRING columns is compared
		    			// as a single 0 byte; the range and plain branches below do the same.
		    			if ((column.Type == CyrenoTableColumnEnum.STRING || column.Type == CyrenoTableColumnEnum.COMPRESSSTRING) && bytes_object != null && bytes_object.length == 0){
		    				byte[] column_bytesInner = new byte[1];
		    				column_bytesInner[0] = 0;
		    				bytes_object = column_bytesInner;
		    			}
		    			
		    			SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
		    					ByteToObject.toBytes(key), 
		    					CompareFilter.CompareOp.EQUAL, 
		    					bytes_object);
		    			
		                rowFilters.add(filter);
						
					}
		            
		            FilterList filter = new FilterList(operator, rowFilters);
		            
		            result.valueFilterList.add(filter);
		            
				}else if (columnJSON.containsKey("$regex")) {
					
					// RegexStringComparator matches the pattern against the stored cell value with
					// an EQUAL comparison.
					String regex = (String) columnJSON.get("$regex");
					RegexStringComparator comp = new RegexStringComparator(regex);
					SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
							ByteToObject.toBytes(key), CompareFilter.CompareOp.EQUAL,	comp);
					filter.setFilterIfMissing(true);

					result.valueFilterList.add(filter);
	
				} else {
					
					// A range on a non-key column adds one separate filter per recognised
					// operator; other keys are skipped.
					Iterator<String> keyIterInner = columnJSON.keySet().iterator();
					while (keyIterInner.hasNext()) {
						String fuhao = keyIterInner.next();
		
						byte[] bytes_object = HTableUtil.GenerateBytes(column, columnJSON.get(fuhao));
		
						if ((column.Type == CyrenoTableColumnEnum.STRING || column.Type == CyrenoTableColumnEnum.COMPRESSSTRING) && bytes_object != null && bytes_object.length == 0){
							byte[] column_bytesInner = new byte[1];
							column_bytesInner[0] = 0;
							bytes_object = column_bytesInner;
						}
		
						if (fuhao.equals("$lt")) {
							SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
									ByteToObject.toBytes(key), CompareFilter.CompareOp.LESS,	bytes_object);
							filter.setFilterIfMissing(true);
		
							result.valueFilterList.add(filter);
							
						}else if (fuhao.equals("$lte")) {
							SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
									ByteToObject.toBytes(key), CompareFilter.CompareOp.LESS_OR_EQUAL,	bytes_object);
							filter.setFilterIfMissing(true);
		
							result.valueFilterList.add(filter);
							
						}else if (fuhao.equals("$gt")) {
							SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
									ByteToObject.toBytes(key), CompareFilter.CompareOp.GREATER, bytes_object);
							filter.setFilterIfMissing(true);
		
							result.valueFilterList.add(filter);
							
						}else if (fuhao.equals("$gte")) {
							SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
									ByteToObject.toBytes(key), CompareFilter.CompareOp.GREATER_OR_EQUAL,	bytes_object);
							filter.setFilterIfMissing(true);
		
							result.valueFilterList.add(filter);
							
						}
					}
					
				}
				
			}else{
				
				// A plain value becomes one EQUAL filter on family "f" with the column name as
				// qualifier.
				byte[] bytes_object = HTableUtil.GenerateBytes(column, columnObject);
				
    			if ((column.Type == CyrenoTableColumnEnum.STRING || column.Type == CyrenoTableColumnEnum.COMPRESSSTRING) && bytes_object != null && bytes_object.length == 0){
    				byte[] column_bytesInner = new byte[1];
    				column_bytesInner[0] = 0;
    				bytes_object = column_bytesInner;
    			}
                
    			SingleColumnValueFilter filter = new SingleColumnValueFilter(ByteToObject.toBytes("f"), 
    					ByteToObject.toBytes(key), 
    					CompareFilter.CompareOp.EQUAL, 
    					bytes_object);
    			
    			filter.setFilterIfMissing(true);
    			
                result.valueFilterList.add(filter);
                
			}
			
		}
		
		return result;
	}
}
