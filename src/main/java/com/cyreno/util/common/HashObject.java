package com.cyreno.util.common;

import java.nio.ByteBuffer;

/**
 * Insert and delete counts of a table, index or split child, and the combination of the row keys
 * of its live rows. Live rows are insert_count - delete_count.
 */
public class HashObject {

	public long insert_count = 0;
	public long delete_count = 0;
	public byte[] hash_code = new byte[HashUtil.hash_length];

	/**
	 * insert_count and delete_count as 8 bytes each, then the hash code; read back by HashUtil.Parse.
	 */
	public byte[] toBytes() {
		byte[] code = hash_code == null ? new byte[HashUtil.hash_length] : hash_code;
		return ByteBuffer.allocate(16 + code.length).putLong(insert_count).putLong(delete_count).put(code).array();
	}
}
