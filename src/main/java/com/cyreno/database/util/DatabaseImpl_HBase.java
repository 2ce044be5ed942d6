/*
 * Implements the storage interface on HBase. Start logs in with Kerberos when a principal and
 * keytab are configured, then opens a primary connection and, if a second configuration was given,
 * a backup connection; both admins are passed to every HBaseAdminUtil call that creates, alters,
 * clears or deletes a table or namespace. Each namespace keeps three metadata tables, whose
 * handles are cached per namespace. Their rows are keyed by table, table.index or a "_"+child
 * suffix and hold the schema JSON in q and the counts and hash in hi, hd and hc. scan builds a
 * column-pruned, range-filtered Scan and sends matched rows to select output, zip export entries
 * or batch_process, which writes the deletes and puts for the data table and every index table.
 * The clear methods first settle the ZooKeeper hash nodes and then truncate the tables.
 */
package com.cyreno.database.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cyreno.database.agent.CyrenoCriteriaGroup;
import com.cyreno.database.agent.CyrenoQueryResult;
import com.cyreno.database.agent.CyrenoQueryTmp;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.database.async.AsyncUtil;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.HBaseAdminUtil;
import com.cyreno.util.table.HBaseConnectionWrapper;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;
import com.cyreno.util.zk.ZKHelper;
import com.cyreno.util.zk.ZKWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.format.FormatStaticUtil;
import org.cyreno.util.log.LogUtil;

public class DatabaseImpl_HBase implements IDatabase {
	/**
	 * Primary cluster settings; Start also reads the Kerberos keys and the jaas and krb5 file
	 * paths from this object.
	 */
	Configuration configuration;
	/**
	 * Backup cluster settings; null means no backup connection is opened and admin_bak stays null.
	 */
	Configuration configuration_bak;
	/**
	 * When non-null, the create methods never ask for in-memory column families; no code in this
	 * class assigns it.
	 */
	MemoryConfig configuration_memory;
	/**
	 * Primary connection, created by Start; every metadata handle and scanner comes from it or
	 * from ConnectionWrapper, which is built on it.
	 */
	public Connection connection;
	public Admin admin;
	/**
	 * Backup connection and admin; they stay null when configuration_bak is null, and admin_bak is
	 * then handed to HBaseAdminUtil as null.
	 */
	public Connection connection_bak;
	public Admin admin_bak;
	/**
	 * Hands out data and index table wrappers through generateTableWrapper; it is initialised on
	 * the primary connection.
	 */
	public HBaseConnectionWrapper ConnectionWrapper;
	/**
	 * Per-namespace caches of metadata table handles, keyed by namespace name; Start creates them,
	 * so the getters below need Start to have run.
	 */
	public Map<String, HTable> table_meta_dataMap;
	public Map<String, HTable> table_meta_splitMap;
	public Map<String, HTable> table_meta_indexMap;

	/**
	 * Only stores the settings; no connection exists until Start is called.
	 */
	public DatabaseImpl_HBase(Configuration configuration, Configuration configuration_bak) {
		this.configuration = configuration;
		this.configuration_bak = configuration_bak;
	}

