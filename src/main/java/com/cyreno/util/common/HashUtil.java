package com.cyreno.util.common;

import java.nio.ByteBuffer;

public class HashUtil {

	public static final int hash_length = 16;

	public static HashObject Parse(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		HashObject hashObject = new HashObject();
		hashObject.insert_count = buffer.getLong();
		hashObject.delete_count = buffer.getLong();
		hashObject.hash_code = new byte[bytes.length - 16];
		buffer.get(hashObject.hash_code);
		return hashObject;
	}

	/**
	 * Sums the counts of two HashObject images and merges their codes.
	 */
	public static byte[] merge_hash(byte[] hash, byte[] tmphash) {
		HashObject hash1 = Parse(hash);
		HashObject hash2 = Parse(tmphash);
		HashObject result = new HashObject();
		result.insert_count = hash1.insert_count + hash2.insert_count;
		result.delete_count = hash1.delete_count + hash2.delete_count;
		result.hash_code = merge_hash_code(hash1.hash_code, hash2.hash_code);
		return result.toBytes();
	}

	/**
	 * XOR of the code with bytes folded into hash_length bytes; bytes is a row key or another code.
	 * Order-free, and merging the same key or code twice cancels it.
	 */
	public static byte[] merge_hash_code(byte[] code, byte[] bytes) {
		byte[] result = new byte[hash_length];
		if (code != null)
			for (int i = 0; i < code.length; i++)
				result[i % hash_length] ^= code[i];
		if (bytes != null)
			for (int i = 0; i < bytes.length; i++)
				result[i % hash_length] ^= bytes[i];
		return result;
	}
}
