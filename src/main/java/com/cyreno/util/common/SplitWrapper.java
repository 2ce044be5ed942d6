/*
 * Mutable result holder for one table name: whether it is a split table, its time suffix and its
 * schema; SplitUtil.SplitParse fills these fields in place.
 */
package com.cyreno.util.common;

import com.cyreno.util.table.CyrenoTableSchema;

public class SplitWrapper {
    public SplitWrapper(String tableName, boolean is_split_table, String query_month, CyrenoTableSchema schema)
    {
    	this.is_split_table = is_split_table;
    	this.tableName = tableName;
    	this.query_month = query_month;
    	this.schema = schema;
    }
	
    public boolean is_split_table;
    public String tableName;
    public String query_month;
    public CyrenoTableSchema schema;
}