	/**
	 * Performs the login and opens the connections; it must run before any other method, because
	 * it creates the connections, the admins, the wrapper and the three handle caches.
	 */
	@Override
	public void Start() throws Exception {
		String principal = configuration.get("kerberos.principal");
		String file = configuration.get("keytab.file");
		// Kerberos is used only when both the principal and the keytab path are set; otherwise the
		// connection is opened with the plain configuration.
		if (principal != null && file != null) {
			String jaas_conf_path = configuration.get("cyreno.jaas.conf");
			String krb5_conf_path = configuration.get("cyreno.krb5.conf");
			// The JAAS and krb5 paths are set as JVM-wide system properties, so they affect every
			// Kerberos user in the process, not only this instance.
			System.setProperty("java.security.auth.login.config", jaas_conf_path);
			System.setProperty("java.security.krb5.conf", krb5_conf_path);
			// A principal such as "svc/_HOST@REALM" on host node1 becomes "svc/node1@REALM", and
			// the expanded form is written back into the configuration.
			int index_ = principal.indexOf("_HOST");
			if (index_ != -1) {
				String prefix = principal.substring(0, index_);
				String suffix = principal.substring(index_ + "_HOST".length());
				// The placeholder is replaced only when it sits between "/" and "@". If "_HOST"
				// stands at the very start or end of the principal, the charAt calls index an
				// empty string and throw StringIndexOutOfBoundsException.
				if ((prefix.charAt(prefix.length() - 1) == '/') && (suffix.charAt(0) == '@')) {
					principal = prefix + InetAddress.getLocalHost().getHostName() + suffix;
					configuration.set("kerberos.principal", principal);
				}
			}
			// setConfiguration must come before the keytab login so that UserGroupInformation
			// applies the Kerberos settings from this configuration.
			UserGroupInformation.setConfiguration(configuration);
			try {
				UserGroupInformation.loginUserFromKeytab(principal, file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The admin comes from the same connection, so closing the connection in Stop also ends
		// admin use.
		connection = ConnectionFactory.createConnection(configuration);
		admin = connection.getAdmin();
		if (configuration_bak != null) {
			connection_bak = ConnectionFactory.createConnection(configuration_bak);
			admin_bak = connection_bak.getAdmin();
		}
		// The wrapper is given the already open primary connection rather than opening its own.
		ConnectionWrapper = new HBaseConnectionWrapper(configuration);
		ConnectionWrapper.InitializeConnection(connection);
		// The caches are created last. A call that fails earlier in Start leaves them null, and
		// every Get_table_meta_* call then throws.
		table_meta_dataMap = new HashMap<String, HTable>();
		table_meta_splitMap = new HashMap<String, HTable>();
		table_meta_indexMap = new HashMap<String, HTable>();
	}

	@Override
	public void Stop() throws Exception {
		// Closes both connections. The cached metadata handles stay in the maps, so Start must run
		// again before further use.
		connection.close();
		if (connection_bak != null) {
			connection_bak.close();
		}
	}

	/**
	 * Opens the cyreno_meta_data handle for a namespace on first use and reuses it afterwards.
	 * Existence is not checked here, so meta_manage_create_data must have made the table.
	 */
	public HTable Get_table_meta_data(String namespace) throws Exception {
		if (table_meta_dataMap.containsKey(namespace) == false) {
			HTable table_meta_data = (HTable)connection.getTable(TableName.valueOf(namespace, "cyreno_meta_data"));
			table_meta_dataMap.put(namespace, table_meta_data);
		}
		return table_meta_dataMap.get(namespace);
	}

	/**
	 * Unlike the data and index getters, this one checks existence first and caches only an
	 * existing table. It returns null while the split table is absent, and each later call checks
	 * again, so the handle appears once meta_manage_make_sure_split has created the table.
	 */
	public HTable Get_table_meta_split(String namespace) throws Exception {
		if (table_meta_splitMap.containsKey(namespace) == false) {
			if (admin.tableExists(TableName.valueOf(namespace, "cyreno_meta_split"))) {
				HTable table_meta_split = (HTable)connection.getTable(TableName.valueOf(namespace,
						"cyreno_meta_split"));
				table_meta_splitMap.put(namespace, table_meta_split);
			}
		}
		return table_meta_splitMap.get(namespace);
	}

	/**
	 * Same lazy caching as the data getter, for the index metadata table.
	 */
	public HTable Get_table_meta_index(String namespace) throws Exception {
		if (table_meta_indexMap.containsKey(namespace) == false) {
			HTable table_meta_index = (HTable)connection.getTable(TableName.valueOf(namespace,
					"cyreno_meta_index"));
			table_meta_indexMap.put(namespace, table_meta_index);
		}
		return table_meta_indexMap.get(namespace);
	}

	@Override
	public List<String> ori_namespaceList() throws Exception {
		List<String> result = new ArrayList<String>();
		NamespaceDescriptor[] namespaces = admin.listNamespaceDescriptors();
		for (NamespaceDescriptor namespace : namespaces) {
			String namespace_name = namespace.getName();
			if (CyrenoConstant.ReservedNamespaceMap.containsKey(namespace_name) == false) {
				result.add(namespace_name);
			}
		}
		return result;
	}

	@Override
	public List<String> ori_tableList(String namespace) throws Exception {
		List<String> result = new ArrayList<String>();
		HTableDescriptor[] descs = admin.listTableDescriptorsByNamespace(namespace);
		for (HTableDescriptor desc : descs) {
			// Drops the namespace prefix and its colon: "ns1:cyreno_data_t" gives
			// "cyreno_data_t".
			String table_name = desc.getTableName().getNameAsString().substring(namespace.length() + 1);
			result.add(table_name);
		}
		return result;
	}

	@Override
	public boolean ori_tableExists(String namespace, String ori_tableName) throws Exception {
		// Takes the raw name, so callers pass names that already carry the cyreno_data_ or
		// cyreno_index_ prefix.
		return admin.tableExists(TableName.valueOf(namespace, ori_tableName));
	}

	@Override
	public void ori_drop_table(String namespace, String ori_tableName) throws Exception {
		// Drops any raw table name in the namespace; the backup admin is passed along with the
		// primary one.
		HBaseAdminUtil.deleteTable(admin, admin_bak, TableName.valueOf(namespace, ori_tableName));
	}

	@Override
	public void namespace_create(String namespace) throws Exception {
		HBaseAdminUtil.CreateNamespace(admin, admin_bak, namespace);
	}

	@Override
	public void namespace_drop(String namespace) throws Exception {
		HBaseAdminUtil.DeleteNamespace(admin, admin_bak, namespace);
	}

	@Override
	public void meta_manage_create_data(String namespace) throws Exception {
		// The data metadata table gets the shared column families, no split keys, no in-memory
		// flag and no compression.
		HBaseAdminUtil.createTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_meta_data"),
				CyrenoConstant.familyNames, null, false, Compression.Algorithm.NONE);
	}

	@Override
	public void meta_manage_create_index(String namespace) throws Exception {
		HBaseAdminUtil.createTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_meta_index"),
				CyrenoConstant.familyNames, null, false, Compression.Algorithm.NONE);
	}

	@Override
	public void meta_manage_make_sure_split(String namespace) throws Exception {
		// Safe to call repeatedly: the table is created only when the primary admin reports it
		// missing.
		TableName cyreno_meta_split = TableName.valueOf(namespace, "cyreno_meta_split");
		if (HBaseAdminUtil.tableExists(admin, cyreno_meta_split) == false) {
			HBaseAdminUtil.createTable(admin, admin_bak, cyreno_meta_split, CyrenoConstant.familyNames, null, false,
					Compression.Algorithm.NONE);
		}
	}

	@Override
	public void meta_manage_drop_data(String namespace) throws Exception {
		HBaseAdminUtil.deleteTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_meta_data"));
	}

	@Override
	public void meta_manage_drop_index(String namespace) throws Exception {
		HBaseAdminUtil.deleteTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_meta_index"));
	}

	@Override
	public void meta_manage_drop_split(String namespace) throws Exception {
		HBaseAdminUtil.deleteTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_meta_split"));
	}

	@Override
	public void meta_query_insert_data(String namespace, String tableName, JSONObject content,
			HashObject hashObject) throws Exception {
		// The row key is the plain table name. q holds the schema JSON with null-valued keys kept,
		// hi and hd hold the insert and delete counts as text, and hc holds the raw hash bytes.
		HTable table_meta_data = Get_table_meta_data(namespace);
		Put put_table = new Put(ByteToObject.toBytes(tableName));
		// WriteMapNullValue keeps keys whose value is null in the stored JSON, so meta_read gets
		// back the same key set.
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("q"),
				ByteToObject.toBytes(JSON.toJSONString(content, SerializerFeature.WriteMapNullValue)));
		// meta_read parses hi and hd with Long.parseLong, so the text written here must parse as a
		// long.
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"), ByteToObject.toBytes(FormatStaticUtil
				.toString(hashObject.insert_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"), ByteToObject.toBytes(FormatStaticUtil
				.toString(hashObject.delete_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
		table_meta_data.put(put_table);
	}

	@Override
	public void meta_query_insert_index(String namespace, String tableName, String indexName,
			JSONArray indexColumns, HashObject hashObject) throws Exception {
		HTable table_meta_index = Get_table_meta_index(namespace);
		// Index metadata rows are keyed table + "." + index, for example table t with index i
		// gives row "t.i".
		Put put_index = new Put(ByteToObject.toBytes(tableName + "." + indexName));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("q"),
				ByteToObject.toBytes(JSON.toJSONString(indexColumns, SerializerFeature.WriteMapNullValue)));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
		table_meta_index.put(put_index);
	}

	@Override
	public void meta_query_insert_split(String namespace, String tableName, HashObject hashObject) throws Exception {
		// Split metadata rows carry no q column, and meta_read's split scan does not ask for one.
		HTable table_meta_split = Get_table_meta_split(namespace);
		Put put_table = new Put(ByteToObject.toBytes(tableName));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"), ByteToObject.toBytes(FormatStaticUtil
				.toString(hashObject.insert_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"), ByteToObject.toBytes(FormatStaticUtil
				.toString(hashObject.delete_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
		table_meta_split.put(put_table);
	}

	@Override
	public void meta_query_delete_data(String namespace, String tableName) throws Exception {
		HTable table_meta_data = Get_table_meta_data(namespace);
		// Deleting the whole f family removes q, hi, hd and hc of the row at once.
		Delete delete_table = new Delete(ByteToObject.toBytes(tableName));
		delete_table.addFamily(ByteToObject.toBytes("f"));
		table_meta_data.delete(delete_table);
	}

	@Override
	public void meta_query_delete_index(String namespace, String tableName, String indexName) throws Exception {
		HTable table_meta_index = Get_table_meta_index(namespace);
		Delete delete_index = new Delete(ByteToObject.toBytes(tableName + "." + indexName));
		delete_index.addFamily(ByteToObject.toBytes("f"));
		table_meta_index.delete(delete_index);
	}

	@Override
	public void meta_query_delete_split(String namespace, String tableName) throws Exception {
		// The Delete is built before the handle is fetched, and Get_table_meta_split returns null
		// if the split table does not exist.
		Delete delete_table = new Delete(ByteToObject.toBytes(tableName));
		delete_table.addFamily(ByteToObject.toBytes("f"));
		HTable table_meta_split = Get_table_meta_split(namespace);
		table_meta_split.delete(delete_table);
	}

	@Override
	public void meta_query_update_data(String namespace, String tableName, JSONObject content) throws Exception {
		HTable table_meta_data = Get_table_meta_data(namespace);
		Put put_table = new Put(ByteToObject.toBytes(tableName));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("q"),
				ByteToObject.toBytes(JSON.toJSONString(content, SerializerFeature.WriteMapNullValue)));
		table_meta_data.put(put_table);
	}

	@Override
	public void meta_query_update_data(String namespace, String tableName, HashObject hashObject) throws Exception {
		HTable table_meta_data = Get_table_meta_data(namespace);
		Put put_table = new Put(ByteToObject.toBytes(tableName));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"), ByteToObject.toBytes(FormatStaticUtil
				.toString(hashObject.insert_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"), ByteToObject.toBytes(FormatStaticUtil
				.toString(hashObject.delete_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
		table_meta_data.put(put_table);
	}

	@Override
	public void meta_query_update_index(String namespace, String tableName, String indexName, HashObject hashObject)
			throws Exception {
		HTable table_meta_index = Get_table_meta_index(namespace);
		Put put_index = new Put(ByteToObject.toBytes(tableName + "." + indexName));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
		table_meta_index.put(put_index);
	}

	@Override
	public void meta_query_update_split_data(String namespace, String tableName, String child_name,
			HashObject hashObject) throws Exception {
		HTable table_meta_split = Get_table_meta_split(namespace);
		// The key is table + "_" + child, for example "t_c". clear_table_split writes the same
		// form with the month as the child.
		Put put_table = new Put(ByteToObject.toBytes(tableName + "_" + child_name));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
		put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
		table_meta_split.put(put_table);
	}

	@Override
	public void meta_query_update_split_index(String namespace, String tableName, String indexName, String child_name,
			HashObject hashObject) throws Exception {
		HTable table_meta_split = Get_table_meta_split(namespace);
		// The key is table + "." + index + "_" + child, for example "t.i_c". The split metadata
		// table holds both data and index split rows.
		Put put_index = new Put(ByteToObject.toBytes(tableName + "." + indexName + "_" + child_name));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
				ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
		put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
		table_meta_split.put(put_index);
	}

	@Override
	public boolean table_split_index_exist(String namespace, String table_name, String index_name, String child_name)
			throws Exception {
		// Must match the name built in table_manage_create_split_index: "cyreno_index_" + table +
		// "." + index + "_" + child.
		String ori_tableName = "cyreno_index_" + table_name + "." + index_name + "_" + child_name;
		return ori_tableExists(namespace, ori_tableName);
	}

	@Override
	public void table_manage_create_data(String namespace, CyrenoTableSchema schema) throws Exception {
		String tableName = schema.table_name;
		// In-memory storage is requested only when configuration_memory is null and the schema
		// asks for resident_memory; LZ4 is used only when schema.compress is set.
		boolean inMemory = false;
		if (this.configuration_memory == null) {
			if (schema.resident_memory) {
				inMemory = true;
			}
		}
		// The data table is named "cyreno_data_" + table and is pre-split with schema.splitKeys.
		HBaseAdminUtil.createTable(admin, admin_bak,
				TableName.valueOf(namespace, "cyreno_data_" + tableName),
				CyrenoConstant.familyNames, schema.splitKeys, inMemory,
				schema.compress ? Compression.Algorithm.LZ4 : Compression.Algorithm.NONE);
	}

	@Override
	public void table_manage_create_index(String namespace, String tableName, CyrenoTableIndex schema_index)
			throws Exception {
		String indexName = schema_index.index_name;
		boolean inMemory = false;
		if (this.configuration_memory == null) {
			if (schema_index.schema.resident_memory) {
				inMemory = true;
			}
		}
		// Index tables are named "cyreno_index_" + table + "." + index and are created without
		// split keys. Their memory and compression settings come from the index's own schema.
		HBaseAdminUtil.createTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_index_"
				+ tableName + "." + indexName), CyrenoConstant.familyNames, null, inMemory,
				schema_index.schema.compress ? Compression.Algorithm.LZ4 : Compression.Algorithm.NONE);
	}

	@Override
	public void table_manage_create_split_data(String namespace, String tableName, String child_name,
			CyrenoTableSchema schema) throws Exception {
		// A child of a split table is named "cyreno_data_" + table + "_" + child, for example
		// "cyreno_data_t_c", and reuses the parent schema's split keys.
		String ori_tableName = "cyreno_data_" + tableName + "_" + child_name;
		TableName tableNameObject = TableName.valueOf(namespace, ori_tableName);
		boolean inMemory = false;
		if (this.configuration_memory == null) {
			if (schema.resident_memory) {
				inMemory = true;
			}
		}
		HBaseAdminUtil.createTable(admin, admin_bak, tableNameObject, CyrenoConstant.familyNames, schema.splitKeys,
				inMemory, schema.compress ? Compression.Algorithm.LZ4 : Compression.Algorithm.NONE);
	}

	@Override
	public void table_manage_create_split_index(String namespace, String tableName, String indexName,
			String child_name, CyrenoTableIndex schema_index) throws Exception {
		// The split index name is built the same way that table_split_index_exist and
		// table_manage_drop_split_index rebuild it, so all three must change together.
		String ori_tableName = "cyreno_index_" + tableName + "." + indexName + "_" + child_name;
		TableName tableNameObject = TableName.valueOf(namespace, ori_tableName);
		boolean inMemory = false;
		if (this.configuration_memory == null) {
			if (schema_index.schema.resident_memory) {
				inMemory = true;
			}
		}
		HBaseAdminUtil.createTable(admin, admin_bak, tableNameObject, CyrenoConstant.familyNames, null, inMemory,
				schema_index.schema.compress ? Compression.Algorithm.LZ4 : Compression.Algorithm.NONE);
	}

	@Override
	public void table_manage_drop_data(String namespace, String tableName) throws Exception {
		// The drop methods rebuild exactly the names that the matching create methods used.
		HBaseAdminUtil.deleteTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_data_"
				+ tableName));
	}

