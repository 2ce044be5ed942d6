/*
 * Builds CyrenoTableSchema and CyrenoTableIndex objects from JSON definitions. ParseTableSchema
 * reads optional flags, hex region split keys, the ordered Key list and the Columns, turning each
 * column into a CyrenoTableColumn through ParseColumn. It collects the columns not in Key into
 * OtherColumn. ParseIndexSchema derives an index's key order from its column list, reading
 * schema.Key and schema.table_type, so the table schema must be parsed first.
 */
package com.cyreno.util.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyreno.util.common.HexToByte;

public class SchemaParser {
	/**
	 * Removes duplicate names while keeping first-seen order. Example: Columns ["b","a","b"] with
	 * table Key ["id"] and table_type set gives Key ["b","a","id"].
	 */
	public static void ParseIndexSchema(CyrenoTableIndex result,CyrenoTableSchema schema,JSONArray Columns){
		Map<String, Boolean> columnExistMap = new HashMap<String, Boolean>();
		List<String> keyList = new ArrayList<String>();
		for(int i=0;i<Columns.size();i++){
			String key_name = (String)(Columns.get(i));
			if (!columnExistMap.containsKey(key_name)){
				columnExistMap.put(key_name, true);
				keyList.add(key_name);
			}
		}
		if( schema.table_type != null ) {
			// 设置了 table_type 时, 索引还需包含主键列
			for (int i = 0; i < schema.Key.length; i++) {
				// Table key columns are appended after the index's own columns, skipping any
				// already listed.
				String key_name = schema.Key[i];
				if (!columnExistMap.containsKey(key_name)) {
					columnExistMap.put(key_name, true);
					keyList.add(key_name);
				}
			}
		}
		result.Key = keyList.toArray(new String[0]);
		// KeyMap mirrors Key for membership lookups.
		result.KeyMap = new HashMap<String, Boolean>();
		for (String column :result.Key) {
			result.KeyMap.put(column, true);
		}
	}
	/**
	 * Reads the index's "Name" and its "Columns" array of column names.
	 */
	public static CyrenoTableIndex ParseIndexSchema(CyrenoTableSchema schema,JSONObject index_schema){
		CyrenoTableIndex result = new CyrenoTableIndex(schema,(String)index_schema.get("Name"));
		JSONArray Columns = (JSONArray)index_schema.get("Columns");
		ParseIndexSchema(result,schema,Columns);
		return result;
	}
	/**
	 * Each flag is applied only when present, so absent flags keep their existing values. The
	 * direct (boolean) casts throw ClassCastException for a non-boolean JSON value.
	 */
	public static void ParseTableSchema(CyrenoTableSchema schema,JSONObject table_schema){
		JSONArray Columns = (JSONArray)table_schema.get("Columns");
		JSONArray Key = (JSONArray)table_schema.get("Key");
		if(table_schema.containsKey("delete_UsePutV"))
			schema.delete_UsePutV = (boolean)table_schema.get("delete_UsePutV");
		if(table_schema.containsKey("compress"))
			schema.compress = (boolean)table_schema.get("compress");
		if(table_schema.containsKey("resident_memory"))
			schema.resident_memory = (boolean)table_schema.get("resident_memory");
		if(table_schema.containsKey("store_in_minor_db"))
			schema.store_in_minor_db = (boolean)table_schema.get("store_in_minor_db");		
		if(table_schema.containsKey("table_type"))
			schema.table_type = (String)table_schema.get("table_type");
		
		if(table_schema.containsKey("split_column"))
			schema.split_column = (String)table_schema.get("split_column");		
		if(table_schema.containsKey("region_keys")){
			JSONArray region_keys = (JSONArray)table_schema.get("region_keys");
			// Each region key is a hex string converted to bytes, kept in the given order.
			schema.splitKeys = new byte[region_keys.size()][];
			for (int index_key = 0; index_key < region_keys.size(); index_key++) {
				String region_key = (String)region_keys.get(index_key);
				schema.splitKeys[index_key] = HexToByte.hexToByte(region_key);
			}
		}
		
		// Key order fixes the row-key layout that HTableUtil builds and decodes.
		schema.Key = new String[Key.size()];
		schema.KeyMap = new HashMap<String, Boolean>();
		for( int i=0;i<Key.size();i++){
			schema.Key[i] = (String)Key.get(i);
			schema.KeyMap.put(schema.Key[i],true);
		}

		List<String> other_column = new ArrayList<String>();
		
		for (int i = 0; i < Columns.size(); i++) {
			JSONObject column = (JSONObject) Columns.get(i);
			CyrenoTableColumn ztc = ParseColumn(column);
			// ColumnMap is not created here, so it must already exist on the schema.
			schema.ColumnMap.put(ztc.Name, ztc);
			boolean iskey = false;
			for (int index_key = 0; index_key < schema.Key.length; index_key++) {
				String KeyItem = schema.Key[index_key];
				if (KeyItem.equals(ztc.Name)) {
					iskey = true;
					break;
				}
			}
			// Columns not named in Key are kept in OtherColumn in their definition order.
			if (!iskey) other_column.add(ztc.Name);
		}
		schema.OtherColumn = other_column.toArray(new String[0]);
	}
	/**
	 * Maps the JSON Type string to a column type; the string types take an optional length suffix.
	 * A Type matching no branch leaves ztc.Type at its default.
	 */
	public static CyrenoTableColumn ParseColumn(JSONObject column){
		String Name = (String) column.get("Name");
		String Type = (String) column.get("Type");
		CyrenoTableColumn ztc = new CyrenoTableColumn();
		ztc.Name = Name;
		if (Type.startsWith("String")) {
			ztc.Type = CyrenoTableColumnEnum.STRING;
			// Takes the text between the parentheses: "String(32)" has length 10, so substring(7,
			// 9) yields "32".
			if(Type.length()> "String".length()) ztc.max_length = Integer.parseInt( Type.substring("String".length()+1,Type.length()-1));
		}
		else if (Type.startsWith("ASCIIString")) {
			ztc.Type = CyrenoTableColumnEnum.STRING;
			// ASCIIString is stored as STRING with the ASCIIString flag set.
			ztc.ASCIIString = true;
			if(Type.length()> "ASCIIString".length()) ztc.max_length =Integer.parseInt(  Type.substring("ASCIIString".length()+1,Type.length()-1));
		}
		else if (Type.startsWith("CompressString")) {
			ztc.Type = CyrenoTableColumnEnum.COMPRESSSTRING;
			if(Type.length()> "CompressString".length()) ztc.max_length = Integer.parseInt( Type.substring("CompressString".length()+1,Type.length()-1));
		}
		else if (Type.equals("Int")) ztc.Type = CyrenoTableColumnEnum.INT;
		else if (Type.equals("Long")) ztc.Type = CyrenoTableColumnEnum.LONG;
		else if (Type.equals("Float")) ztc.Type = CyrenoTableColumnEnum.FLOAT;
		else if (Type.equals("Double")) ztc.Type = CyrenoTableColumnEnum.DOUBLE;
		else if (Type.equals("Boolean")) ztc.Type = CyrenoTableColumnEnum.BOOLEAN;
		if (column.containsKey("NotNull")){
			ztc.NotNull = (boolean)column.get("NotNull");
		}
		// NullValueConvert is read only for nullable STRING columns, and NotNull must already be
		// set, since it is parsed just above.
		if (ztc.Type == CyrenoTableColumnEnum.STRING && ztc.NotNull==false && column.containsKey("NullValueConvert") ){
			ztc.NullValueConvert= (boolean)column.get("NullValueConvert");
		}
		return ztc;
	}
}
