/*
 * Holds one table's schema (columns, keys, indexes, the JSON definition) and hands out reusable
 * database table wrappers for it through the synchronized connect method. Plain tables share one
 * wrapper list, while tables whose type starts with "split_" keep a separate list per child name,
 * each child mapping to a physical table named cyreno_data_<table>_<child>. When a split child is
 * missing and creation is requested, connect takes a ZooKeeper write lock, records hash metadata
 * and creates the child table. useTable and unuseTable hold a ZooKeeper "u" lock node in
 * table_lock, and usingAdd, usingDel and timeout_unuse release that lock after a period with no
 * users.
 */
package com.cyreno.util.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.util.ITableWrapper;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.zk.ZKLockCEDU;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.common.MyException;
import org.cyreno.util.log.LogUtil;

public class CyrenoTableSchema {
	/**
	 * Parsed table definition; connect reads its optional "region_keys" array when creating a
	 * split child.
	 */
	public JSONObject JSON;	
	public int version;
	
	public String Namespace;
	public String table_name;
	public String table_type;
	public String split_column;
	
	public boolean delete_UsePutV=true;
	public boolean compress=false;
	public boolean resident_memory=false;
	public boolean store_in_minor_db=false;
	
	public Map<String,CyrenoTableColumn> ColumnMap=new HashMap<String,CyrenoTableColumn>();
	
	public String[] Key;
	public Map<String,Boolean> KeyMap;
	public String[] OtherColumn;
	
	/**
	 * Split keys for the table's regions.
	 */
	public byte[][] splitKeys;
	
	public List<CyrenoTableIndex> Indexes=new ArrayList<CyrenoTableIndex>();
	
