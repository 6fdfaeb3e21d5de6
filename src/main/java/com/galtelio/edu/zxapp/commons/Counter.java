/*
 * Hands out 1, 2, 3 and onward; synchronized so concurrent callers never get the same value.
 */
package com.galtelio.edu.zxapp.commons;

public class Counter {
	
	private int count;
	
	public synchronized int increment() {
		return ++count;
	}

}
