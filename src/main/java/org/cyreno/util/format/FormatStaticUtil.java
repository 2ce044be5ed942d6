package org.cyreno.util.format;

public class FormatStaticUtil {

	/**
	 * Plain decimal text, read back with Long.parseLong.
	 */
	public static String toString(long value) {
		return Long.toString(value);
	}
}
