/*
 * Value types a column can take; CyrenoTableColumn defaults to STRING.
 */
package com.cyreno.util.table;

public enum CyrenoTableColumnEnum
{
	STRING,
	COMPRESSSTRING,
	INT,
	LONG,
	FLOAT,
	DOUBLE,
	BOOLEAN;
}
