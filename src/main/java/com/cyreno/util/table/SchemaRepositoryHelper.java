/*
 * Connects the chosen database and a ZooKeeper client, seeds the /cyreno tree from database
 * metadata once per cluster, and then loads it into per-namespace SchemaRepository objects held by
 * the shared SchemaRepositoryContainer. Initialize must run first because it sets the container's
 * ZK client and repository map, which ReadMeta and ReadMetaNamespace read. InitializeNamespace
 * writes each namespace's nodes under a write lock on metalock. ReadMetaNamespace reads them under
 * a read lock on the same node unless without_lock is set. Reloads are gated by ZooKeeper data
 * versions: the tablelocks node's version for the whole namespace, and each tablelocks child's
 * version for one table.
 */
package com.cyreno.util.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.util.Configuration_MySQL;
import com.cyreno.database.util.DatabaseImpl_HBase;
import com.cyreno.database.util.DatabaseImpl_Mix;
import com.cyreno.database.util.DatabaseImpl_MySQL;
import com.cyreno.database.util.IDatabase;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.zk.ZKHelper;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.MyException;
import org.cyreno.util.json.FastJsonReaderUtil;
import org.cyreno.util.log.LogUtil;

/**
 * Builds and refreshes SchemaRepository contents from the ZooKeeper tree under /cyreno. full_name
 * labels the lock nodes and observer entries this instance creates.
 */
public class SchemaRepositoryHelper {
  /**
   * Also prefixes log lines and ends each observer node's data.
   */
  String full_name;
  
  public SchemaRepositoryHelper(String full_name) {
    this.full_name = full_name;
  }
  
