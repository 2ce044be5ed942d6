/*
 * Plain mutable holder of line and byte counts for reads, inserts, updates and deletes. Deletes
 * track no column bytes.
 */
package com.cyreno.util.coprocessor;

public class StatObject {
	public long read_lines;
	public long read_rowkey_bytes;
	public long read_column_bytes;

	public long insert_lines;
	public long insert_rowkey_bytes;
	public long insert_column_bytes;

	public long update_lines;
	public long update_rowkey_bytes;
	public long update_column_bytes;

	public long delete_lines;
	public long delete_rowkey_bytes;
}
