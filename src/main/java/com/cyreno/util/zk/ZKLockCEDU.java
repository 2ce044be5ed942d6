package com.cyreno.util.zk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * Lock nodes are ephemeral sequential children named "<one char>-<sequence>", e.g. "e-0000000003".
 * Name parsing assumes exactly one type char plus a dash.
 */
public class ZKLockCEDU {

	/**
	 * Creates the parent if missing, ignoring creation errors such as a concurrent create. Returns
	 * false when a lock node of type lock_type exists or the parent's data equals lock_type.
	 */
	public static boolean PreCheck(ZKWrapper zk, String parent_path, String lock_type) throws Exception {
		
		boolean success = false;
		
		// parent_path is not exist, then create it
		Stat stat = zk.exists(parent_path, false);
		if(stat == null) {
		
			try {
			
				zk.create(parent_path, "d".getBytes("UTF-8"), CreateMode.PERSISTENT);
			} catch (Exception e) {
			}
		}
		
		// check exist child
		String exist = null;
		List<String> children = zk.getChildren(parent_path, false);
		for(String child : children) {
		
			if(child.startsWith(lock_type + "-")) {
			
				exist = child;
				break;
			}
		}
		
		// child exist
		if(exist != null) {
		
			success = false;
		}
		else {
		
			// check parent_path data
			stat = new Stat();
			byte[] data_bytes = zk.getData(parent_path, false, stat);
			String data = new String(data_bytes, "UTF-8");
			
			if(data.equals(lock_type)) {
			
				success = false;
			}
			else {
			
				success = true;
			}
		}
		
		return(success);
	}
	
	public static String Create(ZKWrapper zk, String parent_path, String lock_type, String lock_content) throws Exception {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		byte[] data = (sdf.format(new Date()) + "_" + lock_content).getBytes("UTF-8");
		// ZooKeeper appends a 10-digit zero-padded counter: parent "/locks", type "e" gives
		// "/locks/e-0000000007". Data is "yyyyMMddHHmmss_" plus lock_content. The node disappears
		// when the session ends.
		String node_path = zk.create(parent_path + "/" + lock_type + "-", data, CreateMode.EPHEMERAL_SEQUENTIAL);
		
		return(node_path);
	}
	
	/**
	 * Every child name is parsed from index 2, so any child not shaped "<char>-<digits>" throws
	 * NumberFormatException. Returns false when an earlier lock node of type lock_type exists, and
	 * while the parent's data equals lock_type.
	 */
	public static boolean Check(ZKWrapper zk, String parent_path, int sequence_id, String lock_type) throws Exception {
		
		boolean success = false;
		
		String exist = null;
		List<String> children = zk.getChildren(parent_path, false);
		for(String child : children) {
		
			int tmp_id = Integer.parseInt(child.substring(2));
			
			if(child.startsWith(lock_type + "-") && tmp_id < sequence_id) {
			
				exist = child;
				break;
			}
		}
		
		// sequence_id is not min in child lock list 
		if(exist != null) {
		
			success = false;
		}
		else {
		
			// check parent_path data again
			Stat stat = new Stat();
			byte[] data_bytes = zk.getData(parent_path, false, stat);
			String data = new String(data_bytes, "UTF-8");

			if(data.equals(lock_type)) { // Wait

				success = false;
			} 
			else {

				success = true;	
			}
		} 
		
		return(success);
	}
	
	/**
	 * Checks before sleeping, so seconds <= 0 still gives one attempt. Polls once per second; the
	 * total wait can exceed the limit by up to a second.
	 */
	public static boolean WaitFor(ZKWrapper zk, String parent_path, String node_path, int seconds) throws Exception {
		
		boolean result = false;
		
		Date time_from = new Date();
		
		while(true) {
		
			boolean wait_success = WaitOnce(zk, parent_path, node_path);
			if(wait_success) {
			
				result = true;
				break;
			}
			
			// sleep 1 second
			Thread.sleep(1000);
			
			Date currentTime = new Date();
			if(currentTime.getTime() - time_from.getTime() > 1000L * seconds) {
			
				break;
			}
		}
		
		return(result);
	}
	
