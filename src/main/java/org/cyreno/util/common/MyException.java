/*
 * Checked exception that carries only a message.
 */
package org.cyreno.util.common;

public class MyException extends Exception
{
	private static final long serialVersionUID = 12580L;

	public MyException(String message){
		super(message);
	}
}
