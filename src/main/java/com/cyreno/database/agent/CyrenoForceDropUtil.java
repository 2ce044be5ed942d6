/*
 * Removes one data table from a namespace: its metadata rows for the table, its indexes and its
 * splits, its physical tables, and its ZooKeeper nodes. Metadata is read once through meta_read
 * into name lists, and each list is scanned for names tied to the table. The physical table list
 * is fetched once and scanned three times. ZooKeeper children are then deleted or passed to
 * ZKHelper.recursive, and the lock nodes get new data last.
 */
package com.cyreno.database.agent;

import com.cyreno.util.common.HashObject;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.zk.ZKHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.cyreno.util.log.LogUtil;

public class CyrenoForceDropUtil {
	
	/**
	 * Static synchronized, so concurrent calls in one JVM run one at a time on the class lock. An
	 * exception from any step propagates and leaves the earlier steps already done.
	 */
	public static synchronized void ForceDrop(SchemaRepositoryContainer container,String namespace,String datatable) throws Exception
	{
		String zkpath_namespace="/cyreno/ns/"+namespace;
		
		
		List<String> tableNameList=new ArrayList<>();
		List<String> tableContentList=new ArrayList<>();
		List<HashObject> tableHashList=new ArrayList<>();
		
		List<String> indexNameList=new ArrayList<>();
		List<String> indexContentList=new ArrayList<>();
		List<HashObject> indexHashList=new ArrayList<>();
		
		List<String> splitNameList=new ArrayList<>();
		List<HashObject> splitHashList=new ArrayList<>();
		                                 
		
		// Fills the lists passed in; the loops below read only the name lists.
		container.DatabaseImpl.meta_read(namespace, tableNameList, tableContentList, tableHashList, indexNameList, indexContentList, indexHashList, splitNameList, splitHashList);
		
		for(String tableName:tableNameList)
		{
			if(tableName.equals(datatable))
			{
			   LogUtil.info("delete from table_meta_data :"+tableName);
			   container.DatabaseImpl.meta_query_delete_data(namespace, tableName);
			}
		}
		for(String name:indexNameList)
		{
			// The trailing dot keeps a table named orders from matching index names of a table
			// named orders2.
			if(name.startsWith(datatable+"."))
			{
				// split takes a regex, so the dot is escaped; "orders.by_date" gives table
				// "orders" and index "by_date".
				String[] splits=name.split("\\.");
				String tableName=splits[0];
				String indexName=splits[1];
				
				LogUtil.info("delete from table_meta_index :"+tableName+"."+indexName);
				container.DatabaseImpl.meta_query_delete_index(namespace, tableName, indexName);
				
			}
		}
		for(String splitName:splitNameList)
		{
			boolean need_delete=false;
			if(splitName.startsWith(datatable+"."))
			{
				need_delete=true;
			}
			else
			{
				SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
				// Only the text after the last underscore is the suffix: "orders_202403" gives
				// prefix "orders", while "orders_archive_2024" gives prefix "orders_archive" and
				// is kept.
				int index_=splitName.lastIndexOf("_");
				if(index_!=-1)
				{
				   String prefix=splitName.substring(0,index_);
				   String suffix=splitName.substring(index_+1);
				   
				   if(prefix.equals(datatable))
				   {
					   try
					   {
						   // Six characters are read as yyyyMM, so "202403" is parsed as
						   // "20240301000000"; four are read as yyyy, so "2024" becomes
						   // "20240101000000". Other lengths are never deleted.
						   if(suffix.length()==6)
						   {
				              // If parse throws, need_delete stays false and the split is kept.
				              sdf.parse(suffix+"01000000");
				              need_delete=true;
						   }
						   else if(suffix.length()==4)
						   {
							  sdf.parse(suffix+"0101000000");
					          need_delete=true;
						   }
					   }
					   catch(ParseException e)
					   {
						   
					   }
				   }
				}
			}
			if(need_delete)
			{
				    LogUtil.info("delete from table_meta_split :"+splitName);
				    container.DatabaseImpl.meta_query_delete_split(namespace, splitName);
			}
		}
		// Fetched once before any drop, so all three loops scan the same list of names.
		List<String> tableList=container.DatabaseImpl.ori_tableList(namespace);
		 
		for(String tableNameString:tableList)
		{
			if(tableNameString.equals("cyreno_data_"+datatable))
			{
				    LogUtil.info("delete table :"+tableNameString);
					container.DatabaseImpl.ori_drop_table(namespace, tableNameString);
			}
		}
		
		for(String tableNameString:tableList)
		{
			if(tableNameString.startsWith("cyreno_index_"+datatable+"."))
			{
				   LogUtil.info("delete index table :"+tableNameString);
				   container.DatabaseImpl.ori_drop_table(namespace, tableNameString);
			}
		}
		for(String tableNameString:tableList)
		{
			boolean need_delete=false;
			if(tableNameString.startsWith("cyreno_index_"+datatable+"."))
			{
				need_delete=true;
			}
			else
			{
				 SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
				int index_=tableNameString.lastIndexOf("_");
				if(index_!=-1)
				{
				   String prefix=tableNameString.substring(0,index_);
				   String suffix=tableNameString.substring(index_+1);
				   
				   // Uses the same date-suffix rule as the split metadata above, applied to names
				   // such as cyreno_data_orders_2024.
				   if(prefix.equals("cyreno_data_"+datatable))
				   {
					   try
					   {
						   if(suffix.length()==6)
						   {
				              sdf.parse(suffix+"01000000");
				              need_delete=true;
						   }
						   else if(suffix.length()==4)
						   {
							  sdf.parse(suffix+"0101000000");
					          need_delete=true;
						   }
					   }
					   catch(ParseException e)
					   {
						   
					   }
				   }
				}
			}
			if(need_delete)
			{
				   LogUtil.info("delete split table :"+tableNameString);
				   container.DatabaseImpl.ori_drop_table(namespace, tableNameString);
			}

		}

		// Passing false registers no watcher; version -1 on delete matches any node version.
		List<String> metaDataChildren=container.ZK.getChildren(zkpath_namespace+"/meta_data", false);
		for(String tableName:metaDataChildren)
		{
			if(tableName.equals(datatable))
			{
				LogUtil.info("ZK.delete:"+zkpath_namespace+"/meta_data"+"/"+tableName);
				container.ZK.delete(zkpath_namespace+"/meta_data"+"/"+tableName, -1);
			}
		}
		
		List<String> hashExistChildren=container.ZK.getChildren(zkpath_namespace+"/hash_exist", false);
		for(String tableName:hashExistChildren)
		{
			if(tableName.equals(datatable))
			{
				LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_exist"+"/"+tableName);
				ZKHelper.recursive(container.ZK, zkpath_namespace+"/hash_exist"+"/"+tableName);
			}
		}
		
		List<String> hashTmpChildren=container.ZK.getChildren(zkpath_namespace+"/hash_tmp", false);
		for(String tableName:hashTmpChildren)
		{
			if(tableName.equals(datatable))
			{
				LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_tmp"+"/"+tableName);
				ZKHelper.recursive(container.ZK, zkpath_namespace+"/hash_tmp"+"/"+tableName);
			}
		}
		
		List<String> hashLocksChildren=container.ZK.getChildren(zkpath_namespace+"/hashlocks", false);
		for(String tableName:hashLocksChildren)
		{
			if(tableName.equals(datatable))
			{
				LogUtil.info("ZK.delete:"+zkpath_namespace+"/hashlocks"+"/"+tableName);
				ZKHelper.recursive(container.ZK, zkpath_namespace+"/hashlocks"+"/"+tableName);
			}
		}
		
        
		List<String> metaIndexChildren=container.ZK.getChildren(zkpath_namespace+"/meta_index", false);
		for(String indexName:metaIndexChildren)
		{
			if(indexName.startsWith(datatable+"."))
			{
				LogUtil.info("ZK.delete:"+zkpath_namespace+"/meta_index"+"/"+indexName);
				container.ZK.delete(zkpath_namespace+"/meta_index"+"/"+indexName, -1);
			}
		}
		
		// Listed again after the table's own entry was handled, this time to find entries for the
		// table's indexes.
		List<String> hashExistChildren2=container.ZK.getChildren(zkpath_namespace+"/hash_exist", false);
		for(String indexName:hashExistChildren2)
		{
			if(indexName.startsWith(datatable+"."))
			{
				LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_exist"+"/"+indexName);
				ZKHelper.recursive(container.ZK, zkpath_namespace+"/hash_exist"+"/"+indexName);
			}
		}
		
		
		List<String> hashTmpChildren2=container.ZK.getChildren(zkpath_namespace+"/hash_tmp", false);
		for(String indexName:hashTmpChildren2)
		{
			if(indexName.startsWith(datatable+"."))
			{
				LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_tmp"+"/"+indexName);
				ZKHelper.recursive(container.ZK, zkpath_namespace+"/hash_tmp"+"/"+indexName);
			}
		}
		
		// The table's lock node is kept, but its data is replaced with "d"; version -1 overwrites
		// it whatever its version.
		String lock_type_table="d";
		List<String> tableLocksChildren=container.ZK.getChildren(zkpath_namespace+"/tablelocks", false);
		for(String tableName:tableLocksChildren)
		{
			if(tableName.equals(datatable))
			{
				LogUtil.info("ZK.setData:"+zkpath_namespace+"/tablelocks"+"/"+tableName);
				container.ZK.setData(zkpath_namespace+"/tablelocks"+"/"+tableName, lock_type_table.getBytes("UTF-8"), -1);
			}
		}
		
		// Runs last and whether or not the table had a lock child, writing "true" into the
		// tablelocks node itself.
		container.ZK.setData(zkpath_namespace+"/tablelocks", "true".getBytes("UTF-8"), -1);        

	}
}
