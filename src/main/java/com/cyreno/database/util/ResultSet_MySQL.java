/*
 * Holds query results as column labels, column type codes and row arrays.
 */
package com.cyreno.database.util;

import java.util.ArrayList;
import java.util.List;

public class ResultSet_MySQL
{
	public String[] columnLabels;
	public int[] columnTypes;
	public List<Object[]> rowList = new ArrayList<Object[]>();
}
