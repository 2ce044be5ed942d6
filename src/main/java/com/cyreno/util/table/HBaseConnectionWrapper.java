/*
 * Keeps an HBase Configuration and a Connection supplied later, and hands out tables wrapped in
 * TableWrapper_HBase. InitializeConnection must run before getTable, which calls the stored
 * connection.
 */
package com.cyreno.util.table;

import com.cyreno.database.util.TableWrapper_HBase;
import com.cyreno.util.common.CyrenoConstant;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.HTable;

public class HBaseConnectionWrapper {

	Configuration configuration;
	Connection connection;

	public HBaseConnectionWrapper(Configuration configuration) {
		this.configuration = configuration;
	}

	public synchronized void InitializeConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * When CyrenoConstant.disable_AutoFlush is set, puts are buffered on the client instead of
	 * sent one at a time.
	 */
	public synchronized TableWrapper_HBase getTable(int exist_count, TableName tableName) throws IOException {
		HTable table = (HTable) connection.getTable(tableName);
		if (CyrenoConstant.disable_AutoFlush) {
			table.setAutoFlush(false, true);
		}
		return new TableWrapper_HBase(exist_count, table);
	}
}
