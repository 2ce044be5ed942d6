/*
 * One unit of hashing work: a wrapper plus either the table schema or one index, and the finish
 * flag and hash that Do reads.
 */
package com.cyreno.database.agent;

import com.cyreno.util.common.HashObject;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

public class CyrenoHashWorkerItem {
	public SchemaWrapper schemaWrapper;
	public CyrenoTableSchema schema;
	public CyrenoTableIndex schema_index;
	public boolean finish = false;
	public HashObject hash = null;
	
	CyrenoHashWorkerItem(SchemaWrapper schemaWrapper, CyrenoTableSchema table_schema) {
		this.schemaWrapper = schemaWrapper;
		this.schema = table_schema;
	}
	
	/**
	 * Leaves schema null, which is how Do tells index items from table items.
	 */
	CyrenoHashWorkerItem(SchemaWrapper schemaWrapper, CyrenoTableIndex index_schema) {
		this.schemaWrapper = schemaWrapper;
		this.schema_index = index_schema;
	}
}
