/*
 * Holds the flag ZKLockWatcher raises; volatile so a waiting thread sees it.
 */
package com.cyreno.util.zk;

public class ZKLockSingal {

	public volatile boolean deleted = false;
}
