/*
 * Runs a background thread that flushes per-region read, insert, update and delete counters into
 * monthly statistics tables in HBase. run() waits for ObserverTool.container to report
 * initialized, then checks once a second and calls Process whenever the time bucket derived from
 * stat_lag and stat_interval changes. Process walks ObserverTool.statMap, pops each region's
 * StatTableWrapper for the new bucket, and writes every popped entry as one row into two tables
 * holding the same columns under different row key orders. Table handles are cached for one pass
 * and closed at its end.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.database.util.DatabaseImpl_HBase;
import com.cyreno.util.table.HBaseAdminUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.cyreno.util.log.LogUtil;

public class StatThread extends Thread {

	/**
	 * Volatile so that a RequestStop call from another thread is seen by the loop in run(); the
	 * loop exits after its current sleep and any running Process call finish.
	 */
	volatile boolean needStop = false;

	public void RequestStop() {
		needStop = true;
	}

	@Override
	public void run() {
		// Process casts container.DatabaseImpl and uses its admin and connection, so polling
		// starts only once initialized turns true.
		while (ObserverTool.container.initialized == false) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Bucket index of the current time shifted back by stat_lag; with stat_interval 60000 and
		// stat_lag 5000, time 125000 gives (125000 - 5000) / 60000 = 2. Seeding it here means
		// Process is not called for the bucket current at startup.
		long last_bucket = (new Date().getTime() - ObserverTool.stat_lag) / ObserverTool.stat_interval;

		while (needStop == false) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			long bucket = (new Date().getTime() - ObserverTool.stat_lag) / ObserverTool.stat_interval;
			// If several intervals pass between checks, only the newest index is passed to
			// Process.
			if (bucket != last_bucket) {
				Process(bucket);

				last_bucket = bucket;
			}
		}
	}

	private void Process(long bucket) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		DatabaseImpl_HBase hbaseDatabase = (DatabaseImpl_HBase) ObserverTool.container.DatabaseImpl;

		// One handle per table name for this pass, so regions that map to the same month reuse it;
		// all are closed in finally.
		Map<String, HTable> tableMap = new HashMap<String, HTable>();
		try {
			Iterator<String> keyIter = ObserverTool.statMap.keySet().iterator();
			while (keyIter.hasNext()) {
				String region_name = keyIter.next();

				// region_name has the form namespace:table,regionCode,startKey,endKey
				int index_1 = region_name.indexOf(':');
				// Each search starts after the previous separator, and endKey takes the rest of
				// the string.
				int index_2 = region_name.indexOf(',', index_1 + 1);
				int index_3 = region_name.indexOf(',', index_2 + 1);
				int index_4 = region_name.indexOf(',', index_3 + 1);

				String namespace = region_name.substring(0, index_1);
				String table_name = region_name.substring(index_1 + 1, index_2);
				String regionCode = region_name.substring(index_2 + 1, index_3);
				String startKey = region_name.substring(index_3 + 1, index_4);
				String endKey = region_name.substring(index_4 + 1);

				StatTableWrapper statTable = ObserverTool.statMap.get(region_name);
				// Each popped entry carries its own bucket, which sets the row time below instead
				// of the argument.
				List<StatObjectWrapper> sowList = statTable.pop(bucket);
				for (StatObjectWrapper sow : sowList) {
					// sow.bucket * stat_interval is the bucket start in epoch ms without stat_lag
					// added back, formatted in the JVM default time zone; bucket 2 with interval
					// 60000 gives 120000 ms, and timeMonth keeps only the yyyyMM prefix to select
					// the monthly tables.
					String timeString = sdf.format(new Date(sow.bucket * ObserverTool.stat_interval));
					String timeMonth = timeString.substring(0, 6);
					String[] familyNames = new String[] { "f" };

					TableName[] tableNames = new TableName[2];
					tableNames[0] = TableName.valueOf(namespace, "cyreno_meta_stat_1_" + timeMonth);
					tableNames[1] = TableName.valueOf(namespace, "cyreno_meta_stat_2_" + timeMonth);

					HTable[] tableInners = new HTable[tableNames.length];

					for (int i = 0; i < tableNames.length; i++) {
						TableName tableName = tableNames[i];
						if (!tableMap.containsKey(tableName.getNameAsString())) {
							// Errors from createTable are swallowed, so a table created by someone
							// else between the check and the create does not end the pass.
							if (!HBaseAdminUtil.tableExists(hbaseDatabase.admin, tableName)) {
								try {
									HBaseAdminUtil.createTable(hbaseDatabase.admin, null, tableName, familyNames, null, false, Compression.Algorithm.NONE);
								} catch (Exception e) {
								}
							}

							tableInners[i] = (HTable) hbaseDatabase.connection.getTable(tableName);
							tableMap.put(tableName.getNameAsString(), tableInners[i]);
						} else {
							tableInners[i] = tableMap.get(tableName.getNameAsString());
						}
					}

					for (int i = 0; i < tableNames.length; i++) {
						TableName tableName = tableNames[i];
						HTable table = tableInners[i];
						Put row;
						// stat_1 keys are table,time,regionCode so rows group by table; stat_2
						// keys are time,table,regionCode so rows group by time.
						if (tableName.getNameAsString().contains("cyreno_meta_stat_1_")) {
							row = new Put(Bytes.toBytes(table_name + "," + timeString + "," + regionCode));
						} else {
							row = new Put(Bytes.toBytes(timeString + "," + table_name + "," + regionCode));
						}

						row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("startKey"), Bytes.toBytes(startKey));
						row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("endKey"), Bytes.toBytes(endKey));

						// Each operation's columns are added only when its line count is positive;
						// read_bytes is the sum of rowkey and column bytes.
						if (sow.read_lines.get() > 0) {
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("read_lines"), Bytes.toBytes(sow.read_lines.get()));
							long read_rowkey_bytes = sow.read_rowkey_bytes.get();
							long read_column_bytes = sow.read_column_bytes.get();
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("read_bytes"), Bytes.toBytes(read_rowkey_bytes + read_column_bytes));
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("read_rowkey_bytes"), Bytes.toBytes(read_rowkey_bytes));
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("read_column_bytes"), Bytes.toBytes(read_column_bytes));

							LogUtil.warn(region_name + "\t" + "read" + "\t" + sow.read_lines.get() + "\t" + sow.read_rowkey_bytes.get() + "\t"
									+ sow.read_column_bytes.get());
						}

						if (sow.insert_lines.get() > 0) {
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("insert_lines"), Bytes.toBytes(sow.insert_lines.get()));
							long insert_rowkey_bytes = sow.insert_rowkey_bytes.get();
							long insert_column_bytes = sow.insert_column_bytes.get();
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("insert_bytes"), Bytes.toBytes(insert_rowkey_bytes + insert_column_bytes));
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("insert_rowkey_bytes"), Bytes.toBytes(insert_rowkey_bytes));
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("insert_column_bytes"), Bytes.toBytes(insert_column_bytes));

							LogUtil.warn(region_name + "\t" + "insert" + "\t" + sow.insert_lines.get() + "\t" + sow.insert_rowkey_bytes.get() + "\t"
									+ sow.insert_column_bytes.get());
						}

						if (sow.update_lines.get() > 0) {
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("update_lines"), Bytes.toBytes(sow.update_lines.get()));
							long update_rowkey_bytes = sow.update_rowkey_bytes.get();
							long update_column_bytes = sow.update_column_bytes.get();
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("update_bytes"), Bytes.toBytes(update_rowkey_bytes + update_column_bytes));
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("update_rowkey_bytes"), Bytes.toBytes(update_rowkey_bytes));
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("update_column_bytes"), Bytes.toBytes(update_column_bytes));

							LogUtil.warn(region_name + "\t" + "update" + "\t" + sow.update_lines.get() + "\t" + sow.update_rowkey_bytes.get() + "\t"
									+ sow.update_column_bytes.get());
						}

						// Deletes track only rowkey bytes, so delete_bytes holds the same value as
						// delete_rowkey_bytes.
						if (sow.delete_lines.get() > 0) {
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("delete_lines"), Bytes.toBytes(sow.delete_lines.get()));
							long delete_rowkey_bytes = sow.delete_rowkey_bytes.get();
							row.addColumn(Bytes.toBytes("f"), Bytes.toBytes("delete_bytes"), Bytes.toBytes(delete_rowkey_bytes));

							LogUtil.warn(region_name + "\t" + "delete" + "\t" + sow.delete_lines.get() + "\t" + sow.delete_rowkey_bytes.get());
						}

						// A row whose counters are all zero still writes startKey and endKey.
						table.put(row);
					}
				}
			}

		} catch (Exception e) {
			// After any exception the remaining regions are skipped. run() still advances
			// last_bucket, so this bucket index is not processed again.
			LogUtil.error(e);
		} finally {
			// The handles opened in this pass are closed after an exception too.
			Iterator<String> tableKeyIter = tableMap.keySet().iterator();
			while (tableKeyIter.hasNext()) {
				String key = tableKeyIter.next();
				HTable table = tableMap.get(key);
				try {
					table.close();
				} catch (Exception e) {
					LogUtil.error(e);
				}
			}
		}
	}

}
