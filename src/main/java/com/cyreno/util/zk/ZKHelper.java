/*
 * Deletes ZooKeeper subtrees through ZKWrapper depth-first, removing each node's children before
 * the node itself. recursive removes path and everything below it, while recursiveChildren removes
 * only what lies below path. Nodes already gone are skipped.
 */
package com.cyreno.util.zk;

import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.log.LogUtil;

public class ZKHelper {

	public static void recursive(ZKWrapper zk, String path) throws Exception {
		
		recursive(zk, path, true);
	}

	public static void recursiveChildren(ZKWrapper zk, String path) throws Exception {
		
		List<String> children = zk.getChildren(path, false);
		for(String child : children) {
		
			// Length 1 means the root "/", so "/" joins child "a" as "/a" and "/x" joins it as
			// "/x/a", never "//a".
			String parentPath = path.length() == 1 ? "/" : path + "/";
			String childPath = parentPath + child;
			recursive(zk, childPath, false); 
		}
	}

	private static void recursive(ZKWrapper zk, String path, boolean not_exist_throw) throws Exception {
		
		Stat stat = zk.exists(path, false);
		if(stat == null) {
			// 节点时可能已经被其他进程删除
			return;
		}
		
		List<String> children = zk.getChildren(path, false);
		for(String child : children) {
		
			String parentPath = path.length() == 1 ? "/" : path + "/";
			String childPath = parentPath + child;
			recursive(zk, childPath, false); 
		}
		
		try {
		
			zk.delete(path, -1);
		} catch (KeeperException.NoNodeException e) {
		
			// Only the top call, which passes true, treats its node vanishing between the check
			// and the delete as an error. For deeper nodes this is ignored.
			if(not_exist_throw) {
			
				LogUtil.warn(e.getMessage());
				throw(e);
			} 
		} catch (KeeperException.NotEmptyException e) {
		
			// A child created after the listing leaves the node non-empty. One 500 ms pause and
			// one retry follow, and a second failure rethrows the first exception.
			Thread.sleep(500);
		
			try {
				zk.delete(path, -1);
			} catch (Exception e1) {
				LogUtil.warn(e.getMessage());
				throw(e);
			}
		} catch (Exception e) {
		
			LogUtil.warn(e.getMessage());
			throw(e);
		}
	}
}
