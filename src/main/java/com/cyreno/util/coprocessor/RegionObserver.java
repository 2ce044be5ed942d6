/*
 * Region coprocessor that, for tables outside the reserved namespaces whose names start with
 * cyreno_data_ or cyreno_index_, tallies per-region read and write statistics and builds per-table
 * row-key hash records. The read hooks (postGetOp, postScannerNext) count rows and bytes through
 * StatReadRow. The write hooks (postBatchMutate, or postPut and postDelete) go through Do, which
 * runs Process to build a HashObjectWrapper and then StatWrite to add write counts. Counts go into
 * time-bucketed atomic counters in ObserverTool.statMap, keyed by region. Hash records are queued
 * in ObserverTool.hash_tmpMap, keyed by logical table. Every hook spins until
 * ObserverTool.container.initialized is set, so start must first hand the configuration to
 * ObserverTool.Start.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObjectWrapper;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.log.LogUtil;

public class RegionObserver extends BaseRegionObserver{
	public void start(CoprocessorEnvironment e) throws IOException {
		// Passes the region server configuration to the shared ObserverTool state that every hook
		// below reads.
		ObserverTool.Start(e.getConfiguration());
	}
	
	public void stop(CoprocessorEnvironment e) throws IOException {
	}
	
	@Override
	public void postGetOp(ObserverContext<RegionCoprocessorEnvironment> e,
			Get get, List<Cell> results) throws IOException{
		final RegionCoprocessorEnvironment rce = e.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		// Reserved namespaces are left out before any statistics or waiting take place.
		if(CyrenoConstant.ReservedNamespaceMap.containsKey(namespace)) return;
		
		// Strips the "<namespace>:" prefix, so "ns:cyreno_data_t" becomes "cyreno_data_t". Only
		// tables starting with cyreno_data_ or cyreno_index_ are tracked.
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length()+1);
		if(!(tableName_tmp.startsWith("cyreno_data_")||tableName_tmp.startsWith("cyreno_index_"))) 
			return;
		
		// wait until the shared container has been initialized
		while(!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
		try{
			// Row counts are summed into this local StatObject first, so the shared atomic
			// counters are touched once per call rather than once per row.
			StatObject sowInner =new StatObject();		
			{
				StatReadRow(get.getRow(), results, sowInner);				
			}
			
			HRegionInfo regionInfo = rce.getRegionInfo();
			// Key format is "table,encodedName,startKey,endKey", with keys rendered through
			// Bytes.toStringBinary so binary keys stay printable; a region with an empty start key
			// yields an empty field between two commas.
			String region_name = 
					regionInfo.getTable().getNameAsString()+","+
					regionInfo.getEncodedName()+","+
					Bytes.toStringBinary(regionInfo.getStartKey())+","+
					Bytes.toStringBinary(regionInfo.getEndKey());
			
			
			// putIfAbsent, not put, keeps any wrapper another thread inserted between the check
			// and the insert, so concurrent hooks share one StatTableWrapper per region.
			if(!ObserverTool.statMap.containsKey(region_name)){
				ObserverTool.statMap.putIfAbsent(region_name, new StatTableWrapper());
			}
			
			// Bucket is epoch milliseconds divided by stat_interval. With an interval of 60000,
			// times 120000 and 179999 both give bucket 2, so every call in that interval adds to
			// the same StatObjectWrapper.
			long bucket = new Date().getTime()/ObserverTool.stat_interval;
			StatObjectWrapper sow = ObserverTool.statMap.get(region_name).get(bucket);
			sow.read_lines.addAndGet(sowInner.read_lines);
			sow.read_rowkey_bytes.addAndGet(sowInner.read_rowkey_bytes);
			sow.read_column_bytes.addAndGet(sowInner.read_column_bytes);
		}catch(Exception ex){
			LogUtil.error( " ********************************** "+namespace+":"+tableName_tmp+"\n");
			LogUtil.error( ex);
		}
	}
	
	@Override
	public boolean postScannerNext(
			ObserverContext<RegionCoprocessorEnvironment> e,
			InternalScanner s, List<Result> results, int limit, boolean hasMore) throws IOException{
		final RegionCoprocessorEnvironment rce = e.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		// Every exit returns hasMore unchanged, so this observer never alters whether the scan
		// continues.
		if(CyrenoConstant.ReservedNamespaceMap.containsKey(namespace)) return hasMore;
		
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length()+1);
		if(!(tableName_tmp.startsWith("cyreno_data_")||tableName_tmp.startsWith("cyreno_index_"))) 
			return hasMore;
		
		// wait until the shared container has been initialized
		while(!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
		try{
			StatObject sowInner =new StatObject();		
			// Each Result in this next() batch is one row and adds one to read_lines.
			for(Result result:results){
				List<Cell> cellList = result.listCells();
				StatReadRow(result.getRow(), cellList, sowInner);
			}
			
			HRegionInfo regionInfo = rce.getRegionInfo();
			String region_name = 
					regionInfo.getTable().getNameAsString()+","+
					regionInfo.getEncodedName()+","+
					Bytes.toStringBinary(regionInfo.getStartKey())+","+
					Bytes.toStringBinary(regionInfo.getEndKey());
			
			
			if(!ObserverTool.statMap.containsKey(region_name)){
				ObserverTool.statMap.putIfAbsent(region_name, new StatTableWrapper());
			}
			
			long bucket = new Date().getTime()/ObserverTool.stat_interval;
			StatObjectWrapper sow = ObserverTool.statMap.get(region_name).get(bucket);
			sow.read_lines.addAndGet(sowInner.read_lines);
			sow.read_rowkey_bytes.addAndGet(sowInner.read_rowkey_bytes);
			sow.read_column_bytes.addAndGet(sowInner.read_column_bytes);
		}catch(Exception ex){
			LogUtil.error( " ********************************** "+namespace+":"+tableName_tmp+"\n");
			LogUtil.error( ex);
		}
		return hasMore;
	}
	
	/**
	 * A row counts as one line. Its bytes are the row key length plus the sum of cell value
	 * lengths, so qualifiers, families and timestamps are not counted. Example: a 10-byte key with
	 * values of 4 and 6 bytes adds 1 line, 10 row-key bytes and 10 column bytes.
	 */
	private void StatReadRow(byte[] rowkey,List<Cell> cellList,StatObject sowInner){
		int rowkey_length = rowkey.length;
		int total_value_length = 0;
		for(Cell cell:cellList){
			total_value_length += cell.getValueLength();
		}
		
		sowInner.read_lines+=1;
		sowInner.read_rowkey_bytes += rowkey_length;
		sowInner.read_column_bytes += total_value_length;		
	}
	
	@Override
	public void postBatchMutate(final ObserverContext<RegionCoprocessorEnvironment> c,
		      final MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
		// CyrenoConstant.batch picks which hook does the work. When it is true only
		// postBatchMutate counts, and postPut and postDelete return at once; when false it is the
		// reverse. This way each mutation is counted once.
		if(!CyrenoConstant.batch) return;
		
		int size = miniBatchOp.size();
		// An empty batch returns before any table lookup or waiting.
		if(size==0) return;
		
		final RegionCoprocessorEnvironment rce = c.getEnvironment();		
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		if(CyrenoConstant.ReservedNamespaceMap.containsKey(namespace)) return;
		
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length()+1);
		if(!(tableName_tmp.startsWith("cyreno_data_")||tableName_tmp.startsWith("cyreno_index_"))) 
			return;
		
		// wait until the shared container has been initialized
		while(!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
		
		{
			LogUtil.debug( " **********************************"+" postBatchMutate");
		}
		
		HRegionInfo regionInfo = rce.getRegionInfo();
		String region_name = 
				regionInfo.getTable().getNameAsString()+","+
				regionInfo.getEncodedName()+","+
				Bytes.toStringBinary(regionInfo.getStartKey())+","+
				Bytes.toStringBinary(regionInfo.getEndKey());
		// Batch path passes the whole miniBatchOp and a null row. postPut and postDelete do the
		// reverse, and Process and StatWrite branch on whether miniBatchOp is null.
		Do(namespace,tableName_tmp,miniBatchOp,null, region_name);
	}	

	@Override
	public void postPut(final ObserverContext<RegionCoprocessorEnvironment> e, final Put put,
	  final WALEdit edit, final Durability durability) throws IOException {
		if(CyrenoConstant.batch) return;
		
		final RegionCoprocessorEnvironment rce = e.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		if(CyrenoConstant.ReservedNamespaceMap.containsKey(namespace)) return;
		
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length()+1);
		if(!(tableName_tmp.startsWith("cyreno_data_")||tableName_tmp.startsWith("cyreno_index_"))) 
			return;
		
		// wait until the shared container has been initialized
		while(!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
		
		{
			LogUtil.debug( " **********************************"+" postPut");			
		}
		
		HRegionInfo regionInfo = rce.getRegionInfo();
		String region_name = 
				regionInfo.getTable().getNameAsString()+","+
				regionInfo.getEncodedName()+","+
				Bytes.toStringBinary(regionInfo.getStartKey())+","+
				Bytes.toStringBinary(regionInfo.getEndKey());
		
		// The Put goes in as a plain Row; StatWriteRow and Process tell Put from Delete with
		// instanceof.
		Do(namespace,tableName_tmp,null,put, region_name);
	}

	@Override
	public void postDelete(final ObserverContext<RegionCoprocessorEnvironment> e, final Delete delete,
	  final WALEdit edit, final Durability durability) throws IOException {
		if(CyrenoConstant.batch) return;
		
		final RegionCoprocessorEnvironment rce = e.getEnvironment();		
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		if(CyrenoConstant.ReservedNamespaceMap.containsKey(namespace)) return;
		
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length()+1);
		if(!(tableName_tmp.startsWith("cyreno_data_")||tableName_tmp.startsWith("cyreno_index_"))) 
			return;
		
		// wait until the shared container has been initialized
		while(!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
		{
			LogUtil.debug( " **********************************"+" postDelete");
		}
			
		HRegionInfo regionInfo = rce.getRegionInfo();
		String region_name = 
				regionInfo.getTable().getNameAsString()+","+
				regionInfo.getEncodedName()+","+
				Bytes.toStringBinary(regionInfo.getStartKey())+","+
				Bytes.toStringBinary(regionInfo.getEndKey());
		Do(namespace,tableName_tmp,null,delete, region_name);
	}

	/**
	 * Process and StatWrite share one try, so an exception while hashing also skips the write
	 * statistics for this call. The exception is logged and not rethrown, so the mutation itself
	 * is never failed by this observer.
	 */
	private void Do(String namespace,String tableName_tmp,MiniBatchOperationInProgress<Mutation> miniBatchOp,Row row,String region_name){
		try{
			Process(namespace,tableName_tmp,miniBatchOp,row);
			StatWrite(region_name,miniBatchOp,row);
		}catch(Exception e){
			LogUtil.error( " ********************************** "+namespace+":"+tableName_tmp+"\n");
			LogUtil.error( e);
		}
	}
	
	/**
	 * Tallies each mutation of the batch, or the single row, into a local StatObject, then merges
	 * it into the current bucket the same way as the read hooks.
	 */
	private void StatWrite(String region_name,MiniBatchOperationInProgress<Mutation> miniBatchOp,Row row) throws Exception{
		StatObject sowInner =new StatObject();
		
		if(miniBatchOp!=null){
			int size = miniBatchOp.size();
			for(int i=0;i<size;i++){
				Mutation mutation = miniBatchOp.getOperation(i);
				StatWriteRow(mutation,sowInner);
			}
		}else{
			StatWriteRow(row,sowInner);
		}

		if(!ObserverTool.statMap.containsKey(region_name)){
			ObserverTool.statMap.putIfAbsent(region_name, new StatTableWrapper());
		}
		
		long bucket = new Date().getTime()/ObserverTool.stat_interval;
		StatObjectWrapper sow = ObserverTool.statMap.get(region_name).get(bucket);
		sow.read_lines.addAndGet(sowInner.read_lines);
		sow.read_rowkey_bytes.addAndGet(sowInner.read_rowkey_bytes);
		sow.read_column_bytes.addAndGet(sowInner.read_column_bytes);		
		sow.insert_lines.addAndGet(sowInner.insert_lines);
		sow.insert_rowkey_bytes.addAndGet(sowInner.insert_rowkey_bytes);
		sow.insert_column_bytes.addAndGet(sowInner.insert_column_bytes);
		sow.update_lines.addAndGet(sowInner.update_lines);
		sow.update_rowkey_bytes.addAndGet(sowInner.update_rowkey_bytes);
		sow.update_column_bytes.addAndGet(sowInner.update_column_bytes);
		sow.delete_lines.addAndGet(sowInner.delete_lines);
		sow.delete_rowkey_bytes.addAndGet(sowInner.delete_rowkey_bytes);
	}
	
	/**
	 * A Put counts as an update when any cell in family "f" has qualifier "u" and value "1";
	 * otherwise it counts as an insert. Example: cells of 5 bytes and "u"="1" add one update line
	 * and 6 column bytes. A Delete adds only its row key bytes. Other mutation types add nothing.
	 */
	private void StatWriteRow(Row row,StatObject sowInner) throws Exception{
		int rowkey_length = row.getRow().length;
		
		if(row instanceof Put){
			Put put = (Put)row;
			int total_value_length = 0;
			boolean is_update = false;
			// Only family "f" is read, so cells in other families count toward neither the update
			// flag nor the column bytes.
			List<Cell> cellList = put.getFamilyCellMap().get(ByteToObject.toBytes("f"));
			for(Cell cell:cellList){
				byte[] column_name_bytes = CellUtil.cloneQualifier(cell);
				String column_name = ByteToObject.toString(column_name_bytes);
				if(column_name.equals("u")){
					byte[] cell_bytes = CellUtil.cloneValue(cell);
					String updateValue = ByteToObject.toString(cell_bytes);
					if(updateValue.equals("1")){
						is_update = true;
					}
				}

				total_value_length += cell.getValueLength();
			}
			
			if(is_update){
				sowInner.update_lines+=1;
				sowInner.update_rowkey_bytes += rowkey_length;
				sowInner.update_column_bytes += total_value_length;
			}else{
				sowInner.insert_lines+=1;
				sowInner.insert_rowkey_bytes += rowkey_length;
				sowInner.insert_column_bytes += total_value_length;
			}
		}
		
		if(row instanceof Delete){
			sowInner.delete_lines+=1;
			sowInner.delete_rowkey_bytes += rowkey_length;
		}
	}
	
	/**
	 * Resolves the logical schema for a data or index table, including time-split child tables. It
	 * then folds the insert and delete counts and row-key hashes of the write into one
	 * HashObjectWrapper and queues it for that table.
	 */
	private void Process(String namespace,String tableName_tmp,MiniBatchOperationInProgress<Mutation> miniBatchOp,Row row) throws Exception{
		// Repositories are looked up by namespace; each one resolves table and index schemas by
		// their inner names.
		SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);
		CyrenoTableSchema schema;
		CyrenoTableIndex schema_index;
		HashObjectWrapper hashWrapper;
		
		String tableName_inner;
		if(tableName_tmp.startsWith("cyreno_data_")){
			String child_name=null;
			tableName_inner = tableName_tmp.substring("cyreno_data_".length());
			schema = repository.GetTable(tableName_inner);
			
			//判断表名是否是拆分表
			if(schema==null){
				// A local formatter means concurrent hook threads never share one
				// SimpleDateFormat, which is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// The name is split at its last underscore. The suffix length picks the
				// granularity: 10 characters is hour, 8 is day, 6 is month and 4 is year. Each
				// suffix is padded to the 14-character yyyyMMddHHmmss pattern, so a 6-character
				// suffix gets "01000000" appended.
				int index_ = tableName_inner.lastIndexOf("_");
				if(index_!=-1){
					String prefix = tableName_inner.substring(0, index_); 
					String suffix = tableName_inner.substring(index_+1);
					try{
						if(suffix.length()==10){
							// If parse throws, the empty catch leaves tableName_inner and
							// child_name unchanged and schema null, so the write is not hashed.
							sdf.parse(suffix+"0000");
							tableName_inner = prefix;
							child_name = suffix;
							CyrenoTableSchema schemaInner = repository.GetTable(tableName_inner);
							// The parent schema is used only when its table_type matches the
							// suffix granularity. An 8-character suffix under a split_hour parent
							// leaves schema null, while tableName_inner and child_name already
							// hold the split values.
							if(schemaInner!=null &&
									schemaInner.table_type!=null &&
									schemaInner.table_type.equals("split_hour")){
								schema = schemaInner;
							}
						}else if(suffix.length()==8){
							sdf.parse(suffix+"000000");
							tableName_inner = prefix;
							child_name = suffix;
							CyrenoTableSchema schemaInner = repository.GetTable(tableName_inner);
							if(schemaInner!=null &&
									schemaInner.table_type!=null &&
									schemaInner.table_type.equals("split_day")){
								schema = schemaInner;
							}
						}else if(suffix.length()==6){
							sdf.parse(suffix+"01000000");		
							tableName_inner = prefix;
							child_name = suffix;
							CyrenoTableSchema schemaInner = repository.GetTable(tableName_inner);
							if(schemaInner!=null &&
									schemaInner.table_type!=null &&
									schemaInner.table_type.equals("split_month")){
								schema = schemaInner;
							}							
						}else if(suffix.length()==4){
							sdf.parse(suffix+"0101000000");		
							tableName_inner = prefix;
							child_name = suffix;
							CyrenoTableSchema schemaInner = repository.GetTable(tableName_inner);
							if(schemaInner!=null &&
									schemaInner.table_type!=null &&
									schemaInner.table_type.equals("split_year")){
								schema = schemaInner;
							}
						}
					}catch(ParseException ex){
					}
				}
			}

			// An unresolved schema yields no wrapper, and the final step queues nothing.
			if(schema==null){
				hashWrapper = null;
			}else{
				// The suffix tags the wrapper with its partition; unsplit tables use the
				// no-argument constructor.
				if(child_name!=null){
					hashWrapper = new HashObjectWrapper(child_name);
				}else{
					hashWrapper = new HashObjectWrapper();
				}

				
				if(miniBatchOp!=null){
					int size = miniBatchOp.size();
					for(int i=0;i<size;i++){
						Mutation mutation = miniBatchOp.getOperation(i);
						if(mutation instanceof Put){
							Put put = (Put)mutation;
							// Updates are left out of both the counts and the hash. Other Puts
							// count as inserts when HTableUtil.valid accepts their "f" cells and
							// as deletes otherwise; either way the row key is folded into
							// hash_code in mutation order.
							if(!is_update(put)){
								if(HTableUtil.valid(schema, put.getFamilyCellMap().get(ByteToObject.toBytes("f")))){
									hashWrapper.hashObject.insert_count += 1;
								}else{
									hashWrapper.hashObject.delete_count += 1;
								}
								hashWrapper.hashObject.hash_code=HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, put.getRow());
							}
						}else if(mutation instanceof Delete){
							Delete delete = (Delete)mutation;
							// A Delete always counts as a delete and folds its row key into the
							// hash.
							hashWrapper.hashObject.delete_count += 1;
							hashWrapper.hashObject.hash_code=HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, delete.getRow());
						}
					}
				}else{
					if(row instanceof Put){
						Put put = (Put)row;
						if(!is_update(put)){
							if(HTableUtil.valid(schema, put.getFamilyCellMap().get(ByteToObject.toBytes("f")))){
								hashWrapper.hashObject.insert_count += 1;
							}else{
								hashWrapper.hashObject.delete_count += 1;
							}
							hashWrapper.hashObject.hash_code=HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, put.getRow());
						}
					}else if(row instanceof Delete){
						Delete delete = (Delete)row;
						hashWrapper.hashObject.delete_count += 1;
						hashWrapper.hashObject.hash_code=HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, delete.getRow());
					}
				}
			}
		}else{
			String child_name=null;
			// Index table names have the form "<table>.<index>" after the prefix;
			// "cyreno_index_t.idx" gives table "t" and index "idx".
			tableName_inner = tableName_tmp.substring("cyreno_index_".length());
			int index = tableName_inner.indexOf('.');
			String tableName = tableName_inner.substring(0, index); 
			schema = repository.GetTable(tableName);
			String indexName = tableName_inner.substring(index+1);
			schema_index = repository.GetIndex(tableName, indexName);
			
			//判断表名是否是拆分表
			if((schema!=null) && (schema.table_type!=null) && schema.table_type.startsWith("split_")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				int index_ = tableName_inner.lastIndexOf("_");
				if(index_!=-1){
					String prefix = tableName_inner.substring(0, index_); 
					String suffix = tableName_inner.substring(index_+1);
					try{
						if(schema.table_type.equals("split_hour")){
							sdf.parse(suffix+"0000");
							// tableName_inner keeps the table part here ("t.idx"), so index
							// records are queued under "namespace:table.index" rather than under
							// the data table's name.
							tableName_inner = prefix;
							child_name = suffix;
							indexName = indexName.substring(0, indexName.length()-suffix.length()-1);
							schema_index = repository.GetIndex(tableName, indexName);
						}else if(schema.table_type.equals("split_day")){
							sdf.parse(suffix+"000000");
							tableName_inner = prefix;
							child_name = suffix;
							indexName = indexName.substring(0, indexName.length()-suffix.length()-1);
							schema_index = repository.GetIndex(tableName, indexName);
						}else if(schema.table_type.equals("split_month")){
							sdf.parse(suffix+"01000000");		
							tableName_inner = prefix;
							child_name = suffix;
							indexName = indexName.substring(0, indexName.length()-suffix.length()-1);
							schema_index = repository.GetIndex(tableName, indexName);
						}else if(schema.table_type.equals("split_year")){
							sdf.parse(suffix+"0101000000");		
							tableName_inner = prefix;
							child_name = suffix;
							indexName = indexName.substring(0, indexName.length()-suffix.length()-1);
							schema_index = repository.GetIndex(tableName, indexName);
						}
					}catch(ParseException ex){
					}
				}
			}
			
			// Both the table schema and the index definition are needed, because ProcessIndex
			// decodes the row key from the index key columns.
			if(schema==null || schema_index==null){
				hashWrapper = null;
			}else{			
				if(child_name!=null){
					hashWrapper = new HashObjectWrapper(child_name);
				}else{
					hashWrapper = new HashObjectWrapper();
				}
				
				if(miniBatchOp!=null){
					int size = miniBatchOp.size();
					for(int i=0;i<size;i++){
						Mutation mutation = miniBatchOp.getOperation(i);
						// Each mutation is handed to ProcessIndex with the index key column list,
						// and all of them fold into the same wrapper.
						ProcessIndex(schema,schema_index.Key,mutation,hashWrapper);
					}
				}else{
					ProcessIndex(schema,schema_index.Key,row,hashWrapper);
				}
			}
		}
		
		
		// Only records that counted something are queued; a batch made only of updates produces no
		// record.
		if((hashWrapper!=null) && (hashWrapper.hashObject.insert_count>0 || hashWrapper.hashObject.delete_count>0)){
			// Data tables are queued under "namespace:table" with any split suffix removed. Each
			// call offers its own wrapper, so one table's queue can hold many records that carry
			// different child_name values.
			String tablename_real = namespace+":"+tableName_inner;
			LogUtil.debug( " **********************************  hash step 1 "+"\t"+tablename_real+"/"+hashWrapper.child_name+"\t"+hashWrapper.hashObject.insert_count+'\t'+hashWrapper.hashObject.delete_count+'\t'+HexToByte.byteToHex(hashWrapper.hashObject.hash_code));
			// Same putIfAbsent pattern as statMap, so concurrent writers share a single queue per
			// table.
			if(!ObserverTool.hash_tmpMap.containsKey(tablename_real)){
				ObserverTool.hash_tmpMap.putIfAbsent(tablename_real, new ConcurrentLinkedQueue<HashObjectWrapper>());
			}
			ObserverTool.hash_tmpMap.get(tablename_real).offer(hashWrapper);
		}
	}
	
	/**
	 * Derives the bytes to hash from an index row key by walking its encoded index key columns.
	 * Each column starts with one marker byte; 0 means a null column of just that byte. A STRING
	 * runs to and includes a 0 terminator, and other types add the fixed length from
	 * lengthOfColumnEnum.
	 */
	private void ProcessIndex(CyrenoTableSchema schema,String[] schema_index_Key,Row row,HashObjectWrapper hashWrapper){
		byte[] row_bytes;
		byte[] row_bytes_index = row.getRow();
		if(schema.table_type==null){
			//移除KEY前的数据
			int offset = 0;
			for(String column:schema_index_Key){
				CyrenoTableColumn tableColumn = schema.ColumnMap.get(column);
				// Trace for a STRING "ab" encoded as marker, 'a', 'b', 0: the marker is nonzero,
				// offset steps past it, the loop stops at the terminator and the last increment
				// leaves offset at 4.
				if(row_bytes_index[offset]==0){
					offset++;
				}else{
					if(tableColumn.Type==CyrenoTableColumnEnum.STRING){
						offset++;
						while(row_bytes_index[offset]!=0){
							offset++;
						}
						offset++;
					}else{
						offset++;
						offset+=ByteToObject.lengthOfColumnEnum(tableColumn.Type);
					}
				}
			}
			// Unsplit tables hash the bytes left after the index key columns.
			row_bytes = new byte[row_bytes_index.length-offset];
			System.arraycopy(row_bytes_index, offset, row_bytes, 0, row_bytes.length);
		}else{
			//截取KEY前需要的数据
			Map<String , byte[]> key_bytesMap = new HashMap<String , byte[]>();
			int key_bytes_length = 0;
			int offset = 0;
			for(String column:schema_index_Key){
				CyrenoTableColumn tableColumn = schema.ColumnMap.get(column);
				int column_offset = offset;
				if(row_bytes_index[offset]==0){
					offset++;
				}else{
					if(tableColumn.Type==CyrenoTableColumnEnum.STRING){
						offset++;
						while(row_bytes_index[offset]!=0){
							offset++;
						}
						offset++;
					}else{
						offset++;
						offset+=ByteToObject.lengthOfColumnEnum(tableColumn.Type);
					}
				}
				int column_offset_next = offset;
				
				// keep the bytes of columns that belong to the table key
				if(schema.KeyMap.containsKey(column)){
					byte[] value = new byte[column_offset_next-column_offset];
					System.arraycopy(row_bytes_index, column_offset, value, 0, value.length);
					key_bytesMap.put(column, value);
					key_bytes_length+=value.length;
				}
			}
			
			//组regin的Key字节
			row_bytes = new byte[key_bytes_length];
			int copy_length = 0;
			// Relies on every column of schema.Key appearing among the index key columns, so that
			// each lookup finds a segment.
			for(String keyInner:schema.Key){
				byte[] column_bytes = key_bytesMap.get(keyInner);
				System.arraycopy(column_bytes, 0, row_bytes, copy_length, column_bytes.length);
				copy_length+=column_bytes.length;
			}
		}
		
		// Classification matches Process: updates are skipped, a valid Put counts as an insert and
		// an invalid one as a delete. The derived row_bytes is hashed, not the index row key.
		if(row instanceof Put){
			Put put = (Put)row;
			if(!is_update(put)){
				if(HTableUtil.valid(schema, put.getFamilyCellMap().get(ByteToObject.toBytes("f")))){
					hashWrapper.hashObject.insert_count += 1;
				}else{
					hashWrapper.hashObject.delete_count += 1;
				}
				hashWrapper.hashObject.hash_code=HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, row_bytes);
			}
		}else if (row instanceof Delete){
			hashWrapper.hashObject.delete_count += 1;
			hashWrapper.hashObject.hash_code=HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, row_bytes);
		}
	}
	
	/**
	 * Only the first "u" qualifier in family "f" decides. The result is true only when its value
	 * is exactly "1", and a Put with no "u" cell is not an update.
	 */
	private boolean is_update(Put put){
		List<Cell> cellList = put.getFamilyCellMap().get(ByteToObject.toBytes("f"));
		String updateValue = null;
		for(Cell cell:cellList){
			byte[] column_name_bytes = CellUtil.cloneQualifier(cell);
			byte[] cell_bytes = CellUtil.cloneValue(cell);
			String column_name = ByteToObject.toString(column_name_bytes);
			
			if(column_name.equals("u")){
				updateValue = ByteToObject.toString(cell_bytes);
				break;
			}
		}
		
		if(updateValue!=null && updateValue.equals("1")){
			return true;
		}else{
			return false;
		}	
	}
}
