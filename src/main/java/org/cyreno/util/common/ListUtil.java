package org.cyreno.util.common;

import java.util.List;

public class ListUtil {

	/**
	 * Appends item unless the list holds it already.
	 */
	public static void Merge(List<String> list, String item) {
		if (!list.contains(item))
			list.add(item);
	}

	public static void MergeList(List<String> list, List<String> items) {
		for (String item : items)
			Merge(list, item);
	}
}
