/*
 * Hands out reusable table wrappers for one index of a schema, creating them on demand. Unsplit
 * schemas share one wrapper list for the index table, while schemas whose table_type begins with
 * "split_" keep a wrapper list per child name. When a split child's table is missing and creation
 * is allowed, connect holds a ZooKeeper write lock under the namespace's splitlocks node while it
 * records hash metadata and creates the table. Every non-null wrapper connect returns has had
 * use() called on it. RefreshTableWrapper drops children whose table has gone, and close()
 * releases everything, all under the instance monitor.
 */
package com.cyreno.util.table;

import com.cyreno.database.util.ITableWrapper;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.zk.ZKLockRW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.MyException;
import org.cyreno.util.log.LogUtil;

public class CyrenoTableIndex
{
	public CyrenoTableSchema schema = null;
	public String index_name;
	public String[] Key;
	public Map<String,Boolean>KeyMap;
	
	/**
	 * Wrappers for the unsplit index table; the list size is passed as the ordinal of the next
	 * wrapper generated.
	 */
	private List<ITableWrapper>wrapperList = new ArrayList<ITableWrapper>();
	/**
	 * Per child name, the wrappers for that child's split index table; an entry is removed once
	 * RefreshTableWrapper finds its table gone.
	 */
	private Map<String,List<ITableWrapper>>split_wrapperListMap = new HashMap<String,List<ITableWrapper>>();
	
	public CyrenoTableIndex(CyrenoTableSchema schema,String IndexName)
	{
		this.schema = schema;
		this.index_name = IndexName;
	}
	
	/**
	 * Returns null only on the split path, when the child table does not exist and
	 * create_split_table is false; the unsplit path never returns null.
	 */
	public synchronized ITableWrapper connect(SchemaRepositoryContainer container,String child_name,boolean create_split_table)throws Exception
	{
		ITableWrapper wrapper = null;

		if(schema.table_type != null && schema.table_type.startsWith("split_"))
		{
			// Number of wrappers already held for this child, used as the new wrapper's ordinal;
			// stays 0 for a child not seen before.
			int wrapper_count = 0;
			if(split_wrapperListMap.containsKey(child_name))
			{
				List<ITableWrapper>split_wrapperList = split_wrapperListMap.get(child_name);
				for(ITableWrapper entity : split_wrapperList)
				{
					if(entity.can_use()){wrapper = entity;break;}
				}
				// The first wrapper reporting can_use() is reused; only when none can be used does
				// the code go on to check for the table and add a wrapper.
				if(wrapper!=null){wrapper.use();return wrapper;}
				wrapper_count = split_wrapperList.size();
			}
			
			// For table t, index i, child c, this gives "cyreno_index_t.i_c".
			String tableName = "cyreno_index_"+schema.table_name+"."+index_name+"_"+child_name;
			if(container.DatabaseImpl.table_split_index_exist(schema.Namespace,schema.table_name,index_name,child_name))
			{
				wrapper = container.DatabaseImpl.generateTableWrapper(schema.Namespace,tableName,wrapper_count);
				
				if(!split_wrapperListMap.containsKey(child_name))split_wrapperListMap.put(child_name, new ArrayList<ITableWrapper>());
				List<ITableWrapper>split_wrapperList = split_wrapperListMap.get(child_name);
				split_wrapperList.add(wrapper);
				wrapper.use();
				return wrapper;
			}
			else
			{
				if(create_split_table)
				{
					// get the lock and create
					String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
					String zkpath_namespace = "/cyreno/ns/"+schema.Namespace;
					
					Stat stat = null;
					
					stat = container.ZK.exists(zkpath_namespace+"/splitlocks", false);
					// Parent nodes of the lock path are created if absent; a failed create is only
					// printed, so the lock call still proceeds.
					if(stat==null)try{container.ZK.create(zkpath_namespace+"/splitlocks", "true".getBytes("UTF-8"), CreateMode.PERSISTENT);}catch(Exception e){e.printStackTrace();}
					
					String parent_path_meta = zkpath_namespace+"/splitlocks"+ "/" + schema.table_name;
					String lock_type_meta = "w";
					
					stat = container.ZK.exists(parent_path_meta, false);
					if(stat==null)try{container.ZK.create(parent_path_meta, "true".getBytes("UTF-8"), CreateMode.PERSISTENT);}catch(Exception e){e.printStackTrace();}
					
					String node_path_meta = null;
					// The write lock is taken on a per-table parent node, so split creation is
					// serialized across all indexes and children of the same table.
					node_path_meta = ZKLockRW.Create(container.ZK,parent_path_meta, lock_type_meta,"create_split_table");
					try
					{
						LogUtil.info(" ********************************** "+method_name+" metalock:"+" WaitFor "+node_path_meta);
						boolean wait_success = ZKLockRW.WaitFor(container.ZK,parent_path_meta, node_path_meta,CyrenoConstant.WaitFor_seconds_create_split_table);
						LogUtil.info(" ********************************** "+method_name+" metalock:"+" WaitFor "+wait_success+" "+node_path_meta);
						// A wait that times out after
						// CyrenoConstant.WaitFor_seconds_create_split_table seconds aborts with
						// MyException, and the finally block still releases the lock node.
						if(wait_success==false)
						{
							throw new MyException("CyrenoAgent: WaitFor fail "+node_path_meta);
						}
						// Another process may have created the child while this one waited.
						if(container.DatabaseImpl.table_split_index_exist(schema.Namespace,schema.table_name,index_name,child_name))
						{
							// The recursive call passes false so it cannot attempt another
							// creation; the monitor is reentrant, so calling back into this
							// synchronized method does not block.
							return connect(container, child_name, false);
						}
						
						HashObject hashObject = new HashObject();
						
						byte[]hash = hashObject.toBytes();
						
						// The hash bytes go under hash_exist/<table>.<index>/<child> with a marker
						// under hash_tmp, and the same hashObject is recorded in the meta store
						// before the table itself is created.
						container.ZK.create(zkpath_namespace+"/hash_exist"+ "/" + schema.table_name+"."+index_name+"/"+child_name, hash, CreateMode.PERSISTENT);
						container.ZK.create(zkpath_namespace+"/hash_tmp"+ "/" + schema.table_name+"."+index_name+"/"+child_name, "true".getBytes("UTF-8"), CreateMode.PERSISTENT);
						
						container.DatabaseImpl.meta_query_insert_split(schema.Namespace, schema.table_name+"."+index_name+"_"+child_name,hashObject);
						
						container.DatabaseImpl.table_manage_create_split_index(schema.Namespace,schema.table_name,index_name,child_name,this);
						wrapper = container.DatabaseImpl.generateTableWrapper(schema.Namespace,tableName,wrapper_count);
						
						if(!split_wrapperListMap.containsKey(child_name))split_wrapperListMap.put(child_name, new ArrayList<ITableWrapper>());
						List<ITableWrapper>split_wrapperList = split_wrapperListMap.get(child_name);
						split_wrapperList.add(wrapper);
						wrapper.use();
						return wrapper;
					}
					catch(Exception e)
					{
						throw e;
					}
					finally
					{
						// The lock node is released on every exit from the try, including the
						// early return and any thrown exception.
						ZKLockRW.Finish(container.ZK,node_path_meta);
						LogUtil.info(" ********************************** "+method_name+" metalock:"+" finish "+node_path_meta);
					}
				}
				else return null;
			}
		}
		else
		{
			// If every wrapper is busy, the list grows by one wrapper, so this path always returns
			// a wrapper.
			for(ITableWrapper entity : wrapperList)
			{
				if(entity.can_use()){wrapper = entity;break;}
			}
			if(wrapper==null)
			{
				// For table t and index i the name is "cyreno_index_t.i"; the current list size
				// becomes the new wrapper's ordinal.
				wrapper = container.DatabaseImpl.generateTableWrapper(schema.Namespace,"cyreno_index_"+schema.table_name+"."+index_name,wrapperList.size());
				wrapperList.add(wrapper);
			}
			wrapper.use();
			return wrapper;
		}
	}
	
