/*
 * Holds the settings handed to the MySQL backend: a data-source config plus the ZooKeeper
 * connection address and session timeout, all set through the constructor.
 */
package com.cyreno.database.util;

public class Configuration_MySQL {
	public DataSourceConfig config;
	public String zookeeper_connectionAddress;
	public int zookeeper_sessionTimeout;
	
	public Configuration_MySQL(DataSourceConfig config,
			String zookeeper_connectionAddress,
			int zookeeper_sessionTimeout){
		this.config=config;
		this.zookeeper_connectionAddress=zookeeper_connectionAddress;
		this.zookeeper_sessionTimeout=zookeeper_sessionTimeout;
	}
}
