/*
 * Holds a table name and connection index with a synchronized use counter; can_use is true only
 * while the count is below one, and close releases nothing.
 */
package com.cyreno.database.util;

public class TableWrapper_MySQL implements ITableWrapper {
	public int connection_index;
	int using_count = 0;
	public String tableName;

	public TableWrapper_MySQL(int index, String tableName) {
		this.connection_index = index;
		this.tableName = tableName;
	}

	@Override
	public synchronized boolean can_use() {
		if (using_count < 1)
			return true;
		return false;
	}

	@Override
	public synchronized void use() {
		using_count++;
	}

	@Override
	public synchronized void unuse() {
		using_count--;
	}

	@Override
	public void close() {
	}

}
