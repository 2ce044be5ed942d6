/*
 * Holds shared settings: ZooKeeper path segments joined under zk_root, HBase table name prefixes,
 * the single column family "f", batch sizes, timeouts, retry and wait values, debug flags, and the
 * set of reserved namespace names. The path and name strings are final, while the tuning values
 * and flags are plain public statics that any code can reassign at run time.
 */
package com.cyreno.util.common;

import java.util.HashMap;
import java.util.Map;

public class CyrenoConstant {
	/**
	 * ZooKeeper paths are built by concatenation, e.g. zk_root + _ns + "/" + namespace +
	 * zk_observer gives "/cyreno/ns/<namespace>/observer".
	 */
	public static final String zk_root = "/cyreno";    
	public static final String _ns = "/ns";    
	public static final String _nslock = "/nslock";    
	public static final String _initbegin = "/initbegin";    
	public static final String _initend = "/initend";    

	public static final String zk_meta_data = "/meta_data";
	public static final String zk_meta_index = "/meta_index";
	public static final String zk_metalock = "/metalock";
	public static final String zk_tablelocks = "/tablelocks";
	/**
	 * ObserverHashThread writes sequential tmp- nodes under the namespace path plus
	 * /hash_tmp/<table>, with an extra /<child> level for split tables.
	 */
	public static final String zk_hash_exist = "/hash_exist";    
	public static final String zk_hash_tmp = "/hash_tmp";   
	public static final String zk_hashlocks = "/hashlocks";
	public static final String zk_observer = "/observer";
	public static final String zk_splitlocks = "/splitlocks";
	public static final String prefix_data = "cyreno_data_";
	public static final String prefix_index = "cyreno_index_";
	public static final String[] familyNames = new String[]{"f"};
	public static final String familyName = "f";
	public static boolean disable_AutoFlush = false;
	public static boolean batch = true;

	public static long table_timeout = 30000;
	public static long query_group_size = 10000;
	public static long export_batch_size = 100000;
	public static int import_batch_size = 10000;
	/**
	 * ObserverCheck.Wait polls observer versions when this is true; otherwise it sleeps
	 * ObserverWait milliseconds, and a value of zero or less skips the sleep.
	 */
	public static boolean ObserverCheck = false;  //false is the default setting
	public static long ObserverWait = 3000;
	public static int WaitFor_seconds = 5;
	public static int WaitFor_seconds_create_split_table = 300;
	
	public static int retry_count = 2;
	
	//namespaces reserved by hbase and the sql side
	public static Map<String, Boolean> ReservedNamespaceMap = null;
	/**
	 * Filled once at class load, and every value is true, so the presence of a name is what marks
	 * it as reserved.
	 */
	static
	{
		ReservedNamespaceMap = new HashMap<String, Boolean>();
		ReservedNamespaceMap.put("default", true);
		ReservedNamespaceMap.put("hbase", true);
		ReservedNamespaceMap.put("information_schema", true);
		ReservedNamespaceMap.put("mysql", true);
		ReservedNamespaceMap.put("performance_schema", true);
		ReservedNamespaceMap.put("sys", true);
	}
	
	public static boolean printCriteriaGroup = false;
	public static boolean alter_compress_major_compact = false;
	public static boolean check_query = false;
	
};