	@Override
	public void table_manage_drop_index(String namespace, String tableName, String indexName) throws Exception {
		HBaseAdminUtil.deleteTable(admin, admin_bak, TableName.valueOf(namespace, "cyreno_index_"
				+ tableName + "." + indexName));
	}

	@Override
	public void table_manage_drop_split_data(String namespace, String tableName, String child_name) throws Exception {
		String tableNameString = "cyreno_data_" + tableName + "_" + child_name;
		TableName tableNameObject = TableName.valueOf(namespace, tableNameString);
		HBaseAdminUtil.deleteTable(admin, admin_bak, tableNameObject);
	}

	@Override
	public void table_manage_drop_split_index(String namespace, String tableName, String indexName, String child_name)
			throws Exception {
		String tableNameString = "cyreno_index_" + tableName + "." + indexName + "_" + child_name;
		TableName tableNameObject = TableName.valueOf(namespace, tableNameString);
		HBaseAdminUtil.deleteTable(admin, admin_bak, tableNameObject);
	}

	@Override
	public void table_manage_alter_add_column(String namespace, String ori_tableName, List<CyrenoTableColumn> ztcList)
			throws Exception {

	}

	@Override
	public void table_manage_alter_drop_column(String namespace, String ori_tableName, List<String> columnList)
			throws Exception {

	}

	@Override
	public void table_manage_alter_compression(String namespace, String ori_tableName, boolean enable)
			throws Exception {
		// Switches every family in CyrenoConstant.familyNames between LZ4 and no compression on
		// the given raw table.
		HBaseAdminUtil.modifyColumn_compression(admin, admin_bak, TableName.valueOf(namespace, ori_tableName),
				CyrenoConstant.familyNames, enable ? Compression.Algorithm.LZ4 : Compression.Algorithm.NONE);
	}

	@Override
	public void table_manage_alter_in_memory(String namespace, String ori_tableName, boolean enable) throws Exception {
		// Sets or clears the in-memory flag on every family in CyrenoConstant.familyNames.
		HBaseAdminUtil.modifyColumn_in_memory(admin, admin_bak, TableName.valueOf(namespace, ori_tableName),
				CyrenoConstant.familyNames, enable);
	}

