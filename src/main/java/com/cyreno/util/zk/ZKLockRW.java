/*
 * Implements a reader/writer lock as ephemeral sequential children of one parent znode. A caller
 * makes its node with Create, waits with WaitFor or polls WaitOnce until its turn, and removes the
 * node with Finish. Because the node is ephemeral, it also disappears when the creating session
 * ends. Turn order comes from the counter ZooKeeper appends, which is shared by all children of
 * the parent. A reader waits only for earlier writers, and any other type waits for every earlier
 * node.
 */
package com.cyreno.util.zk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZKLockRW {
	
	/**
	 * The node data is a local yyyyMMddHHmmss timestamp, "_" and lock_content. lock_type must be
	 * one character, because WaitOnce reads it at a single position.
	 */
	public static String Create(ZKWrapper zk, String parent_path, String lock_type, String lock_content) throws Exception {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		byte[] data = (sdf.format(new Date()) + "_" + lock_content).getBytes("UTF-8");
		String node_path = zk.create(parent_path + "/" + lock_type + "-", data, CreateMode.EPHEMERAL_SEQUENTIAL);
		
		return(node_path);
	}
	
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
			// Even seconds = 0 makes one attempt and sleeps one second before returning false.
			if(currentTime.getTime() - time_from.getTime() > 1000L * seconds) {
			
				break;
			}
		}
		
		return(result);
	}
	
	public static boolean WaitOnce(ZKWrapper zk, String parent_path, String node_path) throws Exception {
		
		boolean result = false;
		
		// Example: with parent "/locks" and node "/locks/w-0000000005", index 7 holds 'w', and
		// index 9 onward parses to 5. The same layout is assumed for every child name.
		char lock_type = node_path.charAt(parent_path.length() + 1);
		int sequence_id = Integer.parseInt(node_path.substring(parent_path.length() + 3));
		
		String exist = null;
		
		// exist write lock in list，wait write lock，so that write lock semaphore low priority
		exist = null;
		List<String> children = zk.getChildren(parent_path, false);
		// A reader can share the lock with other readers and waits only for a 'w' with a smaller
		// id. Readers that queue behind an earlier writer therefore wait until it finishes.
		if(lock_type == 'r') {
		
			for(String child : children) {

				char tmp_lock_type = child.charAt(0);
				int tmp_id = Integer.parseInt(child.substring(2));

				if(tmp_lock_type == 'w' && tmp_id < sequence_id) { // 有写锁时等待
					
					exist = child;
					break;
				}
			} 
		}
		else { // 大于自己的id的所有兄弟lock等待
			// A writer, or any non-'r' type, needs every earlier node of any type gone.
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
	// r加锁，要等待所有w锁释放；rlock是最低优先级，要等所有之前的wlock成功
	// w加锁，要等待所有r,w锁释放，so that要所有之前的rlock或wlock都成功
	private static void Wait(ZKWrapper zk, String parent_path, String node_path) throws Exception {
		
		// A state machine runs begin → exist_Y → wait → begin until no blocker remains, then
		// exist_N → success. Each step sleeps 1 ms, so the wait state polls singal.deleted in a
		// loop.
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
				if(lock_type == 'r') {
				
					for(String child : children) {
					
						char tmp_lock_type = child.charAt(0);
						int tmp_id = Integer.parseInt(child.substring(2));
						
						if(tmp_lock_type == 'w' && tmp_id < sequence_id) { // 有写锁时等待
							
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
			
				singal = new ZKLockSingal();
				// If the blocker disappeared after the listing, exists returns null and the
				// listing is redone. Otherwise the watcher is left holding singal.
				Stat stat = zk.exists(parent_path + "/" + exist, new ZKLockWatcher(singal));
				if(stat == null) { // NoNode
					
					status = "begin"; // 重新检查
				}
				else {
				
					status = "wait";
				}
			}
			// wait，等待被监听的阻塞的节点被删除
			else if(status.equals("wait")) {
			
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
		// Repeated calls, or calls after the session ended, do nothing.
		if(stat != null) {
		
			zk.delete(node_path, -1);
		}
	}
}
