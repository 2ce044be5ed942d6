/*
 * Recognises time-split tables from a name cut into a prefix and a time suffix. SplitParse picks a
 * granularity from the suffix length and pads the suffix to fourteen characters. It parses the
 * result with the caller's date format only to check it, discarding the parsed value. It then
 * looks the prefix up in the schema repository and fills the given SplitWrapper. The static map
 * records the same suffix length for each split type.
 */
package com.cyreno.util.common;

import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.CyrenoTableSchema;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class SplitUtil {
	public static Map<String, Integer> split_type2child_length = new HashMap<String, Integer>();
	
	static
	{
		split_type2child_length.put("split_hour", 10);
		split_type2child_length.put("split_day", 8);
		split_type2child_length.put("split_month", 6);
		split_type2child_length.put("split_year", 4);
	}
	
	public static void SplitParse(SimpleDateFormat sdf, SchemaRepository repository, String prefix, String suffix, SplitWrapper sw) throws Exception
	{
		// A parse failure throws before sw is touched. Once the suffix parses, tableName is set to
		// prefix even when the schema is missing or of another type, and only a matching
		// table_type sets the schema, the split flag and query_month. Example: prefix "orders"
		// with suffix "202403" parses "20240301000000" and marks a split_month table. Suffixes of
		// any other length leave sw unchanged.
		if ( suffix.length() == 10 )
		{
	        sdf.parse(suffix+"0000");
	        sw.tableName = prefix;
	        CyrenoTableSchema schemaInner = repository.GetTable(sw.tableName);
	        if ( schemaInner != null && schemaInner.table_type != null && schemaInner.table_type.equals("split_hour") )
	        {
	            sw.schema = schemaInner;
	            sw.is_split_table = true;
	            sw.query_month = suffix;
	        }
		}
		else if ( suffix.length() == 8 )
		{
	        sdf.parse(suffix+"000000");
	        sw.tableName = prefix;
	        CyrenoTableSchema schemaInner = repository.GetTable(sw.tableName);
	        if ( schemaInner != null && schemaInner.table_type != null && schemaInner.table_type.equals("split_day") )
	        {
	            sw.schema = schemaInner;
	            sw.is_split_table = true;
	            sw.query_month = suffix;
	        }
		}
		else if ( suffix.length() == 6 )
		{
        	sdf.parse(suffix+"01000000");
            sw.tableName = prefix;
            CyrenoTableSchema schemaInner = repository.GetTable(sw.tableName);
            if ( schemaInner != null && schemaInner.table_type != null && schemaInner.table_type.equals("split_month") )
            {
                sw.schema = schemaInner;
                sw.is_split_table = true;
                sw.query_month = suffix;
            }
		}
		else if ( suffix.length() == 4 )
		{
				sdf.parse(suffix+"0101000000");
                sw.tableName = prefix;
                CyrenoTableSchema schemaInner = repository.GetTable(sw.tableName);
                if ( schemaInner != null && schemaInner.table_type != null && schemaInner.table_type.equals("split_year") )
                {
                    sw.schema = schemaInner;
                    sw.is_split_table = true;
                    sw.query_month = suffix;
                }
		}
	}
}
