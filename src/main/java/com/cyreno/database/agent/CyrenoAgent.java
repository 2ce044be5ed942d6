/*
 * Routes JSON requests to a table store that can sit on HBase, MySQL or both, with ZooKeeper
 * holding table definitions, row counters and locks. Query reads the QueryType of a request and
 * switches on it. Admin, catalog, split and count requests are answered from ZooKeeper and the
 * schema repositories. Any other type is a data request, which runs through CyrenoQueryUtil once
 * the table is marked as used. Schema changes go through the synchronized NDL_ and DDL_ methods,
 * which hold ZooKeeper locks while they update ZooKeeper nodes and backend meta tables together.
 * Everything shares the public container that Start fills, so Start must run before any other
 * call.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sagacloud.json.JSONObject;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.database.util.Configuration_MySQL;
import com.cyreno.database.util.DataSourceConfig_c3p0;
import com.cyreno.database.util.DatabaseImpl_Mix;
import com.cyreno.database.util.DatabaseImpl_MySQL;
import com.cyreno.database.util.ITableWrapper;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.SplitUtil;
import com.cyreno.util.common.SplitWrapper;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.coprocessor.ObserverCheck;
import com.cyreno.util.table.SchemaParser;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaRepositoryHelper;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;
import com.cyreno.util.zk.ZKHelper;
import com.cyreno.util.zk.ZKLockCEDU;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.common.MemoryQueryUtil;
import org.cyreno.util.common.MyException;
import org.cyreno.util.json.Convertor_JSON;
import org.cyreno.util.json.FastJsonReaderUtil;
import org.cyreno.util.json.FastJsonUtil;
import org.cyreno.util.log.LogUtil;

public class CyrenoAgent implements ICyrenoAgent
{
	/**
	 * Backend selector. CheckConfig replaces it with cyreno.database_type when that key is set.
	 * The code branches on the exact strings HBase, MySQL and Mix. Under Mix, a table is handled
	 * on the MySQL side only when its schema has store_in_minor_db set.
	 */
	String database_type = "HBase";
	/**
	 * Primary Hadoop configuration. CheckConfig reads its settings only from this object, never
	 * from configuration_bak.
	 */
	Configuration configuration;
	/**
	 * Second configuration, passed unchanged to SchemaRepositoryHelper.Initialize in Start.
	 * Constructors without a backup argument leave it null.
	 */
	Configuration configuration_bak;
	/**
	 * Built by CheckConfig only when the type is MySQL or Mix. For HBase it stays null and is
	 * handed to Initialize as null.
	 */
	Configuration_MySQL configuration_MySQL;
	/**
	 * Builds the agent's owner name from the local host address, a colon and a random int from 0
	 * to 65535, for example <host address>:4821. If the host address can't be resolved, the stack
	 * trace is printed and the literal string null is returned. In that case the random part is
	 * lost along with the address.
	 */
	private static String generateName()
	{
		String result = "null"; 
		try
		{
            Random rand = new Random();
            result = InetAddress.getLocalHost().getHostAddress() + ":" +rand.nextInt(65536);
		} catch (UnknownHostException e)
		{		
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same as above, but with the caller's name in place of the random number. On a lookup failure
	 * it also returns the string null, so the given name is dropped.
	 */
	private static String generateName(String name)
	{
		String result = "null"; 
		try
		{
            result = InetAddress.getLocalHost().getHostAddress() + ":" + name;
		} catch (UnknownHostException e)
		{		
			e.printStackTrace();
		}
		return result;
	}	
	/**
	 * Every constructor sets full_name before calling CheckConfig. The full_name field initializer
	 * appears further down, but Java runs field initializers before the constructor body, so the
	 * undefined default is always overwritten here.
	 */
	public CyrenoAgent(Configuration configuration)
	{
		this.configuration = configuration;
		this.configuration_bak = null;
		full_name = generateName();
		CheckConfig(configuration);
	}
	public CyrenoAgent(Configuration configuration, String name)
	{
		this.configuration = configuration;
		this.configuration_bak = null;
		full_name = generateName(name);
		CheckConfig(configuration);
	}	
	/**
	 * The backup-configuration constructors differ from the others only in configuration_bak.
	 * MySQL settings are still read from the primary configuration.
	 */
	public CyrenoAgent(Configuration configuration, Configuration configuration_bak)
	{
		this.configuration = configuration;
		this.configuration_bak = configuration_bak;
		full_name = generateName();
		CheckConfig(configuration);
	}
	public CyrenoAgent(Configuration configuration, Configuration configuration_bak, String name)
	{
		this.configuration = configuration;
		this.configuration_bak = configuration_bak;
		full_name = generateName(name);
		CheckConfig(configuration);
	}	
	/**
	 * Reads the backend choice. For MySQL or Mix it also reads a c3p0 pool description plus the
	 * ZooKeeper quorum used by the MySQL side. Missing integer keys fall back to the inline
	 * defaults, so an empty configuration gives an initial and minimum pool of 10, a maximum of
	 * 50, increments of 3, 60-second idle test and idle time, 100 cached statements and a 30000 ms
	 * session timeout. String keys such as jdbcUrl have no default and stay null when absent.
	 */
	private void CheckConfig(Configuration configuration)
	{
		// This local shadows the field. Only a non-null value overwrites this.database_type, so
		// the HBase default survives a missing key.
		String database_type = configuration.get("cyreno.database_type");
		if(database_type != null)
			this.database_type = database_type;
		if(this.database_type.equals("MySQL") || this.database_type.equals("Mix"))
		{
			DataSourceConfig_c3p0 dataSourceConfig = new DataSourceConfig_c3p0();
			dataSourceConfig.jdbcUrl = configuration.get("MySQL.c3p0.jdbcUrl");
			dataSourceConfig.user = configuration.get("MySQL.c3p0.user");
			dataSourceConfig.password = configuration.get("MySQL.c3p0.password");
			dataSourceConfig.acquireIncrement = configuration.getInt("MySQL.c3p0.acquireIncrement",3);
			dataSourceConfig.idleConnectionTestPeriod = configuration.getInt("MySQL.c3p0.idleConnectionTestPeriod",60);
			dataSourceConfig.initialPoolSize = configuration.getInt("MySQL.c3p0.initialPoolSize",10);
			dataSourceConfig.maxIdleTime = configuration.getInt("MySQL.c3p0.maxIdleTime",60);
			dataSourceConfig.maxPoolSize = configuration.getInt("MySQL.c3p0.maxPoolSize",50);
			dataSourceConfig.maxStatements = configuration.getInt("MySQL.c3p0.maxStatements",100);
			dataSourceConfig.minPoolSize = configuration.getInt("MySQL.c3p0.minPoolSize",10);
			String zookeeper_connectionAddress = configuration.get("MySQL.zookeeper.quorum");
			int zookeeper_sessionTimeout = configuration.getInt("MySQL.zookeeper.session.timeout",30000);
			this.configuration_MySQL = new Configuration_MySQL(dataSourceConfig,zookeeper_connectionAddress, zookeeper_sessionTimeout);
		}
	}
	/**
	 * Owner name written into every lock node this agent creates and passed to useTable.
	 * SchemaRepositoryHelper receives the value current at Start, while the lock and useTable
	 * calls read the field each time. A later setFull_name therefore only affects those later
	 * calls.
	 */
	String full_name = "undefined";
	public String getFull_name()
	{
		return full_name;
	}
	public void setFull_name(String full_name)
	{
		this.full_name = full_name;
	}	
	/**
	 * Shared state for every method below: ZooKeeper handle, backend implementation, per-namespace
	 * schema repositories, namespace list, background thread, and the initialized and without_lock
	 * flags. Start sets agent and without_lock on it and hands it to
	 * SchemaRepositoryHelper.Initialize. Stop tears down its thread, backend and ZooKeeper handle.
	 */
	public SchemaRepositoryContainer container = new SchemaRepositoryContainer();
	/**
	 * print and observer are read only when Start passes them to Initialize. Changing them after
	 * Start has no effect on the running container.
	 */
	public boolean print = true;
	public boolean observer = true;
	@Override
	public void Start() throws Exception
	{
		// The no-argument Start keeps locking enabled.
		boolean without_lock = false;
		Start(without_lock);
	}
	/**
	 * Does nothing once container.initialized is true, so a second call keeps the first
	 * without_lock choice. With without_lock true, three things change: Query refuses any
	 * write-like QueryType, it skips useTable, and DDL_AlterTable takes no ZooKeeper locks. The
	 * helper built here is the one NDL_AddDatabase later uses.
	 */
	public void Start(boolean without_lock) throws Exception
	{
		if(!container.initialized)
		{
			container.agent = this;
			container.without_lock = without_lock;
			helper = new SchemaRepositoryHelper(full_name);
			helper.Initialize(container,database_type,configuration,configuration_bak,configuration_MySQL, print, observer);
		}	
	}
	/**
	 * Shuts down in dependency order: ask the container thread to stop and join it, stop the
	 * backend, and close ZooKeeper last. initialized is cleared only after all four steps succeed.
	 * If any step throws, the trace is printed and the container still reports initialized, so a
	 * later Start will not rebuild it.
	 */
	@Override
	public void Stop()
	{
		if(container.initialized)
		{
			try
			{
				container.thread.RequestStop();
				container.thread.join();
				container.DatabaseImpl.Stop();
				container.ZK.close();
				container.initialized = false;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public JSONObject Query(JSONObject queryJSON) throws Exception
	{
		// unuse defaults to false, so the table is not released after the request.
		return Query(queryJSON,false);
	}
	/**
	 * Converts the com.sagacloud.json request to fastjson, runs the fastjson Query and converts
	 * the reply back. Both kinds of caller therefore share one implementation.
	 */
	public JSONObject Query(JSONObject queryJSON_Saga, boolean unuse) throws Exception
	{
		com.alibaba.fastjson.JSONObject queryJSON = (com.alibaba.fastjson.JSONObject) Convertor_JSON.SagaJson2FastJson(queryJSON_Saga);
		com.alibaba.fastjson.JSONObject result = Query(queryJSON,unuse);
		return (JSONObject) Convertor_JSON.FastJson2SagaJson(result);
	}
	@Override
	public com.alibaba.fastjson.JSONObject Query(com.alibaba.fastjson.JSONObject queryJSON) throws Exception
	{
		return Query(queryJSON,false);
	}
	public com.alibaba.fastjson.JSONObject Query(com.alibaba.fastjson.JSONObject queryJSON, boolean unuse) throws Exception
	{
		// Wraps the request in a fresh AsyncJob keyed by a random UUID. That job is what the data
		// path passes to CyrenoQueryUtil.query and what index creation passes to DDL_AddIndex.
		String uuid = UUID.randomUUID().toString();
		AsyncJob job = new AsyncJob(uuid, queryJSON);
		return Query(queryJSON, unuse, job);
	}
	@Override
	public com.alibaba.fastjson.JSONObject Query(com.alibaba.fastjson.JSONObject queryJSON, boolean unuse, AsyncJob job) throws Exception
	{	
		// result starts as Result failure, and each branch switches it to success only after its
		// work completes. Catalog branches return early; the rest fall through to the single
		// return at the end. unuse asks for schema.unuseTable after a data request, and only when
		// locking is on.
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
		result.put("Result","failure");
		
		// QueryType must be present. A missing key makes startsWith throw a NullPointerException
		// before any branch runs.
		String QueryType = (String) queryJSON.get("QueryType");
		if(QueryType.startsWith("monitor_"))
		{
			// Every monitor_ request is handed whole to CyrenoMonitorUtil, which writes into the
			// same result object that is returned below.
			CyrenoMonitorUtil.process(this, queryJSON, result);
		}

		else if(QueryType.equals("admin_password_clear"))
		{
			// All password requests use the single node /cyreno/password. Version -1 on delete and
			// setData means any version in ZooKeeper, so no version match is needed. clear reports
			// success even when the node was never there.
			Stat stat = container.ZK.exists("/cyreno/password", false);
			if(stat != null)
				container.ZK.delete("/cyreno/password", -1);
			result.remove("Result");
			result.put("Result","success");
		}
		else if(QueryType.equals("admin_password_set"))
		{
			// The password is stored as String.getBytes() with the platform default charset, and
			// get decodes it the same way. create is used only when the node does not exist yet;
			// otherwise the data is replaced.
			String Password = (String) queryJSON.get("Password");
			Stat stat = container.ZK.exists("/cyreno/password", false);
			if(stat == null)
				container.ZK.create("/cyreno/password", Password.getBytes(), CreateMode.PERSISTENT);
			else
				container.ZK.setData("/cyreno/password", Password.getBytes(), -1);
			result.remove("Result");
			result.put("Result","success");
		}
		else if(QueryType.equals("admin_password_get"))
		{
			// A missing node still answers success, with a null Content rather than a failure.
			Stat stat = container.ZK.exists("/cyreno/password", false);
			String Content;
			if(stat == null)
			{
				Content = null;
			}	
			else
			{
				byte[] bytes = container.ZK.getData("/cyreno/password", false, stat);
				Content = new String(bytes);
			}
			result.remove("Result");
			result.put("Result","success");
			result.put("Content", Content);
		}
		
		else if(QueryType.equals("database_list"))
		{
			// Copies the namespace list before sorting, so the reply is alphabetical and the
			// container's own list keeps its order.
			List<String> itemList = new ArrayList<String>();
			itemList.addAll(container.namespaceList);
			Collections.sort(itemList);
			
			JSONArray content = new JSONArray();
			for(String item : itemList)
			{
				content.add(item);
			}
			result.remove("Result");
			result.put("Result","success");
			result.put("Count", (long)itemList.size());
			result.put("Content", content);
			return result;
		}
		else if(QueryType.equals("database_create"))
		{
			// database_create and database_drop report success only when the NDL_ call returns
			// true. The catch only rethrows, so any exception leaves Query and reaches the caller.
			String Database = (String) queryJSON.get("Database");
			try
			{
				boolean success = NDL_AddDatabase(Database);
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e)
			{
				throw e;
			}
		}	
		else if(QueryType.equals("database_drop"))
		{
			String Database = (String) queryJSON.get("Database");
			try
			{
				boolean success = NDL_DropDatabase(Database);
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e)
			{
				throw e;
			}
		}
		
		else if(QueryType.equals("table_list_strict"))
		{
			String Database = (String) queryJSON.get("Database");
			
			// table_list_strict returns only registered table names. Collections.sort sorts
			// whatever list TableList returns, in place.
			List<String> itemList = container.repositoryMap.get(Database).TableList();
			Collections.sort(itemList);
			
			JSONArray content = new JSONArray();
			for(String item : itemList)
			{
				content.add(item);
			}
			result.remove("Result");
			result.put("Result","success");
			result.put("Count", (long)content.size());
			result.put("Content", content);
			return result;
		}			
		else if(QueryType.equals("table_list"))
		{
			String Database = (String) queryJSON.get("Database");
			
			// Besides each table name, lists every child of that table's hash_exist node as
			// table_child. For a table t whose children are b and a, the reply is t, t_a, t_b,
			// because both levels are sorted. Count counts all of these entries, not just tables.
			List<String> itemList = container.repositoryMap.get(Database).TableList();
			Collections.sort(itemList);
			
			JSONArray content = new JSONArray();
			for(String item : itemList)
			{
				content.add(item);
				CyrenoTableSchema table_schema = container.repositoryMap.get(Database).GetTable(item);
				String zkpath_namespace = "/cyreno/ns/" + table_schema.Namespace;
				List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + table_schema.table_name, false);
				Collections.sort(child_nameList);
				for(String child_name : child_nameList)
				{
					content.add(item + "_" + child_name);
				}
			}
			result.remove("Result");
			result.put("Result","success");
			result.put("Count", (long)content.size());
			result.put("Content", content);
			return result;
		}
		else if(QueryType.equals("split_list"))
		{
			// Returns only the sorted child names under hash_exist/<table>. Elsewhere in this
			// method such a child name is the query_month that follows the last underscore of a
			// split table name.
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			CyrenoTableSchema table_schema = container.repositoryMap.get(Database).GetTable(Datatable);
			
			JSONArray content = new JSONArray();
			String zkpath_namespace = "/cyreno/ns/" + table_schema.Namespace;
			List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + table_schema.table_name, false);
			Collections.sort(child_nameList);
			for(String child_name : child_nameList)
			{
				content.add(child_name);
			}
		
			result.remove("Result");
			result.put("Result","success");
			result.put("Count", (long)content.size());
			result.put("Content", content);
			return result;
		}	

		else if(QueryType.equals("table_detail"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			
			// When Datatable is not a registered table, the text after its last underscore is
			// offered to SplitUtil.SplitParse with a yyyyMMddHHmmss formatter. The wrapper may
			// then replace tableName and table_schema with the base table's. A ParseException is
			// ignored here and leaves table_schema null.
			String tableName = Datatable;
			CyrenoTableSchema table_schema = container.repositoryMap.get(Database).GetTable(tableName);
			if(table_schema == null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				int index_ = tableName.lastIndexOf("_");
				if(index_ != -1)
				{
					String prefix = tableName.substring(0,index_);
					String suffix = tableName.substring(index_+1);
					try
					{
						boolean is_split_table = false;
						String query_month = null;
						SplitWrapper sw = new SplitWrapper(tableName,is_split_table,query_month,table_schema);
						SplitUtil.SplitParse(sdf, container.repositoryMap.get(Database), prefix, suffix, sw);
						tableName = sw.tableName;
						is_split_table = sw.is_split_table;
						query_month = sw.query_month;
						table_schema = sw.schema;
					} catch (ParseException e)
					{
						//ignore
					}
				}
			}
			
			// Indexes are looked up by the possibly rewritten tableName. Each is reported as its
			// Name plus its Columns in key order.
			List<CyrenoTableIndex> index_schemaList = container.repositoryMap.get(Database).GetIndex(tableName);
			JSONArray Indexes = new JSONArray();
			for(CyrenoTableIndex index_schema : index_schemaList)
			{
				com.alibaba.fastjson.JSONObject indexJSON = new com.alibaba.fastjson.JSONObject();
				indexJSON.put("Name", index_schema.index_name);
				JSONArray indexColumns = new JSONArray();
				for(String column : index_schema.Key)
				{
					indexColumns.add(column);
				}
				indexJSON.put("Columns", indexColumns);		
				Indexes.add(indexJSON);
			}
			
			// Round-trips schema.JSON through a string, keeping keys whose value is null, to get a
			// separate object. Putting Indexes into the copy leaves the cached definition
			// unchanged.
			com.alibaba.fastjson.JSONObject content = (com.alibaba.fastjson.JSONObject) FastJsonReaderUtil.Instance().parse(JSON.toJSONString(table_schema.JSON, SerializerFeature.WriteMapNullValue));
			content.put("Indexes", Indexes);
			
			result.remove("Result");
			result.put("Result","success");
			result.put("Content", content);
			return result;
		}
		else if(QueryType.equals("table_create"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			com.alibaba.fastjson.JSONObject Definition = (com.alibaba.fastjson.JSONObject)queryJSON.get("Definition");
			// Definition is copied the same way before Indexes is detached, so the caller's
			// queryJSON keeps its Indexes. The copy without Indexes becomes the stored definition,
			// and the detached array, which may be null, is passed separately.
			com.alibaba.fastjson.JSONObject table_schema = (com.alibaba.fastjson.JSONObject) FastJsonReaderUtil.Instance().parse(JSON.toJSONString(Definition, SerializerFeature.WriteMapNullValue));
			JSONArray Indexes = (JSONArray) table_schema.get("Indexes");
			table_schema.remove("Indexes");
			try
			{
				boolean success = DDL_AddTable(Database, Datatable, table_schema, Indexes);
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e)
			{
				throw e;
			}
		}		
		else if(QueryType.equals("table_clear"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			
			try
			{
				// Clears rows but keeps the table. A split name such as t_p1 is resolved to the
				// base schema of t and the single child p1. Unlike table_detail, a ParseException
				// is rethrown here.
				String namespace = Database;
				String tableName = Datatable;	
				
				String zkpath_namespace = "/cyreno/ns/" + namespace;
			
				CyrenoTableSchema schema = container.repositoryMap.get(Database).GetTable(Datatable);
				boolean is_split_table = false;
				String selected_query_month = null;
				if(schema == null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					int index_ = Datatable.lastIndexOf("_");
					if(index_ != -1)
					{
						String prefix = Datatable.substring(0,index_);
						String suffix = Datatable.substring(index_+1);
						try
						{
							tableName = null;
							SplitWrapper sw = new SplitWrapper(tableName,is_split_table,selected_query_month,schema);
							SplitUtil.SplitParse(sdf, container.repositoryMap.get(Database), prefix, suffix, sw);
							tableName = sw.tableName;
							is_split_table = sw.is_split_table;
							selected_query_month = sw.query_month;
							schema = sw.schema;
						} catch (ParseException e)
						{
							throw e;
						}
					}
				}
				
				// Frame 1 of the current stack trace is the running method, so the log lines below
				// name Query. The value is used only for logging.
				String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
				// Takes a ZKLockRW write lock under tablelocks/<base table>, the same parent path
				// the DDL_ methods use for their ZKLockCEDU table lock. Finish in the finally
				// releases the node even when clearing throws.
				String parent_path_meta = zkpath_namespace + "/tablelocks"  + "/" + schema.table_name;
				String lock_type_meta = "w";
				String node_path_meta = ZKLockRW.Create(container.ZK,parent_path_meta,lock_type_meta,full_name);
				try
				{		
					LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
					boolean wait_success = ZKLockRW.WaitFor(container.ZK,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
					LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
					if(!wait_success)
						throw new MyException("CyrenoAgent: WaitFor fail " + parent_path_meta);	
						
					int count;
					// For a split_ table, either only the resolved child is cleared, or, when the
					// request named the base table, every child now under hash_exist. The
					// backend's returned count is reported as Count.
					if(schema.table_type.startsWith("split_"))
					{
						List<String> query_monthList = new ArrayList<String>();
						if(is_split_table)
						{
							query_monthList.add(selected_query_month);
						}
						else
						{
							List<String> children = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + schema.table_name, false);
							query_monthList.addAll(children);
						}
						count = container.DatabaseImpl.clear_table_split(Database, schema, query_monthList, container.ZK);
					}
					else
					{
						count = container.DatabaseImpl.clear_table_not_split(Database, schema, container.ZK);
					}
					
					result.remove("Result");
					result.put("Result","success");
					result.put("Count", (long)count);
				} 
				catch (Exception e)
				{				
					throw e;
				}
				finally
				{
					ZKLockRW.Finish(container.ZK,node_path_meta);
					LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
				}
				
			} catch (Exception e)
			{
				throw e;
			}		
		}		
		else if(QueryType.equals("table_drop"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			
			try
			{
				// Dropping a split child removes only that child's storage, counters and meta
				// rows. A base table name goes through DDL_DropTable instead.
				String namespace = Database;
				String tableName = Datatable;	
				
				String zkpath_namespace = "/cyreno/ns/" + namespace;
			
				CyrenoTableSchema schema = container.repositoryMap.get(Database).GetTable(Datatable);
				boolean is_split_table = false;
				String query_month = null;
				if(schema == null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					int index_ = Datatable.lastIndexOf("_");
					if(index_ != -1)
					{
						String prefix = Datatable.substring(0,index_);
						String suffix = Datatable.substring(index_+1);
						try
						{
							tableName = null;
							SplitWrapper sw = new SplitWrapper(tableName,is_split_table,query_month,schema);
							SplitUtil.SplitParse(sdf, container.repositoryMap.get(Database), prefix, suffix, sw);
							tableName = sw.tableName;
							is_split_table = sw.is_split_table;
							query_month = sw.query_month;
							schema = sw.schema;
						} catch (ParseException e)
						{
							throw e;
						}
					}
				}
				
				Stat stat = new Stat();
				if(is_split_table)
				{
					String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
					// Child drops are serialized by a write lock under splitlocks/<base table>,
					// not by the table lock the DDL_ methods use.
					String parent_path_meta = zkpath_namespace + "/splitlocks"  + "/" + schema.table_name;
					String lock_type_meta = "w";
					String node_path_meta = ZKLockRW.Create(container.ZK,parent_path_meta,lock_type_meta,full_name);
					try
					{		
						LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
						boolean wait_success = ZKLockRW.WaitFor(container.ZK,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
						LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
						if(!wait_success)
							throw new MyException("CyrenoAgent: WaitFor fail " + parent_path_meta);	
							
						// Reads the child's counter and posts an offsetting record: delete_count
						// becomes the live count and insert_count becomes zero. With insert 10 and
						// delete 3, the record posted holds insert 0 and delete 7. The same record
						// is written as a sequential tmp- node under hash_tmp for the child and
						// for each index of the table.
						byte[] hash = container.ZK.getData(zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "/" + query_month, false, stat);
						HashObject hashObject = HashUtil.Parse(hash);
						hashObject.delete_count = hashObject.insert_count - hashObject.delete_count;
						hashObject.insert_count = 0;
						container.ZK.create(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "/" + query_month + "/" + "tmp-", hashObject.toBytes(), CreateMode.PERSISTENT_SEQUENTIAL);	
						for(CyrenoTableIndex schema_index : schema.Indexes)
						{
							String indexName = schema_index.index_name;
							container.ZK.create(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "." + indexName +  "/" + query_month + "/" + "tmp-", hashObject.toBytes(), CreateMode.PERSISTENT_SEQUENTIAL);	
						}
						// Polls at most 15 times, one second apart, until hash_tmp for the child
						// and for every index has no children. On a clear check it sleeps one more
						// second and stops. The inner scan stops at the first index still holding
						// children. After 15 non-empty checks the drop goes on regardless, which
						// bounds the wait at about 15 seconds.
						int index_wait=0;
						while(index_wait < 15)
						{
							try
							{
								Thread.sleep(1000);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							boolean hash_tmp_finish = true;
							
							List<String> children = container.ZK.getChildren(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "/" + query_month, false);
							if(children.size() > 0)
								hash_tmp_finish = false;
							for(CyrenoTableIndex schema_index : schema.Indexes)
							{
								String indexName = schema_index.index_name;
								children = container.ZK.getChildren(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "." + indexName +  "/" + query_month, false);
								if(children.size() > 0)
								{
									hash_tmp_finish = false;
									break;
								}
							}
							if(!hash_tmp_finish)
								index_wait++;
							else
							{
								try
								{
									Thread.sleep(1000);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								break;
							}
						}
						
						// Removal order is: the child's counter node, its hash_tmp subtree and its
						// split meta row; then the same for each index, plus the index storage;
						// and last the child's data table cyreno_data_<table>_<child>.
						container.ZK.delete(zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "/" + query_month, -1);
						ZKHelper.recursive(container.ZK, zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "/" + query_month);
						container.DatabaseImpl.meta_query_delete_split(Database,schema.table_name + "_" + query_month);
						for(CyrenoTableIndex schema_index : schema.Indexes)
						{
							String indexName = schema_index.index_name;

							container.ZK.delete(zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "." + indexName +  "/" + query_month, -1);
							ZKHelper.recursive(container.ZK, zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "." + indexName +  "/" + query_month);
							container.DatabaseImpl.meta_query_delete_split(Database,schema.table_name + "." + indexName  + "_" + query_month);
							container.DatabaseImpl.table_manage_drop_split_index(Database, schema.table_name, indexName, query_month);
						}
						container.DatabaseImpl.ori_drop_table(Database, "cyreno_data_" + schema.table_name + "_" + query_month);
						// Count is computed again from the bytes read before the offsetting record
						// was posted, so it reports the live rows the child held: 10 - 3 = 7 in
						// the example above.
						hashObject = HashUtil.Parse(hash);
						long count = hashObject.insert_count - hashObject.delete_count;
						result.remove("Result");
						result.put("Result","success");
						result.put("Count", count);
					} 
					catch (Exception e)
					{				
						throw e;
					}
					finally
					{
						ZKLockRW.Finish(container.ZK,node_path_meta);
						LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
					}
				}
				else
				{
					boolean success = DDL_DropTable(Database, Datatable);
					if(success)
					{
						result.remove("Result");
						result.put("Result","success");
					}
				}
			} catch (Exception e)
			{
				throw e;
			}	
		}
		
		//index
		else if(QueryType.equals("index_create"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			String Name = (String) queryJSON.get("Name");
			JSONArray Columns = (JSONArray) queryJSON.get("Columns");
			// Wraps the single Name and Columns into a one-element array, so index_create and
			// indexs_create share DDL_AddIndex.
			JSONArray indexArray = new JSONArray();
			com.alibaba.fastjson.JSONObject index_schema = new com.alibaba.fastjson.JSONObject();
			index_schema.put("Name", Name);
			index_schema.put("Columns",Columns);
			indexArray.add(index_schema);
			try
			{
				boolean success;
				if(queryJSON.containsKey("thread_count"))
				{
					// Unboxing with (long) requires thread_count to arrive as a Long object; any
					// other boxed type makes the cast throw ClassCastException.
					long thread_count = (long) queryJSON.get("thread_count");
					success = DDL_AddIndex(Database, Datatable, indexArray, (int)thread_count, job);
				}
				else
				{
					success = DDL_AddIndex(Database, Datatable, indexArray, job);
				}
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e)
			{
				throw e;
			}
		}
		else if(QueryType.equals("index_drop"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			try
			{
				// Only the index name goes into the array. DDL_DropIndex checks every name before
				// it takes any lock.
				JSONArray indexArray = new JSONArray();
				String Name = (String) queryJSON.get("Name");
				indexArray.add(Name);
				boolean success = DDL_DropIndex(Database, Datatable, indexArray);
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}	
			} catch (Exception e)
			{
				throw e;
			}
		}
		else if(QueryType.equals("indexs_create"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			// Indexs holds full index definitions, each with a Name and Columns. All of them are
			// built under one table lock in a single DDL_AddIndex call.
			JSONArray indexArray = (JSONArray) queryJSON.get("Indexs");
			try
			{
				boolean success;
				if(queryJSON.containsKey("thread_count"))
				{
					long thread_count = (long) queryJSON.get("thread_count");
					success = DDL_AddIndex(Database, Datatable, indexArray, (int)thread_count, job);
				}
				else
				{
					success = DDL_AddIndex(Database, Datatable, indexArray, job);
				}
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e)
			{
				throw e;
			}
		}
		
		else if(QueryType.equals("indexs_drop"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			// Names is a plain array of index names, checked and dropped together.
			JSONArray Names = (JSONArray) queryJSON.get("Names");
			try
			{
				boolean success = DDL_DropIndex(Database, Datatable, Names);
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}	
			} catch (Exception e)
			{
				throw e;
			}
		}
		
		//split
		else if(QueryType.equals("split_table_create"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			
			// Splits Datatable at its last underscore, so t_x_p1 becomes table t_x and child p1. A
			// name with no underscore makes substring throw StringIndexOutOfBoundsException.
			int index_ = Datatable.lastIndexOf('_');
			String tableName = Datatable.substring(0, index_);
			String splitName = Datatable.substring(index_+1);
			
			CyrenoTableSchema table_schema = container.repositoryMap.get(Database).GetTable(tableName);
			boolean exist_split = false;
			String zkpath_namespace = "/cyreno/ns/" + table_schema.Namespace;
			List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + table_schema.table_name, false);
			Collections.sort(child_nameList);
			for(String child_name : child_nameList)
			{
				if(child_name.equals(splitName))
				{
					exist_split = true;
					break;
				}
			}
			// Only a child not yet listed under hash_exist gets connect with splitName and true;
			// the returned wrapper is released with unuse straight away. An existing child is left
			// alone, and success is returned either way.
			if(!exist_split)
			{
				ITableWrapper dataWrapper = table_schema.connect(container,splitName,true);
				dataWrapper.unuse();
			}
			result.remove("Result");
			result.put("Result","success");
			return result;
		}		
		
		//alter
		else if(QueryType.equals("table_alter"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			// AlterType selects region_keys, delete_UsePutV, compress, resident_memory,
			// Columns_add or Columns_drop. AlterContent carries the value under a key of the same
			// name.
			String AlterType = (String) queryJSON.get("AlterType");
			com.alibaba.fastjson.JSONObject AlterContent = (com.alibaba.fastjson.JSONObject) queryJSON.get("AlterContent");
		
			try
			{
				boolean success = DDL_AlterTable(Database, Datatable, AlterType, AlterContent);
				if(success)
				{
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e)
			{
				throw e;
			}
		}
		else if(QueryType.equals("table_count"))
		{
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");
			
			try
			{
				String namespace = Database;
				String tableName = Datatable;	
				
				String zkpath_namespace = "/cyreno/ns/" + namespace;
			
				// Resolves a split child name like the other branches. As in table_detail, a
				// ParseException is ignored.
				CyrenoTableSchema schema = container.repositoryMap.get(Database).GetTable(Datatable);
				boolean is_split_table = false;
				String query_month = null;
				if(schema == null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					int index_ = Datatable.lastIndexOf("_");
					if(index_ != -1)
					{
						String prefix = Datatable.substring(0,index_);
						String suffix = Datatable.substring(index_+1);
						try
						{
							SplitWrapper sw = new SplitWrapper(tableName,is_split_table,query_month,schema);
							SplitUtil.SplitParse(sdf, container.repositoryMap.get(Database), prefix, suffix, sw);
							tableName = sw.tableName;
							is_split_table = sw.is_split_table;
							query_month = sw.query_month;
							schema = sw.schema;
						} catch (ParseException e)
						{
							//ignore
						}
					}
				}
				Stat stat = new Stat();
				// Chooses the counting source. The MySQL route counts rows in the physical tables
				// and is taken for type MySQL, or for Mix when the table has store_in_minor_db.
				// Otherwise the ZooKeeper counters are read. Under Mix, the MySQL backend is
				// reached through DatabaseImpl_Mix.mysql.
				if(!database_type.equals("HBase") && !(database_type.equals("Mix") && !schema.store_in_minor_db))
				{
					DatabaseImpl_MySQL mysql;
					if(container.DatabaseImpl instanceof DatabaseImpl_MySQL)
						mysql = (DatabaseImpl_MySQL) container.DatabaseImpl;
					else
						mysql = ((DatabaseImpl_Mix)container.DatabaseImpl).mysql;
					
					if(is_split_table)
					{
						String ori_tableName = "cyreno_data_" + tableName + "_" + query_month;
						int count = mysql.ori_table_count(namespace, ori_tableName);
						result.remove("Result");
						result.put("Result","success");
						result.put("Count", (long)count);
					}
					else
					{
						// For a base split_ table, the counts of cyreno_data_<table>_<child> are
						// summed over all children, and the branch returns at once.
						if(schema.table_type != null && schema.table_type.startsWith("split_"))
						{
							List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + schema.table_name, false);
							Collections.sort(child_nameList);
							int count = 0;
							for(String child_name : child_nameList)
							{
								String ori_tableName = "cyreno_data_" + tableName + "_" + child_name;
								count += mysql.ori_table_count(namespace, ori_tableName);
							}
							result.remove("Result");
							result.put("Result","success");
							result.put("Count", (long)count);
							return result;
						}
						else
						{
							String ori_tableName = "cyreno_data_" + tableName;
							int count = mysql.ori_table_count(namespace, ori_tableName);
							result.remove("Result");
							result.put("Result","success");
							result.put("Count", (long)count);
						}	
					}
					
				}
				else
				{
					// Counter nodes hold a HashObject, and the live count is insert_count -
					// delete_count; 12 inserted and 5 deleted give 7. A missing child node gives
					// failure with a Reason instead of an exception.
					if(is_split_table)
					{
						String split_hash_exist = zkpath_namespace + "/hash_exist" + "/" + tableName + "/" + query_month;
						stat = container.ZK.exists(split_hash_exist, false);
						if(stat != null)
						{
							stat = new Stat();
							byte[] hash = container.ZK.getData(split_hash_exist, false, stat);
							HashObject hashObject = HashUtil.Parse(hash);
							long count = hashObject.insert_count - hashObject.delete_count;	
							result.remove("Result");
							result.put("Result","success");
							result.put("Count", count);
						}
						else
						{
							result.remove("Result");
							result.put("Result","failure");
							result.put("Reason", "split_table not exist");
						}
					}
					else
					{
						// For a base name the total comes from hash_exist/<table>. A split_ table
						// also gets a Content array listing each child's own count, as objects
						// like Child a with Count 5.
						stat = new Stat();
						byte[] hash = container.ZK.getData(zkpath_namespace + "/hash_exist" + "/" + tableName, false, stat);
						HashObject hashObject = HashUtil.Parse(hash);
						long count = hashObject.insert_count - hashObject.delete_count;	
						result.remove("Result");
						result.put("Result","success");
						result.put("Count", count);
						if(schema.table_type != null && schema.table_type.startsWith("split_"))
						{
							List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + schema.table_name, false);
							Collections.sort(child_nameList);
							JSONArray Content = new JSONArray();
							for(String child_name : child_nameList)
							{
								stat = new Stat();
								byte[] hashInner = container.ZK.getData(zkpath_namespace + "/hash_exist" + "/" + tableName + "/" + child_name, false, stat);
								HashObject hashObjectInner = HashUtil.Parse(hashInner);
								long countInner = hashObjectInner.insert_count - hashObjectInner.delete_count;
								com.alibaba.fastjson.JSONObject month = new com.alibaba.fastjson.JSONObject();
								month.put("Child", child_name);
								month.put("Count",countInner);
								Content.add(month);
							}
							result.put("Content", Content);
							return result;
						}	
					}
				}
			} catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			String UniqueReturnColumn = null;
			JSONArray ReturnColumns = null;
			JSONArray Criterias = null;
			com.alibaba.fastjson.JSONObject Criteria = null;
			JSONArray SecondCriteria = null;
			JSONArray OrderBy = null;
			com.alibaba.fastjson.JSONObject Limit = null;
			com.alibaba.fastjson.JSONObject Set = null;
			JSONArray Sets = null;
			String ImportZip = null;
			String ExportZip = null;
			com.alibaba.fastjson.JSONObject InsertObject = null;
			JSONArray InsertObjects = null;
			com.alibaba.fastjson.JSONObject Key = null;
			JSONArray Keys = null;
			
			// An empty or null OrderBy is removed from the request, so neither the in-memory path
			// nor the backend path sees it.
			if(queryJSON.containsKey("OrderBy"))
			{
				OrderBy = (JSONArray) queryJSON.get("OrderBy");
				if(OrderBy == null || OrderBy.size() == 0)
					queryJSON.remove("OrderBy");
			}
			
			// With a QueryTarget, the inner request runs first. This request's Criteria or
			// Criterias, OrderBy, Limit and return columns are then applied in memory to the rows
			// it returned. The outer Database and Datatable are not used on this path.
			if(QueryType.equals("select") || QueryType.equals("combine_select"))
			{
				if(queryJSON.containsKey("QueryTarget"))
				{
					com.alibaba.fastjson.JSONObject QueryTarget = (com.alibaba.fastjson.JSONObject) queryJSON.get("QueryTarget");
					// The nested call goes through the one-argument Query, so the inner request
					// gets its own AsyncJob and unuse false. Its Content must be an array of
					// objects.
					com.alibaba.fastjson.JSONObject QueryResultInner = Query(QueryTarget);
					JSONArray resultContentInner = (JSONArray) QueryResultInner.get("Content");
					
					List<com.alibaba.fastjson.JSONObject> objectList = new ArrayList<com.alibaba.fastjson.JSONObject>();
					for(int i=0; i< resultContentInner.size(); i++)
					{
						objectList.add((com.alibaba.fastjson.JSONObject) resultContentInner.get(i));
					}
					if(queryJSON.containsKey("OrderBy"))
					{
						OrderBy = (JSONArray) queryJSON.get("OrderBy");
					}
					if(queryJSON.containsKey("Limit"))
					{
						Limit = (com.alibaba.fastjson.JSONObject)queryJSON.get("Limit");
					}
					
					JSONArray Content = new JSONArray();
					if(QueryType.equals("select"))
					{
						Criteria = (com.alibaba.fastjson.JSONObject)queryJSON.get("Criteria");
						Content = MemoryQueryUtil.Instance().Select(objectList, Criteria, OrderBy);
					}
					else if(QueryType.equals("combine_select"))
					{
						Criterias = (JSONArray) queryJSON.get("Criterias");
						Content = MemoryQueryUtil.Instance().Select(objectList, Criterias, OrderBy);
					}
					
					// Limit defaults to skip 0 and count Integer.MAX_VALUE, and is applied only
					// when either value differs. With Skip 2 and Count 3 over 10 rows, indices 2,
					// 3 and 4 are kept. A Skip at or past the row count gives an empty array.
					long Final_Limit_Skip = 0;
					long Final_Limit_Count = Integer.MAX_VALUE;
					if(Limit != null)
					{
						Long Skip_tmp = FastJsonUtil.getLong(Limit ,"Skip");
						Long Count_tmp = FastJsonUtil.getLong(Limit ,"Count");
						if(Skip_tmp != null)
							Final_Limit_Skip = Skip_tmp;
						if(Count_tmp != null)
							Final_Limit_Count = Count_tmp;
					}					
					if(Final_Limit_Skip != 0 || Final_Limit_Count != Integer.MAX_VALUE)
					{
						JSONArray LimitContent = new JSONArray();
						for(int i=(int) Final_Limit_Skip;i < Final_Limit_Skip+Final_Limit_Count && i < Content.size();i++)
						{
							LimitContent.add(Content.get(i));
						}
						Content = LimitContent;
					}
					
					String UniqueReturnColumnFinal = null;
					if(queryJSON.containsKey("UniqueReturnColumn"))
					{
						UniqueReturnColumnFinal = (String) queryJSON.get("UniqueReturnColumn");
					}
					JSONArray ReturnColumnsFinal = (JSONArray) queryJSON.get("ReturnColumns");				
					// UniqueReturnColumn and ReturnColumns, either of which may be null, are
					// handed to CyrenoQueryUtil.cut. Its output is the final Content, and its size
					// becomes Count.
					Content = CyrenoQueryUtil.cut(Content, UniqueReturnColumnFinal, ReturnColumnsFinal);
					
					result.put("Result","success");
					result.put("Content", Content);
					result.put("Count", (long)Content.size());
					return result;
				}		
			}			
			// Each optional field is read only when present and stays null otherwise. Which of
			// them matter depends on the QueryType branch below.
			if(queryJSON.containsKey("UniqueReturnColumn"))
			{
				UniqueReturnColumn = (String) queryJSON.get("UniqueReturnColumn");
			}
			if(queryJSON.containsKey("ReturnColumns"))
			{
				ReturnColumns = (JSONArray) queryJSON.get("ReturnColumns");
			}
			if(queryJSON.containsKey("Criteria"))
			{
				Criteria = (com.alibaba.fastjson.JSONObject)queryJSON.get("Criteria");
			}
			if(queryJSON.containsKey("Criterias"))
			{
				Criterias = (JSONArray) queryJSON.get("Criterias");
			}
			if(queryJSON.containsKey("SecondCriteria"))
			{
				SecondCriteria = (JSONArray)queryJSON.get("SecondCriteria");
			}
			if(queryJSON.containsKey("OrderBy"))
			{
				OrderBy = (JSONArray) queryJSON.get("OrderBy");
			}
			if(queryJSON.containsKey("Limit"))
			{
				Limit = (com.alibaba.fastjson.JSONObject)queryJSON.get("Limit");
			}
			if(queryJSON.containsKey("Set"))
			{
				Set = (com.alibaba.fastjson.JSONObject) queryJSON.get("Set");
			}
			if(queryJSON.containsKey("Sets"))
			{
				Sets = (JSONArray) queryJSON.get("Sets");
			}
			if(queryJSON.containsKey("ImportZip"))
			{
				ImportZip = (String) queryJSON.get("ImportZip");
			}
			if(queryJSON.containsKey("ExportZip"))
			{
				ExportZip = (String) queryJSON.get("ExportZip");
			}
			if(queryJSON.containsKey("InsertObject"))
			{
				InsertObject = (com.alibaba.fastjson.JSONObject) queryJSON.get("InsertObject");
			}
			if(queryJSON.containsKey("InsertObjects"))
			{
				InsertObjects = (JSONArray) queryJSON.get("InsertObjects");
			}
			if(queryJSON.containsKey("Key"))
			{
				Key = (com.alibaba.fastjson.JSONObject) queryJSON.get("Key");
			}
			if(queryJSON.containsKey("Keys"))
			{
				Keys = (JSONArray) queryJSON.get("Keys");
			}
		
			String Database = (String) queryJSON.get("Database");
			String Datatable = (String) queryJSON.get("Datatable");

			// The data path needs Database and Datatable. A name that is not a registered table is
			// tried as table_child through SplitParse, and here a ParseException is rethrown. On
			// success query_month holds the child name and schema holds the base table's schema.
			CyrenoTableSchema schema = container.repositoryMap.get(Database).GetTable(Datatable);
			String namespace = Database;
			String tableName = Datatable;	
			
			String zkpath_namespace = "/cyreno/ns/" + namespace;
			
			String query_month = null;
			if(schema == null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				int index_ = Datatable.lastIndexOf("_");
				if(index_ != -1)
				{
					String prefix = Datatable.substring(0,index_);
					String suffix = Datatable.substring(index_+1);
					try
					{
						boolean is_split_table = false;
						SplitWrapper sw = new SplitWrapper(tableName,is_split_table,query_month,schema);
						SplitUtil.SplitParse(sdf, container.repositoryMap.get(Database), prefix, suffix, sw);
						tableName = sw.tableName;
						is_split_table = sw.is_split_table;
						query_month = sw.query_month;
						schema = sw.schema;
					} catch (ParseException e)
					{
						throw e;
					}
				}
			}
			Stat stat = new Stat();
			// When a child was resolved, its counter node must exist. Key-based operations (put,
			// insert, get, remove and their batch_ forms) are then refused, so a child accepts
			// only criteria-based requests.
			if(query_month != null)
			{
				String split_hash_exist = zkpath_namespace + "/hash_exist" + "/" + tableName + "/" + query_month;
				stat = container.ZK.exists(split_hash_exist, false);
				if(stat == null)
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " is split_table, and not exist");
				
				if((QueryType.equals("put"))
					|| (QueryType.equals("batch_put"))
					|| (QueryType.equals("insert"))
					|| (QueryType.equals("batch_insert"))
					|| (QueryType.equals("get"))
					|| (QueryType.equals("batch_get"))
					|| (QueryType.equals("remove"))
					|| (QueryType.equals("batch_remove"))	
					)
				{
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " is split_table, so can't put or insert");
				}
			}
			
			// In without_lock mode, any QueryType containing one of these substrings is refused.
			// That covers plain, batch_ and combine_ forms alike, such as batch_insert or
			// combine_update.
			if(container.without_lock)
			{
				if((QueryType.contains("insert")) || (QueryType.contains("update"))
					|| (QueryType.contains("delete")) || (QueryType.contains("import"))
					|| (QueryType.contains("put")) || (QueryType.contains("remove"))
					)
				{
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " without mode can't " + QueryType);
				}
			}
			
			// useTable receives the ZooKeeper handle and full_name. A false return makes the
			// request throw useTable fail before any work is done.
			boolean use;
			if(container.without_lock)
				use = true;
			else
				use = schema.useTable(container.ZK,full_name);

			if(use)													//useTable
			{
				// usingAdd here is matched by usingDel in the finally, so each request that passes
				// useTable makes exactly one of each call, whether it succeeds or fails.
				schema.usingAdd();
				try
				{
					JSONArray content = new JSONArray();
					
					// Count requests pass criteria only. select_count, combine_select_count and
					// batch_select_count all use the select_count operation, with either a single
					// Criteria or the Criterias list.
					if(QueryType.equals("select_count"))
					{
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"select_count",null,Criteria,null,SecondCriteria,null,null,null,null, job);
						result.put("Count",query_result.count);
					}
					else if(QueryType.equals("batch_select_count"))
					{
						// Batch_ variants run one query per Criterias entry and return one result
						// object per entry, in order. Count is then the number of entries, not the
						// number of rows. The shared SecondCriteria applies to every entry.
						JSONArray batch_results = new JSONArray();
						for(int i=0;i<Criterias.size();i++)
						{
							com.alibaba.fastjson.JSONObject CriteriaInner = (com.alibaba.fastjson.JSONObject) Criterias.get(i);
							CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"select_count",null,CriteriaInner,null,SecondCriteria,null,null,null,null, job);
							com.alibaba.fastjson.JSONObject batch_result = new com.alibaba.fastjson.JSONObject();
							batch_result.put("Count", query_result.count);
							batch_results.add(batch_result);
						}
						result.put("Count", (long)batch_results.size());
						result.put("Content", batch_results);
					}
					else if(QueryType.equals("combine_select_count"))
					{
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"select_count",null,null,Criterias,SecondCriteria,null,null,null,null, job);
						result.put("Count",query_result.count);
					}
					else if(QueryType.equals("select"))
					{
						// select hands the backend the return columns, one Criteria, OrderBy and
						// Limit, and copies its count and rows into the reply.
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"select",UniqueReturnColumn,ReturnColumns,Criteria,null,SecondCriteria,OrderBy,Limit,null,null, job);
						result.put("Count", query_result.count);
						result.put("Content", query_result.content);
					}
					else if(QueryType.equals("combine_select") || QueryType.equals("batch_select_merge"))
					{
						// combine_select and batch_select_merge run one query over the whole
						// Criterias list. batch_select, by contrast, runs each entry separately
						// and keeps the results apart.
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"select",UniqueReturnColumn,ReturnColumns,null,Criterias,SecondCriteria,OrderBy,Limit,null,null, job);
						result.put("Count", query_result.count);
						result.put("Content", query_result.content);
					}
					else if(QueryType.equals("batch_select"))
					{
						JSONArray batch_results = new JSONArray();
						for(int i=0;i<Criterias.size();i++)
						{
							com.alibaba.fastjson.JSONObject CriteriaInner = (com.alibaba.fastjson.JSONObject) Criterias.get(i);
							CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"select",UniqueReturnColumn,ReturnColumns,CriteriaInner,null,SecondCriteria,null,null,null,null,job);
							com.alibaba.fastjson.JSONObject batch_result = new com.alibaba.fastjson.JSONObject();
							batch_result.put("Count", query_result.count);
							batch_result.put("Content", query_result.content);
							batch_results.add(batch_result);
						}
						result.put("Count", (long)batch_results.size());
						result.put("Content", batch_results);
					}
					else if(QueryType.equals("delete"))
					{
						// delete and its forms mirror the count forms, with the delete operation
						// in place of select_count.
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"delete",null,Criteria,null,SecondCriteria,null,null,null,null, job);
						result.put("Count",query_result.count);
					}
					else if(QueryType.equals("combine_delete"))
					{
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"delete",null,null,Criterias,SecondCriteria,null,null,null,null, job);
						result.put("Count",query_result.count);
					}
					else if(QueryType.equals("batch_delete"))
					{
						JSONArray batch_results = new JSONArray();
						for(int i=0;i<Criterias.size();i++)
						{
							com.alibaba.fastjson.JSONObject CriteriaInner = (com.alibaba.fastjson.JSONObject) Criterias.get(i);
							CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"delete",null,CriteriaInner,null,SecondCriteria,null,null,null,null,job);
							com.alibaba.fastjson.JSONObject batch_result = new com.alibaba.fastjson.JSONObject();
							batch_result.put("Count", query_result.count);
							batch_results.add(batch_result);
						}
						result.put("Count", (long)batch_results.size());
						result.put("Content", batch_results);
					}
					else if(QueryType.equals("update"))
					{
						// update passes Set as the change. When the query result carries a Reason,
						// it is copied into the reply.
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"update",null,Criteria,null,SecondCriteria,null,null,Set,null,job);
						result.put("Count",query_result.count);
						if(query_result.reason != null)
							result.put("Reason",query_result.reason);
					}
					else if(QueryType.equals("combine_update"))
					{
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"update",null,null,Criterias,SecondCriteria,null,null,Set,null,job);
						result.put("Count",query_result.count);
						if(query_result.reason != null)
							result.put("Reason",query_result.reason);
					}
					else if(QueryType.equals("batch_update"))
					{
						JSONArray batch_results = new JSONArray();
						for(int i=0;i<Criterias.size();i++)
						{
							com.alibaba.fastjson.JSONObject CriteriaInner = (com.alibaba.fastjson.JSONObject) Criterias.get(i);
							com.alibaba.fastjson.JSONObject SetInner;
							// A single Set applies to every entry. Sets is read only when Set is
							// absent, using the same index as Criterias, so Sets must be at least
							// as long as Criterias.
							if(Set != null)
								SetInner = Set;
							else
								SetInner = (com.alibaba.fastjson.JSONObject) Sets.get(i);
							CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"update",null,CriteriaInner,null,SecondCriteria,null,null,SetInner,null,job);
							com.alibaba.fastjson.JSONObject batch_result = new com.alibaba.fastjson.JSONObject();
							batch_result.put("Count", query_result.count);
							if(query_result.reason != null)
							{
								batch_result.put("Reason",query_result.reason);
							}
							batch_results.add(batch_result);
						}
						result.put("Count", (long)batch_results.size());
						result.put("Content", batch_results);
					}
					else if(QueryType.equals("export"))
					{
						// Exporting a split_ table requires a resolved child, and the ExportZip
						// path is passed to the query as its target.
						if(schema.table_type != null && schema.table_type.startsWith("split_") && query_month == null)
							throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " export must use child_name");
						
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"export",null,Criteria,null,SecondCriteria,null,null,null,ExportZip,job);
						result.put("Count", query_result.count);
					}
					else if(QueryType.equals("combine_export"))
					{
						if(schema.table_type != null && schema.table_type.startsWith("split_") && query_month == null)
							throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " export must use child_name");
						
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,query_month,"export",null,null,Criterias,SecondCriteria,null,null,null,ExportZip,job);
						result.put("Count", query_result.count);
					}
					else if(QueryType.equals("import"))
					{
						// Import targets a base table only. Each zip entry must hold a JSON array
						// of objects. It is fed back through Query as batch_insert in slices of
						// CyrenoConstant.import_batch_size, so imported rows get the same
						// existing-key handling as batch_insert.
						if(schema.table_type != null && schema.table_type.startsWith("split_") && query_month != null)
							throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " import can't use child_name");
						
						int scanned_count = 0;
						int exist_count = 0;

						//read zip
				    	ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(ImportZip));
						try
						{
							ArchiveEntry entry = null;
							while((entry=zis.getNextEntry())!=null)
							{
								// Each entry is read byte by byte into memory and then decoded as
								// UTF-8, so a whole entry has to fit in memory.
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								BufferedOutputStream Bout = new BufferedOutputStream(out);
								int b = 0;
								while((b = zis.read())!=-1)
								{
									Bout.write(b);
								}
								Bout.close();
								out.close();
								String JSONString = new String(out.toByteArray(),"UTF-8");
								JSONArray Content = (JSONArray) FastJsonReaderUtil.Instance().parse(JSONString);
						
								// The slice count is (size - 1) / batch + 1 with integer division.
								// With a batch size of 1000, 2500 objects give 2499/1000 + 1 = 3
								// slices of 1000, 1000 and 500. An empty array still gives one
								// empty slice, because -1/1000 is 0 in Java.
								for(int i=0;i<(Content.size()-1)/CyrenoConstant.import_batch_size+1;i++)
								{	
									JSONArray InsertObjects_tmp = new JSONArray();
									for(int ii=i*CyrenoConstant.import_batch_size;ii<(i+1)*CyrenoConstant.import_batch_size && ii < Content.size(); ii++)
									{
										InsertObjects_tmp.add(Content.get(ii));
									}					
								
									com.alibaba.fastjson.JSONObject wrapperObject = new com.alibaba.fastjson.JSONObject();
									wrapperObject.put("QueryType", "batch_insert");
									wrapperObject.put("InsertObjects", InsertObjects_tmp);
									wrapperObject.put("Database", Database);
									wrapperObject.put("Datatable", Datatable);
								
									com.alibaba.fastjson.JSONObject resultJSON = Query(wrapperObject);
									// For batch_insert, Count is the number of objects that
									// already existed. The cast to long requires that Count be a
									// Long, which the batch_insert branch writes it as.
									exist_count += (long) resultJSON.get("Count");	
									scanned_count += InsertObjects_tmp.size();
								}
							}
						}
						finally
						{
							// The zip stream is closed in the finally, so a parse or insert
							// failure in any entry still releases the file.
							zis.close();
						}
						
						com.alibaba.fastjson.JSONObject Content = new com.alibaba.fastjson.JSONObject();
						// Count_insert is derived rather than reported: 2500 scanned with 40
						// existing gives 2460.
						Content.put("Count_total", scanned_count);
						Content.put("Count_insert", scanned_count - exist_count);
						Content.put("Count_exist", exist_count);
						result.put("Content", Content);
						result.put("Count", scanned_count);
					}
					else if(QueryType.equals("put"))
					{
						// put and batch_put write the given objects with batch_put_insert and the
						// flag true. The insert forms first filter through getData or getDatas and
						// then write with false.
						InsertObjects = new JSONArray();
						InsertObjects.add(InsertObject);
						CyrenoQueryUtil.batch_put_insert(container, schema,InsertObjects,true);
					}
					else if(QueryType.equals("batch_put"))
					{
						CyrenoQueryUtil.batch_put_insert(container, schema,InsertObjects,true);
					}
					else if(QueryType.equals("insert"))
					{
						// getData fills content with any stored row for the object's key, and
						// returns what should be written, or null when nothing should be.
						com.alibaba.fastjson.JSONObject InsertObject_real = CyrenoQueryUtil.getData(container, schema,InsertObject,content,null);
						
						if(InsertObject_real != null)
						{
							JSONArray InsertObjects_real = new JSONArray();
							InsertObjects_real.add(InsertObject_real);
							CyrenoQueryUtil.batch_put_insert(container, schema,InsertObjects_real,false);
						}
					}
					else if(QueryType.equals("batch_insert"))
					{
						// With CyrenoConstant.check_query set, the batch is checked against the
						// schema before any lookup.
						if(CyrenoConstant.check_query)
						{
							CyrenoQueryCheckUtil.Check_batch(schema, InsertObjects);
						}
						
						// Only the objects getDatas returns are written; the rows it put into
						// content are reported back below.
						JSONArray InsertObjects_real = CyrenoQueryUtil.getDatas(container, schema,InsertObjects,content,null);
						
						if(InsertObjects_real.size() > 0)
						{
							CyrenoQueryUtil.batch_put_insert(container, schema, InsertObjects_real,false);
						}
					}
					else if(QueryType.equals("get"))
					{
						// get wraps its single Key in an array so it can share getDatas with
						// batch_get. Found rows land in content, and ReturnColumns is passed
						// along.
						InsertObjects = new JSONArray();
						InsertObjects.add(Key);
						CyrenoQueryUtil.getDatas(container, schema, InsertObjects,content,ReturnColumns);
					}
					else if(QueryType.equals("batch_get"))
					{
						if(CyrenoConstant.check_query)
						{
							CyrenoQueryCheckUtil.Check_batch(schema, Keys);
						}
						
						CyrenoQueryUtil.getDatas(container, schema, Keys,content,ReturnColumns);
					}
					else if(QueryType.equals("remove"))
					{
						// Removal first loads the stored rows for the key or keys into content,
						// then passes exactly that content to batch_remove. The reply therefore
						// lists the rows that were found for removal.
						CyrenoQueryUtil.getData(container, schema,Key,content,null);
						CyrenoQueryUtil.batch_remove(container, schema, content);
					}
					else if(QueryType.equals("batch_remove"))
					{
						if(CyrenoConstant.check_query)
						{
							CyrenoQueryCheckUtil.Check_batch(schema, Keys);
						}
						
						CyrenoQueryUtil.getDatas(container, schema, Keys,content,null);
						CyrenoQueryUtil.batch_remove(container, schema, content);
					}
					
					result.remove("Result");
					result.put("Result","success");
					// Key-based types return content and its size. For insert and batch_insert, a
					// non-empty content means some keys already existed. Result then becomes
					// failure even though the remaining objects were written.
					if(QueryType.equals("insert") || QueryType.equals("batch_insert")
						|| QueryType.equals("get") || QueryType.equals("batch_get")
						|| QueryType.equals("remove") || QueryType.equals("batch_remove")
						)
					{
						result.put("Count", (long)content.size());
						result.put("Content", content);
						if(QueryType.equals("insert") || QueryType.equals("batch_insert"))
						{
							if(content.size() != 0)
							{
								result.remove("Result");
								result.put("Result","failure");
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The result stays a failure, with the reason.
					result.put("Reason", e.getMessage());
				}	
				finally
				{					
					// unuseTable runs only when the caller asked for it and locking is on.
					// Otherwise this request makes no unuseTable call.
					schema.usingDel();
					if(unuse && !container.without_lock)
						schema.unuseTable(container.ZK);
				}			
			}
			else
			{
				throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " useTable fail");
			}		
		}
		return result;
	}

	/**
	 * Set by Start and used by NDL_AddDatabase to set up a new namespace. It is null until Start
	 * runs.
	 */
	SchemaRepositoryHelper helper;
	/**
	 * Creates a namespace. The method is synchronized on this agent, and across agents the work is
	 * serialized by a write lock under /cyreno/nslock. A namespace already in the container's list
	 * is refused before locking. One that exists only in the backend is reused if it has no
	 * tables, and refused if it has any. Returns true on success.
	 */
	public synchronized boolean NDL_AddDatabase(String namespace)  throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		boolean result = false;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		// Names in CyrenoConstant.ReservedNamespaceMap are refused outright.
		if(CyrenoConstant.ReservedNamespaceMap.containsKey(namespace))
		{
			throw new MyException("CyrenoAgent: database can't be " + namespace);
		}
		boolean exist = false;
		// The scan does not stop at the first match; it only sets exist, so duplicates in the list
		// change nothing.
		Iterator<String> iterator = container.namespaceList.iterator();
		for (;iterator.hasNext();)
		{
			String namespaceInner = iterator.next();
			if (namespaceInner.equals(namespace))
			{
				exist = true;
			}
		}
		if(exist)
		{
			throw new MyException("CyrenoAgent: database already exist " + namespace);
		}
		else
		{
			ZKWrapper zookeeper = container.ZK;
			
			String parent_path_ns = "/cyreno/nslock";
			String lock_type_ns = "w";
			// ZKLockRW.Create is given the parent path, the lock type w and full_name, and returns
			// this agent's node. WaitFor gets CyrenoConstant.WaitFor_seconds, and a false result
			// aborts with MyException. Finish in the finally releases the node on every path.
			String node_path_me = ZKLockRW.Create(zookeeper, parent_path_ns, lock_type_ns, full_name);
			try
			{
				LogUtil.info(" ********************************** " + method_name + " nslock:"  + " WaitFor " + node_path_me);				
				boolean wait_success = ZKLockRW.WaitFor(zookeeper, parent_path_ns, node_path_me,CyrenoConstant.WaitFor_seconds);
				LogUtil.info(" ********************************** " + method_name + " nslock:"  + " WaitFor " + wait_success + " " + node_path_me);	
				if(!wait_success)
					throw new MyException("CyrenoAgent: WaitFor fail " + node_path_me);
						
				boolean exist_namespace = false;
				// Checks the backend's own namespace list under the lock, because the container's
				// list is checked before the lock was taken.
				List<String> namespaceList = container.DatabaseImpl.ori_namespaceList();
				for(String namespace_name : namespaceList)
				{
					if(namespace_name.equals(namespace))
					{
						List<String> tableList = container.DatabaseImpl.ori_tableList(namespace);
						if(tableList.size() > 0)
						{
							throw new MyException("CyrenoAgent: namespace already exist:" + namespace);
						}
						else
						{
							exist_namespace = true;
						}
						break;
					}
				}
				// Backend namespace creation is skipped when an empty one already exists. The data
				// and index meta tables are created either way, and then
				// helper.InitializeNamespace runs with the ZooKeeper handle and the backend.
				if(!exist_namespace)
					container.DatabaseImpl.namespace_create(namespace);
				container.DatabaseImpl.meta_manage_create_data(namespace);
				container.DatabaseImpl.meta_manage_create_index(namespace);
				helper.InitializeNamespace(container.ZK, container.DatabaseImpl, namespace);
				result = true;
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				ZKLockRW.Finish(zookeeper, node_path_me);
				LogUtil.info(" ********************************** " + method_name + " nslock:"  + " finish " + node_path_me);
			}
			
			// Reached only when the locked section finished without an exception. It pauses three
			// seconds after the lock has been released.
			Thread.sleep(3000);
		}
		
		return result;
	}
	/**
	 * Drops a namespace, only when its repository holds no tables. Locks are nested in a fixed
	 * order, nslock and then the namespace's metalock, and the finally blocks release them in
	 * reverse. The empty check is repeated under both locks. If a table appeared meanwhile,
	 * nothing is dropped and false is returned after the same pause.
	 */
	public synchronized boolean NDL_DropDatabase(String namespace)  throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		boolean result = false;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		if(CyrenoConstant.ReservedNamespaceMap.containsKey(namespace))
		{
			throw new MyException("CyrenoAgent: database can't be " + namespace);
		}
		boolean exist = false;
		Iterator<String> iterator = container.namespaceList.iterator();
		for (;iterator.hasNext();)
		{
			String namespaceInner = iterator.next();
			if (namespaceInner.equals(namespace))
			{
				exist = true;
			}
		}
		if(!exist)
		{
			throw new MyException("CyrenoAgent: database not exist " + namespace);
		}
		else
		{
			SchemaRepository repository = container.repositoryMap.get(namespace);
			if(repository.TableList().size() > 0)
			{
				throw new MyException("CyrenoAgent: database not empty " + namespace);
			}
			else
			{
				ZKWrapper zookeeper = container.ZK;
				
				String parent_path_ns = "/cyreno/nslock";
				String lock_type_ns = "w";
				String node_path_me = ZKLockRW.Create(zookeeper, parent_path_ns, lock_type_ns, full_name);
				try
				{
					LogUtil.info(" ********************************** " + method_name + " nslock:"  + " WaitFor " + node_path_me);				
					boolean wait_success = ZKLockRW.WaitFor(zookeeper, parent_path_ns, node_path_me,CyrenoConstant.WaitFor_seconds);
					LogUtil.info(" ********************************** " + method_name + " nslock:"  + " WaitFor " + wait_success + " " + node_path_me);	
					if(!wait_success)
						throw new MyException("CyrenoAgent: WaitFor fail " + node_path_me);
					
					String zkpath_namespace = "/cyreno/ns/" + namespace;
					String parent_path_meta = zkpath_namespace + "/metalock";
					String lock_type_meta = "w";
					String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
					try
					{		
						LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
						wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
						LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
						if(!wait_success)
							throw new MyException("CyrenoAgent: WaitFor fail " + node_path_meta);	
						
						if(repository.TableList().size() == 0)
						{
							// The whole /cyreno/ns/<namespace> tree is removed before the backend
							// meta tables. The split meta table is dropped only if it exists, then
							// the index and data meta tables. A failure to drop the backend
							// namespace itself is ignored, so the call still returns true.
							ZKHelper.recursive(zookeeper, zkpath_namespace);
							
							if(container.DatabaseImpl.ori_tableExists(namespace, "cyreno_meta_split"))						
								container.DatabaseImpl.meta_manage_drop_split(namespace);
							container.DatabaseImpl.meta_manage_drop_index(namespace);
							container.DatabaseImpl.meta_manage_drop_data(namespace);
							try
							{
								container.DatabaseImpl.namespace_drop(namespace);
							} catch (Exception e)
							{
								//ignore
							}
							result = true;
						}
					} 
					catch (Exception e)
					{				
						throw e;
					}
					finally
					{
						ZKLockRW.Finish(zookeeper,node_path_meta);
						LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
				finally
				{
					ZKLockRW.Finish(zookeeper, node_path_me);
					LogUtil.info(" ********************************** " + method_name + " nslock:"  + " finish " + node_path_me);
				}
				
				Thread.sleep(3000);
			}
		}
		return result;
	}
	public synchronized boolean DDL_AddTable(String namespace, String tableName, JSONObject content_Saga, com.sagacloud.json.JSONArray indexes_Saga) throws Exception
	{
		// Converts both com.sagacloud.json arguments to fastjson and delegates, so locking and
		// validation live in one place.
		com.alibaba.fastjson.JSONObject content = (com.alibaba.fastjson.JSONObject) Convertor_JSON.SagaJson2FastJson(content_Saga);
		JSONArray indexes = (JSONArray) Convertor_JSON.SagaJson2FastJson(indexes_Saga);
		return DDL_AddTable(namespace,tableName,content,indexes);
	}
	/**
	 * Creates a table and its initial indexes. Validation runs without locks. The definition,
	 * counters and physical tables are then written while holding the namespace metalock (type w)
	 * and a ZKLockCEDU lock of type c on tablelocks/<table>. PreCheck, before any node is created,
	 * and Check, against the new node's sequence id, can each refuse; a refusal is logged and
	 * false returned, with no exception.
	 */
	public synchronized boolean DDL_AddTable(String namespace, String tableName, com.alibaba.fastjson.JSONObject content, JSONArray indexes) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		int repo_version_new = -1;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		// The table must not exist yet in the cached repository for this namespace.
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist != null)
		{
			throw new MyException("CyrenoAgent: schema exist: " + namespace + " " + tableName);
		}
		// resident_memory must be a Boolean when present, and a split_ table may not have it set
		// to true.
		if(content.containsKey("resident_memory"))
		{
			boolean resident_memory = (boolean) content.get("resident_memory");
			if(resident_memory && content.containsKey("table_type"))
			{
				String table_type = (String) content.get("table_type");
				if(table_type.startsWith("split_"))
				{
					throw new MyException("CyrenoAgent: split table can't resident_memory: " + namespace + " " + tableName);
				}
			}
		}
		
		// The definition is parsed here only to validate columns. Every key and index column must
		// be declared, and none may be COMPRESSSTRING.
		CyrenoTableSchema schema = new CyrenoTableSchema(namespace,tableName);
		schema.JSON = content;
		SchemaParser.ParseTableSchema(schema, content);
		for(String Column: schema.Key)
		{
			if(!schema.ColumnMap.containsKey(Column))
			{
				throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Column " + Column + " not exist");
			}
			CyrenoTableColumn columnDef = schema.ColumnMap.get(Column);
			if(columnDef.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
			{
				throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Column " + Column + " can't use as key or index");
			}
		}
		for(CyrenoTableIndex indexDef : schema.Indexes)
		{
			for(String Column: indexDef.Key)
			{
				if(!schema.ColumnMap.containsKey(Column))
				{
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Column " + Column + " not exist");
				}
				CyrenoTableColumn columnDef = schema.ColumnMap.get(Column);
				if(columnDef.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
				{
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Column " + Column + " can't use as key or index");
				}
			}
		}

		ZKWrapper zookeeper = container.ZK;
		String parent_path_meta = zkpath_namespace + "/metalock";
		String lock_type_meta = "w";
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "c";
		String check_type_table = "c";
		String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
		try
		{		
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
			boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
			if(!wait_success)
				throw new MyException("CyrenoAgent: WaitFor fail " + node_path_meta);	
				
			boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
			if(success)
			{
				String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
				try
				{
					// The sequence id is parsed from the created node's path. The parent path plus
					// three more characters is skipped, and the rest must be digits or parseInt
					// throws NumberFormatException. If it throws, the finally still releases the
					// node.
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
					success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

					if(success)
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
						wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
						if(!wait_success)
							throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);	
						String table_type;
						// Defaults are written into content itself, so they are stored with it. No
						// table_type means index_data. all_column gets delete_UsePutV false. A
						// split_ type gets delete_UsePutV false and split_column data_time, unless
						// the definition gives them.
						if(!content.containsKey("table_type"))
						{
							table_type = "index_data";
							content.put("table_type", table_type);
						}
						else
						{
							table_type = (String) content.get("table_type");
							if(table_type != null && !table_type.equals("index_data"))
							{
								if(table_type.equals("all_column"))
								{
									if(!content.containsKey("delete_UsePutV"))
										content.put("delete_UsePutV", false);
								}
								else if(table_type.startsWith("split_"))
								{
									if(!content.containsKey("delete_UsePutV"))
										content.put("delete_UsePutV", false);
									if(!content.containsKey("split_column"))
										content.put("split_column", "data_time");
								}
							}
						}
						// Per table, meta_data/<t> holds the definition JSON with nulls kept,
						// hash_exist/<t> holds a zeroed HashObject counter, and hash_tmp/<t> and
						// hashlocks/<t> hold the text true. The same definition and counter are
						// also written to the backend meta table.
						zookeeper.create(zkpath_namespace + "/meta_data"  + "/" + tableName, ByteToObject.toBytes(JSON.toJSONString(content,SerializerFeature.WriteMapNullValue)), CreateMode.PERSISTENT);	
		
						HashObject hashObject = new HashObject();
						byte[] hash = hashObject.toBytes();
						zookeeper.create(zkpath_namespace + "/hash_exist"  + "/" + tableName, hash, CreateMode.PERSISTENT);
						zookeeper.create(zkpath_namespace + "/hash_tmp"  + "/" + tableName, "true".getBytes("UTF-8"), CreateMode.PERSISTENT);
						zookeeper.create(zkpath_namespace + "/hashlocks"  + "/" + tableName, "true".getBytes("UTF-8"), CreateMode.PERSISTENT);
						container.DatabaseImpl.meta_query_insert_data(namespace, tableName, content, hashObject);
						
						// Parsed again here so that it carries the defaults added above. This
						// object is used only to create the physical tables.
						CyrenoTableSchema schema_tmp = new CyrenoTableSchema(namespace,tableName);
						schema_tmp.JSON = content;
						SchemaParser.ParseTableSchema(schema_tmp, content);
						// A split_ table gets no physical data or index table at this point; only
						// meta_manage_make_sure_split is called. Other types get their data table
						// now, and one index table per index.
						if(table_type!=null && table_type.startsWith("split_"))
						{
							container.DatabaseImpl.meta_manage_make_sure_split(namespace);
						}
						else
						{
							byte[][] splitKeys = null;
							if(content.containsKey("region_keys"))
							{
								JSONArray region_keys =  (JSONArray) content.get("region_keys");
								splitKeys = new byte[region_keys.size()][];
								for(int index_key=0;index_key<region_keys.size();index_key++)
								{
									String region_key = (String) region_keys.get(index_key);
									splitKeys[index_key] = HexToByte.hexToByte(region_key);
								}
							}
							container.DatabaseImpl.table_manage_create_data(namespace, schema_tmp);
						}
						// In ZooKeeper each index is named <table>.<index>: its columns go under
						// meta_index, its own zeroed counter under hash_exist, and a marker under
						// hash_tmp. The same zero-count byte array is reused for every counter.
						if(indexes != null)
						{
							for(int i = 0;i<indexes.size();i++)
							{
								com.alibaba.fastjson.JSONObject indexJSON = (com.alibaba.fastjson.JSONObject) indexes.get(i);
								String indexName = (String) indexJSON.get("Name");
								JSONArray indexColumns = (JSONArray)indexJSON.get("Columns");
								zookeeper.create(zkpath_namespace + "/meta_index"  + "/" + tableName + "." + indexName, JSON.toJSONString(indexColumns,SerializerFeature.WriteMapNullValue).getBytes("UTF-8"), CreateMode.PERSISTENT);
								zookeeper.create(zkpath_namespace + "/hash_exist"  + "/" + tableName + "." + indexName, hash, CreateMode.PERSISTENT);
								zookeeper.create(zkpath_namespace + "/hash_tmp"  + "/" + tableName + "." + indexName, "true".getBytes("UTF-8"), CreateMode.PERSISTENT);
								container.DatabaseImpl.meta_query_insert_index(namespace, tableName, indexName, indexColumns, hashObject);
								
								CyrenoTableIndex schema_index = SchemaParser.ParseIndexSchema(schema_tmp, indexJSON);
								schema_tmp.AddIndex(schema_index);
								if(table_type==null || !table_type.startsWith("split_"))
								{
									container.DatabaseImpl.table_manage_create_index(namespace, tableName, schema_index);
								}
							}
						}
						// With lock type c, the table lock node's data is set to c and the
						// tablelocks parent is rewritten. Each setData raises a node's ZooKeeper
						// version. The tablelocks version read just after is what
						// ObserverCheck.Wait is later given.
						if(lock_type_table.equals("c") || lock_type_table.equals("e"))
						{
							zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}	
						else if(lock_type_table.equals("d"))
						{
							zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}

						Stat stat = new Stat();
						zookeeper.getData(zkpath_namespace + "/tablelocks", false, stat);
						repo_version_new = stat.getVersion();
						LogUtil.info(" ********************************** " + method_name + " work success ");
						result = true;
					}
					else
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
					}
				}catch (Exception e)
				{				
					throw e;
				}
				finally
				{
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
				}
			}
			else
			{
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
		}
		// The wait happens after both locks are released, and only when the work ran. A refused
		// PreCheck or Check returns false without waiting.
		if(result)
		{
			ObserverCheck.Wait(zookeeper, namespace, repo_version_new);
		}
		return result;
	}
	public synchronized boolean DDL_AlterTable(String namespace, String tableName, String alter_type, JSONObject alter_content_Saga) throws Exception
	{
		// Converts the com.sagacloud.json alter content to fastjson and delegates.
		com.alibaba.fastjson.JSONObject alter_content = (com.alibaba.fastjson.JSONObject) Convertor_JSON.SagaJson2FastJson(alter_content_Saga);
		return DDL_AlterTable(namespace, tableName, alter_type, alter_content);
	}
	/**
	 * Changes one table property. Validation runs first, without locks. For delete_UsePutV,
	 * compress and resident_memory, a value equal to the current one returns true at once, with no
	 * lock and no version change. Otherwise the change holds the metalock and a ZKLockCEDU lock of
	 * type e checked against d. In without_lock mode the change is applied with no lock at all.
	 */
	public synchronized boolean DDL_AlterTable(String namespace, String tableName, String alter_type, com.alibaba.fastjson.JSONObject alter_content) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		int repo_version_new = -1;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist == null)
		{
			throw new MyException("CyrenoAgent: schema not exist: " + namespace + " " + tableName);
		}
		
		// region_keys may be altered only on split_ tables.
		if(alter_type.equals("region_keys"))
		{
			if(schema_exist.table_type == null || !schema_exist.table_type.startsWith("split_"))
				throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " only child_name can update region_keys");
		}
		else if(alter_type.equals("delete_UsePutV"))
		{
			// These boolean casts require the value under the matching key to be a Boolean. A
			// missing key makes unboxing throw a NullPointerException.
			boolean delete_UsePutV = (boolean) alter_content.get("delete_UsePutV");
			if(delete_UsePutV == schema_exist.delete_UsePutV)
				return true;
		}
		else if(alter_type.equals("compress"))
		{
			boolean compression = (boolean) alter_content.get("compress");
			if(compression == schema_exist.compress)
				return true;
		}
		else if(alter_type.equals("resident_memory"))
		{
			if(schema_exist.table_type!=null && schema_exist.table_type.startsWith("split_"))
			{
				throw new MyException("CyrenoAgent: split table can't resident_memory: " + namespace + " " + tableName);
			}
			boolean resident_memory = (boolean) alter_content.get("resident_memory");
			if(resident_memory == schema_exist.resident_memory)
				return true;
		}
		else if(alter_type.equals("Columns_add"))
		{
			// Columns_add refuses any name already in ColumnMap, listing all clashes comma
			// separated, as in Columns exist:a,b. Each new column is then parsed, and one marked
			// NotNull is refused as well.
			List<String> bad_Columns = new ArrayList<String>();
			JSONArray Columns = (JSONArray) alter_content.get("Columns_add");
			for(int i=0; i<Columns.size(); i++)
			{
				com.alibaba.fastjson.JSONObject Column = (com.alibaba.fastjson.JSONObject) Columns.get(i);
				String Name = (String) Column.get("Name");
				if(schema_exist.ColumnMap.containsKey(Name))
				{
					bad_Columns.add(Name);
				}
			}
			if(bad_Columns.size() > 0)
			{
				StringBuffer sb = new StringBuffer();
				for(String Column : bad_Columns)
				{
					if(sb.length() > 0)
						sb.append(",");
					sb.append(Column);
				}
				throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Columns exist:" + sb.toString());
			}
			for(int index_col=0; index_col<Columns.size(); index_col++)
			{
				com.alibaba.fastjson.JSONObject column = (com.alibaba.fastjson.JSONObject) Columns.get(index_col);
				CyrenoTableColumn ztc = SchemaParser.ParseColumn(column);
				if(ztc.NotNull)
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Columns can't be NotNull:" + ztc.Name);
			}
		}
		else if(alter_type.equals("Columns_drop"))
		{			
			// Columns_drop refuses names not in ColumnMap. It also refuses names used by the key,
			// by any index, or as the split_column of a split_ table. All refused names are
			// reported together.
			List<String> bad_Columns = new ArrayList<String>();
			JSONArray Columns = (JSONArray) alter_content.get("Columns_drop");
			for(int i=0; i<Columns.size(); i++)
			{
				String Name = (String) Columns.get(i);
				if(schema_exist.ColumnMap.containsKey(Name))
				{
					boolean bad = false;
					for(String key : schema_exist.Key)
					{
						if(key.equals(Name))
						{
							bad = true;
							break;
						}
					}
					for(CyrenoTableIndex indexDef : schema_exist.Indexes)
					{
						for(String key : indexDef.Key)
						{
							if(key.equals(Name))
							{
								bad = true;
								break;
							}
						}
					}
					if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
					{
						if(schema_exist.split_column.equals(Name))
							bad = true;
					}
					if(bad)
						bad_Columns.add(Name);
				}
				else
				{
					bad_Columns.add(Name);
				}
			}
			if(bad_Columns.size() > 0)
			{
				StringBuffer sb = new StringBuffer();
				for(String Column : bad_Columns)
				{
					if(sb.length() > 0)
						sb.append(",");
					sb.append(Column);
				}
				throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Columns not exist or can't drop:" + sb.toString());
			}
		}

		ZKWrapper zookeeper = container.ZK;
		String parent_path_meta = zkpath_namespace + "/metalock";
		String lock_type_meta = "w";
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "e";
		String check_type_table = "d";
		// In without_lock mode the change and the observer wait run with no ZooKeeper lock, and
		// the method returns early.
		if(container.without_lock)
		{
			repo_version_new = DDL_AlterTable_inner(schema_exist, zookeeper, namespace, tableName, alter_type, alter_content);
			LogUtil.info(" ********************************** " + method_name + " work success ");
			result = true;
			if(result)
			{
				ObserverCheck.Wait(zookeeper, namespace, repo_version_new);
			}
			return result;
		}
		
		String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
		try
		{		
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
			boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
			if(!wait_success)
				throw new MyException("CyrenoAgent: WaitFor fail " + node_path_meta);	
				
			// PreCheck is given type d while the node created is type e. Refusal at either check
			// returns false without an exception, and both locks are still released.
			boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
			if(success)
			{
				String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
				try
				{
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
					success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

					if(success)
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
						wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
						if(!wait_success)
							throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);		
									
						repo_version_new = DDL_AlterTable_inner(schema_exist, zookeeper, namespace, tableName, alter_type, alter_content);
						
						LogUtil.info(" ********************************** " + method_name + " work success ");
						result = true;
					}
					else
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
					}
				}catch (Exception e)
				{				
					throw e;
				}
				finally
				{
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
				}
			}
			else
			{
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
		}
		if(result)
		{
			ObserverCheck.Wait(zookeeper, namespace, repo_version_new);
		}
		return result;
	}
	/**
	 * Applies one alteration to the definition stored at meta_data/<table>, read fresh from
	 * ZooKeeper rather than taken from schema_exist.JSON. It alters physical tables where needed,
	 * writes the definition back to ZooKeeper and to the backend meta table, then rewrites
	 * tablelocks and returns its new version. An alter_type that matches none of the branches
	 * rewrites the definition unchanged and still raises the version.
	 */
	private int DDL_AlterTable_inner(CyrenoTableSchema schema_exist, ZKWrapper zookeeper, String namespace, String tableName, String alter_type, com.alibaba.fastjson.JSONObject alter_content) throws Exception
	{
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "e";
		Stat stat = new Stat();
		byte[] data_bytes = zookeeper.getData(zkpath_namespace + "/meta_data"  + "/" + tableName, false, stat);
		com.alibaba.fastjson.JSONObject content = (com.alibaba.fastjson.JSONObject)  FastJsonReaderUtil.Instance().parse(new String(data_bytes,"UTF-8"));
		
		// region_keys is replaced as a whole; a null value in alter_content removes it.
		if(alter_type.equals("region_keys"))
		{
			if(content.containsKey("region_keys"))
				content.remove("region_keys");
			JSONArray region_keys = (JSONArray) alter_content.get("region_keys");
			if(region_keys != null)
				content.put("region_keys", region_keys);
		}
		else if(alter_type.equals("delete_UsePutV"))
		{
			boolean delete_UsePutV = (boolean) alter_content.get("delete_UsePutV");
			if(content.containsKey("delete_UsePutV"))
				content.remove("delete_UsePutV");
			content.put("delete_UsePutV", delete_UsePutV);
		}
		else if(alter_type.equals("compress"))
		{
			boolean compress = (boolean) alter_content.get("compress");
			if(content.containsKey("compress"))
				content.remove("compress");
			content.put("compress", compress);
			
			// Compression is set on every physical table. For split_ tables that means each child
			// listed under hash_exist, named cyreno_index_<t>.<i>_<child> and
			// cyreno_data_<t>_<child>. Otherwise it is the single cyreno_index_<t>.<i> and
			// cyreno_data_<t>.
			for(CyrenoTableIndex schema_index : schema_exist.Indexes)
			{
				String indexName = schema_index.index_name;
				
				if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
				{
					List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName, false);
					Collections.sort(child_nameList);
					for(String child_name : child_nameList)
					{
						String tableNameString = "cyreno_index_" + tableName + "." + indexName + "_" + child_name;
						container.DatabaseImpl.table_manage_alter_compression(namespace, tableNameString, compress);
					}
				}
				else
				{
					String tableNameString = "cyreno_index_" + tableName + "." + indexName;
					container.DatabaseImpl.table_manage_alter_compression(namespace, tableNameString, compress);
				}
			}
			if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
			{
				List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + schema_exist.table_name, false);
				Collections.sort(child_nameList);
				for(String child_name : child_nameList)
				{
					String tableNameString = "cyreno_data_" + tableName + "_" + child_name;
					container.DatabaseImpl.table_manage_alter_compression(namespace, tableNameString, compress);
				}
			}
			else
			{
				String tableNameString = "cyreno_data_" + tableName;
				container.DatabaseImpl.table_manage_alter_compression(namespace, tableNameString, compress);
			}
		}
		else if(alter_type.equals("resident_memory"))
		{
			// resident_memory touches only the unsplit table names, since split_ tables were
			// refused during validation.
			boolean resident_memory = (boolean) alter_content.get("resident_memory");
			content.put("resident_memory", resident_memory);
			
			for(CyrenoTableIndex schema_index : schema_exist.Indexes)
			{
				String indexName = schema_index.index_name;
				String tableNameString = "cyreno_index_" + tableName + "." + indexName;
				container.DatabaseImpl.table_manage_alter_in_memory(namespace, tableNameString, resident_memory);
			}
			String tableNameString = "cyreno_data_" + tableName;
			container.DatabaseImpl.table_manage_alter_in_memory(namespace, tableNameString, resident_memory);
		}
		else if(alter_type.equals("Columns_add"))
		{
			// The new column JSON is appended to the stored Columns array, and is also parsed into
			// column objects for the backend alter on each data table.
			JSONArray Columns = (JSONArray) alter_content.get("Columns_add");
			JSONArray Columns_current = (JSONArray) content.get("Columns");
			Columns_current.addAll(Columns);

			List<CyrenoTableColumn> ztcList = new ArrayList<CyrenoTableColumn>();
			for(int index_col=0; index_col<Columns.size(); index_col++)
			{
				com.alibaba.fastjson.JSONObject column = (com.alibaba.fastjson.JSONObject) Columns.get(index_col);
				CyrenoTableColumn ztc = SchemaParser.ParseColumn(column);
				ztcList.add(ztc);
			}
			
			if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
			{
				List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + schema_exist.table_name, false);
				Collections.sort(child_nameList);
				for(String child_name : child_nameList)
				{
					String tableNameString = "cyreno_data_" + tableName + "_" + child_name;
					container.DatabaseImpl.table_manage_alter_add_column(namespace, tableNameString, ztcList);
				}
			}
			else
			{
				String tableNameString = "cyreno_data_" + tableName;
				container.DatabaseImpl.table_manage_alter_add_column(namespace, tableNameString, ztcList);
			}
		}
		else if(alter_type.equals("Columns_drop"))
		{			
			JSONArray Columns = (JSONArray) alter_content.get("Columns_drop");
			JSONArray Columns_current = (JSONArray) content.get("Columns");
			// Each dropped name removes the first stored column entry with that Name. The full
			// name list is then dropped from every physical data table.
			List<String> columnList = new ArrayList<String>();
			for(int i=0; i<Columns.size(); i++)
			{
				String Name = (String) Columns.get(i);
				columnList.add(Name);
				
				int index = -1;
				for(int ii = 0; ii<Columns_current.size(); ii++)
				{
					com.alibaba.fastjson.JSONObject ColumnJSON = (com.alibaba.fastjson.JSONObject)Columns_current.get(ii);
					String Name_current = (String) ColumnJSON.get("Name");
					if(Name_current.equals(Name))
					{
						index = ii;
						break;
					}
				}
				if(index != -1)
				{
					Columns_current.remove(index);
				}
			}
			
			if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
			{
				List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + schema_exist.table_name, false);
				Collections.sort(child_nameList);
				for(String child_name : child_nameList)
				{
					String tableNameString = "cyreno_data_" + tableName + "_" + child_name;
					container.DatabaseImpl.table_manage_alter_drop_column(namespace, tableNameString, columnList);
				}
			}
			else
			{
				String tableNameString = "cyreno_data_" + tableName;
				container.DatabaseImpl.table_manage_alter_drop_column(namespace, tableNameString, columnList);
			}
		}
		// Version -1 overwrites whatever version the definition node has. The backend meta row is
		// updated right after, to the same JSON object.
		zookeeper.setData(zkpath_namespace + "/meta_data"  + "/" + tableName, ByteToObject.toBytes(JSON.toJSONString(content,SerializerFeature.WriteMapNullValue)), -1);	
		container.DatabaseImpl.meta_query_update_data(namespace, tableName, content);
		
		// lock_type_table is fixed to e here, so the first branch always runs: the table lock node
		// is set to c and tablelocks is rewritten to raise its version.
		if(lock_type_table.equals("c") || lock_type_table.equals("e"))
		{
			zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
			zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
		}	
		else if(lock_type_table.equals("d"))
		{
			zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
			zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
		}

		stat = new Stat();
		zookeeper.getData(zkpath_namespace + "/tablelocks", false, stat);
		int repo_version_new = stat.getVersion();
		return repo_version_new;
	}
	/**
	 * Removes a table together with its indexes, split children, counters and meta rows. Holds the
	 * metalock and a ZKLockCEDU lock of type d checked against d. On success the table lock node
	 * is left holding d, and observers are waited on for the new tablelocks version.
	 */
	public synchronized boolean DDL_DropTable(String namespace, String tableName) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		int repo_version_new = -1;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist == null)
		{
			throw new MyException("CyrenoAgent: schema not exist: " + namespace + " " + tableName);
		}
		
		ZKWrapper zookeeper = container.ZK;
		String parent_path_meta = zkpath_namespace + "/metalock";
		String lock_type_meta = "w";
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "d";
		String check_type_table = "d";
		String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
		try
		{		
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
			boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
			if(!wait_success)
				throw new MyException("CyrenoAgent: WaitFor fail " + node_path_meta);	
				
			boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
			if(success)
			{
				String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
				try
				{
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
					success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

					if(success)
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
						wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
						if(!wait_success)
							throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);		
												
						// Children have to go before their parent node, because ZooKeeper refuses
						// to delete a node that still has children. So for split_ tables, each
						// index child's counter, hash_tmp subtree, physical index and split meta
						// row are removed first; then come the index's own nodes and meta row, and
						// schema_index.close last.
						for(CyrenoTableIndex schema_index : schema_exist.Indexes)
						{
							String indexName = schema_index.index_name;

							if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
							{
								List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName, false);
								Collections.sort(child_nameList);
								for(String child_name : child_nameList)
								{
									zookeeper.delete(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName + "/" + child_name, -1);
									ZKHelper.recursive(zookeeper, zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName + "/" + child_name);
									container.DatabaseImpl.table_manage_drop_split_index(namespace, tableName, indexName, child_name);
									container.DatabaseImpl.meta_query_delete_split(namespace,tableName + "." + indexName + "_" + child_name);
								}
							}
							else
							{			
								container.DatabaseImpl.table_manage_drop_index(namespace, tableName, indexName);
							}
							
							zookeeper.delete(zkpath_namespace + "/meta_index"  + "/" + tableName + "." + indexName, -1);
							zookeeper.delete(zkpath_namespace + "/hash_exist"  + "/" + tableName + "." + indexName, -1);
							ZKHelper.recursive(zookeeper, zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName);
							container.DatabaseImpl.meta_query_delete_index(namespace, tableName, indexName);
							schema_index.close();
						}
						// Data storage follows the same pattern: per child for split_ tables, or
						// the one data table otherwise. After that come meta_data, the remaining
						// hash_exist, hash_tmp and hashlocks subtrees, the backend meta row and
						// schema_exist.close.
						if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
						{
							List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + schema_exist.table_name, false);
							Collections.sort(child_nameList);
							for(String child_name : child_nameList)
							{
								zookeeper.delete(zkpath_namespace + "/hash_exist" + "/" + tableName + "/" + child_name, -1);
								ZKHelper.recursive(zookeeper, zkpath_namespace + "/hash_tmp" + "/" + tableName + "/" + child_name);
								container.DatabaseImpl.table_manage_drop_split_data(namespace, tableName, child_name);
								container.DatabaseImpl.meta_query_delete_split(namespace,tableName + "_" + child_name);
							}
						}
						else
						{		
							container.DatabaseImpl.table_manage_drop_data(namespace, tableName);
						}
						
						zookeeper.delete(zkpath_namespace + "/meta_data"  + "/" + tableName, -1);
						ZKHelper.recursive(zookeeper, zkpath_namespace + "/hash_exist" + "/" + tableName);
						ZKHelper.recursive(zookeeper, zkpath_namespace + "/hash_tmp" + "/" + tableName);
						ZKHelper.recursive(zookeeper, zkpath_namespace + "/hashlocks" + "/" + tableName);
						container.DatabaseImpl.meta_query_delete_data(namespace, tableName);
						schema_exist.close();
						
						if(lock_type_table.equals("c") || lock_type_table.equals("e"))
						{
							zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}	
						else if(lock_type_table.equals("d"))
						{
							zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}

						Stat stat = new Stat();
						zookeeper.getData(zkpath_namespace + "/tablelocks", false, stat);
						repo_version_new = stat.getVersion();
						LogUtil.info(" ********************************** " + method_name + " work success ");
						result = true;
					}
					else
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
					}
				}catch (Exception e)
				{				
					throw e;
				}
				finally
				{
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
				}
			}
			else
			{
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
		}
		if(result)
		{
			ObserverCheck.Wait(zookeeper, namespace, repo_version_new);
		}
		return result;
	}
	public synchronized boolean DDL_AddIndex(String namespace, String tableName, com.sagacloud.json.JSONArray index_schemaArray_Saga) throws Exception
	{
		// The DDL_AddIndex overloads fill in CyrenoHashUtil.thread_count_default, convert
		// com.sagacloud.json arrays, and create an AsyncJob with a random UUID and no query where
		// none is given.
		return DDL_AddIndex(namespace,tableName,index_schemaArray_Saga,CyrenoHashUtil.thread_count_default);
	}
	public synchronized boolean DDL_AddIndex(String namespace, String tableName, com.sagacloud.json.JSONArray index_schemaArray_Saga, int thread_count) throws Exception
	{
		JSONArray index_schemaArray = (JSONArray) Convertor_JSON.SagaJson2FastJson(index_schemaArray_Saga);
		return DDL_AddIndex(namespace, tableName, index_schemaArray, thread_count);
	}
	public synchronized boolean DDL_AddIndex(String namespace, String tableName, JSONArray index_schemaArray) throws Exception
	{
		return DDL_AddIndex(namespace,tableName,index_schemaArray,CyrenoHashUtil.thread_count_default);
	}
	public synchronized boolean DDL_AddIndex(String namespace, String tableName, JSONArray index_schemaArray,  AsyncJob job) throws Exception
	{
		return DDL_AddIndex(namespace,tableName,index_schemaArray,CyrenoHashUtil.thread_count_default, job);
	}
	public synchronized boolean DDL_AddIndex(String namespace, String tableName, JSONArray index_schemaArray, int thread_count) throws Exception
	{
		String uuid = UUID.randomUUID().toString();
		AsyncJob job = new AsyncJob(uuid, null);
		return DDL_AddIndex(namespace,tableName,index_schemaArray,thread_count, job);
	}	
	/**
	 * Adds indexes to an existing table. All names and columns are validated before locking: no
	 * index may already exist, and every column must exist and not be COMPRESSSTRING. Under the
	 * metalock and a type e table lock checked against d, each index is registered in ZooKeeper
	 * and added to schema_exist. Physical index tables are made for non-split tables, then the
	 * counters and meta rows. Finally, for eligible backends, CyrenoHashUtil.AddOrRepairIndex runs
	 * with true, thread_count and job.
	 */
	public synchronized boolean DDL_AddIndex(String namespace, String tableName, JSONArray index_schemaArray, int thread_count, AsyncJob job) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		int repo_version_new = -1;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist == null)
		{
			throw new MyException("CyrenoAgent: schema not exist: " + namespace + " " + tableName);
		}
	
		// Each entry needs a Name and a Columns array. Existence is checked against the cached
		// repository.
		for(int index_index=0;index_index<index_schemaArray.size();index_index++)
		{
			com.alibaba.fastjson.JSONObject index_schema = (com.alibaba.fastjson.JSONObject)index_schemaArray.get(index_index);
			String indexName = (String) index_schema.get("Name");
			
			CyrenoTableIndex schema_index_exist = repository.GetIndex(tableName,indexName);
			if(schema_index_exist != null)
			{
				throw new MyException("CyrenoAgent: index exist: " + namespace + " " + tableName + " " + indexName);
			}
			
			JSONArray Columns = (JSONArray) index_schema.get("Columns");
			for(int index_col=0; index_col<Columns.size(); index_col++)
			{
				String Column = (String)Columns.get(index_col);
				if(!schema_exist.ColumnMap.containsKey(Column))
				{
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Column " + Column + " not exist");
				}
				CyrenoTableColumn columnDef = schema_exist.ColumnMap.get(Column);
				if(columnDef.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
				{
					throw new MyException("CyrenoAgent: " + namespace + " " + tableName + " Column " + Column + " can't use as key or index");
				}
			}
		}
		
		ZKWrapper zookeeper = container.ZK;
		String parent_path_meta = zkpath_namespace + "/metalock";
		String lock_type_meta = "w";
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "e";
		String check_type_table = "d";
		String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
		try
		{		
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
			boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
			if(!wait_success)
				throw new MyException("CyrenoAgent: WaitFor fail " + node_path_meta);	
				
			boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
			if(success)
			{
				String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
				try
				{
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
					success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

					if(success)
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
						wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
						if(!wait_success)
							throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);		
												
						String table_type = schema_exist.table_type;
						List<CyrenoTableIndex> schema_indexList = new ArrayList<CyrenoTableIndex>();
						for(int index_index=0;index_index<index_schemaArray.size();index_index++)
						{
							com.alibaba.fastjson.JSONObject index_schema = (com.alibaba.fastjson.JSONObject)index_schemaArray.get(index_index);
							String indexName = (String) index_schema.get("Name");
							JSONArray indexColumns = (JSONArray)index_schema.get("Columns");
							zookeeper.create(zkpath_namespace + "/meta_index"  + "/" + tableName + "." + indexName, JSON.toJSONString(indexColumns,SerializerFeature.WriteMapNullValue).getBytes("UTF-8"), CreateMode.PERSISTENT);

							CyrenoTableIndex schema_index = SchemaParser.ParseIndexSchema(schema_exist, index_schema);
							schema_indexList.add(schema_index);
							// schema_exist is the repository's cached object, so AddIndex changes
							// the schema seen by other requests in this process as soon as it
							// runs.
							schema_exist.AddIndex(schema_index);
							if(table_type==null || !table_type.startsWith("split_"))
							{
								container.DatabaseImpl.table_manage_create_index(namespace, tableName, schema_index);
							}
						}
						// The second pass creates each index's zeroed counter, its hash_tmp marker
						// and its backend meta row, only after every meta_index node and index
						// table above exists.
						for(int index_index=0;index_index<index_schemaArray.size();index_index++)
						{
							com.alibaba.fastjson.JSONObject index_schema = (com.alibaba.fastjson.JSONObject)index_schemaArray.get(index_index);
							String indexName = (String)index_schema.get("Name");
							HashObject hashObject = new HashObject();
							byte[] hash = hashObject.toBytes();
							zookeeper.create(zkpath_namespace + "/hash_exist"  + "/" + tableName + "." + indexName, hash, CreateMode.PERSISTENT);
							zookeeper.create(zkpath_namespace + "/hash_tmp"  + "/" + tableName + "." + indexName, "true".getBytes("UTF-8"), CreateMode.PERSISTENT);					
							JSONArray indexColumns = (JSONArray)index_schema.get("Columns");
							container.DatabaseImpl.meta_query_insert_index(namespace, tableName, indexName, indexColumns, hashObject);
						}
						// Only HBase storage, or Mix without store_in_minor_db, gets the
						// AddOrRepairIndex pass, which receives the list of just-parsed index
						// objects.
						if(database_type.equals("HBase") || (database_type.equals("Mix") && !schema_exist.store_in_minor_db))
						{
							CyrenoHashUtil.AddOrRepairIndex(container,schema_exist,schema_indexList, true, thread_count, job);
						}
						if(lock_type_table.equals("c") || lock_type_table.equals("e"))
						{
							zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}	
						else if(lock_type_table.equals("d"))
						{
							zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}
					
						Stat stat = new Stat();
						zookeeper.getData(zkpath_namespace + "/tablelocks", false, stat);
						repo_version_new = stat.getVersion();
						LogUtil.info(" ********************************** " + method_name + " work success ");
						result = true;
					}
					else
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
					}
				}catch (Exception e)
				{				
					throw e;
				}
				finally
				{
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
				}
			}
			else
			{
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
		}
		if(result)
		{
			ObserverCheck.Wait(zookeeper, namespace, repo_version_new);
		}
		return result;
	}
	public synchronized boolean DDL_DropIndex(String namespace, String tableName, com.sagacloud.json.JSONArray indexNameArray_Saga) throws Exception
	{
		// Converts the com.sagacloud.json name array to fastjson and delegates.
		JSONArray indexNameArray = (JSONArray) Convertor_JSON.SagaJson2FastJson(indexNameArray_Saga);
		return DDL_DropIndex(namespace,tableName,indexNameArray);
	}
	/**
	 * Drops named indexes. Every name must exist before any lock is taken, so one unknown name
	 * fails the whole call with nothing changed. It holds the metalock and a type e table lock
	 * checked against d. Like DDL_DropTable, it deletes split children before the index's own
	 * ZooKeeper nodes.
	 */
	public synchronized boolean DDL_DropIndex(String namespace, String tableName, JSONArray indexNameArray) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		int repo_version_new = -1;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist == null)
		{
			throw new MyException("CyrenoAgent: schema not exist: " + namespace + " " + tableName);
		}
	
		for(int index_index=0;index_index<indexNameArray.size();index_index++)
		{
			String indexName = (String) indexNameArray.get(index_index);
			
			CyrenoTableIndex schema_index_exist = repository.GetIndex(tableName,indexName);
			if(schema_index_exist == null)
			{
				throw new MyException("CyrenoAgent: index not exist: " + namespace + " " + tableName + " " + indexName);
			}
		}
		
		ZKWrapper zookeeper = container.ZK;
		String parent_path_meta = zkpath_namespace + "/metalock";
		String lock_type_meta = "w";
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "e";
		String check_type_table = "d";
		String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
		try
		{		
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + node_path_meta);				
			boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);	
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " WaitFor " + wait_success + " " + node_path_meta);	
			if(!wait_success)
				throw new MyException("CyrenoAgent: WaitFor fail " + node_path_meta);	
				
			boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
			if(success)
			{
				String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
				try
				{
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
					success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

					if(success)
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
						wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
						if(!wait_success)
							throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);		
										
						for(int index_index=0;index_index<indexNameArray.size();index_index++)
						{
							String indexName = (String) indexNameArray.get(index_index);
							if(schema_exist.table_type != null && schema_exist.table_type.startsWith("split_"))
							{
								List<String> child_nameList = container.ZK.getChildren(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName, false);
								Collections.sort(child_nameList);
								for(String child_name : child_nameList)
								{
									zookeeper.delete(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName + "/" + child_name, -1);
									ZKHelper.recursive(zookeeper, zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName + "/" + child_name);
									container.DatabaseImpl.table_manage_drop_split_index(namespace, tableName, indexName, child_name);
									container.DatabaseImpl.meta_query_delete_split(namespace,tableName + "." + indexName + "_" + child_name);
								}
							}
							else
							{
								container.DatabaseImpl.table_manage_drop_index(namespace, tableName, indexName);
							}
							
							// The index object is fetched again so it can be closed after its
							// nodes and meta row are gone.
							CyrenoTableIndex schema_index_exist = repository.GetIndex(tableName,indexName);
							zookeeper.delete(zkpath_namespace + "/meta_index"  + "/" + tableName + "." + indexName, -1);
							zookeeper.delete(zkpath_namespace + "/hash_exist"  + "/" + tableName + "." + indexName, -1);
							ZKHelper.recursive(zookeeper, zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName);
							container.DatabaseImpl.meta_query_delete_index(namespace, tableName, indexName);
							schema_index_exist.close();
						}
						
						if(lock_type_table.equals("c") || lock_type_table.equals("e"))
						{
							zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}	
						else if(lock_type_table.equals("d"))
						{
							zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
							zookeeper.setData(zkpath_namespace + "/tablelocks","true".getBytes("UTF-8"),-1);
						}
					
						Stat stat = new Stat();
						zookeeper.getData(zkpath_namespace + "/tablelocks", false, stat);
						repo_version_new = stat.getVersion();
						LogUtil.info(" ********************************** " + method_name + " work success ");
						result = true;
					}
					else
					{
						LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
					}
				}catch (Exception e)
				{				
					throw e;
				}
				finally
				{
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
				}
			}
			else
			{
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** " + method_name + " metalock:"  + " finish " + node_path_meta);
		}
		if(result)
		{
			ObserverCheck.Wait(zookeeper, namespace, repo_version_new);
		}
		return result;
	}
	public synchronized boolean DDL_RepairIndex(String namespace, String tableName, List<String> indexNameList) throws Exception
	{
		// The shorter DDL_RepairIndex overloads fill in CyrenoHashUtil.thread_count_default and
		// create their own AsyncJob, as the DDL_AddIndex overloads do.
		return DDL_RepairIndex(namespace,tableName,indexNameList,CyrenoHashUtil.thread_count_default);
	}
	public synchronized boolean DDL_RepairIndex(String namespace, String tableName, List<String> indexNameList, int thread_count) throws Exception
	{
		String uuid = UUID.randomUUID().toString();
		AsyncJob job = new AsyncJob(uuid, null);
		return DDL_RepairIndex(namespace, tableName, indexNameList, thread_count, job);
	}	
	/**
	 * Rebuilds the named indexes with AddOrRepairIndex and the flag false. Only HBase, or Mix
	 * without store_in_minor_db, does any work; other tables return true at once. It holds only
	 * the type e table lock checked against d, takes no metalock, and raises no version.
	 */
	public synchronized boolean DDL_RepairIndex(String namespace, String tableName, List<String> indexNameList, int thread_count, AsyncJob job) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist == null)
		{
			throw new MyException("CyrenoAgent: schema not exist: " + namespace + " " + tableName);
		}
		
		if(database_type.equals("HBase") || (database_type.equals("Mix") && !schema_exist.store_in_minor_db))
		{
			
		}
		else
		{
			return true;
		}
		
		ZKWrapper zookeeper = container.ZK;
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "e";
		String check_type_table = "d";
		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
		if(success)
		{
			String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
			try
			{
				int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
				success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

				if(success)
				{
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
					boolean wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
					if(!wait_success)
						throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);		
					
					// Each name is matched against schema_exist.Indexes. A name with no match adds
					// null to the list passed on, keeping positions aligned with indexNameList.
					List<CyrenoTableIndex> schema_indexList = new ArrayList<CyrenoTableIndex>();
					for(int index = 0; index < indexNameList.size(); index++)
					{
						String indexName = indexNameList.get(index);
						CyrenoTableIndex index_exist = null;
						for(CyrenoTableIndex schema_index : schema_exist.Indexes)
						{
							if(schema_index.index_name.equals(indexName))
							{
								index_exist = schema_index;
								break;
							}
						}
						schema_indexList.add(index_exist);
					}
					
					CyrenoHashUtil.AddOrRepairIndex(container,schema_exist,schema_indexList,false, thread_count, job);
					result = true;
				}
				else
				{
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
				}
			}catch (Exception e)
			{				
				throw e;
			}
			finally
			{
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
			}
		}
		else
		{
			LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
		}
		return result;
	}
	public synchronized boolean DDL_RefreshHash(String namespace, String tableName) throws Exception
	{
		// The shorter DDL_RefreshHash overloads fill in CyrenoHashUtil.thread_count_default and
		// create their own AsyncJob.
		return DDL_RefreshHash(namespace,tableName,CyrenoHashUtil.thread_count_default);
	}
	public synchronized boolean DDL_RefreshHash(String namespace, String tableName, int thread_count) throws Exception
	{
		String uuid = UUID.randomUUID().toString();
		AsyncJob job = new AsyncJob(uuid, null);
		return DDL_RefreshHash(namespace, tableName, thread_count, job);
	}
	/**
	 * Runs CyrenoHashUtil.RefreshHash for one table under the type e table lock only. It applies
	 * the same backend filter and early true return as DDL_RepairIndex, and has no version change
	 * and no observer wait.
	 */
	public synchronized boolean DDL_RefreshHash(String namespace, String tableName, int thread_count, AsyncJob job) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist == null)
		{
			throw new MyException("CyrenoAgent: schema not exist: " + namespace + " " + tableName);
		}
		
		if(database_type.equals("HBase") || (database_type.equals("Mix") && !schema_exist.store_in_minor_db))
		{
			
		}
		else
		{
			return true;
		}
		
		ZKWrapper zookeeper = container.ZK;
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "e";
		String check_type_table = "d";
		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
		if(success)
		{
			String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
			try
			{
				int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
				success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

				if(success)
				{
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
					boolean wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
					if(!wait_success)
						throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);		
					
					CyrenoHashUtil.RefreshHash(container,schema_exist, thread_count, job);
					result = true;
				}
				else
				{
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
				}
			}catch (Exception e)
			{				
				throw e;
			}
			finally
			{
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
			}
		}
		else
		{
			LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
		}
		return result;
	}
	public synchronized boolean DDL_IndexCheck(String namespace, String tableName, JSONObject returnJSON_Saga) throws Exception
	{
		// Converts the com.sagacloud.json reply holder to fastjson. The method writes into that
		// converted object.
		com.alibaba.fastjson.JSONObject returnJSON = (com.alibaba.fastjson.JSONObject) Convertor_JSON.SagaJson2FastJson(returnJSON_Saga);
		return DDL_IndexCheck(namespace,tableName,returnJSON);
	}
	/**
	 * Compares the table counter with each index counter, all as insert_count - delete_count,
	 * under the type e table lock. returnJSON receives DataCount, a Content entry per index and
	 * Result. With a table count of 100 and index counts of 100 and 98, Result is failure and
	 * false is returned. A table without indexes is a success. When the lock is refused,
	 * returnJSON is left untouched and false is returned.
	 */
	public synchronized boolean DDL_IndexCheck(String namespace, String tableName, com.alibaba.fastjson.JSONObject returnJSON) throws Exception
	{
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		boolean result = false;
		if(!container.initialized)
		{
			throw new MyException("CyrenoAgent: container not initialized");
		}
		SchemaRepository repository = container.repositoryMap.get(namespace);
		CyrenoTableSchema schema_exist = repository.GetTable(tableName);
		if(schema_exist == null)
		{
			throw new MyException("CyrenoAgent: schema not exist: " + namespace + " " + tableName);
		}
		
		ZKWrapper zookeeper = container.ZK;
		String parent_path_table = zkpath_namespace + "/tablelocks"  + "/" + tableName;
		String lock_type_table = "e";
		String check_type_table = "d";
		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
		if(success)
		{
			String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, full_name);
			try
			{
				int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length() + 3));
				success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);

				if(success)
				{
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + node_path_table);				
					boolean wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table,CyrenoConstant.WaitFor_seconds);
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " WaitFor " + wait_success + " " + node_path_table);	
					if(!wait_success)
						throw new MyException("CyrenoAgent: WaitFor fail " + node_path_table);		
						
					if(schema_exist.Indexes.size() > 0)
					{
						Stat stat = new Stat();
						byte[] hash_table= container.ZK.getData(zkpath_namespace + "/hash_exist" + "/" + tableName, false, stat);
						HashObject hashObject_table = HashUtil.Parse(hash_table);
						long count_table = hashObject_table.insert_count - hashObject_table.delete_count;	
						returnJSON.put("DataCount", count_table);
							
						boolean all_equal = true;
						JSONArray content = new JSONArray();
						for(CyrenoTableIndex schema_index : schema_exist.Indexes)
						{
							String indexName = schema_index.index_name;
							
							// One Stat object is reused for every read; only the returned bytes
							// are used here.
							byte[] hash_index= zookeeper.getData(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName, false, stat);
							HashObject hashObject_index = HashUtil.Parse(hash_index);
							long count_index = hashObject_index.insert_count - hashObject_index.delete_count;	
							
							com.alibaba.fastjson.JSONObject compareJSON = new com.alibaba.fastjson.JSONObject();
							compareJSON.put("Index", indexName);
							compareJSON.put("DataCount", count_index);
							// A single differing index is enough to make all_equal false; the loop
							// still runs on so that Content lists every index.
							if(count_index != count_table)
								all_equal = false;
							content.add(compareJSON);
						}
						returnJSON.put("Content", content);
						if(all_equal)
						{
							result = true;
							returnJSON.put("Result", "success");
						}
						else
						{
							returnJSON.put("Result", "failure");
						}
						
					}
					else
					{
						returnJSON.put("Result", "success");
						result = true;
					}
				}
				else
				{
					LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " Check fail " + node_path_table);	
				}
			}catch (Exception e)
			{				
				throw e;
			}
			finally
			{
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " finish " + node_path_table);
			}
		}
		else
		{
			LogUtil.info(" ********************************** " + method_name + " tablelock:"  + " PreCheck fail ");
		}
		return result;
	}
}
