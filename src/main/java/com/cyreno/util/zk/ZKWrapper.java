/*
 * Wraps one ZooKeeper client behind synchronized methods, so calls on one wrapper run one at a
 * time. Every operation passes through exists, which reconnects lazily through Initialize. exists
 * retries, and replaces the client once its session has ended. The other operations then check the
 * path and make a single ZooKeeper call without retrying. Given Kerberos paths, the wrapper sets
 * the JAAS and krb5 properties before connecting, and created nodes get the creator-only ACL.
 */
package com.cyreno.util.zk;

import com.cyreno.util.common.CyrenoConstant;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.MyException;
import org.cyreno.util.log.LogUtil;

public class ZKWrapper {

	String zookeeper_connectionAddress;
	int zookeeper_sessionTimeout;
	
	ZooKeeper zk;
	
	// kerberos
	boolean sasl = false;
	String jaas_conf_path;
	String krb5_conf_path;
	
	/**
	 * This is false until a client is built, and false again after close(), so the next exists
	 * call builds a new client.
	 */
	boolean initialized = false;
	
	public ZKWrapper(String zookeeper_connectionAddress, int zookeeper_sessionTimeout) {
		
		this.zookeeper_connectionAddress = zookeeper_connectionAddress;
		this.zookeeper_sessionTimeout = zookeeper_sessionTimeout;
		
		// connect to zk
		Initialize();
	}
	
	public ZKWrapper(String zookeeper_connectionAddress, int zookeeper_sessionTimeout, String jaas_conf_path, String krb5_conf_path) {
		
		this.zookeeper_connectionAddress = zookeeper_connectionAddress;
		this.zookeeper_sessionTimeout = zookeeper_sessionTimeout;
		
		sasl = true;
		this.jaas_conf_path = jaas_conf_path;
		this.krb5_conf_path = krb5_conf_path;
		
		// connect to zk
		Initialize();
	}

