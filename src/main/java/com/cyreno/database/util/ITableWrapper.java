/*
 * Declares four operations on a wrapped table: can_use, use, unuse and close.
 */
package com.cyreno.database.util;

public interface ITableWrapper
{
	public boolean can_use();
	public void use();
	public void unuse();
	public void close();
}
