/*
 * DBCP pool settings: JDBC url, credentials, pool sizes and a maximum wait in milliseconds.
 */
package com.cyreno.database.util;

public class DataSourceConfig_DBCP extends DataSourceConfig{
	public String url;
	public String username;
	public String password;
	public int initialSize=10;
	public int maxTotal=50;
	public int maxIdle=20;
	public int minIdle=5;
	public int maxWaitMillis=30000;
}
