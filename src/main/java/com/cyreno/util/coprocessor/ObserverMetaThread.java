/*
 * Runs once: if ObserverTool.container is not yet initialized, it calls
 * ObserverTool.helper.Initialize with the "HBase" backend and the given configuration, printing
 * any exception; ObserverHashThread polls the same initialized flag before starting its passes.
 */
package com.cyreno.util.coprocessor;

import org.apache.hadoop.conf.Configuration;

public class ObserverMetaThread extends Thread {

    boolean needStop = false;
    Configuration configuration;
    
    public ObserverMetaThread(Configuration configuration)
    {
      this.configuration = configuration;
    }
    
    public void RequestStop()
    {
      needStop = true;
    }


  @Override
  public void run()
  {
	  try{
		  if ( !ObserverTool.container.initialized )
		  {
			  ObserverTool.helper.Initialize(ObserverTool.container, "HBase", configuration, null, null,
	        		ObserverTool.print, ObserverTool.observer);
		  }
	  }catch(Exception exp)
	  {
		  exp.printStackTrace();
	  }
  }

}
