/*
 * Appends strings to a list without duplicates, keeping the existing order and adding new items at
 * the end.
 */
package org.cyreno.util.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {

	/**
	 * Appends item unless the list holds it already.
	 */
	public static void Merge(List<String> list, String item) {
		if (!list.contains(item))
			list.add(item);
	}

	/**
	 * A HashSet copy gives constant-time checks and also skips duplicates within items.
	 */
	public static void MergeList(List<String> list, List<String> items) {
		Set<String> exist = new HashSet<String>(list);
		for (String item : items) {
			if (exist.add(item))
				list.add(item);
		}
	}
}
