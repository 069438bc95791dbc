/*
 * Stand-in for the maker's com.rentevio.util.ExpandString, which no package registry serves:
 * expands ${KEY} references from two property sets.
 */
package com.rentevio.util;

import java.util.Properties;

public class ExpandString {

	/**
	 * Each ${KEY} becomes the value of KEY in the first of the two sets that has it (either set
	 * may be null); unknown keys stay as written.
	 */
	public static String expand(String text, Properties first, Properties second) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int from = 0;
		int start;
		while ((start = text.indexOf("${", from)) != -1) {
			int end = text.indexOf('}', start + 2);
			if (end == -1) {
				break;
			}
			String key = text.substring(start + 2, end);
			String value = (first == null) ? null : first.getProperty(key);
			if (value == null && second != null) {
				value = second.getProperty(key);
			}
			result.append(text, from, start).append(value == null ? text.substring(start, end + 1) : value);
			from = end + 1;
		}
		return result.append(text.substring(from)).toString();
	}
}
