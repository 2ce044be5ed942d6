package com.cyreno.util.table;

import java.util.Date;

/**
 * Use count of a table and the time of its last release.
 */
public class CyrenoTableUsing {

	public int Count = 0;
	public Date EndTime = null;
}
