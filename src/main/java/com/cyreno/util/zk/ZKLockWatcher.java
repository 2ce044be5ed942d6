package com.cyreno.util.zk;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class ZKLockWatcher implements Watcher {

	private ZKLockSingal singal;

	public ZKLockWatcher(ZKLockSingal singal) {
		this.singal = singal;
	}

	@Override
	public void process(WatchedEvent event) {
		// any event on the blocker makes the waiter rescan
		singal.deleted = true;
	}
}
