/*
 * Implements IDatabase on MySQL through a connection pool. Start builds either a DBCP or a c3p0
 * DataSource from the configuration and checks it with one query, and Stop closes it. Every other
 * method borrows its own connection, runs DDL or DML, and returns the connection in a finally
 * block, so no connection is held between calls. A namespace is a MySQL database, and a logical
 * table is stored in cyreno_data_<table> or cyreno_data_<table>_<child>. The cyreno_meta_data,
 * cyreno_meta_index and cyreno_meta_split tables hold its metadata, and scanning and batch row
 * work are passed on to MySQLUtil.
 */
package com.cyreno.database.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.cyreno.database.agent.CyrenoCriteriaGroup;
import com.cyreno.database.agent.CyrenoQueryResult;
import com.cyreno.database.agent.CyrenoQueryTmp;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;
import com.cyreno.util.zk.ZKWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.dbcp2.BasicDataSource;
import org.cyreno.util.log.LogUtil;

public class DatabaseImpl_MySQL implements IDatabase{
	static {
		 // Loading the driver class registers it with DriverManager. Each failure only prints a
		 // stack trace, so class initialisation still succeeds and any problem shows up later,
		 // when the pool opens its first connection.
		 try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Character set for every database and table this class creates. utf8mb4 stores any Unicode
	 * code point in up to four bytes.
	 */
	public static String DEFAULT_CHARACTER_SET="utf8mb4";	
	public static String DEFAULT_CHARACTER_SET_CI="utf8mb4_general_ci";	
	/**
	 * Storage engine written into every CREATE TABLE here, for metadata tables and data tables
	 * alike.
	 */
	public static String DEFAULT_STORAGE_ENGINE="MYISAM";
	/**
	 * Length used for a string column whose max_length is Integer.MAX_VALUE. That case becomes
	 * varchar(125) in generateColumn_MySQL.
	 */
	public static int DEFAULT_VARCHAR_LENGTH=125;
	
	
	public DatabaseImpl_MySQL(Configuration_MySQL configuration){
		this.configuration=configuration;
	}
	/**
	 * Its config field decides which pool Start builds and which cast Stop uses.
	 */
	Configuration_MySQL configuration;

	/**
	 * Stays null until Start assigns it, so every method that borrows a connection needs Start to
	 * have run first.
	 */
	DataSource ds;
	
	/**
	 * Reports the counters of whichever pool ds holds, each prefixed by a tab, for example
	 * "\tNumActive:2\tNumIdle:3". It returns null when ds is neither pool type, which includes the
	 * time before Start.
	 */
	public String getDataSourceStatus() throws SQLException {
		if (ds instanceof BasicDataSource) {
			BasicDataSource bds = (BasicDataSource) ds;
			StringBuffer sb = new StringBuffer();
			sb.append("\tNumActive:" + bds.getNumActive());
			sb.append("\tNumIdle:" + bds.getNumIdle());
			return sb.toString();
		} else if (ds instanceof ComboPooledDataSource) {
			ComboPooledDataSource cpds = (ComboPooledDataSource) ds;
			StringBuffer sb = new StringBuffer();
			sb.append("\tNumBusyConnections:" + cpds.getNumBusyConnections());
			sb.append("\tNumConnections:" + cpds.getNumConnections());
			sb.append("\tNumIdleConnections:" + cpds.getNumIdleConnections());
			return sb.toString();
		}
		return null;
	}
	@Override
	public void Start() throws Exception {		
		// The pool type comes from the runtime class of configuration.config. Any other config
		// class stops Start with an exception before ds is set.
		if (configuration.config instanceof DataSourceConfig_DBCP) {
			DataSourceConfig_DBCP config_DBCP = (DataSourceConfig_DBCP) configuration.config;
			BasicDataSource bds = new BasicDataSource();
			bds.setDriverClassName("com.mysql.jdbc.Driver");
			bds.setUrl(config_DBCP.url);
			bds.setUsername(config_DBCP.username);
			bds.setPassword(config_DBCP.password);
			bds.setInitialSize(config_DBCP.initialSize);
			bds.setMaxTotal(config_DBCP.maxTotal);
			bds.setMaxIdle(config_DBCP.maxIdle);
			bds.setMinIdle(config_DBCP.minIdle);
			bds.setMaxWaitMillis(config_DBCP.maxWaitMillis);
			ds = bds;
		} else if (configuration.config instanceof DataSourceConfig_c3p0) {
			DataSourceConfig_c3p0 config_c3p0 = (DataSourceConfig_c3p0) configuration.config;
			
			ComboPooledDataSource cpds = new ComboPooledDataSource();	
			cpds.setDriverClass("com.mysql.jdbc.Driver");		
			cpds.setJdbcUrl(config_c3p0.jdbcUrl);		
			cpds.setUser(config_c3p0.user);		
			cpds.setPassword(config_c3p0.password);		
			
			cpds.setAcquireIncrement(config_c3p0.acquireIncrement);
			cpds.setIdleConnectionTestPeriod(config_c3p0.idleConnectionTestPeriod); 
			cpds.setInitialPoolSize(config_c3p0.initialPoolSize);
			cpds.setMaxIdleTime(config_c3p0.maxIdleTime);				
			cpds.setMaxPoolSize(config_c3p0.maxPoolSize);
			cpds.setMaxStatements(config_c3p0.maxStatements);	
			cpds.setMinPoolSize(config_c3p0.minPoolSize);
			ds = cpds;
		} else {
			throw new Exception("Unknowd DataSourceConfig:" + configuration.config.name);
		}	

		// connectivity check: log the server version
		LogUtil.warn("DatabaseImpl_MySQL.Start() begin");
		// If this check fails, the exception propagates and Start fails, but ds has already been
		// assigned the new pool.
		Connection conn = getConnection();
		try {
			{
				PreparedStatement stmt = conn.prepareStatement("select version()");
				ResultSet rs = stmt.executeQuery();

				if (rs.next()) {
					String version = rs.getString(1);
					LogUtil.warn("MySQL " + version);
				}
				rs.close();
				stmt.close();
			}
		} catch (Exception et) {
			throw et;
		} finally {
			// Closing a pooled connection hands it back to the pool rather than ending the socket,
			// and that happens whether the query succeeded or not.
			conn.close();
		}
		LogUtil.warn("DatabaseImpl_MySQL.Start() end");
	}
	@Override
	public void Stop() throws Exception {
		// The branch follows the config type, not the type of ds. If Start never assigned ds, the
		// cast yields null and close throws NullPointerException.
		if (configuration.config instanceof DataSourceConfig_DBCP) {
			BasicDataSource bds = (BasicDataSource) ds;
			bds.close();
		} else if (configuration.config instanceof DataSourceConfig_c3p0) {
			ComboPooledDataSource cpds=(ComboPooledDataSource)ds;
			cpds.close();
		}
	}

	private Connection getConnection() throws Exception {
		// Each call borrows a separate connection, and the caller must close it to return it to
		// the pool.
		return ds.getConnection();
	}
	
	// //////////////////////////////////////////////////////////////////////
	// namespace
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void namespace_create(String namespace) throws Exception {
		// For namespace "shop" this builds: create database `shop` DEFAULT CHARSET=utf8mb4 COLLATE
		// utf8mb4_general_ci. Without IF NOT EXISTS, an existing database makes the statement
		// fail.
		String stringSQL = "create database " + quoteIdentifier(namespace) + " DEFAULT CHARSET=" + DEFAULT_CHARACTER_SET + " COLLATE "
				+ DEFAULT_CHARACTER_SET_CI;		
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);			
			stmt.execute();			
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void namespace_drop(String namespace) throws Exception {
		// Dropping the database also removes every data and metadata table in it.
		String stringSQL = "drop database " + quoteIdentifier(namespace);		
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);			
			stmt.execute();			
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	
	// //////////////////////////////////////////////////////////////////////
	// meta
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void meta_manage_create_data(String namespace) throws Exception {
		// One row per logical table, keyed by tableName, with the schema JSON in q. A second
		// create in the same namespace fails because the table already exists.
		String stringSQL = "CREATE TABLE " + quoteIdentifier(namespace) + "." + "`cyreno_meta_data`"
				+ "(`tableName` varchar(250) NOT NULL,`q` text NOT NULL,`hi` varchar(500) DEFAULT NULL,`hd` varchar(500) DEFAULT NULL,`hc` varchar(500) DEFAULT NULL,PRIMARY KEY (`tableName`)) ENGINE="
				+ DEFAULT_STORAGE_ENGINE + " DEFAULT CHARSET=" + DEFAULT_CHARACTER_SET + ";";
		Connection conn = getConnection();
		try {
			MySQLUtil.ori_execute(conn, stringSQL);
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_manage_create_index(String namespace) throws Exception {
		// Same layout as cyreno_meta_data, but the tableName column holds "table.index" keys
		// written by meta_query_insert_index.
		String stringSQL = "CREATE TABLE " + quoteIdentifier(namespace) + "." + "`cyreno_meta_index`"
				+ "(`tableName` varchar(250) NOT NULL,`q` text NOT NULL,`hi` varchar(500) DEFAULT NULL,`hd` varchar(500) DEFAULT NULL,`hc` varchar(500) DEFAULT NULL,PRIMARY KEY (`tableName`)) ENGINE="
				+ DEFAULT_STORAGE_ENGINE + " DEFAULT CHARSET=" + DEFAULT_CHARACTER_SET + ";";
		Connection conn = getConnection();
		try {
			MySQLUtil.ori_execute(conn, stringSQL);
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_manage_make_sure_split(String namespace) throws Exception {
		// The existence check makes repeated calls harmless once the table exists. This table has
		// no q column, so its rows carry only a name.
		if (ori_tableExists(namespace, "cyreno_meta_split"))
			return;
		String stringSQL = "CREATE TABLE " + quoteIdentifier(namespace) + "." + "`cyreno_meta_split`"
				+ "(`tableName` varchar(250) NOT NULL,`hi` varchar(500) DEFAULT NULL,`hd` varchar(500) DEFAULT NULL,`hc` varchar(500) DEFAULT NULL,PRIMARY KEY (`tableName`)) ENGINE="
				+ DEFAULT_STORAGE_ENGINE + " DEFAULT CHARSET=" + DEFAULT_CHARACTER_SET + ";";
		Connection conn = getConnection();
		try {
			MySQLUtil.ori_execute(conn, stringSQL);
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_manage_drop_data(String namespace) throws Exception {
		this.ori_drop_table(namespace, "cyreno_meta_data");
	}
	@Override
	public void meta_manage_drop_index(String namespace) throws Exception {
		this.ori_drop_table(namespace, "cyreno_meta_index");
	}
	@Override
	public void meta_manage_drop_split(String namespace) throws Exception {
		this.ori_drop_table(namespace, "cyreno_meta_split");
	}
	@Override
	public void meta_query_insert_data(String namespace, String tableName, JSONObject content,
			HashObject hashObject) throws Exception {
		// The primary key on tableName makes a second insert for the same table fail with a
		// duplicate-key error.
		String stringSQL = "insert into " + quoteIdentifier(namespace) + "." + "`cyreno_meta_data` (tableName,q) VALUES(?,?)";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			stmt.setString(1, tableName);
			// WriteMapNullValue keeps entries whose value is null, as "key":null, so meta_read
			// gets back every key that was written.
			stmt.setString(2, JSON.toJSONString(content,SerializerFeature.WriteMapNullValue));
				
			stmt.execute();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_query_insert_index(String namespace, String tableName, String indexName,
			JSONArray indexColumns, HashObject hashObject) throws Exception {
		String stringSQL = "insert into " + quoteIdentifier(namespace) + "." + "`cyreno_meta_index` (tableName,q) VALUES(?,?)";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			// The row key joins table and index names, so table orders with index idx_t is stored
			// as "orders.idx_t". meta_query_delete_index builds the same string to find it.
			stmt.setString(1, tableName + "." + indexName);
			stmt.setString(2, JSON.toJSONString(indexColumns,SerializerFeature.WriteMapNullValue));
				
			stmt.execute();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_query_insert_split(String namespace, String tableName, HashObject hashObject) throws Exception {
		String stringSQL = "insert into " + quoteIdentifier(namespace) + "." + "`cyreno_meta_split` (tableName) VALUES(?)";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			// Only the name is recorded for a split table.
			stmt.setString(1, tableName);
			stmt.execute();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_query_delete_data(String namespace, String tableName) throws Exception {
		// Deleting a name that has no row affects zero rows and raises no error.
		String stringSQL = "delete from " + quoteIdentifier(namespace) + "." + "`cyreno_meta_data` where tableName=?";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			stmt.setString(1, tableName);
			stmt.execute();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_query_delete_index(String namespace, String tableName, String indexName) throws Exception {
		// The key must be built exactly as in meta_query_insert_index, or no row matches.
		String stringSQL = "delete from " + quoteIdentifier(namespace) + "." + "`cyreno_meta_index` where tableName=?";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			stmt.setString(1, tableName + "." + indexName);
			stmt.execute();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_query_delete_split(String namespace, String tableName) throws Exception {
		String stringSQL = "delete from " + quoteIdentifier(namespace) + "." + "`cyreno_meta_split` where tableName=?";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			stmt.setString(1, tableName);
			stmt.execute();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_query_update_data(String namespace, String tableName, JSONObject content) throws Exception {
		// The whole JSON in q is replaced. An unregistered tableName updates zero rows without an
		// error.
		String stringSQL = "update " + quoteIdentifier(namespace) + "." + "`cyreno_meta_data` set `q`=? where tableName=?";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			stmt.setString(1, JSON.toJSONString(content,SerializerFeature.WriteMapNullValue));
			stmt.setString(2, tableName);
			stmt.execute();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void meta_query_update_data(String namespace, String tableName, HashObject hashObject)
			throws Exception {
	}
	@Override
	public void meta_query_update_index(String namespace, String tableName, String indexName,
			HashObject hashObject) throws Exception {
	}
	@Override
	public void meta_query_update_split_data(String namespace, String tableName, String child_name,
			HashObject hashObject) throws Exception {
	}
	@Override
	public void meta_query_update_split_index(String namespace, String tableName, String indexName,
			String child_name, HashObject hashObject) throws Exception {
	}

	// //////////////////////////////////////////////////////////////////////
	// table
	// //////////////////////////////////////////////////////////////////////
	@Override
	public boolean table_split_index_exist(String namespace, String table_name, String index_name, String child_name)
			throws Exception {
		// A split child's index is an SQL index on the child's data table.
		boolean result = false;
		Connection conn = getConnection();
		try {
			// information_schema.statistics lists one row per indexed column, so a two-column
			// index yields two rows. rs.next() only asks whether at least one exists.
			String stringSQL = "select * from information_schema.statistics where table_schema=? and table_name=? and index_name=?";
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			stmt.setString(1, namespace);
			// The name is built the same way as in table_manage_create_split_data, so orders with
			// child x is looked up as cyreno_data_orders_x.
			stmt.setString(2, "cyreno_data_" + table_name + "_" + child_name);
			stmt.setString(3, index_name);
			ResultSet rs = stmt.executeQuery();
			result = rs.next();
			rs.close();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
		return result;
	}
	@Override
	public void table_manage_create_data(String namespace, CyrenoTableSchema schema) throws Exception {
		String tableName = schema.table_name;
		// Data tables are named "cyreno_data_" plus the table name; split tables add "_" plus the
		// child name, so table "orders" with child "x" maps to cyreno_data_orders_x.
		String ori_tableName = "cyreno_data_" + tableName;
		this.ori_create_table_MySQL(namespace, schema, ori_tableName);
	}
	@Override
	public void table_manage_create_index(String namespace, String tableName, CyrenoTableIndex schema_index)
			throws Exception {
		// The index columns are resolved against the schema carried by the index, not a separately
		// passed schema.
		CyrenoTableSchema schema = schema_index.schema;

		// A non-split index goes on the base data table. Split children get their own index
		// through table_manage_create_split_index.
		String ori_tableName = "cyreno_data_" + tableName;
		ori_create_index(namespace, schema, schema_index, ori_tableName);
	}
	@Override
	public void table_manage_create_split_data(String namespace, String tableName, String child_name,
			CyrenoTableSchema schema) throws Exception {
		// Each split child gets its own full table with the same columns and primary key as the
		// schema.
		String ori_tableName = "cyreno_data_" + tableName + "_" + child_name;
		ori_create_table_MySQL(namespace, schema, ori_tableName);
	}
	@Override
	public void table_manage_create_split_index(String namespace, String tableName, String indexName,
			String child_name, CyrenoTableIndex schema_index) throws Exception {
		String ori_tableName = "cyreno_data_" + tableName + "_" + child_name;
		
		CyrenoTableSchema schema = schema_index.schema;
		ori_create_index(namespace, schema, schema_index, ori_tableName);
	}
	@Override
	public void table_manage_drop_data(String namespace, String tableName) throws Exception {
		Connection conn = getConnection();
		try {
			// Only the SQL table is dropped. The matching cyreno_meta_data row is removed
			// separately by meta_query_delete_data.
			this.ori_drop_table(namespace, "cyreno_data_" + tableName);			
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void table_manage_drop_index(String namespace, String tableName, String indexName) throws Exception {
		Connection conn = getConnection();
		try {
			// The index is dropped by name on the base data table. Its cyreno_meta_index row is
			// left for meta_query_delete_index.
			this.ori_drop_index(namespace, "cyreno_data_" + tableName, indexName);			
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void table_manage_drop_split_data(String namespace, String tableName, String child_name)
			throws Exception {
		Connection conn = getConnection();
		try {
			this.ori_drop_table(namespace, "cyreno_data_" + tableName + "_" + child_name);		
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void table_manage_drop_split_index(String namespace, String tableName, String indexName,
			String child_name) throws Exception {
		Connection conn = getConnection();
		try {
			this.ori_drop_index(namespace, "cyreno_data_" + tableName + "_" + child_name,indexName);			
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}

	@Override
	public void table_manage_alter_add_column(String namespace, String ori_tableName,
			List<CyrenoTableColumn> ztcList) throws Exception {
		// All definitions go into one comma-separated list, so the ALTER adds every column at
		// once, as in ADD COLUMN (`a` int NOT NULL,`b` double DEFAULT NULL). An empty list
		// produces ADD COLUMN () and the statement fails.
		StringBuffer sb_table = new StringBuffer();
		for (CyrenoTableColumn column : ztcList) {
			generateColumn_MySQL(sb_table, column);
		}
		// ori_tableName is the physical name, such as cyreno_data_orders, not the logical table
		// name.
		String stringSQL = "ALTER TABLE " + quoteIdentifier(namespace) + "." + quoteIdentifier(ori_tableName) + 
				" ADD COLUMN (" + sb_table.toString() + ")";

		Connection conn = getConnection();
		try {
			MySQLUtil.ori_execute(conn, stringSQL);
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void table_manage_alter_drop_column(String namespace, String ori_tableName,
			List<String> columnList) throws Exception {
		// Each column is dropped in its own statement on its own connection. If one fails, the
		// drops before it stay applied and the rest are not attempted.
		for(String column:columnList){
			String stringSQL = "ALTER TABLE " + quoteIdentifier(namespace) + "." + quoteIdentifier(ori_tableName) + 
					" DROP COLUMN " + quoteIdentifier(column);
			Connection conn = getConnection();
			try {
				MySQLUtil.ori_execute(conn, stringSQL);
			} catch (Exception et) {
				throw et;
			} finally {
				conn.close();
			}
		}
	}
	@Override
	public void table_manage_alter_compression(String namespace, String ori_tableName,
			boolean enable) throws Exception {
	}
	@Override
	public void table_manage_alter_in_memory(String namespace, String ori_tableName,
			boolean enable) throws Exception {			
	}
		
	@Override
	public void meta_read(String namespace, List<String> tableNameList, List<String> tableContentList,
			List<HashObject> tableHashList, List<String> indexNameList, List<String> indexContentList,
			List<HashObject> indexHashList, List<String> splitNameList, List<HashObject> splitHashList)
			throws Exception {
		// Results are appended to the caller's lists, and entries at the same position across a
		// name, content and hash list describe one row. Each hash entry is a fresh HashObject, not
		// anything read from the database.
		Connection conn = getConnection();
		try {					
			//data
			{
				String stringSQL ="select * from " + quoteIdentifier(namespace) + ".`" + "cyreno_meta_data" + "`";
				
				List<Integer> typeList=new ArrayList<>();
				List<Object> params=new ArrayList<>();
				// The empty type and parameter lists mean the query has no bound parameters.
				ResultSet_MySQL results = MySQLUtil.ori_select(conn, stringSQL, typeList, params);			
				
				for (int i=0;i<results.rowList.size();i++) {
					Object[] columns = results.rowList.get(i);
					// Reading by position relies on select * returning tableName first and q
					// second, which is the column order of the CREATE TABLE in the
					// meta_manage_create methods.
					String row = (String) columns[0];
					String q = (String) columns[1];				
					
					HashObject hashObject = new HashObject();
					tableNameList.add(row);
					tableContentList.add(q);
					tableHashList.add(hashObject);
				}
			}
			//index
			{
				String stringSQL ="select * from " + quoteIdentifier(namespace) + ".`" + "cyreno_meta_index" + "`";
				List<Integer> typeList=new ArrayList<>();
				List<Object> params=new ArrayList<>();
				ResultSet_MySQL results = MySQLUtil.ori_select(conn, stringSQL, typeList, params);			
				
				for (int i=0;i<results.rowList.size();i++) {
					Object[] columns = results.rowList.get(i);
					String row = (String) columns[0];
					String q = (String) columns[1];
					
					HashObject hashObject = new HashObject();
					indexNameList.add(row);
					indexContentList.add(q);
					indexHashList.add(hashObject);
				}				
			}
			
			// The split table is optional and is read only if it exists. The data and index tables
			// are required, and a missing one makes the select above fail.
			if(ori_tableExists(namespace, "cyreno_meta_split")) { 
				String stringSQL ="select * from " + quoteIdentifier(namespace) + ".`" + "cyreno_meta_split" + "`";
				List<Integer> typeList=new ArrayList<>();
				List<Object> params=new ArrayList<>();
				ResultSet_MySQL results = MySQLUtil.ori_select(conn, stringSQL, typeList, params);			

				for (int i=0;i<results.rowList.size();i++) {
					Object[] columns = results.rowList.get(i);
					String row = (String) columns[0];
					HashObject hashObject = new HashObject();
					splitNameList.add(row);							
					splitHashList.add(hashObject);
				}				
			}	
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public int clear_table_split(String namespace, CyrenoTableSchema schema,
			List<String> query_monthList, ZKWrapper ZK) throws Exception {
		int count = 0;
		Connection conn = getConnection();
		try {
			String zkpath_namespace = "/cyreno/ns/" + namespace;
			{
				// One serialized fresh HashObject is written to every node reset by this call.
				byte[] hash = new HashObject().toBytes();

				// The ZooKeeper hash node for each month is reset before that month's table is
				// emptied. The deleted rows of all months are added up, 0 when the list is empty.
				for (int index_split = 0; index_split < query_monthList.size(); index_split++) {
					String query_month = query_monthList.get(index_split);
					// The node is reset before its month's rows are deleted. If a delete fails,
					// the months before it are already cleared and this month's node is already
					// reset. For table orders and month m1 the path is
					// /cyreno/ns/<namespace>/hash_exist/orders/m1 and the table is
					// cyreno_data_orders_m1.
					ZK.setData(zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "/" + query_month, hash,-1);
								
					// If m1 and m2 delete 3 and 4 rows, the method returns 7.
					count += MySQLUtil.ori_executeUpdate(conn, "delete from " + quoteIdentifier(namespace) + "." + quoteIdentifier("cyreno_data_"
								+ schema.table_name + "_" + query_month), new ArrayList<Integer>(), new ArrayList<Object>());
				}
			}
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
		return count;
	}
	@Override
	public int clear_table_not_split(String namespace, CyrenoTableSchema schema, ZKWrapper ZK)
			throws Exception {
		int count = 0;
		Connection conn = getConnection();
		try {
			String zkpath_namespace = "/cyreno/ns/" + namespace;
			{
				byte[] hash = new HashObject().toBytes();

				// The node path has no month segment here, and the delete empties the single
				// cyreno_data_<table> table. The count returned is the row count reported by
				// ori_executeUpdate.
				ZK.setData(zkpath_namespace + "/hash_exist" + "/" + schema.table_name, hash, -1);
				count = MySQLUtil.ori_executeUpdate(conn,
						"delete from " + quoteIdentifier(namespace) + "." + quoteIdentifier("cyreno_data_" + schema.table_name),
						new ArrayList<Integer>(), new ArrayList<Object>());
			}
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
		return count;
	}
	
	// //////////////////////////////////////////////////////////////////////
	// query
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void scan(SchemaRepositoryContainer container, CyrenoTableSchema schema, SchemaWrapper schemaWrapper, JSONArray ReturnColumns, CyrenoCriteriaGroup group,
			String QueryType, JSONArray content, CyrenoQueryTmp zqt, ZipArchiveOutputStream out, AsyncJob job,
			boolean SortInDB, JSONArray OrderBy, long Limit_Skip, long Limit_Count, CyrenoQueryResult result, JSONObject Set) throws Exception {
		Connection conn = getConnection();
		try {		
			// A null child_name selects the base table, and otherwise the child suffix is added,
			// so orders with child x reads cyreno_data_orders_x.
			String ori_tableName = "cyreno_data_" + schema.table_name + (schemaWrapper.child_name == null ? "" : "_" + schemaWrapper.child_name);
			String ori_tableName_full=quoteIdentifier(schema.Namespace) + "." + quoteIdentifier(ori_tableName);
			
			String[] keysInner;
			// An index_index of -1 means the criteria are keyed on the primary key. Any other
			// value picks the key columns of that entry in schema.Indexes, and these keys are
			// passed to MySQLUtil.scan.
			if (group.index_index ==-1)
				keysInner = schema.Key;
			else {
				keysInner = schema.Indexes.get(group.index_index).Key;
			}
			
			MySQLUtil.scan(conn, ori_tableName_full, container, schema, schemaWrapper, ReturnColumns, group.CriteriaList, QueryType ,content, zqt, out, job, keysInner, SortInDB, OrderBy, Limit_Skip, Limit_Count, result, Set);
		} catch(Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void batch_process(CyrenoTableSchema schema, SchemaWrapper wrapper, String QueryType,
			JSONArray InsertObjects, JSONObject Set, boolean is_put) throws Exception {		
		Connection conn = getConnection();
		try {
			// Same table-name rule as scan, so writes land in the child table when the wrapper
			// names one.
			String ori_tableName = "cyreno_data_" + schema.table_name + (wrapper.child_name == null ? "" : "_" + wrapper.child_name);
			String ori_tableName_full=quoteIdentifier(schema.Namespace) + "." + quoteIdentifier(ori_tableName);

			MySQLUtil.batch_process(conn,ori_tableName_full, schema,QueryType,InsertObjects,is_put);
		} catch(Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public JSONArray batch_get(CyrenoTableSchema schema, ITableWrapper table_wrapper, JSONArray InsertObjects, JSONArray content,
			Map<String, Boolean> ReturnColumnsMap) throws Exception {
		JSONArray result = new JSONArray();		
		Connection conn = getConnection();
		try {
			// Only TableWrapper_MySQL is accepted, and another ITableWrapper throws
			// ClassCastException. The physical table name comes from the wrapper, not from
			// schema.table_name.
			TableWrapper_MySQL tableWrapper=(TableWrapper_MySQL)table_wrapper;
			String ori_tableName_full=quoteIdentifier(schema.Namespace) + "." + quoteIdentifier(tableWrapper.tableName);
			result = MySQLUtil.batch_get(conn,ori_tableName_full,schema,InsertObjects,content,ReturnColumnsMap);
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
		return result;
	}

	// //////////////////////////////////////////////////////////////////////
	// private
	// //////////////////////////////////////////////////////////////////////
	@Override
	public ITableWrapper generateTableWrapper(String namespace, String ori_tableName, int exist_count)
			throws Exception {
		// The namespace argument is not kept. The wrapper holds only exist_count and the physical
		// name that batch_get later reads.
		return new TableWrapper_MySQL(exist_count,ori_tableName);
	}
		
	private void ori_create_index(String namespace,CyrenoTableSchema schema, CyrenoTableIndex schema_index, String ori_tableName) throws Exception {

		StringBuffer sb_key = new StringBuffer();		
		for(String key:schema_index.Key) {
			// A key missing from ColumnMap gives null, and column.Name then throws
			// NullPointerException.
			CyrenoTableColumn column=schema.ColumnMap.get(key);								
			if (sb_key.length() != 0)
				sb_key.append(",");
			sb_key.append("`");
			sb_key.append(escapeIdentifier(column.Name));
			sb_key.append("`");
		}
		// For index idx_a on keys a and b of cyreno_data_orders in namespace ns, this builds:
		// ALTER TABLE `ns`.`cyreno_data_orders` ADD INDEX `idx_a`(`a`,`b`).
		String stringSQL = "ALTER TABLE " + quoteIdentifier(namespace) + "." + quoteIdentifier(ori_tableName) + " ADD INDEX " + quoteIdentifier(schema_index.index_name) + "("+sb_key.toString()+")";
		Connection conn = getConnection();
		try {
			MySQLUtil.ori_execute(conn, stringSQL);
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}

	private void ori_create_table_MySQL(String namespace, CyrenoTableSchema schema, String ori_tableName) throws Exception {
		StringBuffer sb_table = new StringBuffer();

		// key
		StringBuffer sb_key = new StringBuffer();		
		// Key columns are defined first and also collected into sb_key for the primary key. An
		// empty Key list leaves PRIMARY KEY () and the statement fails.
		for (String key : schema.Key) {
			CyrenoTableColumn column = schema.ColumnMap.get(key);
			generateColumn_MySQL(sb_table, column);
			if (sb_key.length() != 0) {
				sb_key.append(",");
			}
			sb_key.append("`");
			sb_key.append(escapeIdentifier(column.Name));
			sb_key.append("`");			
		}

		// other
		for (String key : schema.OtherColumn) {
			CyrenoTableColumn column = schema.ColumnMap.get(key);
			generateColumn_MySQL(sb_table, column);
		}
		// For key id (LONG, NotNull) and other column name (STRING, max_length 50, nullable), this
		// gives: CREATE TABLE `ns`.`cyreno_data_orders`(`id` bigint NOT NULL,`name` varchar(50)
		// DEFAULT NULL,PRIMARY KEY (`id`)) ENGINE=MYISAM DEFAULT CHARSET=utf8mb4;
		String stringSQL = "CREATE TABLE " + quoteIdentifier(namespace) + "." + quoteIdentifier(ori_tableName) + "(" + sb_table.toString()
				+ ",PRIMARY KEY (" + sb_key.toString() + ")) ENGINE=" + DEFAULT_STORAGE_ENGINE + " DEFAULT CHARSET="
				+ DEFAULT_CHARACTER_SET + ";";

		Connection conn = getConnection();
		try {
			MySQLUtil.ori_execute(conn, stringSQL);
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}

	private void ori_drop_index(String namespace, String ori_tableName, String index_name) throws Exception {
		String stringSQL = "alter table " + quoteIdentifier(namespace) + "." + quoteIdentifier(ori_tableName) + " drop index " + quoteIdentifier(index_name);
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);			
			stmt.execute();			
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
	}
	@Override
	public void ori_drop_table(String namespace, String ori_tableName) throws Exception {
		// Without IF EXISTS, dropping a table that is not there throws.
		String stringSQL = "drop table " + quoteIdentifier(namespace) + "." + quoteIdentifier(ori_tableName);
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(stringSQL);			
			stmt.execute();		
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}		
	}

	private static String escapeIdentifier(String name) {
		// Doubling each backtick keeps a name as one identifier inside backtick quotes, so a`b
		// becomes a``b. A null name throws NullPointerException.
		return name.replace("`", "``");
	}

	private static String quoteIdentifier(String name) {
		// For example a`b becomes `a``b`. Every database, table, column and index name built into
		// SQL in this class goes through here or through escapeIdentifier.
		return "`" + escapeIdentifier(name) + "`";
	}

	private void generateColumn_MySQL(StringBuffer sb_table, CyrenoTableColumn column) {
		// A comma is added only before the second and later entries, so one buffer can collect
		// several columns over repeated calls.
		if(sb_table.length() != 0)
			sb_table.append(","); 
		
		sb_table.append("`");
		sb_table.append(escapeIdentifier(column.Name));
		sb_table.append("`");
		
		sb_table.append(" ");
		if (column.Type == CyrenoTableColumnEnum.LONG) {
			sb_table.append("bigint");
		} else if (column.Type == CyrenoTableColumnEnum.DOUBLE) {
			sb_table.append("double");
		} else if (column.Type == CyrenoTableColumnEnum.STRING || column.Type == CyrenoTableColumnEnum.COMPRESSSTRING) {
			// The thresholds pick the smallest fitting type: 125 or 255 give varchar, 300 gives
			// text, 70000 gives mediumtext, and 20000000 gives longtext.
			int max_length_real = column.max_length == Integer.MAX_VALUE ? DEFAULT_VARCHAR_LENGTH : column.max_length;
			if (max_length_real <= 255) {
				sb_table.append("varchar(" + max_length_real + ")");
			} else {
				if (max_length_real <= 65535) {
					sb_table.append("text");				
				} else if (max_length_real <= 16777215) {
					sb_table.append("mediumtext");
				} else {
					sb_table.append("longtext");
				}
			}
			// ASCIIString gives the column latin1 instead of the table's utf8mb4.
			if(column.ASCIIString)
				sb_table.append(" CHARACTER SET latin1 COLLATE latin1_general_ci");
		} else if (column.Type == CyrenoTableColumnEnum.BOOLEAN) {
			// BOOLEAN has no separate MySQL type here and is stored as int, like INT.
			sb_table.append("int");
		} else if (column.Type == CyrenoTableColumnEnum.INT) {
			sb_table.append("int");
		} else if (column.Type == CyrenoTableColumnEnum.FLOAT) {
			sb_table.append("float");
		}
		//NULL
		if(column.NotNull || (!column.NotNull && column.NullValueConvert)) {
			sb_table.append(" NOT NULL");
		} else {
			sb_table.append(" DEFAULT NULL");
		}
	}

	@Override
	public List<String> ori_namespaceList() throws Exception {
		List<String> result = new ArrayList<>();
		Connection conn = getConnection();
		try {
			String stringSQL = "select * from information_schema.schemata";
			PreparedStatement stmt = conn.prepareStatement(stringSQL);			
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				String SCHEMA_NAME = rs.getString("SCHEMA_NAME");
				// The four MySQL system schemas are skipped. Any other database the account can
				// see is returned, whether or not namespace_create made it.
				if (!SCHEMA_NAME.equals("information_schema") && !SCHEMA_NAME.equals("mysql")
						&& !SCHEMA_NAME.equals("performance_schema") && !SCHEMA_NAME.equals("sys")) {
					result.add(SCHEMA_NAME);
				}
			}
			rs.close();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}
		return result;
	}

	@Override
	public boolean ori_tableExists(String namespace, String ori_tableName) throws Exception {
		boolean result=false;
		Connection conn = getConnection();
		try {
			// Both names are bound as parameters and compared as values, so no quoting is needed
			// here.
			String stringSQL = "select * from information_schema.tables where table_schema=? and table_name=?";
			PreparedStatement stmt = conn.prepareStatement(stringSQL);			
			stmt.setString(1, namespace);
			stmt.setString(2, ori_tableName);
		
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
			rs.close();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}			
		return result;
	}

	@Override
	public List<String> ori_tableList(String namespace) throws Exception {
		List<String> result = new ArrayList<>();
		Connection conn = getConnection();
		try {
			String stringSQL = "select * from information_schema.tables WHERE table_schema=?";
			PreparedStatement stmt = conn.prepareStatement(stringSQL);			
			stmt.setString(1, namespace);
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next()) {
				// The list holds physical names, including the cyreno_meta_ tables and every
				// cyreno_data_ table and split child.
				result.add(rs.getString("TABLE_NAME"));
			}
			rs.close();
			stmt.close();
		} catch (Exception et) {
			throw et;
		} finally {
			conn.close();
		}			
		return result;
	}
	
	public int ori_table_count(String namespace, String ori_tableName) throws Exception {
		int count = 0;
		Connection conn = getConnection();
		try{
			// count(*) always returns one row, so count stays 0 only when the table is empty.
			String stringSQL = "select count(*) from " + quoteIdentifier(namespace) + "." + quoteIdentifier(ori_tableName);	
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				count=rs.getInt(1);
			}
			rs.close();
			stmt.close();
		}catch(Exception et){
			throw et;
		}finally{
			conn.close();
		}
		return count;
	}
}