	public static boolean WaitOnce(ZKWrapper zk, String parent_path, String node_path) throws Exception {
		
		boolean result = false;
		
		// Example: parent "/locks" (length 6), node "/locks/u-0000000012". Index 7 is 'u', and
		// substring(9) parses to 12.
		char lock_type = node_path.charAt(parent_path.length() + 1);
		int sequence_id = Integer.parseInt(node_path.substring(parent_path.length() + 3));
		
		String exist = null;
		
		// exist write lock in list，wait write lock，so that write lock semaphore low priority
		exist = null;
		List<String> children = zk.getChildren(parent_path, false);
		// 'u' waits only for earlier 'e' nodes, so several 'u' holders proceed together. Any other
		// type waits for every earlier child. The strict < skips the caller's own node.
		if(lock_type == 'u') {
		
			for(String child : children) {

				char tmp_lock_type = child.charAt(0);
				int tmp_id = Integer.parseInt(child.substring(2));

				if(tmp_lock_type == 'e' && tmp_id < sequence_id) { // 有写锁时等待
					
					exist = child;
					break;
				}
			} 
		}
		else { // 大于自己的id的所有兄弟lock等待
			for(String child : children) {

				int tmp_id = Integer.parseInt(child.substring(2));

				if(tmp_id < sequence_id) { // 比自己ID小的比自己等待
					
					exist = child;
					break;
				}
			}
		} 

		if(exist != null) {

			result = false;
		}
		else {
		
			result = true;
		}
		
		return(result);
	}
	
	// getLock: 加锁 Wait
	// e加锁，要等待所有之前的锁释放；u加锁，要等之前的e锁
	private static void Wait(ZKWrapper zk, String parent_path, String node_path) throws Exception {
		
		// Parsing matches WaitOnce. The loop runs begin -> exist_Y -> wait -> begin until no
		// blocker remains, then exist_N -> success -> exit. The 1 ms sleep paces polling of the
		// signal flag.
		char lock_type = node_path.charAt(parent_path.length() + 1);
		int sequence_id = Integer.parseInt(node_path.substring(parent_path.length() + 3));
		
		String status = "begin";
		String exist = null;
		ZKLockSingal singal = null;
		
		while(true) {
		
			Thread.sleep(1);
			
			// begin，检查child中是否存在比自己id更小的
			if(status.equals("begin")) {
			
				// exist write lock in list，wait write lock，so that write lock semaphore low priority
				exist = null;
				List<String> children = zk.getChildren(parent_path, false);
				if(lock_type == 'u') {
				
					for(String child : children) {
					
						char tmp_lock_type = child.charAt(0);
						int tmp_id = Integer.parseInt(child.substring(2));
						
						if(tmp_lock_type == 'e' && tmp_id < sequence_id) { // 有写锁时等待
							
							exist = child;
							break;
						}
					}
				}
				else { // 大于自己的id的所有兄弟lock等待
					for(String child : children) {

						int tmp_id = Integer.parseInt(child.substring(2));

						if(tmp_id < sequence_id) { // 比自己ID小的比自己等待
							
							exist = child;
							break;
						}
					}
				}
				
				if(exist != null) {
				
					// 等待被监听的阻塞的节点序号自己删除
					status = "exist_Y";
				}
				else {
				
					status = "exist_N";
				}
			}
			// exist=yes，设置监听，wait for 等待被监听的阻塞的节点删除，wait state
			// !!在调用exists与调用setWatches之间，有可能阻塞的lock取消了，所以要检查是否存在，不存在时重新设置监听
			else if(status.equals("exist_Y")) {
			
				// A fresh signal per watch keeps a flag from an earlier watch from being reused.
				singal = new ZKLockSingal();
				Stat stat = zk.exists(parent_path + "/" + exist, new ZKLockWatcher(singal));
				// The blocker vanished before the watch was set, so rescan rather than wait for a
				// deletion that already happened.
				if(stat == null) { // NoNode
					
					status = "begin"; // 重新检查
				}
				else {
				
					status = "wait";
				}
			}
			// wait，等待被监听的阻塞的节点被删除
			else if(status.equals("wait")) {
			
				// After one blocker goes, rescan, because other earlier nodes may still block.
				if(singal.deleted) {
				
					status = "begin";
				}
			}
			// true，没有再阻塞的更小的兄弟节点，加锁成功，unwait
			else if(status.equals("exist_N")) {
			
				status = "success";
			}
			// lock success
			else if(status.equals("success")) {
			
				break;
			}
		}
	}
	
	// finishLock: 解锁
	public static void Finish(ZKWrapper zk, String node_path) throws Exception {
		
		// delete lock node    
		Stat stat = zk.exists(node_path, false);
		// A node already gone, e.g. after session loss, makes release a no-op; ZKWrapper.delete
		// would otherwise throw MyException.
		if(stat != null) {
		
			zk.delete(node_path, -1);
		}
	}
}
