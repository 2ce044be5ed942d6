/*
 * Decodes and encodes rows of an HBase table described by a CyrenoTableSchema, moving between JSON
 * objects and the byte forms used in row keys and cells. A row key holds each key column in order,
 * as a flag byte (0 for null, 1 for present) followed by the value's bytes. STRING values also get
 * a trailing zero byte; other types use the fixed widths from ByteToObject. BuildKey and
 * GenerateKeyBytes write this layout and ConvertInner reads it back, then adds the non-key columns
 * from the row's cells. Can_Convert, ConvertValue and GenerateBytes each map column types to the
 * Java input types they accept; valid checks the "v" marker cell.
 */
package com.cyreno.util.table;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.util.common.ByteToObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.cyreno.util.common.CompressUtil;
import org.cyreno.util.common.MyException;

public class HTableUtil {

	/**
	 * When schema.delete_UsePutV is set, a row counts as live only if its "v" qualifier holds the
	 * string "1". A missing "v" cell or any other value returns false; without the flag every row
	 * passes.
	 */
	public static boolean valid(CyrenoTableSchema schema, List<Cell> cellList){
		if (schema.delete_UsePutV){
			String v_value=null;
			for(Cell cell : cellList){
				byte[] column_name_bytes = CellUtil.cloneQualifier(cell);
				byte[] cell_bytes = CellUtil.cloneValue(cell);
				String column_name = ByteToObject.toString(column_name_bytes);
				if (column_name.equals("v")){
					v_value=ByteToObject.toString(cell_bytes);
					// Only the first "v" cell in the list is consulted.
					break;
				}
			}	
			if (v_value != null && v_value.equals("1")) return true;
			return false;
		}
		else return true;
	}
	/**
	 * Decodes the row key in the table's primary-key order.
	 */
	public static JSONObject Convert(CyrenoTableSchema schema, byte[] row_bytes, List<Cell> cellList) throws IOException{
		return ConvertInner(schema.ColumnMap,schema.Key,row_bytes,cellList);
	}
	/**
	 * The key bytes follow the index's Key order, but column types still come from the table's
	 * ColumnMap, so every index key column must be defined in the table schema.
	 */
	public static JSONObject Convert_index_data(CyrenoTableSchema schema,CyrenoTableIndex schema_index,byte[] row_bytes, List<Cell> cellList) throws IOException{
		return ConvertInner(schema.ColumnMap,schema_index.Key,row_bytes,cellList);
	}
	/**
	 * Reads row_bytes strictly in Columns order, advancing bytes_index past each column, so
	 * Columns must match the order the key was built with. Key values are put first, so a cell
	 * whose qualifier names a key column is skipped and the key-decoded value wins.
	 */
	private static JSONObject ConvertInner(Map<String, CyrenoTableColumn> ColumnMap,String[] Columns,byte[] row_bytes, List<Cell> cellList) throws IOException{
		JSONObject resultObject = new JSONObject();
		int bytes_index = 0;
		for(int i=0;i<Columns.length;i++){
			String key_name = Columns[i];
			CyrenoTableColumn  column = ColumnMap.get(key_name);
			// A flag byte of 0 marks a null key column with no payload after it, so the next
			// column starts at the following byte.
			byte head = row_bytes[bytes_index];
			bytes_index++;
			if( head == 0 ) {
				resultObject.put(key_name, null);
				continue;
			}
			if (column.Type == CyrenoTableColumnEnum.STRING ) {
				int tmp_index = bytes_index;
				// Scans forward to the terminating zero, so a STRING key value cannot contain a
				// zero byte. Example: bytes 01 61 62 00 give bytes_index 1 and tmp_index 3, so the
				// value spans 2 bytes and bytes_index ends at 4.
				while(row_bytes[tmp_index]!=0) {tmp_index++;}
				String column_value = ByteToObject.toString(row_bytes, bytes_index, tmp_index-bytes_index);
				// Skips the payload plus its one-byte terminator.
				bytes_index += tmp_index-bytes_index+1;
				resultObject.put(key_name, column_value);
				continue;
			}
			else if (column.Type == CyrenoTableColumnEnum.INT ) {
				int column_value = ByteToObject.toInt(row_bytes, bytes_index);
				bytes_index += ByteToObject.SIZEOF_INT;
				// INT is widened to long so key and cell values, and ConvertValue's output, share
				// the same JSON type.
				resultObject.put(key_name, (long)column_value);
			}
			else if (column.Type == CyrenoTableColumnEnum.LONG ) {
				long column_value = ByteToObject.toLong(row_bytes, bytes_index);
				bytes_index += ByteToObject.SIZEOF_LONG;
				resultObject.put(key_name, column_value);
			}
			else 	if (column.Type == CyrenoTableColumnEnum.FLOAT ) {
				float column_value = ByteToObject.toFloat(row_bytes, bytes_index);
				bytes_index += ByteToObject.SIZEOF_FLOAT;
				// FLOAT is stored in SIZEOF_FLOAT bytes but exposed as double, matching the cell
				// path and ConvertValue.
				resultObject.put(key_name, (double)column_value);
			}
			else 	if (column.Type == CyrenoTableColumnEnum.DOUBLE ) {
				double column_value = ByteToObject.toDouble(row_bytes, bytes_index);
				bytes_index += ByteToObject.SIZEOF_DOUBLE;
				resultObject.put(key_name, column_value);
			}
			else 	if (column.Type == CyrenoTableColumnEnum.BOOLEAN ) {
				// Any nonzero byte decodes as true.
				boolean column_value = row_bytes[bytes_index]==0?false:true;
				bytes_index += ByteToObject.SIZEOF_BOOLEAN;
				resultObject.put(key_name, column_value);
			}	
		}
		// Adds every remaining cell as a non-key column, decoded by its ColumnMap type.
		for(Cell cell : cellList){
			byte[] column_name_bytes = CellUtil.cloneQualifier(cell);
			String column_name = ByteToObject.toString(column_name_bytes);
			if (resultObject.containsKey(column_name)) continue;
			// The "v" marker used by valid is not a data column.
			if (column_name.equals("v")) continue;
			byte[] cell_bytes = CellUtil.cloneValue(cell);			
			// A qualifier other than "v" with a non-empty value must be present in ColumnMap,
			// because its Type is read below.
			CyrenoTableColumn column = ColumnMap.get(column_name);
			Object column_value = null;
			// An empty cell value leaves column_value null, so the column appears in the result
			// with a null value.
			if (cell_bytes.length>0){
				if (column.Type == CyrenoTableColumnEnum.STRING ||column.Type == CyrenoTableColumnEnum.COMPRESSSTRING ){
					// A single zero byte decodes as the empty string.
					if (cell_bytes.length == 1 && cell_bytes[0]==0) column_value = "";
					else if (column.Type == CyrenoTableColumnEnum.STRING ) {
						column_value =ByteToObject.toString(cell_bytes);
					}
					else column_value =ByteToObject.toString(CompressUtil.decompress(cell_bytes));
				} else if (column.Type == CyrenoTableColumnEnum.INT ){
					// Widened to long for the same reason as the key path.
					column_value = ((long)ByteToObject.toInt(cell_bytes));
				} else if (column.Type == CyrenoTableColumnEnum.LONG ){
					column_value = ByteToObject.toLong(cell_bytes);
				} else if (column.Type == CyrenoTableColumnEnum.FLOAT ){
					column_value = ((double)ByteToObject.toFloat(cell_bytes));					
				} else if (column.Type == CyrenoTableColumnEnum.DOUBLE ){
					column_value =ByteToObject.toDouble(cell_bytes);
				} else if (column.Type == CyrenoTableColumnEnum.BOOLEAN ){
					column_value =ByteToObject.toBoolean(cell_bytes);
				}
			}
			// column_value stays null when the cell is empty or its type matches no branch.
			resultObject.put(column_name,column_value);
		}
		return resultObject;
	}
	/**
	 * Encodes each key column with GenerateKeyBytes, sums the lengths, then copies the pieces into
	 * one array. Example: key [name STRING, id INT] with id absent gives name's bytes framed by 1
	 * and 0, then a single 0 byte for id.
	 */
	public static byte[] BuildKey(CyrenoTableSchema schema,JSONObject InsertObject) throws IOException{
		byte[][] bytess = new byte[schema.Key.length][];
		for (int i=0;i<schema.Key.length;i++){
			String column_name = schema.Key[i];
			CyrenoTableColumn column =  schema.ColumnMap.get(column_name);
			// A key column missing from InsertObject is read as null and encoded as the single
			// byte 0.
			bytess[i] = GenerateKeyBytes(column, InsertObject.get(column_name));
		}
		int bytes_count = 0;
		for (int i=0;i<schema.Key.length;i++){
			bytes_count += bytess[i].length;
		}
		byte[] get_key = new byte[bytes_count];
		int bytes_index = 0;
		for (int i=0;i<schema.Key.length;i++){
			System.arraycopy(bytess[i], 0, get_key, bytes_index, bytess[i].length);
			bytes_index += bytess[i].length;
		}
		return get_key;
	}
	
