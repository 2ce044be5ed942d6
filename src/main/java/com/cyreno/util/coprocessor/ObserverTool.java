/*
 * Keeps process-wide static state for the coprocessor observers and merges hash counters stored in
 * ZooKeeper. The state is a schema container, queues of pending hash wrappers, per-key stat
 * wrappers, and an identity string made of the host address and a random suffix. Start launches
 * three background threads once per process. MergeHash takes a ZooKeeper write lock per table. For
 * each table and each of its indexes, it folds pending hash_tmp nodes into the stored hash_exist
 * value, writes insert count, delete count and hash code rows to HBase meta tables, then saves the
 * merged hash and deletes the folded nodes.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.database.util.DatabaseImpl_HBase;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashObjectWrapper;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaRepositoryHelper;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.format.FormatStaticUtil;
import org.cyreno.util.log.LogUtil;

public class ObserverTool {
	public static long stat_interval = 5 * 60 * 1000;
	public static long stat_lag = 60 * 1000;
	/**
	 * MergeHash reads container.DatabaseImpl, cast to DatabaseImpl_HBase, and container.ZK for
	 * split tables, so both must be set before a split table is merged.
	 */
	public static SchemaRepositoryContainer container = new SchemaRepositoryContainer();
	public static boolean print = true;
	public static boolean observer = true;
	/**
	 * Written only by Start, which is synchronized, so concurrent callers cannot both pass the
	 * check and launch threads twice.
	 */
	public static boolean started = false;
	/**
	 * Concurrent map of concurrent queues, so producers can add wrappers without an outer lock.
	 */
	public static ConcurrentMap<String, ConcurrentLinkedQueue<HashObjectWrapper>> hash_tmpMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<HashObjectWrapper>>();
	/**
	 * StatTableWrapper synchronizes its own get and pop, so threads sharing one entry need no
	 * extra locking.
	 */
	public static ConcurrentMap<String, StatTableWrapper> statMap = new ConcurrentHashMap<String, StatTableWrapper>();

	/**
	 * Stays "undefined" if the local host lookup fails, and helper then stays null.
	 */
	public static String full_name = "undefined";
	public static SchemaRepositoryHelper helper;
	static {
		Random rand = null;
		try {
			rand = new Random();
			full_name = InetAddress.getLocalHost().getHostAddress() + ":" + rand.nextInt(65536);
			helper = new SchemaRepositoryHelper(full_name);
		} catch (UnknownHostException e) {
			// Only the stack trace is printed, and class loading goes on with the fallback name.
			e.printStackTrace();
		}
	}

	/**
	 * For each table, under a write lock on /cyreno/ns/<namespace>/hashlocks/<table>, folds the
	 * pending hashes under hash_tmp into the stored hash. It writes the counts to the meta tables,
	 * then saves the hash in hash_exist and deletes the merged hash_tmp nodes. Any exception is
	 * rethrown after the lock node is finished.
	 */
	public static void MergeHash(ZKWrapper zookeeper, String namespace, HTable table_meta_data, HTable table_meta_index,
			SchemaRepository repository, boolean print) throws Exception{
		String method_name = "MergeHash";
		List<String> children = null;
		String tableName = null;

		// For namespace "demo" this is "/cyreno/ns/demo". Locks, stored hashes and pending hashes
		// all hang under it.
		String zkpath_namespace = "/cyreno/ns" + "/" + namespace;
		// Tables are locked and merged one at a time in this list's order. No lock is held across
		// tables.
		List<String> tableNameList = repository.TableList();
		// Merge Hash
		for (String ii : tableNameList) {
			tableName = ii;
			String parent_path_table = zkpath_namespace + "/hashlocks" + "/" + tableName;
			String lock_type_table = "w";
			// The node is created before the try, so a failure here leaves no node to finish.
			String node_path_table = ZKLockRW.Create(zookeeper, parent_path_table, lock_type_table, full_name);
			if (print) {
				LogUtil.debug(" ********************************** " + method_name + " tablelock:" + " WaitFor "
						+ node_path_table);
			}
			// Every path from here releases the lock node in finally, including WaitOnce failures.
			try {
				// When the wait fails, the table is skipped and its pending nodes stay in hash_tmp
				// for a later call.
				boolean wait_success = ZKLockRW.WaitOnce(zookeeper, parent_path_table, node_path_table);
				if (print) {
					LogUtil.debug(" ********************************** " + method_name + " tablelock:" + " WaitFor "
							+ wait_success + " " + node_path_table);
				}
				if (wait_success) {
					// Get Table
					CyrenoTableSchema schema = repository.GetTable(tableName);
					// Merge Table
					Stat stat;
					// A null table_type is handled as non-split. Split tables keep one hash per
					// child under hash_exist/<table>/<child>, plus an aggregate at
					// hash_exist/<table>.
					if(schema.table_type!=null&&schema.table_type.startsWith("split_")){
						HTable table_meta_split = ((DatabaseImpl_HBase) container.DatabaseImpl).Get_table_meta_split(namespace);
						// The children are listed from hash_exist through container.ZK, not
						// through the zookeeper argument. Only children that already have a stored
						// hash are visited.
						List<String> child_nameList = container.ZK.getChildren(zkpath_namespace+"/hash_exist"+"/"+schema.table_name, false);
						// Children are merged in string order, so "p10" comes before "p2".
						Collections.sort(child_nameList);
						Stat stat_child = new Stat();
						// The aggregate is read once and collects the pending hashes of every
						// child visited in this call.
						byte[] hash_all = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName, false, stat_child);
						boolean hash_all_change=false;
						for(String child_name:child_nameList){
							stat_child = new Stat();
							byte[] hash = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName+"/"+child_name, false, stat_child);
							children = zookeeper.getChildren(zkpath_namespace + "/hash_tmp" + "/" + tableName+"/"+child_name, false);
							if (children.size() > 0) {
								hash_all_change=true;
								for (String child : children) {
									stat_child = new Stat();
									byte[] tmphash = zookeeper.getData(zkpath_namespace + "/hash_tmp" + "/" + tableName
											+ "/"+child_name+"/" + child, false, stat_child);
									hash = HashUtil.merge_hash(hash, tmphash);
									// Each pending hash is added to both the child's hash and the
									// aggregate, so the two stay consistent.
									hash_all = HashUtil.merge_hash(hash_all, tmphash);
								}
								HashObject hashObject = HashUtil.Parse(hash);
								// For table "orders" and child "p3", the row key is "orders_p3" in
								// the split meta table. Columns f:hi and f:hd hold the counts as
								// text, and f:hc holds the raw hash code bytes.
								Put put_table = new Put(ByteToObject.toBytes(tableName+"_"+child_name));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
										ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
										ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
										hashObject.hash_code);
								table_meta_split.put(put_table);
								// Flushed before the stored hash is updated and the tmp nodes are
								// deleted, so a failed write leaves the pending hashes to be merged
								// again into the old stored hash.
								table_meta_split.flushCommits();
								// update 
								zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName+"/"+child_name, hash, -1);
								// clear
								for (String child : children) {
									// Version -1 makes ZooKeeper delete the node whatever its
									// current version.
									zookeeper.delete(zkpath_namespace + "/hash_tmp" + "/" + tableName
											+ "/"+child_name+"/" + child, -1);
								}
								// The aggregate is saved with each child's cleared hashes, so a
								// later child's failure does not lose them.
								zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName, hash_all, -1);
							}
						}
						// The aggregate's meta row is rewritten only if at least one child had
						// pending hashes; hash_exist already holds it, saved with each child.
						if(hash_all_change){
							// The aggregate row uses the bare table name and goes to
							// table_meta_data, not the split meta table.
							HashObject hashObject = HashUtil.Parse(hash_all);
							Put put_table = new Put(ByteToObject.toBytes(tableName));
							put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
									ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
							put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
									ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
							put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
									hashObject.hash_code);
							table_meta_data.put(put_table);
							table_meta_data.flushCommits();
						}
					}else{
						stat = new Stat();
						// A non-split table has a single stored hash, which all its pending nodes
						// fold into.
						byte[] hash = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName, false, stat);
						children = zookeeper.getChildren(zkpath_namespace + "/hash_tmp" + "/" + tableName, false);
						// With no pending nodes, nothing is written to HBase or ZooKeeper for this
						// table.
						if (children.size() > 0) {
							for (String child : children) {
								stat = new Stat();
								byte[] tmphash = zookeeper.getData(zkpath_namespace + "/hash_tmp" + "/" + tableName
										+ "/" + child, false, stat);
								hash = HashUtil.merge_hash(hash, tmphash);
							}
							HashObject hashObject = HashUtil.Parse(hash);
							Put put_table = new Put(ByteToObject.toBytes(tableName));
							put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
									ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
							put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
									ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
							put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
									hashObject.hash_code);
							table_meta_data.put(put_table);
							// The same ordering as the split branch applies: HBase is flushed
							// first, then the stored hash is updated, then the pending nodes are
							// removed.
							table_meta_data.flushCommits();
							// update 
							zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName, hash, -1);
							// clear
							for (String child : children) {
								// Only the children listed earlier are removed. A node created
								// after that listing stays for the next merge.
								zookeeper.delete(zkpath_namespace + "/hash_tmp" + "/" + tableName + "/" + child, -1);
							}
						}
					}
					// Merge Index
					for (int i = 0; i < schema.Indexes.size(); i++) {
						CyrenoTableIndex index = schema.Indexes.get(i);
						String indexName = index.index_name;
						if(schema.table_type!=null&&schema.table_type.startsWith("split_")){
							HTable table_meta_split = ((DatabaseImpl_HBase) container.DatabaseImpl).Get_table_meta_split(namespace);
							// As for tables, children come from hash_exist through container.ZK
							// and are visited in sorted order.
							List<String> child_nameList = container.ZK.getChildren(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName, false);
							Collections.sort(child_nameList);
							stat = new Stat();
							byte[] hash_all = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName, false, stat);
							boolean hash_all_change=false;
							for(String child_name:child_nameList){
								stat = new Stat();
								byte[] hash = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName+"/"+child_name, false, stat);
								children = zookeeper.getChildren(zkpath_namespace + "/hash_tmp" + "/" + tableName+"."+indexName+"/"+child_name, false);
								if (children.size() > 0) {
									hash_all_change=true;
									for (String child : children) {
										stat = new Stat();
										byte[] tmphash = zookeeper.getData(zkpath_namespace + "/hash_tmp" + "/" + tableName
												+ "."+indexName+"/"+child_name+"/" + child, false, stat);
										HashObject hash1 = HashUtil.Parse(hash);
										HashObject hash2 = HashUtil.Parse(tmphash);
										// Logged whether or not print is set. For example, stored
										// insert 10 plus pending 3 logs "10+3=13". The parsed
										// objects are used only for this log.
										LogUtil.debug(" **********************************  hash step 3 " + tableName+"."+indexName+"/"+child_name + "\t" + hash1.insert_count + "+" + hash2.insert_count
												+ "=" + (hash1.insert_count + hash2.insert_count) + "\t"
												+ hash1.delete_count + "+" + hash2.delete_count + "="
												+ (hash1.delete_count + hash2.delete_count));
										hash = HashUtil.merge_hash(hash, tmphash);
										hash_all = HashUtil.merge_hash(hash_all, tmphash);
									}
									HashObject hashObject = HashUtil.Parse(hash);
									// For index "orders.by_date" and child "p3", the row key is
									// "orders.by_date_p3" in the split meta table.
									Put put_table = new Put(ByteToObject.toBytes(tableName + "." + indexName+"_"+child_name));
									put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
											ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
									put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
											ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
									put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
											hashObject.hash_code);
									table_meta_split.put(put_table);
									table_meta_split.flushCommits();
									zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName+"."+indexName+"/"+child_name, hash, -1);
									// clear
									for (String child : children) {
										zookeeper.delete(zkpath_namespace + "/hash_tmp" + "/" + tableName + "."
												+ indexName+"/"+child_name+"/" + child, -1);
									}
									// Saved after each child's pending nodes are deleted, so the
									// aggregate already counts them if a later child fails.
									zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName+"."+indexName, hash_all, -1);
								}
							}
							if(hash_all_change){
								HashObject hashObject = HashUtil.Parse(hash_all);
								// The index aggregate row is keyed "<table>.<index>" and goes to
								// table_meta_index.
								Put put_table = new Put(ByteToObject.toBytes(tableName + "." + indexName));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
										ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
										ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
										hashObject.hash_code);
								table_meta_index.put(put_table);
								table_meta_index.flushCommits();
							}
						}else{
							Stat stat_index = new Stat();
							// A non-split index has a single stored hash, merged like a non-split
							// table's.
							byte[] hash = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName, false, stat_index);
							children = zookeeper.getChildren(zkpath_namespace + "/hash_tmp" + "/" + tableName+"."+indexName, false);
							if (children.size() > 0) {
								for (String child : children) {
									stat_index = new Stat();
									byte[] tmphash = zookeeper.getData(zkpath_namespace + "/hash_tmp" + "/" + tableName
											+ "."+indexName+"/" + child, false, stat_index);
									hash = HashUtil.merge_hash(hash, tmphash);
								}
								HashObject hashObject = HashUtil.Parse(hash);
								Put put_table = new Put(ByteToObject.toBytes(tableName + "." + indexName));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
										ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
										ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
								put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"),
										hashObject.hash_code);
								// Index rows go to table_meta_index, and the flush comes before
								// the ZooKeeper update and the deletes.
								table_meta_index.put(put_table);
								table_meta_index.flushCommits();
								// update 
								zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName+"."+indexName, hash, -1);
								// clear
								for (String child : children) {
									zookeeper.delete(zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName
											+ "/" + child, -1);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception ends the whole call, so tables later in the list are not merged
				// until MergeHash is called again.
				throw e;
			} finally {
				// Runs whether the wait succeeded, failed or threw, so the lock node is always
				// given back to ZKLockRW.
				ZKLockRW.Finish(zookeeper, node_path_table);
				if (print) {
					LogUtil.debug(" ********************************** " + method_name + " tablelock:" + " finish "
							+ node_path_table);
				}
			}
		}
	}

	/**
	 * Starts the meta, hash and stat threads in that order. Calls after the first one return at
	 * once.
	 */
	public synchronized static void Start(Configuration configuration) {
		if(started){
			return;
		}
		LogUtil.info(" ********************************** ObserverTool\tstart");
		ObserverMetaThread metaThread = new ObserverMetaThread(configuration);
		metaThread.start();
		ObserverHashThread hashThread = new ObserverHashThread();
		hashThread.start();
		StatThread statThread = new StatThread();
		statThread.start();
		started=true;
	}
}
