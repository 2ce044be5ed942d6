/*
 * Drains work items from a shared CyrenoHashWorker and, for each item, scans either an HBase data
 * table or one index table. It counts the valid rows and folds their keys into a running hash. The
 * worker's work_type picks the path. "RefreshHash" with an index item hashes that index table;
 * "RefreshHash" without one hashes the data table only; any other type also rebuilds index rows
 * from data rows, batching Puts per index. Results land in workItem.hash and workItem.finish; for
 * split_ tables they are also written to metadata and to ZooKeeper nodes under
 * /cyreno/ns/<namespace>/hash_exist. Scan progress is reported to worker.asyncJob in chunks of
 * AsyncUtil.count_wait rows.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.async.AsyncUtil;
import com.cyreno.database.util.DatabaseImpl_HBase;
import com.cyreno.database.util.DatabaseImpl_Mix;
import com.cyreno.database.util.TableWrapper_HBase;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.HBaseAdminUtil;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

/**
 * Several of these threads can pull from the same worker; each loops until the worker's queue
 * returns null.
 */
public class CyrenoHashWorkerThread extends Thread {

	CyrenoHashWorker worker;

	public CyrenoHashWorkerThread(CyrenoHashWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		// schema_index==null 是扫描data表
		// schema_index!=null 是扫描单个索引
		while (true) {
			// An exception thrown while processing an item is only printed and the loop moves on,
			// so that item's finish flag stays false because both Process methods set it as their
			// last step.
			CyrenoHashWorkerItem workItem = worker.Pop();
			if (workItem == null)
				break;
			try {
				if (worker.work_type.equals("RefreshHash")) {
					if (workItem.schema_index != null)
						Process_index(worker.container, worker.schema,
								workItem.schema_index, workItem);
					else
						Process_table(worker.container, worker.schema,
								new ArrayList<CyrenoTableIndex>(), workItem);
				} else {
					Process_table(worker.container, worker.schema,
							worker.schema_indexList, workItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void Process_table(SchemaRepositoryContainer container,
			CyrenoTableSchema schema,
			List<CyrenoTableIndex> schema_indexList,
			CyrenoHashWorkerItem workItem) throws Exception {
		// Index work always goes through the HBase side; if DatabaseImpl is not DatabaseImpl_HBase
		// it must be DatabaseImpl_Mix, otherwise the cast throws and run() prints it.
		DatabaseImpl_HBase databaseImpl;
		if (container.DatabaseImpl instanceof DatabaseImpl_HBase)
			databaseImpl = (DatabaseImpl_HBase) container.DatabaseImpl;
		else {
			DatabaseImpl_Mix databaseImpl_Mix = (DatabaseImpl_Mix) container.DatabaseImpl;
			databaseImpl = databaseImpl_Mix.hbase;
		}
		String namespace = schema.Namespace;
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		String tableName = schema.table_name;
		SchemaWrapper schemaWrapper = workItem.schemaWrapper;
		// RepairIndex rebuilds every index row from the data table, so each index table is emptied
		// first. For split_ tables each child has its own index table, e.g. table "t", index "i",
		// child "c" gives cyreno_index_t.i_c.
		if (worker.work_type.equals("RepairIndex")) {
			// 删除index下的数据, 数据是查询data表插入到index表, 所以需要先删除
			for (int index_index = 0; index_index < schema_indexList.size(); index_index++) {
				CyrenoTableIndex schema_index = schema_indexList
						.get(index_index);
				if (schema.table_type != null
						&& schema.table_type.startsWith("split_"))
					HBaseAdminUtil
							.clearTable(
									databaseImpl.admin,
									databaseImpl.admin_bak,
									TableName
											.valueOf(namespace,
													"cyreno_index_"
															+ schema.table_name
															+ "."
															+ schema_index.index_name
															+ "_"
															+ schemaWrapper.child_name));
				else
					HBaseAdminUtil.clearTable(databaseImpl.admin,
							databaseImpl.admin_bak, TableName.valueOf(namespace,
									"cyreno_index_" + schema.table_name + "."
											+ schema_index.index_name));
			}
		}
		HashObject resultInner = new HashObject();
		long count_wait_tmp = 0;
		Scan scan = new Scan();
		// f:v is always read; index builds also read every OtherColumn so that Convert can decode
		// the full row.
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));
		if (worker.work_type.equals("AddIndex")
				|| worker.work_type.equals("RepairIndex")) {
			for (String column_name : schema.OtherColumn)
				scan.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes(column_name));
		}
		TableWrapper_HBase table_wrapper = (TableWrapper_HBase) schemaWrapper.dataWrapper;
		ResultScanner scanner = table_wrapper.htable.getScanner(scan);
		List<List<Put>> batchList = new ArrayList<List<Put>>();
		// batchList is parallel to schema_indexList: batch i holds pending Puts for index i.
		for (int index_index = 0; index_index < schema_indexList.size(); index_index++)
			batchList.add(new ArrayList<Put>());
		while (true) {
			Result res = scanner.next();
			if (res == null)
				break;
			// Rows that fail validation are skipped entirely: not counted, not hashed, not
			// indexed.
			if (!HTableUtil.valid(schema, res.listCells())) {
				continue;
			}
			byte[] row_key_bytes = res.getRow();
			resultInner.insert_count++;
			resultInner.hash_code = HashUtil.merge_hash_code(
					resultInner.hash_code, row_key_bytes);
			count_wait_tmp++;
			// Progress goes out every count_wait rows; any remainder below that is reported after
			// the scan.
			if (count_wait_tmp >= AsyncUtil.count_wait) {
				worker.asyncJob.Add(count_wait_tmp);
				count_wait_tmp = 0;
			}

			if (worker.work_type.equals("AddIndex")
					|| worker.work_type.equals("RepairIndex")) {
				// 解析内容
				JSONObject InsertObject = HTableUtil.Convert(schema,
						res.getRow(), res.listCells());
				// Holds the encoded bytes of each schema column that is present in this row,
				// shared by key building and column copying below.
				Map<String, byte[]> columnBytesMap = new HashMap<String, byte[]>();
				Iterator<String> iter = schema.ColumnMap.keySet().iterator();
				while (iter.hasNext()) {
					String column_name = iter.next();
					CyrenoTableColumn column = schema.ColumnMap
							.get(column_name);
					if (InsertObject.containsKey(column_name)) {
						Object columnObject = InsertObject.get(column_name);
						byte[] column_bytes = HTableUtil.GenerateBytes(column,
								columnObject);
						columnBytesMap.put(column_name, column_bytes);
					}
				}

				for (int index_index = 0; index_index < schema_indexList.size(); index_index++) {
					CyrenoTableIndex schema_index = schema_indexList
							.get(index_index);

					TableWrapper_HBase table_index = null;
					// The wrapper is found by position: indexWrapperList is read at the same
					// position where the index name matches in schema.Indexes.
					for (int index_ = 0; index_ < schema.Indexes.size(); index_++) {
						CyrenoTableIndex index = schema.Indexes.get(index_);
						if (index.index_name.equals(schema_index.index_name)) {
							table_index = (TableWrapper_HBase) schemaWrapper.indexWrapperList
									.get(index_);
							break;
						}
					}

					List<Put> batch = batchList.get(index_index);
					// The index row key is assembled from the index's Key columns taken from
					// columnBytesMap.
					byte[] index_row_bytes = HTableUtil.BuildKey(
							schema.ColumnMap, schema_index.Key, columnBytesMap);
					Put put_index = new Put(index_row_bytes);
					// Every index row carries f:v and f:u set to "1" regardless of table type.
					put_index.addColumn(ByteToObject.toBytes("f"),
							ByteToObject.toBytes("v"), ByteToObject.toBytes("1"));
					put_index.addColumn(ByteToObject.toBytes("f"),
							ByteToObject.toBytes("u"), ByteToObject.toBytes("1"));

					// index_data and split_ tables copy OtherColumn values that are not already in
					// the index key, in OtherColumn order; all_column copies every present column;
					// any other or null type writes only the two marker columns.
					if (schema.table_type != null) {
						if (schema.table_type.equals("index_data")
								|| schema.table_type.startsWith("split_")) {
							// 加入统计列，按照需要的顺序
							for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
								String column_name = schema.OtherColumn[ii];
								if (!schema_index.KeyMap
										.containsKey(column_name)
										&& columnBytesMap
												.containsKey(column_name)) {
									byte[] column_bytes = columnBytesMap
											.get(column_name);
									put_index.addColumn(
											ByteToObject.toBytes("f"),
											ByteToObject.toBytes(column_name),
											column_bytes);
								}
							}
						} else if (schema.table_type.equals("all_column")) {
							String[] columns = schema.ColumnMap.keySet()
									.toArray(new String[0]);
							for (int ii = 0; ii < columns.length; ii++) {
								String column_name = columns[ii];
								if (columnBytesMap.containsKey(column_name)) {
									byte[] column_bytes = columnBytesMap
											.get(column_name);
									put_index.addColumn(
											ByteToObject.toBytes("f"),
											ByteToObject.toBytes(column_name),
											column_bytes);
								}
							}
						}
					}

					batch.add(put_index);
					// A batch is sent once it reaches 1001 Puts; flushCommits runs only when
					// auto-flush is disabled.
					if (batch.size() > 1000) {
						table_index.htable.put(batch);
						if (CyrenoConstant.disable_AutoFlush)
							table_index.htable.flushCommits();
						batch.clear();
					}
				}
			}
		}

		// Writes whatever is left in each per-index batch after the scan ends.
		if (worker.work_type.equals("AddIndex")
				|| worker.work_type.equals("RepairIndex")) {
			// 直接提交最后一部分数据
			for (int index_index = 0; index_index < schema_indexList.size(); index_index++) {
				CyrenoTableIndex schema_index = schema_indexList
						.get(index_index);

				TableWrapper_HBase table_index = null;
				for (int index_ = 0; index_ < schema.Indexes.size(); index_++) {
					CyrenoTableIndex index = schema.Indexes.get(index_);
					if (index.index_name.equals(schema_index.index_name)) {
						table_index = (TableWrapper_HBase) schemaWrapper.indexWrapperList
								.get(index_);
						break;
					}
				}

				List<Put> batch = batchList.get(index_index);
				if (batch.size() > 0) {
					table_index.htable.put(batch);
					if (CyrenoConstant.disable_AutoFlush)
						table_index.htable.flushCommits();
					batch.clear();
				}
			}
		}
		scanner.close();

		try {
			Thread.sleep(5000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reports the row count not yet sent to asyncJob, so the total reported equals the number
		// of valid rows.
		if (count_wait_tmp > 0) {
			worker.asyncJob.Add(count_wait_tmp);
			count_wait_tmp = 0;
		}

		// For split_ tables the data hash is stored in metadata and in the ZooKeeper node
		// hash_exist/<table>/<child>; version -1 makes setData ignore the node's current version.
		if (schema.table_type != null && schema.table_type.startsWith("split_")) {
			container.DatabaseImpl.meta_query_update_split_data(namespace,
					tableName, schemaWrapper.child_name, resultInner);
			byte[] hash = resultInner.toBytes();
			container.ZK.setData(zkpath_namespace + "/hash_exist" + "/"
					+ tableName + "/" + schemaWrapper.child_name, hash, -1);
		}
		if (worker.work_type.equals("AddIndex")
				|| worker.work_type.equals("RepairIndex")) {
			for (int index_index = 0; index_index < schema_indexList.size(); index_index++) {
				CyrenoTableIndex schema_index = schema_indexList
						.get(index_index);
				String indexName = schema_index.index_name;
				// 保存状况
				if (schema.table_type != null
						&& schema.table_type.startsWith("split_")) {
					// Each rebuilt index receives the data table's result, since every valid data
					// row produced exactly one index Put.
					container.DatabaseImpl.meta_query_update_split_index(
							namespace, tableName, indexName,
							schemaWrapper.child_name, resultInner);
					byte[] hash = resultInner.toBytes();
					container.ZK.setData(zkpath_namespace + "/hash_exist" + "/"
							+ tableName + "." + indexName + "/"
							+ schemaWrapper.child_name, hash, -1);
				}
			}
		}

		// finish is set last, after hash, so it marks a completed item.
		workItem.hash = resultInner;
		workItem.finish = true;
	}

	/**
	 * Hashes an index table by recovering each data row key from the index row key and merging it
	 * the same way Process_table merges data row keys.
	 */
	@SuppressWarnings("deprecation")
	private void Process_index(SchemaRepositoryContainer container,
			CyrenoTableSchema schema, CyrenoTableIndex schema_index,
			CyrenoHashWorkerItem workItem) throws Exception {
		String namespace = schema.Namespace;
		String zkpath_namespace = "/cyreno/ns/" + namespace;
		String tableName = schema.table_name;
		String indexName = schema_index.index_name;
		SchemaWrapper schemaWrapper = workItem.schemaWrapper;
		TableWrapper_HBase table_index = null;
		// Uses the same position match between schema.Indexes and indexWrapperList as
		// Process_table.
		for (int index_ = 0; index_ < schema.Indexes.size(); index_++) {
			CyrenoTableIndex index = schema.Indexes.get(index_);
			TableWrapper_HBase indexWrapper = (TableWrapper_HBase) schemaWrapper.indexWrapperList
					.get(index_);
			if (index.index_name.equals(schema_index.index_name)) {
				table_index = indexWrapper;
				break;
			}
		}

		HashObject resultInner = new HashObject();

		Scan scan = new Scan();
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));
		ResultScanner scanner = table_index.htable.getScanner(scan);
		while (true) {
			Result res = scanner.next();
			if (res == null)
				break;
			if (!HTableUtil.valid(schema, res.listCells())) {
				continue;
			}
			byte[] row_bytes_index = res.getRow();
			byte[] row_bytes;
			// Each key column in the index key starts with a marker byte. A 0 marker is a null
			// value of one byte; a STRING runs from the marker up to and including a 0 terminator;
			// other types take the marker plus lengthOfColumnEnum bytes. With no table_type the
			// data key is everything after the index columns. Example: key (STRING "ab", a type of
			// length 4) spans 1+2+1 plus 1+4, so the data key starts at offset 9.
			if (schema.table_type == null) {
				int offset = 0;
				for (int index_column = 0; index_column < schema_index.Key.length; index_column++) {
					String column_name = schema_index.Key[index_column];
					CyrenoTableColumn tableColumn = schema.ColumnMap
							.get(column_name);
					if (row_bytes_index[offset] == 0)
						offset += 1;
					else if (tableColumn.Type == CyrenoTableColumnEnum.STRING) {
						offset += 1;
						while (row_bytes_index[offset] != 0)
							offset += 1;
						offset += 1;
					} else {
						offset += 1;
						offset += ByteToObject
								.lengthOfColumnEnum(tableColumn.Type);
					}
				}
				row_bytes = new byte[row_bytes_index.length - offset];
				System.arraycopy(row_bytes_index, offset, row_bytes, 0,
						row_bytes.length);
			} else {
				// With a table_type, the data key is rebuilt from the index key's own segments.
				// Segments of columns in schema.KeyMap are kept, marker bytes included, then
				// concatenated in schema.Key order. Each schema.Key column must therefore appear
				// in the index Key.
				Map<String, byte[]> key_bytesMap = new HashMap<String, byte[]>();
				int key_bytes_length = 0;
				int offset = 0;
				for (String column : schema_index.Key) {
					CyrenoTableColumn tableColumn = schema.ColumnMap
							.get(column);
					int column_offset = offset;
					if (row_bytes_index[offset] == 0)
						offset += 1;
					else if (tableColumn.Type == CyrenoTableColumnEnum.STRING) {
						offset += 1;
						while (row_bytes_index[offset] != 0)
							offset += 1;
						offset += 1;
					} else {
						offset += 1;
						offset += ByteToObject
								.lengthOfColumnEnum(tableColumn.Type);
					}
					int column_offset_next = offset;
					if (schema.KeyMap.containsKey(column)) {
						byte[] value = new byte[column_offset_next
								- column_offset];
						System.arraycopy(row_bytes_index, column_offset, value,
								0, value.length);
						key_bytesMap.put(column, value);
						key_bytes_length += value.length;
					}
				}
				row_bytes = new byte[key_bytes_length];
				int copy_length = 0;
				for (String keyInner : schema.Key) {
					byte[] column_bytes = key_bytesMap.get(keyInner);
					System.arraycopy(column_bytes, 0, row_bytes, copy_length,
							column_bytes.length);
					copy_length += column_bytes.length;
				}
			}
			// Counts and merges in the same way as the data scan, but with no asyncJob progress
			// reporting here.
			resultInner.insert_count++;
			resultInner.hash_code = HashUtil.merge_hash_code(
					resultInner.hash_code, row_bytes);
		}
		scanner.close();

		// For split_ tables the index result is stored under hash_exist/<table>.<index>/<child>,
		// the same node that AddIndex and RepairIndex write.
		if (schema.table_type != null && schema.table_type.startsWith("split_")) {
			container.DatabaseImpl.meta_query_update_split_index(namespace,
					tableName, indexName, schemaWrapper.child_name, resultInner);
			byte[] hash = resultInner.toBytes();
			container.ZK.setData(zkpath_namespace + "/hash_exist" + "/"
					+ tableName + "." + indexName + "/"
					+ schemaWrapper.child_name, hash, -1);
		}

		workItem.hash = resultInner;
		workItem.finish = true;
	}
}