	/**
	 * Builds the same layout from values that are already serialized, using two passes. The first
	 * pass sizes the array and the second fills it, so both must apply the same flag and
	 * terminator rules or arraycopy writes past the end or leaves bytes unused. A key column with
	 * no entry in columnBytesMap becomes the single flag byte 0.
	 */
	public static byte[] BuildKey(Map<String, CyrenoTableColumn> ColumnMap, String[] Key, Map<String, byte[]> columnBytesMap) {
		// 计算 row_key 的总的字节数
		int bytes_count = 0;
		for (int i = 0; i < Key.length; i++) {
			String column_name = Key[i];		
			bytes_count++;// for 首字节，用于字段是否为null的标志
			byte[] column_bytes = columnBytesMap.get(column_name);
			if (column_bytes != null) {
				bytes_count += column_bytes.length;
				 CyrenoTableColumn column = ColumnMap.get(column_name);
				// Only STRING gets a terminator, because ConvertInner scans for a zero byte only
				// for that type.
				if (column.Type == CyrenoTableColumnEnum.STRING) {
					bytes_count++;// for 字符串结尾的 0 字节
				}
			}
		}
		// 分配 row_key 字节
		byte[] row_key_bytes = new byte[bytes_count];
		int bytes_index = 0;
		for (int i = 0; i < Key.length; i++) {
			String keyItem = Key[i];
			byte[] column_bytes = columnBytesMap.get(keyItem);
			if (column_bytes != null) {
				row_key_bytes[bytes_index] = 1;
				bytes_index ++;
				System.arraycopy(column_bytes, 0, row_key_bytes, bytes_index,column_bytes.length);
				bytes_index += column_bytes.length;
				 CyrenoTableColumn column = ColumnMap.get(keyItem);
				if (column.Type == CyrenoTableColumnEnum.STRING) {
					// Terminates the string so ConvertInner can find where it ends.
					row_key_bytes[bytes_index] = 0;
					bytes_index++;
				}
			}
			else{
				row_key_bytes[bytes_index] = 0;
				bytes_index++;
			}
		}
		return row_key_bytes;
	}
	/**
	 * null is always accepted. INT and LONG accept Integer, Long or BigInteger; FLOAT and DOUBLE
	 * also accept Float, Double and BigDecimal; STRING and COMPRESSSTRING accept only String;
	 * BOOLEAN accepts only Boolean.
	 */
	public static boolean Can_Convert(CyrenoTableColumn column,Object columnObject) throws IOException{
		if( columnObject == null ) return true;
		else if (column.Type == CyrenoTableColumnEnum.STRING &&columnObject instanceof String) return true;
		else if (column.Type == CyrenoTableColumnEnum.COMPRESSSTRING &&columnObject instanceof String) return true;
		else if (column.Type == CyrenoTableColumnEnum.INT &&columnObject instanceof Integer) return true;
		else if (column.Type == CyrenoTableColumnEnum.INT &&columnObject instanceof Long) return true;
		else if (column.Type == CyrenoTableColumnEnum.INT &&columnObject instanceof BigInteger) return true;
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof Integer) return true;
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof Long) return true;
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof BigInteger) return true;
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Integer) return true;
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Long) return true;
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof BigInteger) return true;
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Float) return true;
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Double) return true;
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof BigDecimal) return true;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Integer) return true;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Long) return true;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof BigInteger) return true;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Float) return true;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Double) return true;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof BigDecimal) return true;
		else if (column.Type == CyrenoTableColumnEnum.BOOLEAN &&columnObject instanceof Boolean) return true;
		// Any other pairing, such as a String for an INT column, is rejected.
		return false;
	}
	/**
	 * Normalizes a value to the Java type ConvertInner produces: Long for INT and LONG, Double for
	 * FLOAT and DOUBLE, or String or Boolean as given. INT goes through intValue, so 4294967297L
	 * becomes 1. FLOAT goes through floatValue, so 0.1 becomes 0.10000000149011612. FLOAT here
	 * accepts any Number.
	 */
	public static Object ConvertValue(CyrenoTableColumn column,Object columnObject) throws Exception{
		if( columnObject == null ) return null;
		else if (column.Type == CyrenoTableColumnEnum.STRING &&columnObject instanceof String) return columnObject;
		else if (column.Type == CyrenoTableColumnEnum.COMPRESSSTRING &&columnObject instanceof String) return columnObject;
		else if (column.Type == CyrenoTableColumnEnum.INT &&(columnObject instanceof Integer || columnObject instanceof Long || columnObject instanceof BigInteger)) return (long)((Number)columnObject).intValue();
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Number) return (double)((Number)columnObject).floatValue();
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof Integer) return (long)(int)(Integer)columnObject;
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof Long) return (long)columnObject;
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof BigInteger) return ((BigInteger)columnObject).longValue();
		
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Integer) return (double)(Integer)columnObject;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Long) return (double)(Long)columnObject;
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof BigInteger)  return ((BigInteger)columnObject).doubleValue();
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Float)  return ((Float)columnObject).doubleValue();
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Double)  return ((Double)columnObject).doubleValue();
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof BigDecimal)  return ((BigDecimal)columnObject).doubleValue();
		else if (column.Type == CyrenoTableColumnEnum.BOOLEAN &&columnObject instanceof Boolean)  return columnObject;
		// Unmatched pairings throw MyException naming the column and the value's Java class.
		throw new MyException("Column Type error "+column.Name+" "+columnObject.getClass().getName());
	}
	/**
	 * Serializes a value by column type: INT values are narrowed to int and FLOAT values to float
	 * before conversion, and COMPRESSSTRING text is compressed after conversion to bytes. The
	 * result is null for null input and for any type pairing that matches no branch.
	 */
	public static byte[] GenerateBytes(CyrenoTableColumn column,Object columnObject)throws IOException{
		byte[] data_bytes = null;
		if( columnObject == null ) return data_bytes;
		else if (column.Type == CyrenoTableColumnEnum.STRING &&columnObject instanceof String) data_bytes = ByteToObject.toBytes((String)(columnObject));
		else if (column.Type == CyrenoTableColumnEnum.COMPRESSSTRING &&columnObject instanceof String) data_bytes = CompressUtil.compress( ByteToObject.toBytes((String)(columnObject)));
		else if (column.Type == CyrenoTableColumnEnum.INT &&columnObject instanceof Integer) data_bytes = ByteToObject.toBytes((int)(Integer)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.INT &&columnObject instanceof Long) data_bytes = ByteToObject.toBytes((int)(long)(Long)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.INT &&columnObject instanceof BigInteger) data_bytes = ByteToObject.toBytes(((BigInteger)columnObject).intValue());
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof Integer) data_bytes = ByteToObject.toBytes((long)(int)(Integer)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof Long) data_bytes = ByteToObject.toBytes((long)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.LONG &&columnObject instanceof BigInteger) data_bytes = ByteToObject.toBytes(((BigInteger)columnObject).longValue());
		
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Integer) data_bytes = ByteToObject.toBytes((float)(int)(Integer)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Long) data_bytes = ByteToObject.toBytes((float)(long)(Long)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof BigInteger) data_bytes = ByteToObject.toBytes(((BigInteger)columnObject).floatValue());
		
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Float) data_bytes = ByteToObject.toBytes((float)(Float)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof Double) data_bytes = ByteToObject.toBytes((float)(double)(Double)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.FLOAT &&columnObject instanceof BigDecimal) data_bytes = ByteToObject.toBytes(((BigDecimal)columnObject).floatValue());
		
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Integer) data_bytes = ByteToObject.toBytes((double)(int)(Integer)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Long) data_bytes = ByteToObject.toBytes((double)(long)(Long)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof BigInteger)  data_bytes = ByteToObject.toBytes(((BigInteger)columnObject).doubleValue());
			
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Float) data_bytes = ByteToObject.toBytes((double)(float)(Float)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof Double)  data_bytes = ByteToObject.toBytes((double)(Double)columnObject);
		else if (column.Type == CyrenoTableColumnEnum.DOUBLE &&columnObject instanceof BigDecimal)  data_bytes = ByteToObject.toBytes(((BigDecimal)columnObject).doubleValue());
		
		else if (column.Type == CyrenoTableColumnEnum.BOOLEAN &&columnObject instanceof Boolean)  data_bytes = ByteToObject.toBytes((boolean)(Boolean)columnObject);
		return data_bytes;
	}
	/**
	 * Frames one key column: null becomes the single byte 0, and otherwise a 1 flag precedes the
	 * GenerateBytes payload, with STRING also getting a trailing 0. This matches what ConvertInner
	 * reads back.
	 */
	public static byte[] GenerateKeyBytes(CyrenoTableColumn column,Object columnObject) throws IOException{
		byte[] result = null;
		if( columnObject == null ) {
			result = new byte[1];
			result[0] = 0;
		}
		else {
			byte[] data_bytes = GenerateBytes(column, columnObject);
			// Only STRING needs the terminator; the other types are fixed width, so their size
			// already ends them.
			if (column.Type == CyrenoTableColumnEnum.STRING) {
				result = new byte[ 1+data_bytes.length+1];
				result[0] = 1;
				System.arraycopy(data_bytes, 0,result, 1, data_bytes.length);
				result[ result.length-1] = 0;
			}
			else {
				result = new byte[ 1+data_bytes.length];
				result[0] = 1;
				System.arraycopy(data_bytes, 0,result, 1, data_bytes.length );
			}
		}
		return result;
	}

}
