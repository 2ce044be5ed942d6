/*
 * Builds one empty criteria entry, gets the table's schema wrappers from CyrenoQueryUtil and runs
 * a CyrenoHashWorker over them to get a HashObject. AddOrRepairIndex passes the given index list
 * and a work type of AddIndex or RepairIndex. RefreshHash uses the worker constructor that hashes
 * the table and every index of the schema.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.List;

public class CyrenoHashUtil {
	
	public static int thread_count_default = 8;
	
	
    public static HashObject AddOrRepairIndex(
    		SchemaRepositoryContainer container
    		, CyrenoTableSchema schema
    		, List<CyrenoTableIndex> schema_indexList 
    		, boolean add_index
    		, int thread_count 
    		, AsyncJob job
    		) throws Exception
    {
		JSONObject Criteria = new JSONObject();
		List<JSONObject> CriteriaList = new ArrayList<JSONObject>();
		CriteriaList.add(Criteria);
		// The single empty JSONObject is the only criteria entry; both methods pass the same
		// arguments except the fourth, which is true here and false in RefreshHash.
		List<SchemaWrapper> schemaWrapperList =   CyrenoQueryUtil.getSchemaWrapperList(
    			container
    			, schema
    			 , null
    			, true
    		    , CriteriaList
    			, true
    			, true
    			, null);
		HashObject result = null;
		try {
			String work_type = add_index ? "AddIndex" : "RepairIndex";
			CyrenoHashWorker worker = new CyrenoHashWorker(
					container
					, schema
					, work_type
					, schema_indexList 
					,  schemaWrapperList
					, thread_count
					, job);
			result = worker.Do();
		} finally {
			// The finally block calls unuse on every wrapper even when the worker throws, so the
			// wrappers obtained above are released on both paths.
			for (SchemaWrapper schemaWrapper : schemaWrapperList) {
				schemaWrapper.unuse();
			}
		}
		return result;
    }
      
	public static HashObject RefreshHash(SchemaRepositoryContainer container, CyrenoTableSchema schema , int thread_count , AsyncJob job) throws Exception
	{
		JSONObject Criteria = new JSONObject();
		List<JSONObject> CriteriaList = new ArrayList<JSONObject>();
		CriteriaList.add(Criteria);
		List<SchemaWrapper> schemaWrapperList =   CyrenoQueryUtil.getSchemaWrapperList(
    			container
    			, schema
    			 , null
    			, false
    		    , CriteriaList
    			, true
    			, true
    			, null);
		HashObject result = null;
		try {
			CyrenoHashWorker worker = new CyrenoHashWorker(
					container 
					, schema
					, schemaWrapperList
					, thread_count
					, job
					);
				result = worker.Do();
		} finally {
			for (SchemaWrapper schemaWrapper : schemaWrapperList) {
				schemaWrapper.unuse();
			}
		}
		return result;
	}
}
