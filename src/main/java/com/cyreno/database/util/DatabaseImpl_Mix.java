/*
 * Implements IDatabase by forwarding each call to one of two backends, an HBase one and a MySQL
 * one. Namespace create and drop go to both backends in that order. All meta_ calls, meta_read and
 * the namespace list go only to HBase. Table-level calls pick a backend from
 * CyrenoTableSchema.store_in_minor_db: true means MySQL, false means HBase. The schema comes from
 * the argument, from the shared repository container by logical name, or from getSchema, which
 * turns a prefixed physical name back into a logical one. Start must run before other calls; Stop
 * shuts the backends down in the reverse order.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.hadoop.conf.Configuration;
import org.cyreno.util.common.MyException;

public class DatabaseImpl_Mix implements IDatabase {
	/**
	 * Both backend fields are public and are built once in the constructor from the configs passed
	 * in.
	 */
	public DatabaseImpl_HBase hbase;
	public DatabaseImpl_MySQL mysql;
	/**
	 * Shared schema repository, keyed by namespace; every routing decision that is not given a
	 * schema reads store_in_minor_db from here.
	 */
	SchemaRepositoryContainer container;

	public DatabaseImpl_Mix(Configuration config_hbase, Configuration config_hbase_bak,
			Configuration_MySQL configuration_mysql,
			SchemaRepositoryContainer container)
	{
		// The HBase backend takes a primary and a backup configuration; the MySQL backend takes
		// the combined data-source and ZooKeeper settings.
		this.hbase=new DatabaseImpl_HBase(config_hbase, config_hbase_bak);
		this.mysql=new DatabaseImpl_MySQL(configuration_mysql);
		this.container=container;
	}
	@Override
	public void Start() throws Exception {
		// HBase starts first; if its Start throws, MySQL is never started.
		hbase.Start();
		mysql.Start();
	}

	@Override
	public void Stop() throws Exception {
		// Reverse of Start; if mysql.Stop throws, hbase.Stop is skipped.
		mysql.Stop();
		hbase.Stop();
	}

	@Override
	public void namespace_create(String namespace) throws Exception {
		// A namespace exists in both stores so tables of either kind can be created in it; nothing
		// here undoes the HBase step if the MySQL step throws.
		hbase.namespace_create(namespace);
		mysql.namespace_create(namespace);
	}

	@Override
	public void namespace_drop(String namespace) throws Exception {
		hbase.namespace_drop(namespace);
		mysql.namespace_drop(namespace);
	}

	@Override
	public void meta_manage_create_data(String namespace) throws Exception {
		// Metadata tables stay in HBase whatever store_in_minor_db says, so every meta_manage_ and
		// meta_query_ call skips routing.
		hbase.meta_manage_create_data(namespace);
	}

	@Override
	public void meta_manage_create_index(String namespace) throws Exception {
		hbase.meta_manage_create_index(namespace);
	}

	@Override
	public void meta_manage_make_sure_split(String namespace) throws Exception {
		hbase.meta_manage_make_sure_split(namespace);
	}

	@Override
	public void meta_manage_drop_data(String namespace) throws Exception {
		hbase.meta_manage_drop_data(namespace);
	}

	@Override
	public void meta_manage_drop_index(String namespace) throws Exception {
		hbase.meta_manage_drop_index(namespace);
	}

	@Override
	public void meta_manage_drop_split(String namespace) throws Exception {
		hbase.meta_manage_drop_split(namespace);
	}

	@Override
	public void meta_query_insert_data(String namespace, String tableName,
			JSONObject content, HashObject hashObject) throws Exception {
		hbase.meta_query_insert_data(namespace, tableName, content, hashObject);
	}

	@Override
	public void meta_query_insert_index(String namespace, String tableName,
			String indexName, JSONArray indexColumns, HashObject hashObject) throws Exception {
		hbase.meta_query_insert_index(namespace, tableName, indexName, indexColumns, hashObject);
	}

	@Override
	public void meta_query_insert_split(String namespace, String tableName,
			HashObject hashObject) throws Exception {
		hbase.meta_query_insert_split(namespace, tableName, hashObject);
	}

	@Override
	public void meta_query_delete_data(String namespace, String tableName)
			throws Exception {
		hbase.meta_query_delete_data(namespace, tableName);
	}

	@Override
	public void meta_query_delete_index(String namespace, String tableName,
			String indexName) throws Exception {
		hbase.meta_query_delete_index(namespace, tableName, indexName);
	}

	@Override
	public void meta_query_delete_split(String namespace, String tableName)
			throws Exception {
		hbase.meta_query_delete_split(namespace, tableName);
	}

	@Override
	public void meta_query_update_data(String namespace, String tableName,
			JSONObject content) throws Exception {
		hbase.meta_query_update_data(namespace, tableName, content);
	}

	@Override
	public void meta_query_update_data(String namespace, String tableName,
			HashObject hashObject) throws Exception {
		hbase.meta_query_update_data(namespace, tableName, hashObject);
	}

	@Override
	public void meta_query_update_index(String namespace, String tableName,
			String indexName, HashObject hashObject) throws Exception {
		hbase.meta_query_update_index(namespace, tableName, indexName, hashObject);
	}

	@Override
	public void meta_query_update_split_data(String namespace,
			String tableName, String child_name, HashObject hashObject) throws Exception {
		hbase.meta_query_update_split_data(namespace, tableName, child_name, hashObject);
	}

	@Override
	public void meta_query_update_split_index(String namespace,
			String tableName, String indexName, String child_name,
			HashObject hashObject) throws Exception {
		hbase.meta_query_update_split_index(namespace, tableName, indexName, child_name, hashObject);
	}

	@Override
	public boolean table_split_index_exist(String namespace,
			String table_name, String index_name, String child_name) throws Exception {
		// The schema is looked up under the dotted HBase name. In MySQL the index lives in the
		// child's data table. Example: table t, index i, child c1 gives cyreno_index_t.i_c1 in HBase.
		String ori_tableName="cyreno_index_"+table_name+"."+index_name+"_"+child_name;
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);
		// For the example, getSchema cuts t.i_c1 at the last '.' and finds t; when no schema is
		// found the HBase check runs, since a null schema cannot be flagged for MySQL.
		if(schema!=null && schema.store_in_minor_db){
			return mysql.table_split_index_exist(namespace, table_name, index_name, child_name);
		}else{
			return hbase.ori_tableExists(namespace, ori_tableName);
		}
	}

	@Override
	public void table_manage_create_data(String namespace, CyrenoTableSchema schema)
			throws Exception {
		// Routing uses the schema passed in, not the repository, so this call does not depend on
		// the table being registered yet.
		if(schema.store_in_minor_db){
			mysql.table_manage_create_data(namespace, schema); 
		}else{
			hbase.table_manage_create_data(namespace, schema); 
		}
	}

	@Override
	public void table_manage_create_index(String namespace, String tableName,
			CyrenoTableIndex schema_index) throws Exception {
		// An index carries its owning table's schema, and the index is created in the same store
		// as that table.
		CyrenoTableSchema schema=schema_index.schema;
		if(schema.store_in_minor_db){
			mysql.table_manage_create_index(namespace, tableName, schema_index); 
		}else{
			hbase.table_manage_create_index(namespace, tableName, schema_index); 
		}
	}

	@Override
	public void table_manage_create_split_data(String namespace,
			String tableName, String child_name, CyrenoTableSchema schema)
			throws Exception {
		// Split children follow the store of the parent schema passed in.
		if(schema.store_in_minor_db){
			mysql.table_manage_create_split_data(namespace, tableName, child_name, schema);
		}else{
			hbase.table_manage_create_split_data(namespace, tableName, child_name, schema);
		}
	}

	@Override
	public void table_manage_create_split_index(String namespace,
			String tableName, String indexName, String child_name,
			CyrenoTableIndex schema_index) throws Exception {
		CyrenoTableSchema schema=schema_index.schema;
		if(schema.store_in_minor_db){
			mysql.table_manage_create_split_index(namespace, tableName, indexName, child_name, schema_index);
		}else{
			hbase.table_manage_create_split_index(namespace, tableName, indexName, child_name, schema_index);
		}
	}

	@Override
	public void table_manage_drop_data(String namespace, String tableName)
			throws Exception {
		// Drops look the table up by logical name, so the namespace and table must still be in the
		// repository when this runs; the lookup results are used without a null check.
		CyrenoTableSchema schema=container.repositoryMap.get(namespace).GetTable(tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_drop_data(namespace, tableName); 
		}else{
			hbase.table_manage_drop_data(namespace, tableName); 
		}
	}

	@Override
	public void table_manage_drop_index(String namespace, String tableName,
			String indexName) throws Exception {
		CyrenoTableSchema schema=container.repositoryMap.get(namespace).GetTable(tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_drop_index(namespace, tableName, indexName); 
		}else{
			hbase.table_manage_drop_index(namespace, tableName, indexName); 
		}
	}

	@Override
	public void table_manage_drop_split_data(String namespace,
			String tableName, String child_name) throws Exception {
		CyrenoTableSchema schema=container.repositoryMap.get(namespace).GetTable(tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_drop_split_data(namespace, tableName, child_name); 
		}else{
			hbase.table_manage_drop_split_data(namespace, tableName, child_name); 
		}
	}

	@Override
	public void table_manage_drop_split_index(String namespace,
			String tableName, String indexName, String child_name)
			throws Exception {
		CyrenoTableSchema schema=container.repositoryMap.get(namespace).GetTable(tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_drop_split_index(namespace, tableName, indexName, child_name); 
		}else{
			hbase.table_manage_drop_split_index(namespace, tableName, indexName, child_name); 
		}
	}

	@Override
	public void table_manage_alter_add_column(String namespace,
			String ori_tableName, List<CyrenoTableColumn> ztcList)
			throws Exception {
		// ori_tableName must start with cyreno_data_ or cyreno_index_. Any other prefix makes
		// getSchema throw.
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_alter_add_column(namespace, ori_tableName, ztcList); 
		}else{
			hbase.table_manage_alter_add_column(namespace, ori_tableName, ztcList); 
		}
	}

	@Override
	public void table_manage_alter_drop_column(String namespace,
			String ori_tableName, List<String> columnList) throws Exception {
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_alter_drop_column(namespace, ori_tableName, columnList); 
		}else{
			hbase.table_manage_alter_drop_column(namespace, ori_tableName, columnList); 
		}
	}

	@Override
	public void table_manage_alter_compression(String namespace,
			String ori_tableName, boolean enable) throws Exception {
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_alter_compression(namespace, ori_tableName, enable); 
		}else{
			hbase.table_manage_alter_compression(namespace, ori_tableName, enable); 
		}
	}

	@Override
	public void table_manage_alter_in_memory(String namespace,
			String ori_tableName, boolean enable) throws Exception {
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);
		if(schema.store_in_minor_db){
			mysql.table_manage_alter_in_memory(namespace, ori_tableName, enable); 
		}else{
			hbase.table_manage_alter_in_memory(namespace, ori_tableName, enable); 
		}
	}

	@Override
	public void meta_read(String namespace, List<String> tableNameList,
			List<String> tableContentList, List<HashObject> tableHashList,
			List<String> indexNameList, List<String> indexContentList,
			List<HashObject> indexHashList, List<String> splitNameList,
			List<HashObject> splitHashList) throws Exception {
		// meta_read returns nothing, so HBase's results come back only through the lists the
		// caller passes.
		hbase.meta_read(namespace, tableNameList, tableContentList, tableHashList, indexNameList,
				indexContentList, indexHashList, splitNameList, splitHashList);
	}

	@Override
	public int clear_table_split(String namespace, CyrenoTableSchema schema,
			List<String> query_monthList, ZKWrapper ZK) throws Exception {
		// Cleanup routes on the schema passed in; the int result is returned from whichever
		// backend ran, unchanged.
		if(schema.store_in_minor_db){
			return mysql.clear_table_split(namespace, schema, query_monthList, ZK);
		}else{
			return hbase.clear_table_split(namespace, schema, query_monthList, ZK);
		}
	}

	@Override
	public int clear_table_not_split(String namespace, CyrenoTableSchema schema,
			ZKWrapper ZK) throws Exception {
		if(schema.store_in_minor_db){
			return mysql.clear_table_not_split(namespace, schema, ZK);
		}else{
			return hbase.clear_table_not_split(namespace, schema, ZK);
		}
	}

	@Override
	public void scan(SchemaRepositoryContainer container,
			CyrenoTableSchema schema, SchemaWrapper schemaWrapper,
			JSONArray ReturnColumns, CyrenoCriteriaGroup group,
			String QueryType, JSONArray content, CyrenoQueryTmp zqt,
			ZipArchiveOutputStream out, AsyncJob job, boolean SortInDB,
			JSONArray OrderBy, long Limit_Skip, long Limit_Count,
			CyrenoQueryResult result, JSONObject Set) throws Exception {
		// Every query argument is passed through unchanged; results reach the caller only through
		// the passed objects such as result, out and job.
		if(schema.store_in_minor_db){
			mysql.scan(container, schema, schemaWrapper, ReturnColumns, group,
					QueryType, content, zqt, out, job, SortInDB, OrderBy,
					Limit_Skip, Limit_Count, result, Set); 
		}else{
			hbase.scan(container, schema, schemaWrapper, ReturnColumns, group,
					QueryType, content, zqt, out, job, SortInDB, OrderBy,
					Limit_Skip, Limit_Count, result, Set); 
		}
	}

	@Override
	public void batch_process(CyrenoTableSchema schema, SchemaWrapper wrapper,
			String QueryType, JSONArray InsertObjects, JSONObject Set,
			boolean is_put) throws Exception {
		// is_put and QueryType are not read here; the chosen backend interprets them.
		if(schema.store_in_minor_db){
			mysql.batch_process(schema, wrapper, QueryType, InsertObjects, Set, is_put); 
		}else{
			hbase.batch_process(schema, wrapper, QueryType, InsertObjects, Set, is_put); 
		}
	}

	@Override
	public JSONArray batch_get(CyrenoTableSchema schema,
			ITableWrapper table_wrapper, JSONArray InsertObjects,
			JSONArray content, Map<String, Boolean> ReturnColumnsMap)
			throws Exception {
		if(schema.store_in_minor_db){
			return mysql.batch_get(schema, table_wrapper, InsertObjects, content, ReturnColumnsMap);
		}else{
			return hbase.batch_get(schema, table_wrapper, InsertObjects, content, ReturnColumnsMap);
		}
	}

	@Override
	public ITableWrapper generateTableWrapper(String namespace,
			String ori_tableName, int exist_count) throws Exception {
		// Unlike the existence checks, this reads store_in_minor_db without a null check, so the
		// name must resolve to a registered schema.
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);
		if(schema.store_in_minor_db){
			return mysql.generateTableWrapper(namespace, ori_tableName, exist_count);
		}else{
			return hbase.generateTableWrapper(namespace, ori_tableName, exist_count);
		}
	}

	@Override
	public void ori_drop_table(String namespace, String ori_tableName)
			throws Exception {
		// The physical name is mapped back to its logical schema to choose which store holds the
		// table.
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);

		if(schema.store_in_minor_db){
			mysql.ori_drop_table(namespace, ori_tableName);
		}else{
			hbase.ori_drop_table(namespace, ori_tableName);
		}
	}

	@Override
	public List<String> ori_namespaceList() throws Exception {
		// Only HBase is asked for namespaces, although namespace_create also creates each one in
		// MySQL.
		return hbase.ori_namespaceList();
	}

	@Override
	public boolean ori_tableExists(String namespace, String ori_tableName)
			throws Exception {
		// Meta tables are checked before getSchema, which throws on the cyreno_meta_ prefix; they
		// always live in HBase.
		if(ori_tableName.startsWith("cyreno_meta_")){
			return hbase.ori_tableExists(namespace, ori_tableName);
		}
		
		// A name with no schema in the repository is looked for in HBase.
		CyrenoTableSchema schema=this.getSchema(namespace, ori_tableName);
		// Unlike most routing here, a null schema is allowed and sends the check to HBase.
		if(schema!=null && schema.store_in_minor_db){
			return mysql.ori_tableExists(namespace, ori_tableName);
		}else{
			return hbase.ori_tableExists(namespace, ori_tableName);
		}
	}

	@Override
	public List<String> ori_tableList(String namespace) throws Exception {
		List<String> result=new ArrayList<String>();
		// MySQL names come first, then HBase names; the two lists are concatenated without
		// removing duplicates.
		result.addAll(mysql.ori_tableList(namespace));
		result.addAll(hbase.ori_tableList(namespace));
		
		return result;
	}
	
	/**
	 * Maps a physical table name to the schema of its logical table, trying up to three candidate
	 * names in the namespace's repository and stopping at the first hit.
	 */
	private CyrenoTableSchema getSchema(String namespace, String ori_tableName) throws Exception{
		String tableName;
		// Only these two prefixes are accepted. Anything else, including cyreno_meta_, throws.
		if(ori_tableName.startsWith("cyreno_data_")){
			tableName=ori_tableName.substring("cyreno_data_" .length());
		}else if(ori_tableName.startsWith("cyreno_index_")){
			tableName=ori_tableName.substring("cyreno_index_" .length());
		}else{
			throw new MyException("getSchema:" +namespace+"." + ori_tableName);
		}
		// First try the whole remainder. Example: cyreno_data_orders gives orders.
		CyrenoTableSchema schema=container.repositoryMap.get(namespace).GetTable(tableName);
		if(schema==null){
			// Index tables: cyreno_index_orders.by_id becomes orders.by_id, then orders.
			int index_=tableName.lastIndexOf('.');
			if(index_ != -1){
				tableName=tableName.substring(0, index_);
				schema=container.repositoryMap.get(namespace).GetTable(tableName);
			}
		}
		
		if(schema==null){
			// Split tables: cyreno_data_orders_c1 becomes orders_c1, then orders. Only the last
			// '_' is cut. This step also runs on a name already cut at '.', so orders.by_id_c1
			// resolves through orders.
			int index_=tableName.lastIndexOf('_');
			if(index_ != -1){
				tableName=tableName.substring(0, index_);
				schema=container.repositoryMap.get(namespace).GetTable(tableName);
			}
		}
		
		// Returns null when no candidate matches. The existence checks then ask HBase; other
		// callers read store_in_minor_db from the result directly.
		return schema;
	}
}
