/*
 * Stores table data in MySQL MEMORY-engine tables reached through a pooled DataSource that Start
 * builds from either a DBCP or a c3p0 configuration. Table and index management methods map a
 * logical table name to namespace_cyreno_data_table, build CREATE, ALTER or DROP statements with
 * backtick-quoted identifiers and run them. Get, write and scan calls build the full table name,
 * including any child suffix, and hand the work to MySQLUtil. Every operation borrows one
 * connection and closes it in finally, so Start must run before any of them, and Stop closes the
 * pool.
 */
package com.cyreno.database.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.cyreno.database.agent.CyrenoCriteriaGroup;
import com.cyreno.database.agent.CyrenoQueryResult;
import com.cyreno.database.agent.CyrenoQueryTmp;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.dbcp2.BasicDataSource;

public class MemoryImpl_MySQL implements IMemory
{
	/**
	 * Length used for string columns whose max_length is Integer.MAX_VALUE, meaning no limit was
	 * set; it is public, static and not final, so a change affects every table created afterwards.
	 */
	public static int DEFAULT_VARCHAR_LENGTH = 125;
	
	/**
	 * Supplies the pool settings; the concrete type of its config picks the pool in Start and the
	 * close path in Stop.
	 */
	MemoryConfig_MySQL configuration;
	/**
	 * Null until Start runs; every operation draws its connection from here.
	 */
	DataSource ds;
	/**
	 * Loads the MySQL JDBC driver class once, when this class is initialised; failures are only
	 * printed, so the class still loads and any error shows up later when a connection is made.
	 */
	static
	{
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} 
		catch (InstantiationException e)
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} 
	}
	
	public MemoryImpl_MySQL(MemoryConfig_MySQL configuration)
	{
		this.configuration = configuration;
	}

	@Override
	public void Start() throws Exception
	{
		
		// The concrete type of the config decides the pool: DBCP gives a BasicDataSource, c3p0
		// gives a ComboPooledDataSource, and any other type throws with ds left unset.
		if(configuration.config instanceof DataSourceConfig_DBCP)
		{
			DataSourceConfig_DBCP config_DBCP = (DataSourceConfig_DBCP)configuration.config;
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
		}
		else if(configuration.config instanceof DataSourceConfig_c3p0)
		{
			DataSourceConfig_c3p0 config_c3p0 = (DataSourceConfig_c3p0)configuration.config;
			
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
		}
		else
			throw new Exception("Unknowd DataSourceConfig:"+configuration.config.name);
	}
	@Override
	public void Stop() throws Exception
	{
		// Casts ds back to the pool type that Start chose for the same config type; for any other
		// config type nothing is closed.
		if(configuration.config instanceof DataSourceConfig_DBCP)
		{
			BasicDataSource bds = (BasicDataSource)ds;
			bds.close();
		}
		else if(configuration.config instanceof DataSourceConfig_c3p0)
		{
			ComboPooledDataSource cpds = (ComboPooledDataSource)ds;
			cpds.close();
		}
	}
	
	/**
	 * Takes a connection from the pool; every caller closes it in finally so it goes back to the
	 * pool.
	 */
	private Connection getConnection() throws Exception
	{
		return ds.getConnection();
	}
	
	@Override
	public void table_manage_create_data(String namespace,
			CyrenoTableSchema schema) throws Exception
	{
		String tableName = schema.table_name;
		// Physical name, e.g. table "orders" in namespace "ns" becomes ns_cyreno_data_orders.
		String ori_tableName = "cyreno_data_"+tableName;
		ori_create_table(namespace,schema,ori_tableName);
	}

	@Override
	public void table_manage_create_index(String namespace,
			String tableName, CyrenoTableIndex schema_index) throws Exception
	{
		CyrenoTableSchema schema = schema_index.schema;
		
		String ori_tableName = "cyreno_data_"+tableName;
		ori_create_index(namespace,schema,schema_index,ori_tableName);
	}

	@Override
	public void table_manage_drop_data(String namespace,
			String tableName) throws Exception
	{
		String ori_tableName = "cyreno_data_"+tableName;
		ori_drop_table(namespace,ori_tableName);
	}

	@Override
	public void table_manage_drop_index(String namespace,
			String tableName, String index_name) throws Exception
	{
		String ori_tableName = "cyreno_data_"+tableName;
		ori_drop_index(namespace,ori_tableName,index_name);
	}

	@Override
	public JSONArray batch_get(CyrenoTableSchema schema,
			SchemaWrapper schemaWrapper, JSONArray InsertObjects,
			JSONArray content,JSONArray ReturnColumns) throws Exception
	{
		Connection conn = getConnection();
		try
		{
			// Holds the column names to return: all keys of schema.ColumnMap when ReturnColumns is
			// null, otherwise exactly the listed names, with duplicates collapsing to one entry.
			Map<String,Boolean> ReturnColumnsMap = new HashMap<String,Boolean>();
			if(ReturnColumns == null)
			{
				Iterator<String> keyIter = schema.ColumnMap.keySet().iterator();
				while(keyIter.hasNext())
				{
					String key = keyIter.next();
					ReturnColumnsMap.put(key, true);
				}
			}
			else
			{
				for(int index_rcs=0;index_rcs < ReturnColumns.size();index_rcs++)
				{
					String key = (String)ReturnColumns.get(index_rcs);
					ReturnColumnsMap.put(key, true);
				}
			}
			// Must match the name given at creation. For example, namespace "ns", table "t" and child
			// "c" give PUBLIC.ns_cyreno_data_t_c; without a child it is PUBLIC.ns_cyreno_data_t.
			String ori_tableName_full = "PUBLIC."+schema.Namespace+ "_" + "cyreno_data_" + schema.table_name+ (schemaWrapper.child_name==null?"":("_"+schemaWrapper.child_name));
			return MySQLUtil.batch_get(conn,ori_tableName_full,schema,InsertObjects,content,ReturnColumnsMap);
		}
		finally
		{
			conn.close();
		}
	}

	@Override
	public void batch_process(CyrenoTableSchema schema,
			SchemaWrapper schemaWrapper, String QueryType,
			JSONArray InsertObjects,boolean is_put) throws Exception
	{
		Connection conn = getConnection();
		try
		{
			String ori_tableName = "cyreno_data_"+schema.table_name;
			String ori_tableName_full = "PUBLIC."+schema.Namespace+ "_" + ori_tableName + (schemaWrapper.child_name==null?"":("_"+schemaWrapper.child_name));
			MySQLUtil.batch_process(conn,ori_tableName_full,schema,QueryType,InsertObjects,is_put);
		}
		finally
		{
			conn.close();
		}
	}

	@Override
	public void scan(SchemaRepositoryContainer container,CyrenoTableSchema schema,
			SchemaWrapper schemaWrapper, JSONArray ReturnColumns,
			CyrenoCriteriaGroup group, String QueryType,
			JSONArray content, CyrenoQueryTmp zqt,
			ZipArchiveOutputStream out, AsyncJob job, boolean SortInDB,
			JSONArray OrderBy, long Limit_Skip, long Limit_Count,
			CyrenoQueryResult result,JSONObject Set
			) throws Exception
	{
		Connection conn = getConnection();
		try
		{
			String ori_tableName = "cyreno_data_"+schema.table_name;
			String ori_tableName_full = "PUBLIC."+schema.Namespace+ "_" + ori_tableName + (schemaWrapper.child_name==null?"":("_"+schemaWrapper.child_name));
		
			String[] keysInner = null;
			// An index_index of -1 selects the primary key columns; any other value picks that
			// entry of schema.Indexes, and its key columns reach MySQLUtil.scan as keysInner.
			if(group.index_index == -1)
				keysInner = schema.Key;
			else
				keysInner = schema.Indexes.get(group.index_index).Key;
		
			MySQLUtil.scan(conn,ori_tableName_full,container,schema,schemaWrapper,ReturnColumns,group.CriteriaList,QueryType,content,zqt,out,job,keysInner,
					SortInDB,OrderBy,Limit_Skip,Limit_Count,result,Set);
		}
		finally
		{
			conn.close();
		}
	}

	private void generateColumn_MySQL(StringBuffer sb_table,
			CyrenoTableColumn column)
	{
		// Adding the comma only when the buffer already has text keeps a leading comma out of the
		// column list, which lets ori_create_table feed key and other columns into one buffer.
		if(sb_table.length()!= 0)
			sb_table.append(",");
		sb_table.append(quoteIdentifier(column.Name));
		sb_table.append(" ");
		if(column.Type == CyrenoTableColumnEnum.LONG)
			sb_table.append("bigint");
		else if(column.Type == CyrenoTableColumnEnum.DOUBLE)
			sb_table.append("double");
		else if(column.Type == CyrenoTableColumnEnum.STRING || column.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
		{
			/*
			 * 未限定长度的字符串使用DEFAULT_VARCHAR_LENGTH；长度超过255时按大小改用text类型。
			 */
			int max_length_real = column.max_length == Integer.MAX_VALUE ? DEFAULT_VARCHAR_LENGTH:column.max_length;
			// Worked example: max_length Integer.MAX_VALUE becomes 125 and gives varchar(125); 300
			// gives text; 70000 gives mediumtext; 20000000 gives longtext.
			if(max_length_real<=255)
				sb_table.append("varchar("+max_length_real+")");
			else if(max_length_real<=65535)
				sb_table.append("text");
			else if(max_length_real<=16777215)
				sb_table.append("mediumtext");
			else
				sb_table.append("longtext");
		}
		else if(column.Type == CyrenoTableColumnEnum.BOOLEAN)
			sb_table.append("int");
		
		// A column is declared NOT NULL when NotNull or NullValueConvert is set; only when both
		// are false does it get DEFAULT NULL.
		if(column.NotNull || (!column.NotNull && column.NullValueConvert))
			sb_table.append(" NOT NULL");
		else
			sb_table.append(" DEFAULT NULL");
	}

	private void ori_create_index(String namespace, CyrenoTableSchema schema,
			CyrenoTableIndex schema_index, String ori_tableName) throws Exception
	{
		Connection conn = getConnection();
		try
		{
			StringBuffer sb_key = new StringBuffer();
			// Each index key is looked up in schema.ColumnMap, and the quoted column names are
			// kept in index key order, so keys a,b give `a`,`b`.
			for(String key:schema_index.Key)
			{
				CyrenoTableColumn column = schema.ColumnMap.get(key);
				if(sb_key.length()!= 0)
					sb_key.append(",");
				sb_key.append(quoteIdentifier(column.Name));
			}
			// Example: namespace ns, table orders, index idx and key a give ALTER TABLE
			// PUBLIC.`ns_cyreno_data_orders` ADD INDEX `idx`(`a`).
			String stringSQL = "ALTER TABLE PUBLIC."+quoteIdentifier(namespace+"_"+ori_tableName)+" ADD INDEX "+quoteIdentifier(schema_index.index_name)+"("+sb_key.toString()+")";
			MySQLUtil.ori_execute(conn,stringSQL);
		}
		finally
		{
			conn.close();
		}
	}

	private void ori_create_table(String namespace, CyrenoTableSchema schema, String ori_tableName) throws Exception
	{
		Connection conn = getConnection();
		try
		{
			StringBuffer sb_table = new StringBuffer();
			StringBuffer sb_key = new StringBuffer();
			// Key columns are emitted first and also gathered into the PRIMARY KEY list;
			// OtherColumn entries follow as plain columns.
			for(String key:schema.Key)
			{
				CyrenoTableColumn column = schema.ColumnMap.get(key);
				generateColumn_MySQL(sb_table,column);
			
				if(sb_key.length()!= 0)
					sb_key.append(",");
				sb_key.append(quoteIdentifier(column.Name));
			}
			for(String key:schema.OtherColumn)
			{
				CyrenoTableColumn column = schema.ColumnMap.get(key);
				generateColumn_MySQL(sb_table,column);
			}
		
			// IF NOT EXISTS makes a second create of the same table do nothing, leaving its
			// existing columns unchanged; ENGINE=MEMORY keeps rows in server memory, so they are
			// lost when the MySQL server restarts.
			String stringSQL = "CREATE TABLE IF NOT EXISTS PUBLIC."+quoteIdentifier(namespace+"_"+ori_tableName)+"("+sb_table.toString()+",PRIMARY KEY ("+sb_key.toString()+")) ENGINE=MEMORY";
			MySQLUtil.ori_execute(conn,stringSQL);
		}
		finally
		{
			conn.close();
		}
	}

	private void ori_drop_index(String namespace, String name, String index_name) throws Exception
	{

		Connection conn = getConnection();
		try
		{
			// Example: namespace ns, name cyreno_data_t and index idx give ALTER TABLE
			// PUBLIC.`ns_cyreno_data_t` DROP INDEX `idx`.
			String stringSQL = "ALTER TABLE PUBLIC."+quoteIdentifier(namespace+"_"+name) + " DROP INDEX " + quoteIdentifier(index_name);
		
	        PreparedStatement stmt = conn.prepareStatement(stringSQL);
	        stmt.execute();
	        stmt.close();
		}
		finally
		{
			conn.close();
		}
	}
	private void ori_drop_table(String namespace, String name) throws Exception
	{
		Connection conn = getConnection();
		try
		{
			// IF EXISTS lets a drop of a table that is not there succeed without an error.
			String stringSQL = "DROP TABLE IF EXISTS PUBLIC."+quoteIdentifier(namespace+"_"+name);
		
	        PreparedStatement stmt = conn.prepareStatement(stringSQL);
	        stmt.execute();
	        stmt.close();
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b` and
	 * stays a single identifier.
	 */
	private static String quoteIdentifier(String name)
	{
		return "`" + name.replace("`", "``") + "`";
	}
}
