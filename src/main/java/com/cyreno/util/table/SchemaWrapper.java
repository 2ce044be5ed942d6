/*
 * Holds the data-table wrapper and index wrappers gathered for one child name, so they can be
 * released together.
 */
package com.cyreno.util.table;

import com.cyreno.database.util.ITableWrapper;

import java.util.List;

public class SchemaWrapper
{
	public String child_name;
	public ITableWrapper dataWrapper;
	public List<ITableWrapper> indexWrapperList;
	
	public SchemaWrapper(String child_name,ITableWrapper tableWrapper,List<ITableWrapper> indexWrapperList)
	{
		this.child_name = child_name;
		this.dataWrapper = tableWrapper;
		this.indexWrapperList = indexWrapperList;
	}
	
	/**
	 * Each non-null wrapper is released once; null entries are skipped, but indexWrapperList
	 * itself must not be null.
	 */
	public synchronized void unuse()
	{
		if(dataWrapper!=null)dataWrapper.unuse();
		for(int i=0;i<indexWrapperList.size();i++)
		{
			ITableWrapper wrapper_index = indexWrapperList.get(i);
			if(wrapper_index!=null)wrapper_index.unuse();
		}
	}
	
	/**
	 * True if at least one wrapper is present; false only when the data wrapper and every index
	 * entry are null.
	 */
	public synchronized boolean valid()
	{
		if(this.dataWrapper!=null)return true;
		for(int i=0;i<indexWrapperList.size();i++)
		{
			ITableWrapper wrapper_index = indexWrapperList.get(i);
			if(wrapper_index!=null)return true;
		}
		return false;
	}
}
