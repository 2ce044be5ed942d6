/*
 * Base pool config with only a name, extended per pool library.
 */
package com.cyreno.database.util;

public class DataSourceConfig {
	public String name;
}
