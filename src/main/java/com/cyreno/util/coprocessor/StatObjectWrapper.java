package com.cyreno.util.coprocessor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters for one time bucket, keyed by its bucket number. AtomicLong lets many threads add to a bucket
 * without holding the deque lock.
 */
public class StatObjectWrapper {
	public long bucket;
	public AtomicLong read_lines = new AtomicLong();
	public AtomicLong read_rowkey_bytes = new AtomicLong();
	public AtomicLong read_column_bytes = new AtomicLong();

	public AtomicLong insert_lines = new AtomicLong();
	public AtomicLong insert_rowkey_bytes = new AtomicLong();
	public AtomicLong insert_column_bytes = new AtomicLong();

	public AtomicLong update_lines = new AtomicLong();
	public AtomicLong update_rowkey_bytes = new AtomicLong();
	public AtomicLong update_column_bytes = new AtomicLong();

	public AtomicLong delete_lines = new AtomicLong();
	public AtomicLong delete_rowkey_bytes = new AtomicLong();

	public StatObjectWrapper(long bucket) {
		this.bucket = bucket;
	}
}
