/*
 * Contract for a storage backend: lifecycle, namespaces, per-namespace metadata, physical tables,
 * logical table management, cleanup, queries and table wrappers. DatabaseImpl_Mix implements it by
 * forwarding each call to an HBase or a MySQL backend, choosing by schema for table-level calls.
 */
package com.cyreno.database.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.agent.CyrenoCriteriaGroup;
import com.cyreno.database.agent.CyrenoQueryResult;
import com.cyreno.database.agent.CyrenoQueryTmp;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;
import com.cyreno.util.zk.ZKWrapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public interface IDatabase {
	/**
	 * Start must run before other calls; Stop is its counterpart, and Mix stops its backends in
	 * the reverse of the order it starts them.
	 */
	void Start() throws Exception;
	void Stop() throws Exception;
	
	/**
	 * ori_ methods take physical table names that carry a prefix such as cyreno_data_,
	 * cyreno_index_ or cyreno_meta_.
	 */
	List<String> ori_namespaceList() throws Exception;
	/**
	 * In Mix the result concatenates the physical names from both stores, MySQL first.
	 */
	List<String> ori_tableList(String namespace) throws Exception;
	/**
	 * Mix answers meta names from HBase directly and resolves the rest to a schema first; a name
	 * with no schema is checked in HBase.
	 */
	boolean ori_tableExists(String namespace, String ori_tableName) throws Exception;
	void ori_drop_table(String namespace, String ori_tableName) throws Exception;
	
	/**
	 * Mix creates and drops each namespace in both stores, HBase first.
	 */
	void namespace_create(String namespace) throws Exception;
	void namespace_drop(String namespace) throws Exception;
	/**
	 * The meta_manage_ and meta_query_ calls work on the namespace's metadata for data tables,
	 * indexes and split children; Mix sends all of them to HBase.
	 */
	void meta_manage_create_data(String namespace) throws Exception;
	void meta_manage_create_index(String namespace) throws Exception;
	void meta_manage_make_sure_split(String namespace) throws Exception;
	void meta_manage_drop_data(String namespace) throws Exception;
	void meta_manage_drop_index(String namespace) throws Exception;
	void meta_manage_drop_split(String namespace) throws Exception;
	void meta_query_insert_data(String namespace, String tableName, JSONObject content, HashObject hashObject) throws Exception;
	void meta_query_insert_index(String namespace, String tableName, String indexName, JSONArray indexColumns, HashObject hashObject) throws Exception;
	void meta_query_insert_split(String namespace, String tableName, HashObject hashObject) throws Exception;
	void meta_query_delete_data(String namespace, String tableName) throws Exception;
	void meta_query_delete_index(String namespace, String tableName, String indexName) throws Exception;
	void meta_query_delete_split(String namespace, String tableName) throws Exception;
	/**
	 * Two overloads: one takes the table's JSON content, the other a HashObject.
	 */
	void meta_query_update_data(String namespace, String tableName, JSONObject content) throws Exception;
	void meta_query_update_data(String namespace, String tableName, HashObject hashObject) throws Exception;
	void meta_query_update_index(String namespace, String tableName, String indexName, HashObject hashObject) throws Exception;
	void meta_query_update_split_data(String namespace, String tableName, String child_name, HashObject hashObject) throws Exception;
	void meta_query_update_split_index(String namespace, String tableName, String indexName, String child_name, HashObject hashObject) throws Exception;
	/**
	 * Takes logical names; Mix builds the physical name cyreno_index_<table>.<index>_<child> from
	 * them.
	 */
	boolean table_split_index_exist(String namespace, String table_name, String index_name, String child_name) throws Exception;
	/**
	 * Create calls receive the schema, or an index that carries it, so the backend can be chosen
	 * without a repository lookup.
	 */
	void table_manage_create_data(String namespace, CyrenoTableSchema schema) throws Exception;
	void table_manage_create_index(String namespace, String tableName, CyrenoTableIndex schema_index) throws Exception;
	void table_manage_create_split_data(String namespace, String tableName, String child_name, CyrenoTableSchema schema) throws Exception;
	void table_manage_create_split_index(String namespace, String tableName, String indexName, String child_name, CyrenoTableIndex schema_index) throws Exception;
	/**
	 * Drop calls take only names, so Mix needs the table still registered in the repository to
	 * pick a store.
	 */
	void table_manage_drop_data(String namespace, String tableName) throws Exception;
	void table_manage_drop_index(String namespace, String tableName, String indexName) throws Exception;
	void table_manage_drop_split_data(String namespace, String tableName, String child_name) throws Exception;
	void table_manage_drop_split_index(String namespace, String tableName, String indexName, String child_name) throws Exception;
	/**
	 * Alter calls take a physical name, which Mix requires to start with cyreno_data_ or
	 * cyreno_index_.
	 */
	void table_manage_alter_add_column(String namespace, String ori_tableName, List<CyrenoTableColumn> ztcList) throws Exception;
	void table_manage_alter_drop_column(String namespace, String ori_tableName, List<String> columnList) throws Exception;
	void table_manage_alter_compression(String namespace, String ori_tableName, boolean enable) throws Exception;
	void table_manage_alter_in_memory(String namespace, String ori_tableName, boolean enable) throws Exception;
	
	/**
	 * Returns nothing, so results can come back only through the passed lists.
	 */
	void meta_read(String namespace, List<String> tableNameList, List<String> tableContentList, List<HashObject> tableHashList, 
			List<String> indexNameList, List<String> indexContentList, List<HashObject> indexHashList, List<String> splitNameList, 
			List<HashObject> splitHashList) throws Exception;
	int clear_table_split(String namespace, CyrenoTableSchema schema, List<String> query_monthList, ZKWrapper ZK) throws Exception;
	int clear_table_not_split(String namespace, CyrenoTableSchema schema, ZKWrapper ZK) throws Exception;
	/**
	 * Returns nothing; any output has to go through the passed objects such as result, out and
	 * job.
	 */
	void scan(SchemaRepositoryContainer container, CyrenoTableSchema schema, SchemaWrapper schemaWrapper, JSONArray ReturnColumns, CyrenoCriteriaGroup group, 
			String QueryType, JSONArray content, CyrenoQueryTmp zqt, ZipArchiveOutputStream out, AsyncJob job, 
			boolean SortInDB, JSONArray OrderBy, long Limit_Skip, long Limit_Count, CyrenoQueryResult result, JSONObject Set) throws Exception;
	void batch_process(CyrenoTableSchema schema, SchemaWrapper wrapper, String QueryType, JSONArray InsertObjects, JSONObject Set,
			boolean is_put) throws Exception;
	JSONArray batch_get(CyrenoTableSchema schema, ITableWrapper table_wrapper,
			JSONArray InsertObjects, JSONArray content, Map<String, Boolean> ReturnColumnsMap)
			throws Exception;
	
	/**
	 * Mix passes a physical name here and routes on the schema it resolves from it.
	 */
	ITableWrapper generateTableWrapper(String namespace, String table_name, int exist_count) throws Exception;
}
