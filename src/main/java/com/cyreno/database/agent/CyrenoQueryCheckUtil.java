/*
 * Validates JSON payloads for inserts, key lookups, query criteria and updates against a table
 * schema, throwing MyException with a readable message on the first violation. Each public entry
 * point resolves every field to its schema column and passes the value through CheckColumn.
 * CheckColumn enforces not-null, string type and length, and defers other types to
 * HTableUtil.Can_Convert. Check_batch instead looks for repeated row keys across a batch and
 * reports all of them in one exception. The class keeps no state.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cyreno.util.common.HexToByte;
import org.cyreno.util.common.MyException;
import org.cyreno.util.json.FastJsonUtil;

public class CyrenoQueryCheckUtil {

	/**
	 * Builds each object's row key with HTableUtil.BuildKey and counts how often each key appears.
	 * For example, three objects whose first two share a key give counts 2 and 1, so one block
	 * "this object appear 2 times:" is reported. All duplicated keys are gathered into one message
	 * before throwing, and a batch with no repeats returns normally.
	 */
	public static void Check_batch(CyrenoTableSchema schema, JSONArray InsertObjects) throws Exception {
		Map<String, Integer> keyMap = new HashMap<String, Integer>();
		for (int i = 0; i < InsertObjects.size(); i++) {
			JSONObject InsertObject = (JSONObject) InsertObjects.get(i);

			byte[] row_key_bytes = HTableUtil.BuildKey(schema, InsertObject);
			// Byte arrays compare by identity in a HashMap, so the key is hex-encoded to make
			// equal keys land on the same entry.
			String hexString = HexToByte.byteToHex(row_key_bytes);

			int exist_count = 0;
			if (keyMap.containsKey(hexString)) {
				exist_count = keyMap.get(hexString);
				keyMap.remove(hexString);
			}
			keyMap.put(hexString, exist_count + 1);
		}

		StringBuffer sb = new StringBuffer();
		Iterator<String> keyIter = keyMap.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			int count = keyMap.get(key);
			if (count > 1) {
				if (sb.length() > 0)
					sb.append("\n");

				// The hex string is decoded back to bytes and passed with an empty cell list, so
				// only the key bytes feed the printed object.
				JSONObject json = HTableUtil.Convert(schema, HexToByte.hexToByte(key), new ArrayList<org.apache.hadoop.hbase.Cell>());

				sb.append("this object appear " + count + " times:" + "\n");
				sb.append(FastJsonUtil.toFormatString(json));
			}
		}

		if (sb.length() > 0) {
			throw new MyException("CyrenoQueryCheck: Key exist many times\n" + sb.toString());
		}
	}

	/**
	 * Walks the schema's columns, not the object's fields. A column missing from the object is
	 * checked as null and fails when NotNull, while fields unknown to the schema are not examined.
	 */
	public static void CheckInsert(CyrenoTableSchema schema, JSONObject InsertObject) throws Exception {
		// check the value of every column in the schema
		Iterator<String> iter = schema.ColumnMap.keySet().iterator();
		while (iter.hasNext()) {
			String Name = iter.next();
			CyrenoTableColumn ztc = schema.ColumnMap.get(Name);
			Object columnValue = InsertObject.get(Name);
			CheckColumn(ztc, columnValue);
		}
	}

	/**
	 * Checks only the columns named in schema.Key. A missing key part is read as null and is
	 * rejected only when that column is NotNull.
	 */
	public static void CheckKey(CyrenoTableSchema schema, JSONObject Key) throws Exception {
		for (int i = 0; i < schema.Key.length; i++) {
			String Name = schema.Key[i];
			CyrenoTableColumn ztc = schema.ColumnMap.get(Name);
			Object columnValue = Key.get(Name);
			CheckColumn(ztc, columnValue);
		}
	}

	/**
	 * Rejects any criteria field that is not a schema column or is a COMPRESSSTRING column. A
	 * plain value is checked directly. An object value is read as operators: "in" takes precedence
	 * over "$regex", and any other object has every operator value checked.
	 */
	public static void CheckCriteria(CyrenoTableSchema schema, JSONObject Criteria) throws Exception {
		Iterator<String> iter = Criteria.keySet().iterator();
		while (iter.hasNext()) {
			String Name = iter.next();

			if (!schema.ColumnMap.containsKey(Name)) {
				throw new MyException("CyrenoQueryCheck: Column not exist: " + Name);
			}

			CyrenoTableColumn ztc = schema.ColumnMap.get(Name);

			if (ztc.Type==CyrenoTableColumnEnum.COMPRESSSTRING) {
				throw new MyException("CyrenoQueryCheck: Criteria can't use CompressString: " + Name);
			}

			Object columnValue = Criteria.get(Name);
			if (columnValue instanceof JSONObject) {
				JSONObject columnValueJSON = (JSONObject) columnValue;
				// For "in", a nested object passes unchecked. An array has each scalar element
				// checked, while nested arrays or objects inside it are skipped. Anything else,
				// including null, is rejected with its class name.
				if (columnValueJSON.containsKey("in")) {
					Object inObject = columnValueJSON.get("in");
					if (inObject instanceof JSONObject) {
						//do nothing
					} else if (inObject instanceof JSONArray) {
						JSONArray inValueArray = (JSONArray) inObject;
						for (int i = 0; i < inValueArray.size(); i++) {
							Object columnValueInner = inValueArray.get(i);
							if (columnValueInner instanceof JSONArray) {
								//do nothing
							} else if (columnValueInner instanceof JSONObject) {
								//do nothing
							} else {
								CheckColumn(ztc, columnValueInner);
							}
						}
					} else {
						throw new MyException("CyrenoQueryCheck: in " + (inObject == null ? null : inObject.getClass().getName()));
					}
				} else if (columnValueJSON.containsKey("$regex")) {
					// The pattern itself is checked as a column value, so on a string column a
					// regex longer than max_length is refused. A non-String value here raises
					// ClassCastException.
					String regex = (String) columnValueJSON.get("$regex");
					CheckColumn(ztc, regex);
				} else {
					Iterator<String> keyIter = columnValueJSON.keySet().iterator();
					while (keyIter.hasNext()) {
						String key = keyIter.next();
						Object columnValueInner = columnValueJSON.get(key);
						CheckColumn(ztc, columnValueInner);
					}
				}
			} else {
				CheckColumn(ztc, columnValue);
			}
		}
	}

	/**
	 * Works like CheckCriteria but without operators: every field must be a schema column, and its
	 * value is checked as is. COMPRESSSTRING columns are allowed here.
	 */
	public static void CheckSet(CyrenoTableSchema schema, JSONObject Set) throws Exception {
		Iterator<String> iter = Set.keySet().iterator();
		while (iter.hasNext()) {
			String Name = iter.next();

			if (!schema.ColumnMap.containsKey(Name)) {
				throw new MyException("CyrenoQueryCheck: Column not exist: " + Name);
			}

			CyrenoTableColumn ztc = schema.ColumnMap.get(Name);
			Object columnValue = Set.get(Name);
			CheckColumn(ztc, columnValue);
		}
	}

	/**
	 * Null passes unless the column is NotNull. STRING and COMPRESSSTRING values must be a String
	 * no longer than max_length in UTF-16 chars; with max_length 10, "hello world" (11) throws
	 * "length 11 > 10". Other types pass only when HTableUtil.Can_Convert accepts them.
	 */
	private static void CheckColumn(CyrenoTableColumn ztc, Object columnValue) throws Exception {
		if (ztc.NotNull && columnValue == null) {
			throw new MyException("CyrenoQueryCheck: " + ztc.Name + "'s value cant be null ");
		}

		if (columnValue == null) {
			return;
		}

		// string column, check length
		if (ztc.Type==CyrenoTableColumnEnum.STRING||ztc.Type==CyrenoTableColumnEnum.COMPRESSSTRING) {
			if (!(columnValue instanceof String)) {
				throw new MyException(
						"CyrenoQueryCheck: " + ztc.Name + " value type error, value must be String");
			}

			String stringValue = (String) columnValue;
			if (stringValue.length() > ztc.max_length) {
				throw new MyException("CyrenoQueryCheck: " + ztc.Name + " length " + stringValue.length()
						+ " > " + ztc.max_length);
			}
		} else {
			if (!HTableUtil.Can_Convert(ztc, columnValue)) {
				throw new MyException("CyrenoQueryCheck: " + ztc.Name + " value type error");
			}
		}
	}
}