	/**
	 * ZooKeeper node path of the table lock this instance holds, or null when none is held;
	 * useTable returns early while it is set.
	 */
	private String table_lock=null;
	private CyrenoTableUsing using=new CyrenoTableUsing();
	private List<ITableWrapper> wrapperList=new ArrayList<ITableWrapper>();
	/**
	 * Maps a split child name to every wrapper created for that child's physical table.
	 */
	private Map<String,List<ITableWrapper>> split_wrapperListMap = new HashMap<String,List<ITableWrapper>>();
	/**
	 * Time of the last RefreshTableWrapper pass that was not skipped; null until the first pass,
	 * so the first call always runs.
	 */
	private Date last_refresh=null;
	/**
	 * Fourteen-digit pattern that connect pads each child name to, so a child name that cannot be
	 * parsed fails before any table work.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	public CyrenoTableSchema(String Namespace,String TableName){
		this.Namespace=Namespace;
		this.table_name=TableName;
	}
	
	public synchronized void AddIndex(CyrenoTableIndex index) throws Exception{
		this.Indexes.add(index);
	}
	/**
	 * Removes the first index whose name matches and returns it, or returns null when no index
	 * matches. The break matters because removal shifts later entries down.
	 */
	public synchronized CyrenoTableIndex RemoveIndex(String  indexName) throws Exception{
		CyrenoTableIndex result=null;
		CyrenoTableIndex index;
		for(int i=0;i<this.Indexes.size();i++){
			index=this.Indexes.get(i);
			if(index.index_name.equals(indexName)){
				result=this.Indexes.remove(i);
				break;
			}
		}
		return result;
	}	
	/**
	 * Returns a wrapper marked with use(), reusing one whose can_use() is true before creating
	 * another. For split tables it returns null when the child table is missing and
	 * create_split_table is false.
	 */
	public synchronized ITableWrapper connect(SchemaRepositoryContainer container,String child_name,boolean create_split_table) throws Exception{
		try{
			if("split_hour".equals(this.table_type)){
				// split_hour needs exactly 10 characters, and "0000" is appended to reach the 14
				// the pattern expects; day, month and year add 6, 8 and 10 characters in the same
				// way.
				if(child_name.length()!=10){
					throw new MyException(this.table_type+"\t"+"SplitTime length error:"+"\t"+child_name);
				}
				sdf.parse(child_name+"0000");
			}else if("split_day".equals(this.table_type)){
				if(child_name.length()!=8){
					throw new MyException(this.table_type+"\t"+"SplitTime length error:"+"\t"+child_name);
				}
				sdf.parse(child_name+"000000");
			}else if("split_month".equals(this.table_type)){
				if(child_name.length()!=6){
					throw new MyException(this.table_type+"\t"+"SplitTime length error:"+"\t"+child_name);
				}
				sdf.parse(child_name+"01000000");
			}else if("split_year".equals(this.table_type)){
				if(child_name.length()!=4){
					throw new MyException(this.table_type+"\t"+"SplitTime length error:"+"\t"+child_name);
				}
				sdf.parse(child_name+"0101000000");
			}
		}catch(Exception e1){
			throw e1;
		}
		
		ITableWrapper wrapper=null;

		if(this.table_type!=null && this.table_type.startsWith("split_")){
			// Number of wrappers already cached for this child; it is passed as the new wrapper's
			// number, so that number equals the position the wrapper takes in the list.
			int wrapper_count=0;
			if(this.split_wrapperListMap.containsKey(child_name)){
				List<ITableWrapper> split_wrapperList = this.split_wrapperListMap.get(child_name);
				for(ITableWrapper entity:split_wrapperList){
					if(entity.can_use()){
						wrapper=entity;
						break;
					}
				}
				if(wrapper!=null){
					wrapper.use();
					return wrapper;
				}else{
					wrapper_count=split_wrapperList.size();
				}
			}
			
			String tableName="cyreno_data_"+this.table_name+"_"+child_name;
			// No cached wrapper is free, or the child is unseen, so a new wrapper is made only if
			// the physical table exists.
			if(container.DatabaseImpl.ori_tableExists(Namespace, tableName)){
				wrapper=container.DatabaseImpl.generateTableWrapper(Namespace, tableName,wrapper_count);
				if(!this.split_wrapperListMap.containsKey(child_name)){
					this.split_wrapperListMap.put(child_name, new ArrayList<ITableWrapper>());		
				}
				List<ITableWrapper> split_wrapperList = this.split_wrapperListMap.get(child_name);
				split_wrapperList.add(wrapper);
				wrapper.use();
				return wrapper;

			}else{
				if(create_split_table){
					// Stack frame 1 is this method, and its name is used only to label the log
					// lines below.
					String method_name=Thread.currentThread().getStackTrace()[1].getMethodName();
					
					String zkpath_namespace="/cyreno/ns/"+Namespace;
					//meta
					Stat stat=container.ZK.exists(zkpath_namespace+"/splitlocks", false);
					if(stat==null){
						try {
							container.ZK.create(zkpath_namespace+"/splitlocks", "true".getBytes("UTF-8"),CreateMode.PERSISTENT);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String parent_path_meta=zkpath_namespace+"/splitlocks"+"/"+this.table_name;
					String lock_type_meta="w";
					stat=container.ZK.exists(parent_path_meta, false);
					if(stat==null){
						try {
							container.ZK.create(parent_path_meta, "true".getBytes("UTF-8"),CreateMode.PERSISTENT);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Takes a "w" lock so that only one holder at a time runs the creation steps;
					// the finally block releases the node on every exit path, including the
					// recursive return.
					String node_path_meta=ZKLockRW.Create(container.ZK, parent_path_meta, lock_type_meta,"create_split_table");

					try{
						boolean wait_success=false;
						LogUtil.info(" ********************************** "+method_name+" metalock:"+" WaitFor "+node_path_meta);								
						wait_success=ZKLockRW.WaitFor(container.ZK, parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds_create_split_table);
						LogUtil.info(" ********************************** "+method_name+" metalock:"+" WaitFor "+wait_success+" "+node_path_meta);								
						if(wait_success){

						}else {
							throw new MyException("CyrenoAgent: WaitFor fail "+node_path_meta);	
						}		
						// Another process may have created the child while this one waited.
						if(container.DatabaseImpl.ori_tableExists(Namespace, tableName)){
							// The table now exists, so the recursive call with false takes the
							// existing-table branch. The synchronized lock is reentrant, so this
							// call does not block.
							return connect(container, child_name, false);
						}
						
						// Stores a new hash object under hash_exist and marks the child under
						// hash_tmp before the split data table is created.
						HashObject hashObject = new HashObject();
						byte[] hash=hashObject.toBytes();
						container.ZK.create(zkpath_namespace+"/hash_exist"+"/"+this.table_name+"/"+child_name, hash,CreateMode.PERSISTENT);
						container.ZK.create(zkpath_namespace+"/hash_tmp"+"/"+this.table_name+"/"+child_name, "true".getBytes("UTF-8"),CreateMode.PERSISTENT);
						container.DatabaseImpl.meta_query_insert_split(Namespace, this.table_name+"_"+child_name, hashObject);
						
						byte[][] splitKeys=null;
						if(this.JSON.containsKey("region_keys")){
							JSONArray region_keys=(JSONArray)this.JSON.get("region_keys");
							splitKeys=new byte[region_keys.size()][];
							int index_key;
							String region_key;
							for(index_key=0;index_key<region_keys.size();index_key++){
								region_key=(String)region_keys.get(index_key);
								splitKeys[index_key] =HexToByte.hexToByte(region_key);
							}
						}
						container.DatabaseImpl.table_manage_create_split_data(Namespace, this.table_name, child_name, this);
						wrapper=container.DatabaseImpl.generateTableWrapper(Namespace, tableName,wrapper_count);
						
						// Registers the new wrapper exactly as the existing-table branch does, so
						// later calls can reuse it.
						if(!this.split_wrapperListMap.containsKey(child_name)){
							this.split_wrapperListMap.put(child_name, new ArrayList<ITableWrapper>());		
						}
						List<ITableWrapper> split_wrapperList = this.split_wrapperListMap.get(child_name);
						split_wrapperList.add(wrapper);
						wrapper.use();
						return wrapper;
					   
					}catch(Exception e){
						throw e;
					}finally{
						ZKLockRW.Finish(container.ZK, node_path_meta);
						LogUtil.info(" ********************************** "+method_name+" metalock:"+" finish "+node_path_meta);											
					}	
				}else {
					return null;
				}
			}
			
		}else{
			// Non-split tables reuse the first usable wrapper, otherwise append a new one numbered
			// by the current list size: with 2 busy wrappers the new one gets 2 and lands at
			// position 2.
			for(ITableWrapper entity:wrapperList){
				if(entity.can_use()){
					wrapper=entity;
					break;
				}
			}
			if(wrapper==null){
				wrapper=container.DatabaseImpl.generateTableWrapper(Namespace, "cyreno_data_"+this.table_name,wrapperList.size());
				wrapperList.add(wrapper);
			}
			wrapper.use();
			return wrapper;
		}
				
	}
	/**
	 * Closes every cached wrapper for the table's kind and empties the cache, so the next connect
	 * builds fresh wrappers.
	 */
	public synchronized void close(){
		if(this.table_type!=null && this.table_type.startsWith("split_")){
			Iterator<String> keyIter=split_wrapperListMap.keySet().iterator();
			while(keyIter.hasNext()){
				String key=keyIter.next();
				List<ITableWrapper> split_wrapperList = this.split_wrapperListMap.get(key);
				for(ITableWrapper entity:split_wrapperList){
					entity.close();
				}
			}
			this.split_wrapperListMap.clear();
		}else{
			for(ITableWrapper entity:wrapperList){
				entity.close();
			}
			wrapperList.clear();
		}
		
	}
	public synchronized void usingAdd(){
		using.Count++;
	}
	/**
	 * Records when the last user left; timeout_unuse measures idle time from this moment.
	 */
	public synchronized void usingDel(){
		using.Count--;
		using.EndTime=new Date();
	}
	/**
	 * Releases the table lock only when there are no users and the idle time since the last
	 * usingDel exceeds table_timeout. A null EndTime means usingDel was never called, so the lock
	 * is kept.
	 */
	public synchronized void timeout_unuse(SchemaRepositoryContainer container) throws Exception{
		Date currentTime=new Date();
		if(using.Count==0 && using.EndTime!=null && ( currentTime.getTime()-using.EndTime.getTime() > CyrenoConstant.table_timeout) ){
			this.unuseTable(container.ZK);
		}
	}
	/**
	 * Only acts on split tables, and at most once per table_timeout. It drops cached children
	 * whose physical table no longer exists, then refreshes every index.
	 */
	public synchronized void RefreshTableWrapper(SchemaRepositoryContainer container) throws Exception{
		List<ITableWrapper> split_wrapperList;
		String tableName;
		if(this.table_type!=null && this.table_type.startsWith("split_")){
			Date currentTime=new Date();
			if(last_refresh!=null && ( currentTime.getTime()-last_refresh.getTime() < CyrenoConstant.table_timeout) ){
				//skip						
			}else{
				last_refresh=currentTime;
				// Names are collected first and removed after the loop, because removing keys
				// while iterating the key set would throw ConcurrentModificationException.
				List<String> removeList = new ArrayList<String>();
				Iterator<String> keyIter=split_wrapperListMap.keySet().iterator();
				while(keyIter.hasNext()){
					String key=keyIter.next();
					split_wrapperList = this.split_wrapperListMap.get(key);	
					
					String child_name=key;
					tableName="cyreno_data_"+this.table_name+"_"+child_name;
					if(!container.DatabaseImpl.ori_tableExists(Namespace, tableName)){
						for(ITableWrapper entity:split_wrapperList){
							entity.close();
						}
						removeList.add(child_name);
						
						LogUtil.warn("child_name"+"\t"+this.table_name+"_"+child_name+"\t"+"clear");
					}

				}
				for(String remove:removeList){
					this.split_wrapperListMap.remove(remove);
				}						
				
				CyrenoTableIndex index;
				for(int i=0;i<this.Indexes.size();i++){
					index=this.Indexes.get(i);
					index.RefreshTableWrapper(container);
				}
			}
			
		}
		
	}
	/**
	 * Returns true when this instance holds the table lock, either from before or newly acquired.
	 * It fails early if PreCheck against "d" locks fails.
	 */
	public synchronized boolean useTable(ZKWrapper zookeeper,String lock_content) throws Exception{
		if(table_lock!=null){
			return true;
		}
		
		String zkpath_namespace="/cyreno/ns/"+Namespace;
		
		String parent_path_table=zkpath_namespace+"/tablelocks"+"/"+this.table_name;
		String lock_type_table="u";
		String check_type_table="d";
		boolean success=ZKLockCEDU.PreCheck(zookeeper, parent_path_table, check_type_table);
		if(success){
			String node_path_table=ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table,  lock_content);
			// Skips the parent path plus three characters and parses the rest of the node name as
			// its sequence number; a non-numeric rest throws NumberFormatException.
			int sequence_id=Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
			success=ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id, check_type_table);
			if(success){
				boolean wait_success=false;
				LogUtil.info(" **********************************  tablelock: WaitOnce "+node_path_table);
				wait_success = ZKLockCEDU.WaitFor(zookeeper, parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
				LogUtil.info(" **********************************  tablelock: WaitOnce "+wait_success+" "+node_path_table);
				if(wait_success){
					this.table_lock=node_path_table;
					return true;
				}else{
					// The node created above is removed on every failure path, so a failed attempt
					// leaves no lock node behind.
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					return false;
				}
			}else{
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" **********************************  tablelock: Check fail "+node_path_table);
				return false;
			}
		}else{
			LogUtil.info(" **********************************  tablelock: PreCheck fail ");
			return false;
		}
		
	}
	/**
	 * Removes the held lock node and clears table_lock, so a later useTable acquires a new one; it
	 * does nothing when no lock is held.
	 */
	public synchronized void unuseTable(ZKWrapper zookeeper) throws Exception{
		if(table_lock!=null){
			String node_path_table=this.table_lock;
			
			ZKLockCEDU.Finish(zookeeper,node_path_table);
			this.table_lock=null;
			LogUtil.info(" **********************************  tablelock: finish "+node_path_table);
		}
		
	}
	
}