  /**
   * Starts the database for the given type, then makes sure exactly one process copies metadata
   * from the database into ZooKeeper. Every other process waits until /cyreno/initend exists.
   */
  public void Initialize(SchemaRepositoryContainer container, String database_type, Configuration configuration, Configuration configuration_bak, Configuration_MySQL configuration_MySQL, boolean print, boolean observer) throws Exception {
    // 解析zookeeper_connectionAddress zookeeper_sessionTimeout
    String zookeeper_connectionAddress = null;
    int zookeeper_sessionTimeout = 30000;
    // Each branch reads the ZooKeeper address and timeout from its own configuration and starts
    // the database before any ZooKeeper work. For HBase and Mix the timeout falls back to 30000 ms
    // when zookeeper.session.timeout is unset, and an unknown type throws before anything is
    // started.
    if(database_type.equals("HBase")) {
      zookeeper_connectionAddress = configuration.get("hbase.zookeeper.quorum");
      zookeeper_sessionTimeout = configuration.getInt("zookeeper.session.timeout", 30000);
      container.DatabaseImpl = new DatabaseImpl_HBase(configuration, configuration_bak);
      container.DatabaseImpl.Start();
    } else if(database_type.equals("MySQL")) {
      zookeeper_connectionAddress = configuration_MySQL.zookeeper_connectionAddress;
      zookeeper_sessionTimeout = configuration_MySQL.zookeeper_sessionTimeout;
      container.DatabaseImpl = new DatabaseImpl_MySQL(configuration_MySQL);
      container.DatabaseImpl.Start();
    } else if(database_type.equals("Mix")) {
      zookeeper_connectionAddress = configuration.get("hbase.zookeeper.quorum");
      zookeeper_sessionTimeout = configuration.getInt("zookeeper.session.timeout", 30000);
      container.DatabaseImpl = new DatabaseImpl_Mix(configuration, configuration_bak, configuration_MySQL, container);
      container.DatabaseImpl.Start();
    } else {
      throw new MyException("Database type error:" + database_type);
    }

    
    // 初始化zk init
    LogUtil.warn(" ********************************** SchemaRepository Initialize\tbegin");
    ZKWrapper ZK = null;
    // A Kerberos-configured client is used only for HBase or Mix with both kerberos.principal and
    // keytab.file set; MySQL always gets the plain client.
    if((database_type.equals("HBase") || database_type.equals("Mix"))
      && configuration.get("kerberos.principal") != null
      && configuration.get("keytab.file") != null ) {
      String jaas_conf_path = configuration.get("cyreno.jaas.conf");
      String krb5_conf_path = configuration.get("cyreno.krb5.conf");
      ZK = new ZKWrapper(zookeeper_connectionAddress, zookeeper_sessionTimeout, jaas_conf_path, krb5_conf_path);
    
    } else {
      ZK = new ZKWrapper(zookeeper_connectionAddress, zookeeper_sessionTimeout);
    }
    
    
    // A concurrent process may create /cyreno first. The exception is ignored because only the
    // node's existence matters.
    Stat stat = ZK.exists("/cyreno", false);
    if(stat == null) {
      try {
        ZK.create("/cyreno",
          "true".getBytes("UTF-8"),
          CreateMode.PERSISTENT);
      } catch (Exception e) {}
    }

    // State machine. Whoever creates /cyreno/initbegin goes to "process". A failed create goes
    // back to "begin". Everyone else polls /cyreno/initend, with a 1 ms sleep per pass and no
    // timeout, until it appears, and seeds itself if initbegin is gone meanwhile.
    String status = "begin";
    while(true) {
      Thread.sleep(1);
      // Trace for two processes on an empty tree: A goes begin, check_begin_N, creates initbegin,
      // process, ready. B finds initbegin and goes begin, check_begin_Y, check_end_N and back to
      // begin on every pass until A creates initend, then check_end_Y and ready.
      if(status.equals("begin")) {
        stat = ZK.exists("/cyreno/initbegin", false);
        if(stat != null) {
          status = "check_begin_Y";
        } else {
          status = "check_begin_N";
        }
        continue;
      }
      if(status.equals("check_begin_Y")) {
        stat = ZK.exists("/cyreno/initend", false);
        if(stat != null) {
          status = "check_end_Y";
        } else {
          status = "check_end_N";
        }
        continue;
      }
      if(status.equals("check_begin_N")) {
        try {
          ZK.create("/cyreno/initbegin",
            "true".getBytes("UTF-8"),
            CreateMode.PERSISTENT);
          status = "process";
        } catch (Exception e) {
          status = "begin";
        }
        continue;
      }
      if(status.equals("check_end_Y")) {
        status = "ready";
        continue;
      }
      if(status.equals("check_end_N")) {
        status = "begin";
        continue;
      }
      if(status.equals("process")) {
        // The whole seed, including each InitializeNamespace call, sits in one try, so a failing
        // create or database read rolls back and rethrows, and Initialize fails in this process
        // instead of reaching ready.
        try {
          ZK.create("/cyreno/ns",
            "true".getBytes("UTF-8"),
            CreateMode.PERSISTENT);
          ZK.create("/cyreno/nslock",
            "true".getBytes("UTF-8"),
            CreateMode.PERSISTENT);
          // A namespace missing a meta table gets no node under /cyreno/ns, so ReadMeta later sees
          // only namespaces that were seeded.
          List<String> namespaceList = container.DatabaseImpl.ori_namespaceList();
          for(String namespace : namespaceList) {
            InitializeNamespace(ZK, container.DatabaseImpl, namespace);
          }
          ZK.create("/cyreno/initend",
            "true".getBytes("UTF-8"),
            CreateMode.PERSISTENT);
        } catch (Exception e) {
          // A failed seed is undone, initbegin last, so that the next process seeds again
          // instead of waiting for an initend that never comes.
          ZKHelper.recursive(ZK, "/cyreno/ns");
          ZKHelper.recursive(ZK, "/cyreno/nslock");
          ZK.delete("/cyreno/initbegin", -1);
          throw e;
        }
        status = "ready";
        continue;
      }
      if(status.equals("ready")) {
        break;
      }
    }
    // ZK and repositoryMap must be set before ReadMeta, which reads both. The first load finishes
    // synchronously before the thread starts, and initialized turns true only after that.
    container.repositoryMap = new HashMap<String, SchemaRepository>();
    container.ZK = ZK;
    ReadMeta(container, print, observer);
    
    SchemaRepositoryThread thread = new SchemaRepositoryThread(container, print, observer, this);
    thread.start();
    container.thread = thread;
    container.initialized = true;
    LogUtil.warn(" ********************************** SchemaRepository Initialize\tend");
  }
  
