/*
 * Makes a caller wait until the observers of a namespace have caught up with a repository version.
 * With the ObserverCheck flag on, Wait calls Check every millisecond with no time limit until it
 * succeeds; otherwise it sleeps a fixed ObserverWait delay once. Check reads the version stored in
 * each child of the namespace's observer node in ZooKeeper.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.zk.ZKWrapper;

import java.util.List;

import org.apache.zookeeper.data.Stat;

public class ObserverCheck {

  public static void Wait(ZKWrapper zookeeper, String namespace, int repo_version)
  {
	  if ( CyrenoConstant.ObserverCheck )
	  {
		  while ( !Check(zookeeper, namespace, repo_version) )
		  {
		    try{
		        Thread.sleep(1);
		      }catch(Exception exp)
		      {
		        exp.printStackTrace();
		      }
		  }
	  }else{  //no check, just give the observers time to catch up
		  if ( CyrenoConstant.ObserverWait > 0 )
		  {
			    try{
			        Thread.sleep(CyrenoConstant.ObserverWait);
			      }catch(Exception exp)
			      {
			        exp.printStackTrace();
			      }
		  }
	  }
  }
  
  public static boolean Check(ZKWrapper zookeeper, String namespace, int repo_version)
  {
    String zkpath_namespace = CyrenoConstant.zk_root + CyrenoConstant._ns + "/" + namespace;

    try{
    	Stat stat = zookeeper.exists(zkpath_namespace + CyrenoConstant.zk_observer, false);  //compatible with older version
    	// With no observer node there is nothing to wait for, and an empty child list also ends in
    	// true.
    	if ( stat == null )
    		return true;
    
	    List<String> children = null;
    	children = zookeeper.getChildren(zkpath_namespace+CyrenoConstant.zk_observer, false);  //if this is older version, observer is empty
	    
	    for ( String child : children )
	    {
	    	byte[] b = zookeeper.getData(zkpath_namespace+CyrenoConstant.zk_observer + "/" + child, false, null);
	    	String observer_version = ByteToObject.toString(b);
	    	// Only the text before the first underscore is the version: "12_a" reads as 12 and,
	    	// against a repo_version of 13, returns false.
	    	int index = observer_version.indexOf("_");
	    	if ( index != -1 )
	    	{
	    		observer_version = observer_version.substring(0, index);
	    	}
	    	if ( Integer.parseInt(observer_version) < repo_version )
	    	{
	    		return false;
	    	}
	    }
	    return true;
    }catch(Exception exp)
    {
      // Any failure, including a non-numeric version, counts as not caught up, so Wait keeps
      // polling.
      exp.printStackTrace();
      return false;
    }
  }
}
