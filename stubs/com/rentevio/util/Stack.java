/*
 * Stand-in for the maker's com.rentevio.util.Stack, which no package registry serves: a stack
 * whose pop answers null when it is empty.
 */
package com.rentevio.util;

import java.util.ArrayList;

public class Stack {

	private final ArrayList<Object> items = new ArrayList<Object>();

	public void push(Object item) {
		items.add(item);
	}

	/**
	 * The last object pushed, or null when the stack is empty.
	 */
	public Object pop() {
		return items.isEmpty() ? null : items.remove(items.size() - 1);
	}
}
