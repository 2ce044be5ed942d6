/*
 * Pairs a fresh HashObject with an optional child name; the no-argument form leaves child_name
 * null.
 */
package com.cyreno.util.common;

public class HashObjectWrapper {

	public HashObject hashObject;
	public String child_name;
	
	public HashObjectWrapper()
	{
		hashObject = new HashObject();
	}
	public HashObjectWrapper(String child_name)
	{
		hashObject = new HashObject();
		this.child_name = child_name;
	}
}
