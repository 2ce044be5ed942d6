/*
 * Creates, drops, truncates and alters HBase tables and namespaces. Each public method first runs
 * the step through admin. If admin_bak is not null, it then runs the same step through admin_bak.
 * An exception on the first cluster therefore stops the call before the backup is touched. Private
 * overloads hold the single-cluster logic, and modifyColumn serves both kinds of family change.
 */
package com.cyreno.util.table;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.io.compress.Compression;

import com.cyreno.util.common.CyrenoConstant;

/**
 * HBase DDL. Each change is made through admin and, when a backup cluster is configured, repeated
 * through admin_bak.
 */
public class HBaseAdminUtil {

	public static boolean tableExists(Admin admin, TableName tableName) throws Exception {
		return admin.tableExists(tableName);
	}

	public static void createTable(Admin admin, Admin admin_bak, TableName tableName, String[] familyNames,
			byte[][] splitKeys, boolean inMemory, Compression.Algorithm compression) throws Exception {
		createTable(admin, tableName, familyNames, splitKeys, inMemory, compression);
		if (admin_bak != null)
			createTable(admin_bak, tableName, familyNames, splitKeys, inMemory, compression);
	}

	private static void createTable(Admin admin, TableName tableName, String[] familyNames, byte[][] splitKeys,
			boolean inMemory, Compression.Algorithm compression) throws Exception {
		// Every family gets the same in-memory flag and compression algorithm.
		HTableDescriptor desc = new HTableDescriptor(tableName);
		for (String familyName : familyNames) {
			HColumnDescriptor family = new HColumnDescriptor(familyName);
			family.setInMemory(inMemory);
			family.setCompressionType(compression);
			desc.addFamily(family);
		}
		// With split keys the table starts pre-split into splitKeys.length + 1 regions; for
		// example, two keys give three regions.
		if (splitKeys != null)
			admin.createTable(desc, splitKeys);
		else
			admin.createTable(desc);
	}

	/**
	 * A table that does not exist is left alone.
	 */
	public static void deleteTable(Admin admin, Admin admin_bak, TableName tableName) throws Exception {
		deleteTable(admin, tableName);
		if (admin_bak != null)
			deleteTable(admin_bak, tableName);
	}

	private static void deleteTable(Admin admin, TableName tableName) throws Exception {
		// A missing table returns early, so dropping it again does not throw at this step.
		if (!admin.tableExists(tableName))
			return;
		// HBase deletes only a disabled table, so an enabled one is disabled first.
		if (admin.isTableEnabled(tableName))
			admin.disableTable(tableName);
		admin.deleteTable(tableName);
	}

	/**
	 * Empties the table and keeps its regions.
	 */
	public static void clearTable(Admin admin, Admin admin_bak, TableName tableName) throws Exception {
		clearTable(admin, tableName);
		if (admin_bak != null)
			clearTable(admin_bak, tableName);
	}

	private static void clearTable(Admin admin, TableName tableName) throws Exception {
		// truncateTable needs a disabled table; the true argument preserves the split points, so
		// the region boundaries stay.
		if (admin.isTableEnabled(tableName))
			admin.disableTable(tableName);
		admin.truncateTable(tableName, true);
	}

	public static void CreateNamespace(Admin admin, Admin admin_bak, String namespace) throws Exception {
		// Unlike the table methods, no existence check is made before the namespace calls.
		admin.createNamespace(NamespaceDescriptor.create(namespace).build());
		if (admin_bak != null)
			admin_bak.createNamespace(NamespaceDescriptor.create(namespace).build());
	}

	public static void DeleteNamespace(Admin admin, Admin admin_bak, String namespace) throws Exception {
		admin.deleteNamespace(namespace);
		if (admin_bak != null)
			admin_bak.deleteNamespace(namespace);
	}

	public static void modifyColumn_compression(Admin admin, Admin admin_bak, TableName tableName,
			String[] familyNames, Compression.Algorithm compression) throws Exception {
		modifyColumn(admin, tableName, familyNames, compression, null);
		if (admin_bak != null)
			modifyColumn(admin_bak, tableName, familyNames, compression, null);
	}

	public static void modifyColumn_in_memory(Admin admin, Admin admin_bak, TableName tableName,
			String[] familyNames, boolean inMemory) throws Exception {
		modifyColumn(admin, tableName, familyNames, null, inMemory);
		if (admin_bak != null)
			modifyColumn(admin_bak, tableName, familyNames, null, inMemory);
	}

	/**
	 * Changes the compression when it is given, else the in-memory flag, of each family.
	 */
	private static void modifyColumn(Admin admin, TableName tableName, String[] familyNames,
			Compression.Algorithm compression, Boolean inMemory) throws Exception {
		// Starts from the current descriptor, so the table's other settings and unnamed families
		// keep their values.
		HTableDescriptor desc = admin.getTableDescriptor(tableName);
		for (String familyName : familyNames) {
			// Each name must be an existing family of the table, since the descriptor is used
			// without a check.
			HColumnDescriptor family = desc.getFamily(familyName.getBytes("UTF-8"));
			// Compression wins when given; the two public callers each pass exactly one of the
			// two, so the else branch always has a non-null inMemory.
			if (compression != null)
				family.setCompressionType(compression);
			else
				family.setInMemory(inMemory);
			admin.modifyColumn(tableName, family);
		}
		// Only a compression change, and only with the constant switched on, starts a major
		// compaction, which rewrites existing store files with the new codec.
		if (compression != null && CyrenoConstant.alter_compress_major_compact)
			admin.majorCompact(tableName);
	}
}