	public synchronized void RefreshTableWrapper(SchemaRepositoryContainer container)throws Exception
	{
		// Children to drop are collected first and removed after the loop, because removing map
		// entries while iterating the key set would make the iterator fail.
		List<String>removeList = new ArrayList<String>();
		
		for(Iterator<String> keyIter = split_wrapperListMap.keySet().iterator();keyIter.hasNext();)
		{
			String key = keyIter.next();
			List<ITableWrapper>split_wrapperList = split_wrapperListMap.get(key);
			String child_name = key;
			// Only split children are checked; wrappers in wrapperList are never closed here.
			if(container.DatabaseImpl.table_split_index_exist(schema.Namespace,schema.table_name,index_name,child_name)==false)
			{
				for(ITableWrapper entity : split_wrapperList)
				{
					entity.close();
				}
				removeList.add(child_name);
				LogUtil.warn("child_name"+"\t"+schema.table_name+"."+index_name+"_"+child_name+"\t"+"clear");
			}
		}
		
		for(String remove : removeList)
		{
			split_wrapperListMap.remove(remove);
		}
	}
	
	/**
	 * Closes and clears wrapperList and the wrappers of every split child.
	 */
	public synchronized void close()throws Exception
	{
		// After clearing, a later connect starts from empty lists and generates wrappers again
		// from ordinal 0.
		for(ITableWrapper entity : wrapperList)
		{
			entity.close();
		}
		wrapperList.clear();
		for(List<ITableWrapper>split_wrapperList : split_wrapperListMap.values())
		{
			for(ITableWrapper entity : split_wrapperList)
			{
				entity.close();
			}
		}
		split_wrapperListMap.clear();
	}
}
