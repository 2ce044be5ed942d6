/*
 * Mutable column description; by default an unbounded, nullable STRING column.
 */
package com.cyreno.util.table;

public class CyrenoTableColumn
{
	public String Name;
	public CyrenoTableColumnEnum Type = CyrenoTableColumnEnum.STRING;
	public boolean ASCIIString = false;
	public int max_length = Integer.MAX_VALUE;
	public boolean NotNull = false;
	public boolean NullValueConvert = false;
}
