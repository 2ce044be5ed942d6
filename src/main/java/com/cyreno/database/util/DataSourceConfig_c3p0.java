/*
 * c3p0 pool settings: JDBC url and credentials, plus defaults for pool sizes, growth step, idle
 * handling and statement caching.
 */
package com.cyreno.database.util;

public class DataSourceConfig_c3p0 extends DataSourceConfig{
		public String jdbcUrl;
		public String user;
		public String password;
		public int acquireIncrement=3;
		public int idleConnectionTestPeriod=60;
		public int initialPoolSize=10;
		public int maxIdleTime=60;
		public int maxPoolSize=50;
		public int maxStatements=100;
		public int minPoolSize=10;
}