  /**
   * Copies one namespace's metadata from the database into /cyreno/ns/<namespace>. A namespace
   * missing either meta table is skipped entirely. The copy runs under a write lock on metalock.
   */
  public void InitializeNamespace(ZKWrapper ZK, IDatabase DatabaseImpl, String namespace) throws Exception {
    String method_name = "InitializeNamespace";

    if(!DatabaseImpl.ori_tableExists(namespace, "cyreno_meta_data")) {
      return;
    }
    if(!DatabaseImpl.ori_tableExists(namespace, "cyreno_meta_index")) {
      return;
    }
    // meta_read fills parallel lists: entry i of each name list pairs with entry i of its content
    // and hash lists, which the loops below index together.
    List<String> tableNameList = new ArrayList<String>();
    List<String> tableContentList = new ArrayList<String>();
    List<HashObject> tableHashList = new ArrayList<HashObject>();
    
    List<String> indexNameList = new ArrayList<String>();
    List<String> indexContentList = new ArrayList<String>();
    List<HashObject> indexHashList = new ArrayList<HashObject>();

    List<String> splitNameList = new ArrayList<String>();
    List<HashObject> splitHashList = new ArrayList<HashObject>();
    
    DatabaseImpl.meta_read(namespace, tableNameList, tableContentList, tableHashList, indexNameList, indexContentList, indexHashList, splitNameList, splitHashList);
    
    String zkpath_namespace = "/cyreno/ns" + "/" + namespace;
    ZK.create(zkpath_namespace,
      "true".getBytes("UTF-8"),
      CreateMode.PERSISTENT);
    // metalock has to exist before ZKLockRW.Create can add a lock node under it; the returned path
    // is what Finish releases in the finally block.
    ZK.create(zkpath_namespace + "/metalock",
      "true".getBytes("UTF-8"),
      CreateMode.PERSISTENT);
    String parent_path_meta = zkpath_namespace + "/metalock";
    String lock_type_meta = "w";
    String node_path_meta = ZKLockRW.Create(ZK, parent_path_meta, lock_type_meta, full_name);
    LogUtil.info(" ********************************** " + method_name + " metalock:" + " begin " + node_path_meta);
    try {
      ZK.create(zkpath_namespace + "/meta_data",
        "true".getBytes("UTF-8"),
        CreateMode.PERSISTENT);
      ZK.create(zkpath_namespace + "/meta_index",
        "true".getBytes("UTF-8"),
        CreateMode.PERSISTENT);
      ZK.create(zkpath_namespace + "/tablelocks",
        "true".getBytes("UTF-8"),
        CreateMode.PERSISTENT);
      ZK.create(zkpath_namespace + "/hash_exist",
        "true".getBytes("UTF-8"),
        CreateMode.PERSISTENT);
      ZK.create(zkpath_namespace + "/hash_tmp",
        "true".getBytes("UTF-8"),
        CreateMode.PERSISTENT);
      ZK.create(zkpath_namespace + "/hashlocks",
        "true".getBytes("UTF-8"),
        CreateMode.PERSISTENT);

      // copy表元数据
      for(int i = 0; i < tableNameList.size(); i++) {
        // Per table, meta_data holds the JSON text and tablelocks holds "c", which
        // ReadMetaNamespace_without_lock requires before treating the table as present. hash_exist
        // holds the hash bytes, and hash_tmp and hashlocks get placeholder nodes.
        String tableName = tableNameList.get(i);
        String content = tableContentList.get(i);
        HashObject hashObject = tableHashList.get(i);
        byte[] hash = hashObject.toBytes();
        ZK.create(
          zkpath_namespace + "/meta_data" + "/"
          + tableName,
          content.getBytes("UTF-8"),
          CreateMode.PERSISTENT);
        ZK.create(
          zkpath_namespace + "/tablelocks" + "/"
          + tableName,
          "c".getBytes("UTF-8"),
          CreateMode.PERSISTENT);
        ZK.create(
          zkpath_namespace + "/hash_exist" + "/"
          + tableName,
          hash,
          CreateMode.PERSISTENT);
        ZK.create(
          zkpath_namespace + "/hash_tmp" + "/"
          + tableName,
          "true".getBytes("UTF-8"),
          CreateMode.PERSISTENT);
        ZK.create(
          zkpath_namespace + "/hashlocks" + "/"
          + tableName,
          "true".getBytes("UTF-8"),
          CreateMode.PERSISTENT);
      }

      // copy索引元数据
      for(int i = 0; i < indexNameList.size(); i++) {
        String name = indexNameList.get(i);
        // Index names are table.index, split on a literal dot, so "orders.by_user" gives table
        // "orders" and index "by_user". Index entries get meta_index, hash_exist and hash_tmp
        // nodes but no tablelocks or hashlocks node.
        String[] splits = name.split("\\.");
        String tableName = splits[0];
        String indexName = splits[1];
        String content = indexContentList.get(i);
        HashObject hashObject = indexHashList.get(i);
        byte[] hash = hashObject.toBytes();
        ZK.create(
          zkpath_namespace + "/meta_index" + "/"
          + tableName + "."
          + indexName,
          content.getBytes("UTF-8"),
          CreateMode.PERSISTENT);
        ZK.create(
          zkpath_namespace + "/hash_exist" + "/"
          + tableName + "."
          + indexName,
          hash,
          CreateMode.PERSISTENT);
        ZK.create(
          zkpath_namespace + "/hash_tmp" + "/"
          + tableName + "."
          + indexName,
          "true".getBytes("UTF-8"),
          CreateMode.PERSISTENT);
      }

      // copy分割表数据
      for(int i = 0; i < splitNameList.size(); i++) {
        String splitName = splitNameList.get(i);
        // The table is everything before the last underscore and the child is the rest, so
        // "user_log_7" gives table "user_log" and child "7". A name with no underscore gives index
        // -1 and substring throws.
        int underscore_index = splitName.lastIndexOf('_');
        String tableName = splitName.substring(0, underscore_index);
        if(tableName.startsWith("cyreno_data_")) {
          continue;
        }

        String child_name = splitName.substring(underscore_index + 1);
        HashObject hashObject = splitHashList.get(i);
        byte[] hash = hashObject.toBytes();
        // ZooKeeper needs the parent, so hash_exist/<table> must already exist from the table
        // loop; a split whose table was not listed makes this create fail.
        ZK.create(
          zkpath_namespace + "/hash_exist" + "/"
          + tableName + "/"
          + child_name,
          hash,
          CreateMode.PERSISTENT);
        ZK.create(
          zkpath_namespace + "/hash_tmp" + "/"
          + tableName + "/"
          + child_name,
          "true".getBytes("UTF-8"),
          CreateMode.PERSISTENT);
      }
      
      // observer is created last; ReadMetaNamespace adds ephemeral sequential children under it.
      ZK.create(zkpath_namespace + "/" + "observer",
        "true".getBytes("UTF-8"),
        CreateMode.PERSISTENT);
    } catch(Exception e) {
      throw e;
    } finally {
      // Runs on success and failure, so the write lock node is released either way.
      ZKLockRW.Finish(ZK, node_path_meta);
      LogUtil.info(" ********************************** " + method_name + " metalock:" + " finish " + node_path_meta);
    }
  }
  
