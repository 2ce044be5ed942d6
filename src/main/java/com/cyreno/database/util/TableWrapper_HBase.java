/*
 * Wraps one HBase table handle with the index of its connection and a use counter; can_use reports
 * free only while no use() call is outstanding, and close releases the handle.
 */
package com.cyreno.database.util;

import org.apache.hadoop.hbase.client.HTable;

public class TableWrapper_HBase implements ITableWrapper
{
	public int connection_index;
	public HTable htable;
	/**
	 * Raised by use() and lowered by unuse(); the synchronized methods keep updates from different
	 * threads from interleaving.
	 */
	int using_count = 0;
	
	public TableWrapper_HBase(int index,HTable table)
	{
		this.connection_index = index;
		this.htable = table;
	}
	@Override
	public synchronized boolean can_use()
	{
		if(using_count<1)
			return true;
		return false;
	}
	@Override
	public synchronized void use()
	{
		using_count++;
	}
	@Override
	public synchronized void unuse()
	{
		using_count--;
	}
	@Override
	public void close()
	{
		try
		{
			htable.close();
		}
		catch(Exception e)
		{
			// Close failures are printed and not rethrown, so callers closing many wrappers carry
			// on.
			e.printStackTrace();
		}
	}
}
