/*
 * Computes and publishes hash totals for a table by splitting the work into items, one per schema
 * wrapper or per wrapper and index, and running them on a bounded number of CyrenoHashWorkerThread
 * instances that each receive this worker. Items are handed out in order through the synchronized
 * Pop, which owns the shared jobList and jobIndex state. Do starts the threads, waits until none
 * is alive, checks that every item finished, merges item hashes with HashUtil.merge_hash_code, and
 * writes the totals through DatabaseImpl and to ZK.
 */
package com.cyreno.database.agent;

import com.cyreno.database.async.AsyncJob;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.List;

import org.cyreno.util.common.MyException;
import org.cyreno.util.log.LogUtil;

public class CyrenoHashWorker {
	public String work_type;
	public SchemaRepositoryContainer container;
    public CyrenoTableSchema schema;
	public List<CyrenoTableIndex> schema_indexList;
	public AsyncJob asyncJob;
	int thread_count=8;
	List<CyrenoHashWorkerItem> jobList;
	
	/**
	 * Position of the next item to hand out; it only moves forward and is changed only inside the
	 * synchronized Pop.
	 */
	int jobIndex = 0;
	
	/**
	 * Returns the next item and advances jobIndex, or null once all items are out; synchronization
	 * keeps concurrent callers from getting the same item. Each handed-out item is logged with the
	 * work type and the table, index or index list, plus the child name for tables whose type
	 * starts with split_.
	 */
	public synchronized CyrenoHashWorkerItem Pop() {
		CyrenoHashWorkerItem result = null;
		if(jobIndex < jobList.size()) {
			
			result = jobList.get(jobIndex);
		    jobIndex++;
		    if(work_type.equals("RefreshHash")) {
		    	String full_name = schema.table_name;
		    	if(result.schema_index != null) {
		    		full_name = schema.table_name + "." + result.schema_index.index_name;
		    	}
		    	if(schema.table_type != null && schema.table_type.startsWith("split_")) {
		    		LogUtil.warn(work_type + "\t" + full_name + "_" + result.schemaWrapper.child_name);
		    	} else {
		    		LogUtil.warn(work_type + "\t" + full_name);
		    	}
		    } else {
		    	
		    	String table_name = schema.table_name;
		    	StringBuffer index_names = new StringBuffer();
		    	index_names.append("[");
		    	for(CyrenoTableIndex schema_index:schema_indexList) {
		    		// The length check skips the comma before the first name: for indexes a and b
		    		// the buffer goes [, [a, [a,b, then [a,b]; an empty list gives [].
		    		if(index_names.length() > 1) {
		    			index_names.append(",");
		    		}
		    		index_names.append(schema_index.index_name);
		    	}
		    	index_names.append("]");
		    	if(schema.table_type != null && schema.table_type.startsWith("split_")) {
		    		LogUtil.warn(work_type + "\t" + table_name  + "." + index_names + "_" + result.schemaWrapper.child_name);
		    	} else {
		    		LogUtil.warn(work_type + "\t" + table_name  + "." + index_names);
		    	}
		    }
		}
		return (result);
	}
	
	public CyrenoHashWorker(SchemaRepositoryContainer container, CyrenoTableSchema schema , String work_type
			, List<CyrenoTableIndex> schema_indexList, List<SchemaWrapper> schemaWrapperList
			, int thread_count
			, AsyncJob asyncJob
			) 
	{
		this.work_type = work_type;
		this.container = container;
		this.schema = schema;
		this.schema_indexList = schema_indexList;
		this.jobList = new ArrayList<CyrenoHashWorkerItem>();
		for(SchemaWrapper schemaWrapper : schemaWrapperList) {
			this.jobList.add(new CyrenoHashWorkerItem(schemaWrapper,this.schema));
		}
		
		// Never starts more threads than items: 8 requested with 3 wrappers gives 3 threads, and
		// no wrappers gives 0 threads, after which Do still writes a fresh HashObject.
		this.thread_count = thread_count > this.jobList.size() ? this.jobList.size():thread_count;
		this.asyncJob = asyncJob;
	}
	
	 public CyrenoHashWorker(SchemaRepositoryContainer container, CyrenoTableSchema schema 
			, List<SchemaWrapper> schemaWrapperList
			, int thread_count
			, AsyncJob asyncJob
			) 
	{
		work_type = "RefreshHash";
		this.container = container;
		this.schema = schema;
	     
	    // Left empty; for RefreshHash the indexes come from schema.Indexes instead.
	    this.schema_indexList = new ArrayList<CyrenoTableIndex>();
		
		this.jobList = new ArrayList<CyrenoHashWorkerItem>();
		for(SchemaWrapper schemaWrapper : schemaWrapperList) {
			this.jobList.add(new CyrenoHashWorkerItem(schemaWrapper,schema));
		    // Each wrapper yields one table item plus one item per schema index, so 2 wrappers and
		    // 3 indexes give 2 × (1 + 3) = 8 items.
		    for(CyrenoTableIndex schema_index : schema.Indexes) {
		    	this.jobList.add(new CyrenoHashWorkerItem(schemaWrapper,schema_index));
		    }
		}
		
		this.thread_count = thread_count > this.jobList.size() ? this.jobList.size():thread_count;
		this.asyncJob = asyncJob;
	}
	