	/**
	 * A connection failure is printed rather than thrown, which leaves initialized false. The
	 * constructors therefore return anyway, and the next exists call throws MyException. The
	 * client is built without waiting for its session to be established.
	 */
	private void Initialize() {
		
		if(!initialized) {
			
			// connect to zk
			try {
				
				// kerberos
				if(sasl) {

					// These are JVM-wide properties, so they affect every ZooKeeper client in the
					// process.
					System.setProperty("java.security.auth.login.config", jaas_conf_path);
					System.setProperty("java.security.krb5.conf", krb5_conf_path);
				}
			
				zk = new ZooKeeper(zookeeper_connectionAddress,
						zookeeper_sessionTimeout, null);
				
				initialized = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized Stat exists(String path, boolean watch) throws Exception {

		return existsInner(path, watch, CyrenoConstant.retry_count);
	}

	/**
	 * Retries up to retry_count more times, giving retry_count+1 attempts in total, with a new
	 * client once the old one's session has ended. A missing path returns null, not an error.
	 */
	private Stat existsInner(final String path, boolean watch, int retry_count) throws Exception {

		Initialize();
		
		if(!initialized) {
			
			throw new MyException("ZKWrapper: ZooKeeper not connected!");
		}
		
		Stat result = null;

		try {

			result = zk.exists(path, watch);
		} catch (Exception e) {

			LogUtil.warn("exists " + path + "\n" + e);
			// Only a client whose session is gone is replaced. A transient error keeps the
			// session, so the ephemeral lock nodes created through this wrapper stay.
			if(!zk.getState().isAlive()) {
				close();
			}

			// Example: with retry_count 2, the call is tried at 2, 1 and 0, which is three
			// attempts, and the third failure is thrown.
			if (retry_count > 0) {

				result = existsInner(path, watch, retry_count - 1);
			} else {

				throw e;
			}
		}

		return (result);
	}
	
	public synchronized Stat exists(String path, Watcher watcher) throws Exception {

		return exists(path, watcher, CyrenoConstant.retry_count);
	}

	/**
	 * Uses the same retry and reconnect rule as existsInner. ZooKeeper keeps the watcher even when
	 * it returns null, so the watcher fires if the node is later created.
	 */
	private Stat exists(final String path, Watcher watcher, int retry_count) throws Exception {

		Initialize();
		
		if(!initialized) {
			
			throw new MyException("ZKWrapper: ZooKeeper not connected!");
		}
		
		Stat result = null;

		try {

			result = zk.exists(path, watcher);
		} catch (Exception e) {

			LogUtil.warn("exists " + path + "\n" + e);
			if(!zk.getState().isAlive()) {
				close();
			}

			if (retry_count > 0) {

				result = exists(path, watcher, retry_count - 1);
			} else {

				throw e;
			}
		}

		return (result);
	}

	public synchronized String create(String path, byte[] data, CreateMode createMode)
			throws Exception {
		
		List<ACL> acl;
		// CREATOR_ALL_ACL grants rights only to the authenticated creator. Otherwise
		// OPEN_ACL_UNSAFE lets any client do anything.
		if(sasl) {
			
			acl = ZooDefs.Ids.CREATOR_ALL_ACL;
		}
		else {
			
			acl = ZooDefs.Ids.OPEN_ACL_UNSAFE;
		}

		return create(path, data, acl, createMode);
	}

	private String create(final String path, final byte[] data, List<ACL> acl, CreateMode createMode)
			throws Exception {
		
		Stat statInner = exists(path, false);
		if(statInner != null) {
			
			throw new MyException("ZKWrapper: path exist:" + path);
		}
		
		try {
			
			// In sequential modes, path is only a prefix, and the returned name carries the
			// appended counter.
			return zk.create(path, data, acl, createMode);
		} catch (Exception e) {

			LogUtil.warn("create " + path + "\n" + e);
			
			throw (e);
		}
	}

	public synchronized List<String> getChildren(String path, boolean watch) throws Exception {

		// A missing path becomes MyException rather than NoNodeException. Only the exists check
		// retries, and a failure here is logged and thrown at once.
		Stat statInner = exists(path, false);
		if(statInner == null) {
			
			throw new MyException("ZKWrapper: path not exist:" + path);
		}
		
		try {

			return zk.getChildren(path, watch);
		} catch (Exception e) {

			LogUtil.warn("getChildren " + path + "\n" + e);
			throw (e);
		}
	}
	
	public synchronized byte[] getData(String path, boolean watch, Stat stat)
			throws Exception {

		Stat statInner = exists(path, false);
		if(statInner == null) {
			
			throw new MyException("ZKWrapper: path not exist:" + path);
		}
		
		try {

			return zk.getData(path, watch, stat);
		} catch (Exception e) {

			LogUtil.warn("getData " + path + "\n" + e);
			throw (e);
		}
	}
	
	public synchronized Stat setData(String path, byte[] data, int version)
			throws Exception {
		
		Stat statInner = exists(path, false);
		if(statInner == null) {
			
			throw new MyException("ZKWrapper: path not exist:" + path);
		}
		
		try {

			return zk.setData(path, data, version);
		} catch (Exception e) {

			LogUtil.warn("setData " + path + "\n" + e);
			throw (e);
		}
	}

	public synchronized void delete(String path, final int version)
			throws Exception {

		Stat statInner = exists(path, false);
		if(statInner == null) {
			
			throw new MyException("ZKWrapper: path not exist:" + path);
		}
		
		try {

			// A version of -1 matches any version. A node that still has children fails with
			// NotEmptyException.
			zk.delete(path, version);
		} catch (Exception e) {

			LogUtil.warn("delete " + path + "\n" + e);
			throw (e);
		}
	}

	public synchronized void close() {
		
		if(!initialized) {
			
			return;
		}

		// Closing ends the session, so ephemeral lock nodes made through this client are removed.
		try {

			// ZooKeeper closed
			zk.close();
		} catch (Exception e) {
			LogUtil.warn(e);
		}
		
		initialized = false;
	}
}
