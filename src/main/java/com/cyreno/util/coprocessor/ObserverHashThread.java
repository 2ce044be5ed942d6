/*
 * Background thread that periodically flushes pending hash totals into ZooKeeper. Entries wait in
 * ObserverTool.hash_tmpMap queues keyed by "namespace:table" or "namespace:table.index". Once the
 * shared container is initialized, each one-second pass drains the queue of every table and index
 * in every namespace, sums the counts and merges the hash codes. Each non-empty total is written
 * as a persistent sequential tmp- node under the namespace's hash_tmp path. After a namespace's
 * tables are done, the thread calls ObserverTool.MergeHash with that namespace's meta tables.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.database.util.DatabaseImpl_HBase;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashObjectWrapper;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.zookeeper.CreateMode;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.log.LogUtil;

public class ObserverHashThread extends Thread {

    /**
     * Volatile so that a RequestStop call from another thread is seen by the loops in run.
     */
    volatile boolean needStop = false;
    
    public void RequestStop()
    {
      needStop = true;
    }


  @Override
  public void run()
  {
	  
	  // Before initialization, the stop flag is checked every millisecond so the thread can exit
	  // early.
	  while ( !ObserverTool.container.initialized )
	  {
	    if ( needStop )
	    	return;
	    try{
	        Thread.sleep(1);
	      }catch(Exception exp)
	      {
	        exp.printStackTrace();
	      }
	  }
	  
	  // The stop flag is read only after a full sleep and pass, so a stop request can take up to
	  // one more second plus one pass to take effect; the first pass starts one second after
	  // initialization.
	  while ( true )
	  {
		  try{
			  Thread.sleep(1000);
		  }catch(Exception exp)
		  {
			  exp.printStackTrace();
		  }
		  //check the hash_tmp zk each 1 s
		  for ( String namespace : ObserverTool.container.namespaceList )
		  {
			  Process_namespace(namespace);
		  }
		  
		  if ( needStop )
	        	break;
	  }
  }
  
  private void Process_namespace(String namespace)
  {
	  // Exceptions are printed and swallowed so that one failing namespace does not end the
	  // thread. A failure in one table skips the remaining tables and the merge for that namespace
	  // until the next pass.
	  try{
		  SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);
		  List<String> tableNameList = repository.TableList();
		  for ( String tableName : tableNameList )
		  {
			  CyrenoTableSchema schema = repository.GetTable(tableName);
			  Process_one(namespace, tableName);
			  for ( CyrenoTableIndex schema_index : schema.Indexes )
			  {
				  String indexName = schema_index.index_name;
				  Process_one(namespace, tableName + "." + indexName);
			  }
		  }
		  //all tables processed, merge the hashes
		  HTable table_meta_data = ((DatabaseImpl_HBase)ObserverTool.container.DatabaseImpl).Get_table_meta_data(namespace);
		  HTable table_meta_index = ((DatabaseImpl_HBase)ObserverTool.container.DatabaseImpl).Get_table_meta_index(namespace);
		  ObserverTool.MergeHash(ObserverTool.container.ZK, namespace, table_meta_data, table_meta_index, repository, true);
	  }catch(Exception exp)
	  {
		  exp.printStackTrace();
	  }
  }

  private void Process_one(String namespace, String tableName_tmp) throws Exception
  {
		  String zkpath_namespace = CyrenoConstant.zk_root + CyrenoConstant._ns + "/" + namespace;
		  String tablename_real = new StringBuilder(namespace).append(":").append(tableName_tmp).toString();
		  if ( ObserverTool.hash_tmpMap.containsKey(tablename_real) )
		  {
			  String tableName = tableName_tmp;
			  // Index queues are named table.index; the part before the first dot selects the base
			  // table, whose split type governs both.
			  int index = tableName_tmp.indexOf('.');
			  if ( index != -1 )
				  tableName = tableName_tmp.substring(0, index);
			  SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);
			  CyrenoTableSchema schema = repository.GetTable(tableName);
			  ConcurrentLinkedQueue<HashObjectWrapper> queue = ObserverTool.hash_tmpMap.get(tablename_real);
			  // Split tables keep separate totals per child_name. Example: entries for one child
			  // of 3 inserts, and of 2 inserts with 1 delete, become a single total of 5 inserts
			  // and 1 delete with the two hash codes merged.
			  if ( schema.table_type != null && schema.table_type.startsWith("split_") )
			  {
				  Map<String, HashObject> hashObjectMap = new HashMap<String, HashObject>();
			        // The queue is drained until poll returns null; entries added after that wait
			        // for the next pass.
			        while (true) {
			          HashObjectWrapper wrapper = queue.poll();
			          if ( wrapper == null )
			        	  break;
			          if ( !hashObjectMap.containsKey(wrapper.child_name) )
			          {
			        	  HashObject hashObject = new HashObject();
			        	  hashObjectMap.put(wrapper.child_name, hashObject);
			          }
			          HashObject hashObject = hashObjectMap.get(wrapper.child_name);
			          
			          LogUtil.debug(new StringBuilder(" **********************************  hash step 2 ").append(tablename_real).append("/").append(wrapper.child_name).append("\t").append(hashObject.insert_count).append("+").append(wrapper.hashObject.insert_count).append("=").append(hashObject.insert_count+wrapper.hashObject.insert_count).append("\t").append(hashObject.delete_count).append("+").append(wrapper.hashObject.delete_count).append("=").append(hashObject.delete_count+wrapper.hashObject.delete_count).toString());
			          
			          hashObject.insert_count += wrapper.hashObject.insert_count;
			          hashObject.delete_count += wrapper.hashObject.delete_count;
			          hashObject.hash_code = HashUtil.merge_hash_code(hashObject.hash_code, wrapper.hashObject.hash_code);
			        }
			        // Iterating over a copied array lets the loop remove map entries without a
			        // ConcurrentModificationException.
			        String[] child_nameArray = hashObjectMap.keySet().toArray(new String[0]);
			        Arrays.sort(child_nameArray); //make sure a list of sorted
			        for ( String child_name : child_nameArray )
			        {
			        	HashObject hashObject = hashObjectMap.get(child_name);
			        	// A child whose two counts are both zero is not written and is simply
			        	// dropped.
			        	if ( hashObject.insert_count > 0 || hashObject.delete_count > 0 )
			        	{
			        		try {
			        			ObserverTool.container.ZK.create(zkpath_namespace+CyrenoConstant.zk_hash_tmp+"/"+tableName_tmp+"/"+child_name+"/"+"tmp-",
					                hashObject.toBytes(),
					                CreateMode.PERSISTENT_SEQUENTIAL);
			        		} catch (Exception exp) {
			        			// The totals not yet written go back to the queue for the next pass.
			        			for ( Map.Entry<String, HashObject> entry : hashObjectMap.entrySet() )
			        			{
			        				HashObjectWrapper wrapper = new HashObjectWrapper(entry.getKey());
			        				wrapper.hashObject = entry.getValue();
			        				queue.offer(wrapper);
			        			}
			        			throw exp;
			        		}
			        	}
			        	// Removal comes after the write, so when a create fails, the child being
			        	// written is still in the map and is re-queued along with every unwritten
			        	// one.
			        	hashObjectMap.remove(child_name);
			        }
			  }
			  else
			  {
				  // Non-split tables collapse the whole queue into one total written directly
				  // under the table's hash_tmp node, with no child level.
				  HashObject hashObject = new HashObject();
				  while (true) {
				          HashObjectWrapper wrapper = queue.poll();
				          if ( wrapper == null )
				        	  break;
				          LogUtil.debug(new StringBuilder(" **********************************  hashmerge ").append(tablename_real).toString());
				          LogUtil.debug(new StringBuilder(" ********************************** ").append(hashObject.insert_count).append("\t").append(hashObject.delete_count).append("\t").append(HexToByte.byteToHex(hashObject.hash_code)).toString());
				          LogUtil.debug(new StringBuilder(" ********************************** ").append(wrapper.hashObject.insert_count).append("\t").append(wrapper.hashObject.delete_count).append("\t").append(HexToByte.byteToHex(wrapper.hashObject.hash_code)).toString());
				          hashObject.insert_count += wrapper.hashObject.insert_count;
				          hashObject.delete_count += wrapper.hashObject.delete_count;
				          hashObject.hash_code = HashUtil.merge_hash_code(hashObject.hash_code, wrapper.hashObject.hash_code);
				          LogUtil.debug(new StringBuilder(" ********************************** ").append(hashObject.insert_count).append("\t").append(hashObject.delete_count).append("\t").append(HexToByte.byteToHex(hashObject.hash_code)).toString());
				  }
				  if ( hashObject.insert_count > 0 || hashObject.delete_count > 0 )
				  {
					  try {
						  ObserverTool.container.ZK.create(zkpath_namespace+CyrenoConstant.zk_hash_tmp+"/"+tableName_tmp+"/"+"tmp-",
					                hashObject.toBytes(),
					                CreateMode.PERSISTENT_SEQUENTIAL);
					  } catch (Exception exp) {
						  // The drained total goes back to the queue for the next pass.
						  HashObjectWrapper wrapper = new HashObjectWrapper();
						  wrapper.hashObject = hashObject;
						  queue.offer(wrapper);
						  throw exp;
					  }
				  }
			  }
		  }
    }

}
