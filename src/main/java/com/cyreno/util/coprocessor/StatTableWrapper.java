package com.cyreno.util.coprocessor;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class StatTableWrapper {

	Deque<StatObjectWrapper> deque = new LinkedList<StatObjectWrapper>();

	/**
	 * Reuses only the newest bucket. An older key appends a new bucket at the tail instead of
	 * finding the earlier one.
	 */
	public synchronized StatObjectWrapper get(long bucket) {
		StatObjectWrapper ret = null;
		if (deque.size() == 0 || deque.getLast().bucket != bucket) {
			ret = new StatObjectWrapper(bucket);
			deque.addLast(ret);
		} else {
			ret = deque.getLast();
		}
		return ret;
	}

	/**
	 * Removes buckets older than bucket from the head, oldest first, and stops at the first
	 * bucket that is not older.
	 */
	public synchronized List<StatObjectWrapper> pop(long bucket) {
		List<StatObjectWrapper> ret = new ArrayList<StatObjectWrapper>();
		while (deque.size() != 0) {
			StatObjectWrapper first = deque.getFirst();
			if (first.bucket >= bucket) {
				break;
			} else {
				ret.add(first);
				deque.pollFirst();
			}
		}
		return ret;
	}
}