	public HashObject Do() throws Exception {
		//Start All Thread
		List<CyrenoHashWorkerThread> threadList = new ArrayList<CyrenoHashWorkerThread>();
		
		
		for (int i = 0; i < thread_count; i++) {  
			CyrenoHashWorkerThread thread = new CyrenoHashWorkerThread(this);
			thread.start();
			threadList.add(thread);
		}
		
		
		//wait group finish
		do {
		  // Polls every millisecond until no thread is alive; an InterruptedException from sleep
		  // is ignored and polling goes on.
		  try {
		        Thread.sleep(1);
		    } catch(InterruptedException exp) {
		    }
		    //check
		    boolean all_finish = true;
		    for(CyrenoHashWorkerThread thread : threadList) {
		    	if(thread.isAlive()) {
		    		all_finish = false;
		    		break;
		    	}
		    }
		    if(all_finish) {
		    	break;
		    }
		} while(true);
		
		HashObject result = new HashObject();
		if(this.work_type.equals("RefreshHash")) {
			String namespace = schema.Namespace;
			String zkpath_namespace = "/cyreno/ns/" + namespace;
			String table_name = schema.table_name;
			for(CyrenoHashWorkerItem workItem : this.jobList) {
				// Any item not marked finished aborts with MyException before anything is written.
				if(workItem.finish == false) {
					throw new MyException("CyrenoHash: some job not finish");
				}
				// Index items have a null schema, so only table items feed the table total.
				if(workItem.schema == null) {
					continue;
				}
				result.insert_count += workItem.hash.insert_count;
				result.hash_code = HashUtil.merge_hash_code(result.hash_code, workItem.hash.hash_code);
			}
			this.container.DatabaseImpl.meta_query_update_data(namespace
					, table_name
					, result
					);
			byte[] hash = result.toBytes();
			// Paths take the form /cyreno/ns/<namespace>/hash_exist/<table>, with .<index> added
			// for indexes; namespace n1, table t and index i give /cyreno/ns/n1/hash_exist/t.i.
			this.container.ZK.setData(zkpath_namespace + "/hash_exist" + "/" + table_name, hash, -1);
			for(CyrenoTableIndex schema_index : this.schema.Indexes) {
				String index_name = schema_index.index_name;
				HashObject hashObjectInner  = new HashObject();
				// Only items whose index name matches are merged, so each index total covers that
				// index across all wrappers.
				for(CyrenoHashWorkerItem workItem : this.jobList) {
					if(workItem.finish == false) {
						throw new MyException("CyrenoHash: some job not finish");
					}
					if(workItem.schema_index != null
							&& workItem.schema_index.index_name.equals(index_name)) {
						hashObjectInner.insert_count += workItem.hash.insert_count;
						hashObjectInner.hash_code =  HashUtil.merge_hash_code(hashObjectInner.hash_code,  workItem.hash.hash_code);
					}
				}
				this.container.DatabaseImpl.meta_query_update_index(namespace
						, table_name
						, index_name
						, hashObjectInner
						);
				this.container.ZK.setData(zkpath_namespace + "/hash_exist" + "/" + table_name + "." + index_name, hashObjectInner.toBytes(), -1);
			}
			
		} else {
			String namespace = schema.Namespace;
			String zkpath_namespace = "/cyreno/ns/" + namespace;
			String table_name = schema.table_name;
			// Every item counts here, since the first constructor builds all items with the table
			// schema.
			for(CyrenoHashWorkerItem workItem : this.jobList) {
				if(workItem.finish == false) {
					throw new MyException("CyrenoHash: some job not finish");
				}
				result.insert_count += workItem.hash.insert_count;
			    result.hash_code = HashUtil.merge_hash_code(result.hash_code, workItem.hash.hash_code);
			}
			this.container.DatabaseImpl.meta_query_update_data(namespace
					, table_name
					, result
					);
			byte[] hash = result.toBytes();
			this.container.ZK.setData(zkpath_namespace + "/hash_exist" + "/" + table_name, hash, -1);
			
			if (	this.work_type.equals("AddIndex") ||
					this.work_type.equals("RepairIndex")) {

				// Each index in schema_indexList is given the same table total held in result,
				// both in DatabaseImpl and in ZK.
				for(int index_index=0;index_index<this.schema_indexList.size();index_index++) {
					CyrenoTableIndex schema_index = this.schema_indexList.get(index_index);
					String index_name = schema_index.index_name;
					
					this.container.DatabaseImpl.meta_query_update_index(namespace
							, table_name
							, index_name
							, result
							);
					this.container.ZK.setData(zkpath_namespace + "/hash_exist" + "/" + table_name + "." + index_name, result.toBytes(), -1);
				}
			}
		}
		return result;
	}
}