	/**
	 * Loads all metadata of a namespace into the caller's lists, in row-key order. Entry i of
	 * tableNameList, tableContentList and tableHashList belongs to one table, and the index and
	 * split lists are paired the same way.
	 */
	@Override
	public void meta_read(String namespace, List<String> tableNameList, List<String> tableContentList,
			List<HashObject> tableHashList, List<String> indexNameList, List<String> indexContentList,
			List<HashObject> indexHashList, List<String> splitNameList, List<HashObject> splitHashList)
			throws Exception {
		// Fresh handles are opened and put into the caches, replacing any handle cached before.
		HTable table_meta_data = (HTable)connection.getTable(TableName.valueOf(namespace, "cyreno_meta_data"));
		HTable table_meta_index = (HTable)connection.getTable(TableName.valueOf(namespace, "cyreno_meta_index"));
		table_meta_dataMap.put(namespace, table_meta_data);
		table_meta_indexMap.put(namespace, table_meta_index);
		// Only q, hi, hd and hc are fetched. A row missing hi or hd reaches Long.parseLong without
		// a value.
		Scan scan = new Scan();
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("q"));
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"));
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"));
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
		ResultScanner scanner = table_meta_data.getScanner(scan);
		while (true) {
			Result res = scanner.next();
			if (res == null) {
				break;
			}
			String row = ByteToObject.toString(res.getRow());
			String q = ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("q")));
			HashObject hashObject = new HashObject();
			hashObject.insert_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),
					ByteToObject.toBytes("hi"))));
			hashObject.delete_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),
					ByteToObject.toBytes("hd"))));
			hashObject.hash_code = res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
			tableNameList.add(row);
			tableContentList.add(q);
			tableHashList.add(hashObject);
		}
		scanner.close();
		{
			Scan indexScan = new Scan();
			indexScan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("q"));
			indexScan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"));
			indexScan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"));
			indexScan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
			ResultScanner indexScanner = table_meta_index.getScanner(indexScan);
			while (true) {
				Result indexRes = indexScanner.next();
				if (indexRes == null) {
					break;
				}
				String row = ByteToObject.toString(indexRes.getRow());
				String q = ByteToObject.toString(indexRes.getValue(ByteToObject.toBytes("f"),
						ByteToObject.toBytes("q")));
				HashObject hashObject = new HashObject();
				hashObject.insert_count = Long.parseLong(ByteToObject.toString(indexRes.getValue(ByteToObject.toBytes("f"),
						ByteToObject.toBytes("hi"))));
				hashObject.delete_count = Long.parseLong(ByteToObject.toString(indexRes.getValue(ByteToObject.toBytes("f"),
						ByteToObject.toBytes("hd"))));
				hashObject.hash_code = indexRes.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
				indexNameList.add(row);
				indexContentList.add(q);
				indexHashList.add(hashObject);
			}
			indexScanner.close();
		}
		// 拆分表部分的
		if (admin.tableExists(TableName.valueOf(namespace, "cyreno_meta_split")) == false) {
			return;
		} else {
			HTable table_meta_split = (HTable)connection.getTable(TableName
					.valueOf(namespace, "cyreno_meta_split"));
			// The split handle is cached only here and in Get_table_meta_split, and only after the
			// table is known to exist.
			table_meta_splitMap.put(namespace, table_meta_split);
			Scan splitScan = new Scan();
			splitScan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"));
			splitScan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"));
			splitScan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
			ResultScanner splitScanner = table_meta_split.getScanner(splitScan);
			while (true) {
				Result splitRes = splitScanner.next();
				if (splitRes == null) {
					break;
				}
				String row = ByteToObject.toString(splitRes.getRow());
				HashObject hashObject = new HashObject();
				hashObject.insert_count = Long.parseLong(ByteToObject.toString(splitRes.getValue(
						ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"))));
				hashObject.delete_count = Long.parseLong(ByteToObject.toString(splitRes.getValue(
						ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"))));
				hashObject.hash_code = splitRes.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
				splitNameList.add(row);
				splitHashList.add(hashObject);
			}
			splitScanner.close();
		}
	}

	@Override
	public int clear_table_split(String namespace, CyrenoTableSchema schema, List<String> query_monthList, ZKWrapper ZK)
			throws Exception {
		// Empties the month children of a split table. For each month it posts a removal record to
		// ZooKeeper, waits for the hash_tmp folders to drain, resets the hash nodes and split
		// metadata rows, then truncates the data and index tables. It returns the number of live
		// rows removed, taken from the stored counts.
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		Stat stat = new Stat();
		int count = 0;
		for (int index_split = 0; index_split < query_monthList.size(); index_split++) {
			String query_month = query_monthList.get(index_split);
			// Reads /cyreno/ns/<namespace>/hash_exist/<table>/<month>; a missing node makes
			// getData throw before anything is changed for that month.
			byte[] hash = ZK.getData(
					zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "/" + query_month,
					false, stat);
			HashObject hashObject = HashUtil.Parse(hash);
			// Live rows are inserts minus deletes; for example insert 120 and delete 20 give a
			// record with delete 100 and insert 0, and count grows by 100.
			hashObject.delete_count = hashObject.insert_count - hashObject.delete_count;
			hashObject.insert_count = 0;
			// count is an int and += narrows the long silently, so totals beyond Integer.MAX_VALUE
			// wrap around.
			count += hashObject.delete_count;
			// PERSISTENT_SEQUENTIAL makes ZooKeeper append a counter to "tmp-", so repeated calls
			// create separate nodes instead of colliding.
			ZK.create(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "/"
					+ query_month + "/" + "tmp-", hashObject.toBytes(), CreateMode.PERSISTENT_SEQUENTIAL);
			// The same record is posted for every index of the table, under the table.index
			// folder.
			for (CyrenoTableIndex schema_index : schema.Indexes) {
				String indexName = schema_index.index_name;
				ZK.create(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "."
						+ indexName + "/" + query_month + "/" + "tmp-", hashObject.toBytes(),
						CreateMode.PERSISTENT_SEQUENTIAL);
			}
		}
		{
			// Polls at most 15 times, sleeping one second before each check. It stops early once
			// every hash_tmp folder of every month and index has no children, then waits one more
			// second. If the folders never empty, it goes on after about 15 seconds anyway; if
			// they empty on the third check, the wait is about 4 seconds.
			int index_wait = 0;
			while (index_wait < 15) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				boolean hash_tmp_finish = true;
				for (int index_split = 0; index_split < query_monthList.size(); index_split++) {
					String query_month = query_monthList.get(index_split);
					List<String> children = ZK.getChildren(zkpath_namespace + "/hash_tmp"
							+ "/" + schema.table_name + "/" + query_month, false);
					if (children.size() > 0) {
						hash_tmp_finish = false;
					}
					for (CyrenoTableIndex schema_index : schema.Indexes) {
						String indexName = schema_index.index_name;
						children = ZK.getChildren(zkpath_namespace + "/hash_tmp" + "/"
								+ schema.table_name + "." + indexName + "/" + query_month, false);
						if (children.size() > 0) {
							hash_tmp_finish = false;
							// This break leaves only the index loop; the check below then leaves
							// the month loop too.
							break;
						}
					}
					if (hash_tmp_finish == false) {
						break;
					}
				}
				if (hash_tmp_finish == false) {
					++index_wait;
					continue;
				} else {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		for (int index_split = 0; index_split < query_monthList.size(); index_split++) {
			String query_month = query_monthList.get(index_split);
			// recursiveChildren is run on each table and index hash_tmp folder of every month once
			// the wait ends, whether or not the folders drained.
			ZKHelper.recursiveChildren(ZK, zkpath_namespace + "/hash_tmp" + "/" + schema.table_name
					+ "/" + query_month);
			for (CyrenoTableIndex schema_index : schema.Indexes) {
				String indexName = schema_index.index_name;
				ZKHelper.recursiveChildren(ZK, zkpath_namespace + "/hash_tmp" + "/"
						+ schema.table_name + "." + indexName + "/" + query_month);
			}
		}
		// One fresh HashObject is encoded once and reused for every month, index, hash node and
		// metadata row below.
		HashObject hashObject = new HashObject();
		byte[] hash = hashObject.toBytes();
		for (int index_split = 0; index_split < query_monthList.size(); index_split++) {
			String query_month = query_monthList.get(index_split);
			// Version -1 tells ZooKeeper to overwrite whatever version the node currently has.
			ZK.setData(zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "/"
					+ query_month, hash, -1);
			{
				HTable table_meta_split = Get_table_meta_split(namespace);
				// The metadata row key table + "_" + month is the same one
				// meta_query_update_split_data writes.
				Put put_table = new Put(ByteToObject.toBytes(schema.table_name + "_" + query_month));
				put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
						ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
				put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
						ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
				put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
						hashObject.hash_code);
				table_meta_split.put(put_table);
			}
			// Truncation of the month's data table comes after its hash node and metadata row are
			// reset.
			HBaseAdminUtil.clearTable(admin, admin_bak, TableName.valueOf(namespace,
					"cyreno_data_" + schema.table_name + "_" + query_month));
			for (CyrenoTableIndex schema_index : schema.Indexes) {
				String indexName = schema_index.index_name;
				ZK.setData(zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "."
						+ indexName + "/" + query_month, hash, -1);
				{
					HTable table_meta_split = Get_table_meta_split(namespace);
					Put put_index = new Put(ByteToObject.toBytes(schema.table_name + "."
							+ indexName + "_" + query_month));
					put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
							ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
					put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
							ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
					put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
							hashObject.hash_code);
					table_meta_split.put(put_index);
				}
				HBaseAdminUtil.clearTable(admin, admin_bak, TableName.valueOf(namespace,
						"cyreno_index_" + schema.table_name + "." + indexName + "_"
								+ query_month));
			}
		}
		return count;
	}

	/**
	 * 清空非拆分表
	 */
	@Override
	public int clear_table_not_split(String namespace, CyrenoTableSchema schema, ZKWrapper ZK) throws Exception {
		// Same protocol as clear_table_split, but with a single hash node per table or index and
		// no month level. No split metadata rows are written here.
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		Stat stat = new Stat();
		int count = 0;
		{
			byte[] hash = ZK.getData(
					zkpath_namespace + "/hash_exist" + "/" + schema.table_name, false, stat);
			HashObject hashObject = HashUtil.Parse(hash);
			hashObject.delete_count = hashObject.insert_count - hashObject.delete_count;
			hashObject.insert_count = 0;
			count += hashObject.delete_count;

			ZK.create(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "/" + "tmp-",
					hashObject.toBytes(), CreateMode.PERSISTENT_SEQUENTIAL);
			for (CyrenoTableIndex schema_index : schema.Indexes) {
				String indexName = schema_index.index_name;
				ZK.create(zkpath_namespace + "/hash_tmp" + "/" + schema.table_name + "."
						+ indexName + "/" + "tmp-", hashObject.toBytes(), CreateMode.PERSISTENT_SEQUENTIAL);
			}
		}
		{
			// The same 15-check, one-second polling applies here; it stops on the first non-empty
			// folder and waits one extra second when all are empty.
			int index_wait = 0;
			while (index_wait < 15) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				boolean hash_tmp_finish = true;
				{
					List<String> children = ZK.getChildren(zkpath_namespace + "/hash_tmp" + "/"
							+ schema.table_name, false);
					if (children.size() > 0) {
						hash_tmp_finish = false;
					}
					for (CyrenoTableIndex schema_index : schema.Indexes) {
						String indexName = schema_index.index_name;
						children = ZK.getChildren(zkpath_namespace + "/hash_tmp" + "/"
								+ schema.table_name + "." + indexName, false);
						if (children.size() > 0) {
							hash_tmp_finish = false;
							break;
						}
					}
				}
				if (hash_tmp_finish == false) {
					++index_wait;
					continue;
				} else {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		{
			ZKHelper.recursiveChildren(ZK, zkpath_namespace + "/hash_tmp" + "/" + schema.table_name);
			for (CyrenoTableIndex schema_index : schema.Indexes) {
				String indexName = schema_index.index_name;
				ZKHelper.recursiveChildren(ZK, zkpath_namespace + "/hash_tmp" + "/"
						+ schema.table_name + "." + indexName);
			}
		}

		{
			HashObject hashObject = new HashObject();
			byte[] hash = hashObject.toBytes();
			// The hash node is reset before the table is truncated; each index then gets the same
			// reset and truncation.
			ZK.setData(zkpath_namespace + "/hash_exist" + "/" + schema.table_name, hash, -1);
			HBaseAdminUtil.clearTable(admin, admin_bak, TableName.valueOf(namespace,
					"cyreno_data_" + schema.table_name));
			for (CyrenoTableIndex schema_index : schema.Indexes) {
				String indexName = schema_index.index_name;
				ZK.setData(zkpath_namespace + "/hash_exist" + "/" + schema.table_name + "."
						+ indexName, hash, -1);
				HBaseAdminUtil.clearTable(admin, admin_bak, TableName.valueOf(namespace,
						"cyreno_index_" + schema.table_name + "." + indexName));
			}
		}
		return count;
	}

	/**
	 * Marks every key of the criteria object as a column to fetch, since value filters and
	 * matching need those columns present in the scan.
	 */
	private static void generate_ScanColumns(CyrenoTableSchema schema, JSONObject Criteria,
			Map<String, Boolean> ScanColumnsMap) {
		Iterator<String> keyIter = Criteria.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			ScanColumnsMap.put(key, true);
		}
	}

	/**
	 * 扫描
	 * 
	 * @param QueryType
	 *            select、select_count、delete、update、export
	 * @param out
	 *            export时的输出流
	 */
	@Override
	public void scan(SchemaRepositoryContainer container, CyrenoTableSchema schema, SchemaWrapper schemaWrapper,
			JSONArray ReturnColumns, CyrenoCriteriaGroup group, String QueryType, JSONArray content,
			CyrenoQueryTmp zqt, ZipArchiveOutputStream out, AsyncJob job, boolean SortInDB, JSONArray OrderBy,
			long Limit_Skip, long Limit_Count, CyrenoQueryResult result, JSONObject Set) throws Exception {
		// ScanColumnsMap collects the non-key column names that the scan must fetch. The criteria
		// columns and those named by scObject always go in, and the query type adds more below.
		Map<String, Boolean> ScanColumnsMap = new HashMap<String, Boolean>();
		generate_ScanColumns(schema, group.otherCriteria, ScanColumnsMap);
		if (group.scObject != null) {
			group.scObject.generate_ScanColumns(ScanColumnsMap);
		}
		// Only a select or export with SortInDB and a first OrderBy entry whose Asc is false turns
		// this off and selects a reversed scan.
		boolean SortAsc = true;
		// A delete needs each index key column so batch_process can rebuild every index row key
		// from the scanned row.
		if (QueryType.equals("delete")) {
			for (CyrenoTableIndex index_schama : schema.Indexes) {
				for (String keyItem : index_schama.Key) {
					ScanColumnsMap.put(keyItem, true);
				}
			}
		} else if (QueryType.equals("update")) {
			// If Set changes any index key column, every non-key column is read so the new rows
			// can be written whole. Otherwise only the index key columns are added to the criteria
			// columns.
			boolean update_index = false;
			for (CyrenoTableIndex index_schama : schema.Indexes) {
				for (String keyItem : index_schama.Key) {
					if (Set.containsKey(keyItem)) {
						update_index = true;
						break;
					}
				}
				if (update_index) {
					break;
				}
			}
			if (update_index) {
				for (int i = 0; i < schema.OtherColumn.length; i++) {
					String column_name = schema.OtherColumn[i];
					ScanColumnsMap.put(column_name, true);
				}
			} else {
				for (CyrenoTableIndex index_schama : schema.Indexes) {
					for (String keyItem : index_schama.Key) {
						ScanColumnsMap.put(keyItem, true);
					}
				}
			}
		} else if (QueryType.equals("select") || QueryType.equals("export")) {
			// A null ReturnColumns means every column in schema.ColumnMap.
			if (ReturnColumns == null) {
				ReturnColumns = new JSONArray();
				Iterator<String> keyIter = schema.ColumnMap.keySet().iterator();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					ReturnColumns.add(key);
				}
			}
			String[] keysInner;
			// index_index -1 means the data table is scanned; otherwise it is a position in
			// schema.Indexes. The scanned table's key columns are not fetched as qualifiers
			// because they live in the row key, which Convert receives.
			if (group.index_index == -1) {
				keysInner = schema.Key;
			} else {
				keysInner = schema.Indexes.get(group.index_index).Key;
			}
			for (int index_rcs = 0; index_rcs < ReturnColumns.size(); index_rcs++) {
				String key = (String)ReturnColumns.get(index_rcs);
				boolean key_exist = false;
				for (String keyInner : keysInner) {
					if (keyInner.equals(key)) {
						key_exist = true;
						break;
					}
				}
				if (key_exist == false) {
					ScanColumnsMap.put(key, true);
				}
			}
			// When sorting happens outside the database, each OrderBy column must be fetched so
			// the rows can be ordered later.
			if (SortInDB == false && OrderBy != null && OrderBy.size() > 0) {
				for (int i = 0; i < OrderBy.size(); i++) {
					JSONObject item = (JSONObject)OrderBy.get(i);
					String key = (String)item.get("Column");
					boolean key_exist = false;
					for (String keyInner : keysInner) {
						if (keyInner.equals(key)) {
							key_exist = true;
							break;
						}
					}
					if (key_exist == false) {
						ScanColumnsMap.put(key, true);
					}
				}
			}
			// Only the first OrderBy entry sets the direction. A missing Asc value unboxes null
			// and throws NullPointerException.
			if (SortInDB && OrderBy != null && OrderBy.size() > 0) {
				JSONObject item = (JSONObject)OrderBy.get(0);
				SortAsc = (Boolean)item.get("Asc");
			}
		}
		Scan scan = new Scan();
		// f:v is always read: inserts write "1" there and the UsePutV deletes write "0", and
		// HTableUtil.valid receives the cells.
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));
		// A null table_type, index_data and split_ types fetch only the marked OtherColumn
		// entries, all_column fetches every column, and any other type fetches v alone.
		if (schema.table_type == null) {
			for (int i = 0; i < schema.OtherColumn.length; i++) {
				String column_name = schema.OtherColumn[i];
				if (ScanColumnsMap.containsKey(column_name) == false) {
					continue;
				}
				scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name));
			}
		} else if (schema.table_type.equals("index_data") || schema.table_type.startsWith("split_")) {
			for (int i = 0; i < schema.OtherColumn.length; i++) {
				String column_name = schema.OtherColumn[i];
				if (ScanColumnsMap.containsKey(column_name) == false) {
					continue;
				}
				scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name));
			}

		} else if (schema.table_type.equals("all_column")) {
			String[] Columns = schema.ColumnMap.keySet().toArray(new String[0]);
			for (int ii = 0; ii < Columns.length; ii++) {
				String column_name = Columns[ii];
				scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name));
			}
		}
		// In a reversed scan HBase starts at the larger key, so bytes_lt of the first item is the
		// start row and bytes_gt the stop row. Only that first item bounds the scan, and
		// rangeList_new is not applied.
		if (SortAsc == false) {
			scan.setReversed(true);
			scan.setStartRow(group.itemListOfGroup.get(0).bytes_lt);
			scan.setStopRow(group.itemListOfGroup.get(0).bytes_gt);
			if (group.valueFilterList.size() > 0) {
				FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
				for (Filter filter : group.valueFilterList) {
					filterList.addFilter(filter);
				}
				scan.setFilter(filterList);
			}
		} else {
			// Ascending scans restrict rows with MultiRowRangeFilter. MUST_PASS_ALL means a row
			// must fall in a range and pass every value filter.
			Filter rowFilter = new MultiRowRangeFilter(group.rangeList_new);
			if (group.valueFilterList.size() > 0) {
				FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
				filterList.addFilter(rowFilter);
				for (Filter filter : group.valueFilterList) {
					filterList.addFilter(filter);
				}
				scan.setFilter(filterList);
			} else {
				scan.setFilter(rowFilter);
			}
		}
		ITableWrapper tableWrapper;
		if (group.index_index == -1) {
			tableWrapper = schemaWrapper.dataWrapper;
		} else {
			tableWrapper = schemaWrapper.indexWrapperList.get(group.index_index);
		}
		// Both wrapper kinds are cast to TableWrapper_HBase, so this class expects wrappers made
		// by generateTableWrapper.
		ResultScanner scanner = ((TableWrapper_HBase)tableWrapper).htable.getScanner(scan);
		JSONArray contentInner = new JSONArray();
		try {
			while (true) {
				Result res = scanner.next();
				if (res == null) {
					break;
				}
				// Rows that fail the validity check are skipped before any counting, so they use
				// up neither the skip nor the count budget.
				if (HTableUtil.valid(schema, res.listCells()) == true) {
					JSONObject resultObject = null;
					// With scObject set, the row is converted early so it can be matched, and the
					// converted object is reused below rather than converted again.
					if (group.scObject != null) {
						if (group.index_index == -1) {
							resultObject = HTableUtil.Convert(schema, res.getRow(), res.listCells());
						} else {
							CyrenoTableIndex schema_index = schema.Indexes.get(group.index_index);
							resultObject = HTableUtil.Convert_index_data(schema, schema_index, res.getRow(),
									res.listCells());
						}
						if (group.scObject.match(resultObject) == false) {
							continue;
						}
					}
					// scanned_count lives in zqt and keeps growing across calls. Progress goes to
					// job in steps of AsyncUtil.count_wait, and the remainder is sent after the
					// loop.
					zqt.scanned_count++;
					++zqt.count_wait_tmp;
					if (zqt.count_wait_tmp >= AsyncUtil.count_wait) {
						job.Add(zqt.count_wait_tmp);
						zqt.count_wait_tmp = 0;
					}
					// The output window is (Limit_Skip, Limit_Skip + Limit_Count]. With skip 10
					// and count 5, matched rows 11 to 15 are output, and row 16 sets
					// scanned_finish and ends the scan.
					if ((zqt.scanned_count > Limit_Skip) && (zqt.scanned_count <= Limit_Skip + Limit_Count)) {
						++result.count;
						// select_count only raises result.count; the row is never converted or
						// kept.
						if (QueryType.equals("select_count") == false) {
							if (resultObject == null) {
								if (group.index_index == -1) {
									resultObject = HTableUtil.Convert(schema, res.getRow(), res.listCells());
								} else {
									CyrenoTableIndex schema_index = schema.Indexes.get(group.index_index);
									resultObject = HTableUtil.Convert_index_data(schema, schema_index,
											res.getRow(), res.listCells());
								}
							}
							// A select streams to job.brs when one is attached and otherwise
							// appends to content. Every other type buffers rows in contentInner.
							if (QueryType.equals("select")) {
								if (job.brs != null) {
									job.brs.TryPush(resultObject);
								} else {
									content.add(resultObject);
								}
							} else {
								contentInner.add(resultObject);
							}
						}
						// Deletes are flushed every CyrenoConstant.query_group_size rows. Updates
						// are not flushed here and stay buffered until the scan ends.
						if (QueryType.equals("delete")) {
							if (contentInner.size() >= CyrenoConstant.query_group_size) {
								batch_process(schema, schemaWrapper, QueryType, contentInner, Set, false);
								contentInner.clear();
							}
						}
						// Every CyrenoConstant.export_batch_size rows become one zip entry. Its
						// name is zip_index formatted by zqt.df plus ".json", and zip_index rises
						// by one per entry.
						if (QueryType.equals("export")) {
							if (contentInner.size() >= CyrenoConstant.export_batch_size) {
								out.putArchiveEntry(new ZipArchiveEntry(zqt.df.format(zqt.zip_index++) + ".json"));
								byte[] bytes = JSON.toJSONString(contentInner, SerializerFeature.WriteMapNullValue)
										.getBytes("UTF-8");
								out.write(bytes);
								out.closeArchiveEntry();
								contentInner.clear();
							}
						}
					} else if (zqt.scanned_count > Limit_Skip + Limit_Count) {
						zqt.scanned_finish = true;
						break;
					}
				}
			}
			scanner.close();
		} catch (Exception e) {
			LogUtil.warn(e);
			try {
				scanner.close();
			} catch (Exception e1) {
				;
			}
			if (e instanceof NullPointerException) {

			} else {
				throw e;
			}
		}
		// Sends the leftover progress count below AsyncUtil.count_wait so job totals match
		// scanned_count.
		if (zqt.count_wait_tmp > 0) {
			job.Add(zqt.count_wait_tmp);
			zqt.count_wait_tmp = 0;
		}
		// Whatever is still buffered is written here; for updates this is the whole matched set.
		if (QueryType.equals("delete") || QueryType.equals("update")) {
			if (contentInner.size() > 0) {
				batch_process(schema, schemaWrapper, QueryType, contentInner, Set, false);
				contentInner.clear();
			}
		}
		// The last partial batch becomes one more zip entry, so an export of 0 rows adds no entry.
		if (QueryType.equals("export")) {
			if (contentInner.size() > 0) {
				out.putArchiveEntry(new ZipArchiveEntry(zqt.df.format(zqt.zip_index++) + ".json"));
				byte[] bytes = JSON.toJSONString(contentInner, SerializerFeature.WriteMapNullValue).getBytes("UTF-8");
				out.write(bytes);
				out.closeArchiveEntry();
				contentInner.clear();
			}
		}
	}

	@Override
	public void batch_process(CyrenoTableSchema schema, SchemaWrapper wrapper, String QueryType,
			JSONArray InsertObjects, JSONObject Set, boolean is_put) throws Exception {
		// Only insert, delete and update write anything; other types and an empty batch return at
		// once.
		if ((QueryType.equals("insert") || QueryType.equals("delete") || QueryType
				.equals("update"))) {
			;
		} else {
			return;
		}
		if (InsertObjects.size() == 0) {
			return;
		}
		Map<String, byte[]> columnBytesMap_new = new HashMap<String, byte[]>();
		// The Set values are encoded once and reused for every object in the batch. Only non-key
		// columns are taken from Set here.
		if (QueryType.equals("update")) {
			for (int i = 0; i < schema.OtherColumn.length; i++) {
				String column_name = schema.OtherColumn[i];
				CyrenoTableColumn column = schema.ColumnMap.get(column_name);
				if (Set.containsKey(column_name)) {
					Object columnObject = Set.get(column_name);
					byte[] column_bytes = HTableUtil.GenerateBytes(column, columnObject);
					columnBytesMap_new.put(column_name, column_bytes);
				}
			}
		}
		List<Delete> batch_delete = new ArrayList<Delete>();
		List<Put> batch_delete_UsePutV = new ArrayList<Put>();
		List<Put> batch_insert = new ArrayList<Put>();
		List<List<Delete>> index_deleteListList = new ArrayList<List<Delete>>();
		List<List<Put>> index_deleteListList_UsePutV = new ArrayList<List<Put>>();
		List<List<Put>> index_insertListList = new ArrayList<List<Put>>();
		// Each object's columns are encoded by the schema types. Columns missing from the object
		// are left out of the map, so they are neither used in keys nor written.
		for (int index_object = 0; index_object < InsertObjects.size(); index_object++) {
			JSONObject InsertObject = (JSONObject)InsertObjects.get(index_object);
			Map<String, byte[]> columnBytesMap = new HashMap<String, byte[]>();
			Iterator<String> iter = schema.ColumnMap.keySet().iterator();
			while (iter.hasNext()) {
				String column_name = iter.next();
				CyrenoTableColumn column = schema.ColumnMap.get(column_name);
				if (InsertObject.containsKey(column_name)) {
					Object columnObject = InsertObject.get(column_name);
					byte[] column_bytes = HTableUtil.GenerateBytes(column, columnObject);
					columnBytesMap.put(column_name, column_bytes);
				}
			}
			Map<String, byte[]> columnBytesMap_tmp;
			if (QueryType.equals("update")) {
				columnBytesMap_tmp = new HashMap<String, byte[]>();
				columnBytesMap_tmp.putAll(columnBytesMap);
				// The merged map is the scanned row's values with every column set in Set
				// replaced, so both the new key and the rewritten values come from it.
				Iterator<String> keyIter = columnBytesMap_new.keySet().iterator();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					columnBytesMap_tmp.remove(key);
					columnBytesMap_tmp.put(key, columnBytesMap_new.get(key));
				}
			} else {
				columnBytesMap_tmp = columnBytesMap;
			}
			// Entry i of the three index lists holds the mutations for schema.Indexes.get(i).
			for (int i = 0; i < schema.Indexes.size(); i++) {
				index_deleteListList.add(new ArrayList<Delete>());
				index_deleteListList_UsePutV.add(new ArrayList<Put>());
				index_insertListList.add(new ArrayList<Put>());
			}
			// The old key comes from the object's own values and the new key from the merged map.
			// For insert and delete both maps are the same, so the keys match.
			byte[] row_key_bytes = HTableUtil.BuildKey(schema.ColumnMap, schema.Key, columnBytesMap);
			byte[] row_key_bytes_new = HTableUtil.BuildKey(schema.ColumnMap, schema.Key, columnBytesMap_tmp);
			if (QueryType.equals("delete")) {
				if (schema.delete_UsePutV) {
					batch_delete_UsePutV.add(build_data_delete_UsePutV(schema, row_key_bytes));
				} else {
					Delete delete = new Delete(row_key_bytes);
					delete.addFamily(ByteToObject.toBytes("f"));
					batch_delete.add(delete);
				}
			} else if (QueryType.equals("insert")) {
				batch_insert.add(build_data_insert(schema, row_key_bytes, columnBytesMap_tmp, false));
			} else if (QueryType.equals("update")) {
				// An update that keeps the key is one put marked with u. A changed key, for
				// example a key column going from 5 to 6, deletes row 5 and inserts row 6.
				int compare = Bytes.compareTo(row_key_bytes, row_key_bytes_new);
				if (compare == 0) {
					batch_insert.add(build_data_insert(schema, row_key_bytes_new, columnBytesMap_tmp, true));
				} else {
					if (schema.delete_UsePutV) {
						batch_delete_UsePutV.add(build_data_delete_UsePutV(schema, row_key_bytes));
					} else {
						Delete delete = new Delete(row_key_bytes);
						delete.addFamily(ByteToObject.toBytes("f"));
						batch_delete.add(delete);
					}
					batch_insert.add(build_data_insert(schema, row_key_bytes_new, columnBytesMap_tmp, false));
				}
			}
			for (int i = 0; i < schema.Indexes.size(); i++) {
				CyrenoTableIndex index = schema.Indexes.get(i);
				List<Delete> index_deleteList = index_deleteListList.get(i);
				List<Put> index_deleteList_UsePutV = index_deleteListList_UsePutV.get(i);
				List<Put> index_insertList = index_insertListList.get(i);
				byte[] index_row_bytes;
				// With a null table_type the index row key is the index key bytes followed by the
				// data row key, so [A] plus [K] gives [A K] and equal index values stay separate
				// rows. Other types use the index key alone.
				if (schema.table_type == null) {
					byte[] row_key_bytes_index = HTableUtil.BuildKey(schema.ColumnMap, index.Key, columnBytesMap);
					index_row_bytes = new byte[row_key_bytes_index.length + row_key_bytes.length];
					System.arraycopy(row_key_bytes_index, 0, index_row_bytes, 0, row_key_bytes_index.length);
					System.arraycopy(row_key_bytes, 0, index_row_bytes, row_key_bytes_index.length,
							row_key_bytes.length);
				} else {
					index_row_bytes = HTableUtil.BuildKey(schema.ColumnMap, index.Key, columnBytesMap);
				}
				if (QueryType.equals("delete")) {
					if (schema.delete_UsePutV) {
						index_deleteList_UsePutV.add(build_index_delete_UsePutV(schema, index, index_row_bytes));
					} else {
						Delete delete_index = new Delete(index_row_bytes);
						delete_index.addFamily(ByteToObject.toBytes("f"));
						index_deleteList.add(delete_index);
					}
				} else if (QueryType.equals("insert")) {
					index_insertList.add(build_index_insert(schema, index, index_row_bytes, columnBytesMap_tmp, false));
				} else if (QueryType.equals("update")) {
					// The new index key is built from the merged values the same way, so a change
					// to an index key column moves the entry to a new row.
					byte[] index_row_bytes_new;
					if (schema.table_type == null) {
						byte[] row_key_bytes_index = HTableUtil.BuildKey(schema.ColumnMap, index.Key,
								columnBytesMap_tmp);
						index_row_bytes_new = new byte[row_key_bytes_index.length + row_key_bytes_new.length];
						System.arraycopy(row_key_bytes_index, 0, index_row_bytes_new, 0,
								row_key_bytes_index.length);
						System.arraycopy(row_key_bytes_new, 0, index_row_bytes_new, row_key_bytes_index.length,
								row_key_bytes_new.length);
					} else {
						index_row_bytes_new = HTableUtil.BuildKey(schema.ColumnMap, index.Key, columnBytesMap_tmp);
					}
					int compare = Bytes.compareTo(index_row_bytes, index_row_bytes_new);
					if (compare == 0) {
						index_insertList.add(build_index_insert(schema, index, index_row_bytes_new, columnBytesMap_tmp,
								true));
					} else {
						if (schema.delete_UsePutV) {
							index_deleteList_UsePutV.add(build_index_delete_UsePutV(schema, index, index_row_bytes));
						} else {
							Delete delete_index = new Delete(index_row_bytes);
							delete_index.addFamily(ByteToObject.toBytes("f"));
							index_deleteList.add(delete_index);
						}
						index_insertList.add(build_index_insert(schema, index, index_row_bytes_new, columnBytesMap_tmp,
								false));
					}
				}
			}
		}
		// Writes go out in a fixed order: data deletes, data puts, index deletes, index puts. A
		// put whose key equals another object's old key is therefore sent after that delete. With
		// disable_AutoFlush each step is flushed at once.
		if (schema.delete_UsePutV) {
			if (batch_delete_UsePutV.size() > 0) {
				((TableWrapper_HBase)wrapper.dataWrapper).htable.put(batch_delete_UsePutV);
				if (CyrenoConstant.disable_AutoFlush) {
					((TableWrapper_HBase)wrapper.dataWrapper).htable.flushCommits();
				}
			}
		} else {
			if (batch_delete.size() > 0) {
				((TableWrapper_HBase)wrapper.dataWrapper).htable.delete(batch_delete);
				if (CyrenoConstant.disable_AutoFlush) {
					((TableWrapper_HBase)wrapper.dataWrapper).htable.flushCommits();
				}
			}
		}
		if (batch_insert.size() > 0) {
			((TableWrapper_HBase)wrapper.dataWrapper).htable.put(batch_insert);
			if (CyrenoConstant.disable_AutoFlush) {
				((TableWrapper_HBase)wrapper.dataWrapper).htable.flushCommits();
			}
		}
		if (schema.delete_UsePutV) {
			for (int i = 0; i < schema.Indexes.size(); i++) {
				ITableWrapper indexTable = wrapper.indexWrapperList.get(i);
				List<Put> index_deleteList_UsePutV = index_deleteListList_UsePutV.get(i);
				if (index_deleteList_UsePutV.size() > 0) {
					((TableWrapper_HBase)indexTable).htable.put(index_deleteList_UsePutV);
					if (CyrenoConstant.disable_AutoFlush) {
						((TableWrapper_HBase)indexTable).htable.flushCommits();
					}
				}
			}
		} else {
			for (int i = 0; i < schema.Indexes.size(); i++) {
				ITableWrapper indexTable = wrapper.indexWrapperList.get(i);
				List<Delete> index_deleteList = index_deleteListList.get(i);
				if (index_deleteList.size() > 0) {
					((TableWrapper_HBase)indexTable).htable.delete(index_deleteList);
					if (CyrenoConstant.disable_AutoFlush) {
						((TableWrapper_HBase)indexTable).htable.flushCommits();
					}
				}
			}
		}
		for (int i = 0; i < schema.Indexes.size(); i++) {
			ITableWrapper indexTable = wrapper.indexWrapperList.get(i);
			List<Put> index_insertList = index_insertListList.get(i);
			if (index_insertList.size() > 0) {
				((TableWrapper_HBase)indexTable).htable.put(index_insertList);
				if (CyrenoConstant.disable_AutoFlush) {
					((TableWrapper_HBase)indexTable).htable.flushCommits();
				}
			}
		}
	}

	/**
	 * A logical delete: v becomes "0" and each stored column is overwritten with a null value, so
	 * scans and batch_get see the row as not valid. The column set follows table_type as in scan.
	 */
	private static Put build_data_delete_UsePutV(CyrenoTableSchema schema, byte[] row_key_bytes) {
		Put delete_UsePutV;
		{
			delete_UsePutV = new Put(row_key_bytes);
			delete_UsePutV
					.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"), ByteToObject.toBytes("0"));
			if (schema.table_type == null) {
				for (int i = 0; i < schema.OtherColumn.length; i++) {
					String column_name = schema.OtherColumn[i];
					delete_UsePutV.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name), null);
				}
			} else if (schema.table_type.equals("index_data")
					|| schema.table_type.startsWith("split_")) {
				for (int i = 0; i < schema.OtherColumn.length; i++) {
					String column_name = schema.OtherColumn[i];
					delete_UsePutV.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name), null);
				}

			} else if (schema.table_type.equals("all_column")) {
				String[] Columns = schema.ColumnMap.keySet().toArray(new String[0]);
				for (int ii = 0; ii < Columns.length; ii++) {
					String column_name = Columns[ii];
					delete_UsePutV.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name), null);
				}

			}
		}
		return delete_UsePutV;
	}

	/**
	 * Writes v = "1", plus u = "1" when the key is unchanged by an update. Only columns present in
	 * the map are written, so absent columns keep their stored values.
	 */
	private static Put build_data_insert(CyrenoTableSchema schema, byte[] row_key_bytes_new,
			Map<String, byte[]> columnBytesMap_tmp, boolean is_update) {
		Put put;
		{
			put = new Put(row_key_bytes_new);
			if (is_update) {
				put.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("u"), ByteToObject.toBytes("1"));
			}
			put.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"), ByteToObject.toBytes("1"));
			if (schema.table_type == null) {
				for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
					String column_name = schema.OtherColumn[ii];
					CyrenoTableColumn column_def = schema.ColumnMap.get(column_name);
					if (columnBytesMap_tmp.containsKey(column_name)) {
						byte[] column_bytes = columnBytesMap_tmp.get(column_name);
						// An empty STRING or COMPRESSSTRING value is stored as one zero byte
						// instead of zero length; null bytes are passed through unchanged.
						if ((column_def.Type == CyrenoTableColumnEnum.STRING || column_def.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
								&& column_bytes != null && column_bytes.length == 0) {
							byte[] column_bytesInner = new byte[1];
							column_bytesInner[0] = 0;
							column_bytes = column_bytesInner;
						}
						put.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name),
								column_bytes);
					}
				}
			} else if (schema.table_type.equals("index_data")
					|| schema.table_type.startsWith("split_")) {
				for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
					String column_name = schema.OtherColumn[ii];
					CyrenoTableColumn column_def = schema.ColumnMap.get(column_name);
					if (columnBytesMap_tmp.containsKey(column_name)) {
						byte[] column_bytes = columnBytesMap_tmp.get(column_name);
						if ((column_def.Type == CyrenoTableColumnEnum.STRING || column_def.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
								&& column_bytes != null && column_bytes.length == 0) {
							byte[] column_bytesInner = new byte[1];
							column_bytesInner[0] = 0;
							column_bytes = column_bytesInner;
						}
						put.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name),
								column_bytes);
					}
				}

			} else if (schema.table_type.equals("all_column")) {
				// all_column tables write every column they have, key columns included, not only
				// OtherColumn.
				String[] Columns = schema.ColumnMap.keySet().toArray(new String[0]);
				for (int ii = 0; ii < Columns.length; ii++) {
					String column_name = Columns[ii];
					CyrenoTableColumn column_def = schema.ColumnMap.get(column_name);
					if (columnBytesMap_tmp.containsKey(column_name)) {
						byte[] column_bytes = columnBytesMap_tmp.get(column_name);
						if ((column_def.Type == CyrenoTableColumnEnum.STRING || column_def.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
								&& column_bytes != null && column_bytes.length == 0) {
							byte[] column_bytesInner = new byte[1];
							column_bytesInner[0] = 0;
							column_bytes = column_bytesInner;
						}
						put.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name),
								column_bytes);
					}
				}

			}
		}
		return put;
	}

	/**
	 * With a null table_type only v is reset, since those index rows hold no other columns.
	 * index_data and split_ types null the non-key columns, and all_column nulls every column.
	 */
	private static Put build_index_delete_UsePutV(CyrenoTableSchema schema, CyrenoTableIndex index,
			byte[] index_row_bytes) {
		Put delete_UsePutV;
		{
			delete_UsePutV = new Put(index_row_bytes);
			delete_UsePutV
					.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"), ByteToObject.toBytes("0"));
			if (schema.table_type == null) {
			} else if (schema.table_type.equals("index_data")
					|| schema.table_type.startsWith("split_")) {
				for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
					String column_name = schema.OtherColumn[ii];
					// Columns in this index's KeyMap are skipped because they are part of the
					// index row key.
					if (index.KeyMap.containsKey(column_name) == false) {
						delete_UsePutV
								.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name), null);
					}
				}

			} else if (schema.table_type.equals("all_column")) {
				String[] Columns = schema.ColumnMap.keySet().toArray(new String[0]);
				for (int ii = 0; ii < Columns.length; ii++) {
					String column_name = Columns[ii];
					delete_UsePutV.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name), null);
				}

			}
		}
		return delete_UsePutV;
	}

	/**
	 * Index rows of a null table_type get only v (and u); other types copy the values as
	 * build_data_insert does, minus this index's key columns for index_data and split_.
	 */
	private static Put build_index_insert(CyrenoTableSchema schema, CyrenoTableIndex index,
			byte[] index_row_bytes_new, Map<String, byte[]> columnBytesMap_tmp, boolean is_update) {
		Put put_index;
		{
			put_index = new Put(index_row_bytes_new);
			if (is_update) {
				put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("u"), ByteToObject.toBytes("1"));
			}
			put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"), ByteToObject.toBytes("1"));
			if (schema.table_type == null) {

			} else if (schema.table_type.equals("index_data")
					|| schema.table_type.startsWith("split_")) {
				for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
					String column_name = schema.OtherColumn[ii];
					CyrenoTableColumn column_def = schema.ColumnMap.get(column_name);
					if (index.KeyMap.containsKey(column_name) == false) {
						if (columnBytesMap_tmp.containsKey(column_name)) {
							byte[] column_bytes = columnBytesMap_tmp.get(column_name);
							if ((column_def.Type == CyrenoTableColumnEnum.STRING || column_def.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
									&& column_bytes != null && column_bytes.length == 0) {
								byte[] column_bytesInner = new byte[1];
								column_bytesInner[0] = 0;
								column_bytes = column_bytesInner;
							}
							put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name),
									column_bytes);
						}
					}
				}

			} else if (schema.table_type.equals("all_column")) {
				String[] Columns = schema.ColumnMap.keySet().toArray(new String[0]);
				for (int ii = 0; ii < Columns.length; ii++) {
					String column_name = Columns[ii];
					CyrenoTableColumn column_def = schema.ColumnMap.get(column_name);
					if (columnBytesMap_tmp.containsKey(column_name)) {
						byte[] column_bytes = columnBytesMap_tmp.get(column_name);
						if ((column_def.Type == CyrenoTableColumnEnum.STRING || column_def.Type == CyrenoTableColumnEnum.COMPRESSSTRING)
								&& column_bytes != null && column_bytes.length == 0) {
							byte[] column_bytesInner = new byte[1];
							column_bytesInner[0] = 0;
							column_bytes = column_bytesInner;
						}
						put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name),
								column_bytes);
					}
				}

			}
		}
		return put_index;
	}

	/**
	 * 根据InsertObjects的主键生成get请求，在上下文中做过滤
	 * 
	 * @return 真实不重复的InsertObjects
	 */
	@Override
	public JSONArray batch_get(CyrenoTableSchema schema, ITableWrapper table_wrapper, JSONArray InsertObjects,
			JSONArray content, Map<String, Boolean> ReturnColumnsMap) throws Exception {
		// Fetches the row for each object's key, appends every existing valid row to content, and
		// returns only the objects whose key was not found. An object whose row holds v = "0"
		// therefore counts as absent.
		byte[][] row_bytes_array = new byte[InsertObjects.size()][];
		List<Get> batch = new ArrayList<Get>();
		for (int i = 0; i < InsertObjects.size(); i++) {
			JSONObject InsertObject = (JSONObject)InsertObjects.get(i);
			byte[] row_bytes = HTableUtil.BuildKey(schema, InsertObject);
			row_bytes_array[i] = row_bytes;
			Get get = new Get(row_bytes);
			get.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));
			// Only the non-key columns in ReturnColumnsMap are fetched with v, so the rows added
			// to content carry just those columns and the key.
			for (String column_name : schema.OtherColumn) {
				if (ReturnColumnsMap.containsKey(column_name) == false) {
					continue;
				}
				get.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name));
			}
			batch.add(get);
		}
		List<byte[]> exist_row_bytesList = new ArrayList<byte[]>();
		// The batch get returns one Result per Get in order. A missing row gives a Result whose
		// getRow is null, and that case is skipped.
		Result[] results = ((TableWrapper_HBase)table_wrapper).htable.get(batch);
		for (Result res : results) {
			if (res != null && res.getRow() != null && HTableUtil.valid(schema, res.listCells()) == true) {
				exist_row_bytesList.add(res.getRow());
				content.add(HTableUtil.Convert(schema, res.getRow(), res.listCells()));
			}
		}
		JSONArray InsertObjects_real = new JSONArray();
		for (int i = 0; i < InsertObjects.size(); i++) {
			JSONObject InsertObject = (JSONObject)InsertObjects.get(i);
			byte[] row_bytes = row_bytes_array[i];
			boolean exist = false;
			// A linear search over the found keys. Two input objects with the same missing key are
			// both returned, and both are dropped if the key exists.
			for (byte[] exist_row_bytes : exist_row_bytesList) {
				if (Bytes.compareTo(exist_row_bytes, row_bytes) == 0) {
					exist = true;
					break;
				}
			}
			if (exist == false) {
				InsertObjects_real.add(InsertObject);
			}
		}
		return InsertObjects_real;
	}

	@Override
	public ITableWrapper generateTableWrapper(String namespace, String ori_tableName, int exist_count)
			throws Exception {
		// Builds the table name from the raw name and passes exist_count unchanged to
		// ConnectionWrapper.getTable.
		TableName tableNameObject = TableName.valueOf(namespace, ori_tableName);
		return ConnectionWrapper.getTable(exist_count, tableNameObject);
	}
}