  public void ReadMeta(SchemaRepositoryContainer container, boolean print, boolean observer) throws Exception {
    // Before the seed has finished there is nothing to load, so the call returns and the map stays
    // as it was.
    Stat stat = container.ZK.exists("/cyreno/initend", false);
    if(stat == null) { return; }

    // 加载元数据
    container.namespaceList = container.ZK.getChildren("/cyreno/ns", false);
    for(String namespace : container.namespaceList) {
      SchemaRepository repository;
      if(container.repositoryMap.containsKey(namespace)) {
        repository = container.repositoryMap.get(namespace);
      } else {
        repository = new SchemaRepository();
        repository.namespace = namespace;
        container.repositoryMap.put(namespace, repository);
      }
      
      ReadMetaNamespace(container, namespace, repository, print, observer);
    }    
  }
  
  private boolean ReadMetaNamespace(SchemaRepositoryContainer container, String namespace, SchemaRepository repository, boolean print, boolean observer) throws Exception {
    String method_name = full_name + "\t" + "ReadMetaNamespace" + "\t" + namespace;
    String zkpath_namespace = "/cyreno/ns" + "/" + namespace;
    Stat stat = new Stat();
    // getData is called only for its Stat. The version is the data version of tablelocks, which
    // ZooKeeper bumps on setData to that node and not when children are added or removed.
    container.ZK.getData(zkpath_namespace + "/tablelocks", false, stat);
    int repo_version = stat.getVersion(); // 不加锁，检查整个仓库版本号
    int exist_repo_version = repository.GetVersion();
    // Example: a new repository holds -1 and a freshly created tablelocks holds 0, so they differ
    // and the namespace loads. Once the load stores 0, later calls take this branch until the
    // version moves.
    if(exist_repo_version == repo_version) {
      // 1. 元数据没有改变
      // 2. 定时器
      for(String tableName : repository.TableList()) {
        // The names come from TableList's copied list; after this refresh the method returns false
        // to say nothing was reloaded.
        CyrenoTableSchema schema = repository.GetTable(tableName);
        schema.timeout_unuse(container);
        schema.RefreshTableWrapper(container);
      }

      return false;
    }

    // Without locking, the load still runs, but the observer entry is not written and the result
    // is false; ReadMeta ignores the result in both cases.
    if(container.without_lock) {
      ReadMetaNamespace_without_lock(container, namespace, repository, print);
      return false;
    }
    
    String parent_path_meta = zkpath_namespace + "/metalock";
    String lock_type_meta = "r";
    String node_path_meta = ZKLockRW.Create(container.ZK, parent_path_meta, lock_type_meta, full_name);
    if(print) { LogUtil.debug(" ********************************** " + method_name + " metalock:" + " WaitFor " + node_path_meta); }

    try {
      // WaitOnce is a single attempt. On false the method returns without loading, the finally
      // block still releases the lock node, and the stored version is unchanged, so the next call
      // tries again.
      boolean wait_success = ZKLockRW.WaitOnce(container.ZK, parent_path_meta, node_path_meta);
      if(print) { LogUtil.debug(" ********************************** " + method_name + " metalock:" + " WaitFor " + wait_success + " " + node_path_meta); }
      if(!wait_success) {
        return false;
      }
      
      ReadMetaNamespace_without_lock(container, namespace, repository, print);
      
      if(print) { LogUtil.info(" ********************************** " + method_name + " work success ");}
      if(observer) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The data is the repository version, a 14-digit yyyyMMddHHmmss local time and full_name,
        // joined by underscores.
        String observer_content = repository.GetVersion() + "_" + sdf.format(new Date()) + "_" + full_name;
        // The first write creates the node, and ZooKeeper appends a sequence number, so the
        // returned path is kept. Later writes use setData with version -1, which matches any
        // version. Being ephemeral, the node goes away when the session ends.
        if(repository.node_path == null) {
          repository.node_path = container.ZK.create(zkpath_namespace + "/" + "observer" + "/" + "observer",
            observer_content.getBytes("UTF-8"),
            CreateMode.EPHEMERAL_SEQUENTIAL);
          if(print) { LogUtil.info(" ********************************** " + method_name + " " + zkpath_namespace + "/"  + "observer" + " create data " + repository.GetVersion()); }
        } else {
          container.ZK.setData(repository.node_path,
            observer_content.getBytes("UTF-8"),
            -1);
          if(print) { LogUtil.info(" ********************************** " + method_name + " " + zkpath_namespace + "/"  + "observer" + " update data " + repository.GetVersion()); }
        }
      }
    } catch(Exception e) {
      throw e;
    } finally {
      ZKLockRW.Finish(container.ZK, node_path_meta);
      if(print) { LogUtil.debug(" ********************************** " + method_name + " metalock:" + " finish " + node_path_meta); }
    }
    return true;
  }
  
  private void ReadMetaNamespace_without_lock(SchemaRepositoryContainer container, String namespace, SchemaRepository repository, boolean print) throws Exception {
    String method_name = full_name + "\t" + "ReadMetaNamespace" + "\t" + namespace;
    String zkpath_namespace = "/cyreno/ns" + "/" + namespace;

    Stat stat = new Stat();
    // Holds the tables whose tablelocks data is "c". Cached tables absent from it are dropped
    // after the loop, including tables whose node now holds any other value.
    Map<String, Boolean> validMap = new HashMap<String, Boolean>();
    List<String> indexFullNameList = container.ZK.getChildren(zkpath_namespace + "/meta_index", false);
    List<String> tableNameList     = container.ZK.getChildren(zkpath_namespace + "/tablelocks", false);
    for(String tableName : tableNameList) {
      String parent_path_table = zkpath_namespace + "/tablelocks" + "/" + tableName;
      stat = new Stat();
      byte[] data_bytes = container.ZK.getData(parent_path_table, false, stat);
      // Each table reloads when its tablelocks child's data version differs from the cached
      // schema's. A cached version 2 against a node at 3 rebuilds the schema, while equal versions
      // skip it.
      int table_version = stat.getVersion();
      String data_String = new String(data_bytes, "UTF-8");
      if(data_String.equals("c")) {
        validMap.put(tableName, true);
      } else {
        continue;
      }

      // 有效表，老得版本号遇到新的版本号就更新
      CyrenoTableSchema exist_schema = repository.GetTable(tableName);
      if(exist_schema == null || exist_schema.version != table_version) {
        // 表结构改变
      } else {
        continue;
      }
      
      if(print) { LogUtil.info(" ********************************** " + method_name + " work read " + tableName); }
      
      stat = new Stat();
      data_bytes = container.ZK.getData(zkpath_namespace + "/meta_data" + "/" + tableName, false, stat);
      JSONObject content = (JSONObject)FastJsonReaderUtil.Instance().parse(new String(data_bytes, "UTF-8"));
      
      CyrenoTableSchema schema = new CyrenoTableSchema(namespace, tableName);
      schema.JSON = content;
      schema.version = table_version;
      SchemaParser.ParseTableSchema(schema, content);

      for(String indexFullName : indexFullNameList) {
        // Matching on the prefix table plus dot keeps table "a" from taking "ab.idx"; the index
        // name is the text after that prefix.
        if(!indexFullName.startsWith(tableName + ".")) {
          continue;
        }
        
        Stat statInner = new Stat();
        byte[] data_bytesInner = container.ZK.getData(zkpath_namespace + "/meta_index" + "/" + indexFullName, false, statInner);
        JSONArray index_Columns = (JSONArray)FastJsonReaderUtil.Instance().parse(new String(data_bytesInner, "UTF-8"));
        
        CyrenoTableIndex table_index = new CyrenoTableIndex(schema, indexFullName.substring(tableName.length() + 1));
        SchemaParser.ParseIndexSchema(table_index, schema, index_Columns);
        schema.AddIndex(table_index);
      }
      
      // The new schema is built in full before the old one leaves the map, and unuseTable runs on
      // the old schema only after it is dropped.
      if(exist_schema != null) {
        repository.DropTable(tableName);
        exist_schema.unuseTable(container.ZK);
      }
      repository.AddTable(schema);
      repository.SetTableVersion(tableName, table_version);
    } 
    
    // 清除不存在的表
    List<String> tableList = repository.TableList();
    // Iterating the copy from TableList lets DropTable change the map inside the loop.
    for(String tableName : tableList) {
      if(!validMap.containsKey(tableName)) {
        CyrenoTableSchema schema = repository.DropTable(tableName);
        schema.unuseTable(container.ZK);
      }
    }
    
    // The namespace version is stored last, so an exception earlier leaves the old version and the
    // next call reloads.
    stat = new Stat();
    container.ZK.getData(zkpath_namespace + "/tablelocks", false, stat);
    repository.SetVersion(stat.getVersion());
  }
}
