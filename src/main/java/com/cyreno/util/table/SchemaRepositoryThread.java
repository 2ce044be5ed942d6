/*
 * Background loop that calls helper.ReadMeta about once a second until stopped, and every 30th
 * pass logs an alive line carrying the MySQL data source status when the database implementation
 * exposes one. Exceptions from sleeping, reading status or reading metadata are printed, and the
 * loop keeps going.
 */
package com.cyreno.util.table;

import com.cyreno.database.util.DatabaseImpl_Mix;
import com.cyreno.database.util.DatabaseImpl_MySQL;

import org.cyreno.util.log.LogUtil;

public class SchemaRepositoryThread extends Thread
{
	/**
	 * Volatile, so a RequestStop call from another thread is seen by the running loop.
	 */
	volatile boolean needStop = false;
	SchemaRepositoryContainer container = null;
	
	boolean print = false;
	boolean observer = false;
	
	String node_path = null;
	SchemaRepositoryHelper helper = null;
	
	public SchemaRepositoryThread(SchemaRepositoryContainer container,boolean print,boolean observer,SchemaRepositoryHelper helper)
	{
		this.container = container;
		this.print = print;
		this.observer = observer;
		
		this.helper = helper;
	}
	
	public void RequestStop()
	{
		needStop = true;
	}

	public void run()
	{
		// log an alive status line once every cycle_count iterations
		int cycle_count = 30;
		int cycle_index = 0;
		
		while(true)
		{
			cycle_index++;
			// cycle_index cycles through 1..29 and then 0, so the first alive line is logged on
			// the 30th pass.
			if(cycle_index >= cycle_count)cycle_index = 0;
			
			if(cycle_index==0)
			{
				String status = "";
				try
				{
					if(container.DatabaseImpl instanceof DatabaseImpl_MySQL)
					{
						DatabaseImpl_MySQL mysqlImpl = (DatabaseImpl_MySQL)container.DatabaseImpl;
						status = mysqlImpl.getDataSourceStatus();
					}
					// For the mixed implementation the status is read from its mysql member; if
					// neither type matches, status stays empty.
					if(container.DatabaseImpl instanceof DatabaseImpl_Mix)
					{
						DatabaseImpl_Mix mixImpl = (DatabaseImpl_Mix)container.DatabaseImpl;
						status = mixImpl.mysql.getDataSourceStatus();
					}
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				LogUtil.warn(" ********************************** "+helper.full_name+" alive"+"\t"+status);
			}
			
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e){e.printStackTrace();}
			
			try
			{
				helper.ReadMeta(container,print,observer);
			}
			catch(Exception e){e.printStackTrace();}

			// The flag is checked only after the sleep and ReadMeta, so a stop takes effect after
			// at most one more pass.
			if(this.needStop)
			{
				break;
			}
		}
	}
}
